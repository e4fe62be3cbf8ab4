/*
 * Wraps MainActivity.enableReaderMode as a Runnable bound to one activity; its nfcAdapter field is
 * read at run time, not at construction.
 */
package app.mivara;

final class EnableReaderModeRunnable implements Runnable {

    final MainActivity activity;
    
    EnableReaderModeRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }
    
    @Override
    public final void run() {
        // Turns reader mode on for the activity's nfcAdapter when run.
        MainActivity.enableReaderMode(activity, activity.nfcAdapter);
    }
}
