/*
 * Runs CardInfo.parse on the thread it is given and logs how long decoding took. A null card is
 * skipped, but the elapsed time is still logged.
 */
package app.mivara;

final class DecodeRunnable implements Runnable {

    final MainActivity activity;
    
    // Constructor
    public DecodeRunnable(MainActivity mainActivity, CardInfo cardInfo)
    {
        activity = mainActivity;
        card = cardInfo;
    }
    
    private CardInfo card;
    
    @Override
    public final void run() {
        Stopwatch decodeTime = new Stopwatch();
        decodeTime.startTime = System.currentTimeMillis();
        
        if (card != null) {
            card.parse();
        }
        
        decodeTime.logElapsed("Background decoding");
    }
}
