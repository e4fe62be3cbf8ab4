/*
 * Holds the header fields that CardInfo.parse decodes from the first record of file 7, with a
 * reference back to the owning CardInfo.
 */
package app.mivara;

import java.util.Date;

/**
 * Card's header data
 */
public final class CardHeader {
    final CardInfo owner;
    public CardHeader(CardInfo card) {
        owner = card;
    }
    public long idNumber;
    public String birthDate;
    public boolean anonymous;
    public Date issueDate;
    public Date expiryDate;
    public int issuer;
    public CardPeriod activePeriod;
    public CardPeriod pendingPeriod;
}
