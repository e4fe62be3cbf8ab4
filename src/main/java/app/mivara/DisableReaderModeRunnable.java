/*
 * Wraps MainActivity.disableReaderMode as a Runnable bound to one activity; the adapter is read
 * from the activity only when run executes.
 */
package app.mivara;

final class DisableReaderModeRunnable implements Runnable {

    final MainActivity activity;
    
    DisableReaderModeRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }
    
    @Override
    public final void run() {
        // Turns reader mode off for the activity's nfcAdapter when run.
        MainActivity.disableReaderMode(activity, activity.nfcAdapter);
    }
}
