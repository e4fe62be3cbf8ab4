package app.mivara;

// return values for CardReadTask
enum ReadResult {
    /**
     * ERROR_SELECT covers non-ISO-DEP tags as well as cards where every file select failed.
     */
    SUCCESS, ERROR_SELECT, ERROR_TRANSCEIVE
}
