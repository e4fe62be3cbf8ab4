/*
 * Runnable whose run asks for the TransitStrings instance, so that lookup happens on whichever
 * thread executes it.
 */
package app.mivara;

final class LoadStringsRunnable implements Runnable {

    final MainActivity activity;
    
    LoadStringsRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void run() {
        // Only triggers TransitStrings.getInstance, and the activity field is not used.
        TransitStrings.getInstance();
    }
    
}
