/*
 * Posted to the UI thread by TagReaderCallback, it starts a new CardReadTask for the discovered
 * tag, since AsyncTask must be executed from the UI thread.
 */
package app.mivara;

import android.nfc.Tag;

final class TagReadRunnable implements Runnable {
    
    private final Tag tag;
    
    final TagReaderCallback tagReader;
    
    TagReadRunnable(TagReaderCallback tagReaderCallback, Tag nfcTag) {
        tagReader = tagReaderCallback;
        tag = nfcTag;
    }
    
    @Override
    public final void run() {
        // Do stuff in the background
        new CardReadTask(tagReader.activity).execute(new Tag[]{tag});
    }
}
