package app.mivara;

final class ReaderStartRunnable implements Runnable {

    final MainActivity activity;
    
    ReaderStartRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void run() {
        // Only triggers TransitStrings.getInstance, and the activity field is not used.
        TransitStrings.getInstance();
    }
    
}
