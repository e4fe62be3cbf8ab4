package app.mivara;

// Contract type enum

public enum ContractType {
    /**
     * Counter type 0 maps to UNUSED, 2 to TOKENS, 3 to MONETARY, and any other value to UNKNOWN.
     */
    TOKENS, MONETARY, UNUSED, UNKNOWN
}
