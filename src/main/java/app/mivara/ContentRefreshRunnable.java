package app.mivara;

final class ContentRefreshRunnable implements Runnable {

    final MainActivity activity;
    
    ContentRefreshRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }
    
    @Override
    public final void run() {
        // Turns reader mode off for the activity's nfcAdapter when run.
        MainActivity.disableReaderMode(activity, activity.nfcAdapter);
    }
}
