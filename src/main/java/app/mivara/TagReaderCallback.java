package app.mivara;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

/**
 * Interface to the ReaderCallback NFC callback, and the responding runnable.
 */
final class TagReaderCallback implements NfcAdapter.ReaderCallback {
    
    final MainActivity activity;
    
    TagReaderCallback(MainActivity mainActivity) {
        activity = mainActivity;
    }
    
    /**
     * Runs off the UI thread, so the read is handed to the UI thread, where the AsyncTask is
     * started.
     */
    @Override
    public final void onTagDiscovered(Tag tag) {
        // start reading the tag from the UI thread
        activity.runOnUiThread(new TagReadRunnable(this, tag));
    }
}
