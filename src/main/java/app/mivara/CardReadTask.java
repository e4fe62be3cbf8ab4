/*
 * Reads the card files over ISO-DEP in the background and hands the raw records to the UI.
 * onPreExecute starts a stopwatch and sizes a progress bar for the expected number of commands.
 * doInBackground selects each file and reads its records one command at a time, publishing
 * progress after each command and lowering the expected total when a file fails to select or runs
 * out of records. onPostExecute shows an error status when readCard returned null. Otherwise it
 * wraps the records in a CardInfo, starts decoding on its own thread, stores the card in
 * MainActivity.pendingCards under a fresh key and opens CardInfoActivity with that key.
 */
package app.mivara;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.util.HashMap;

// reads smart cards in background
final class CardReadTask extends AsyncTask {

    private Stopwatch startTime;
    
    final MainActivity activity;
    CardReadTask(MainActivity mainActivity) {
        activity = mainActivity;
        // 20 is 4 select commands plus 1+8+1+6 record reads for the files listed in readCard.
        expectedTransceives = 20;
        maxChanged = false;
        transceiveCount = 0;
        failedCount = 0;
    }
    
    private int expectedTransceives;
    private boolean maxChanged;
    private int transceiveCount;
    private int failedCount;
    private ReadResult result;
    private byte[] tagId;
    
    /**
     * Returns the map from short file id to ElementaryFile, or null with result set to the reason.
     * Exactly one tag is expected.
     */
    @SuppressLint("UseSparseArrays")
	private HashMap readCard(Tag... tag) {
        
        if (tag.length != 1) {
            return null;
        }
        
        Tag card = tag[0];
        
        this.tagId = card.getId();
        IsoDep isoDep = IsoDep.get(card);
        if (isoDep == null) {
            // tag is not ISO-DEP
            result = ReadResult.ERROR_SELECT;
            activity.isReading = false;
            return null;
        }
         
        // file table
        
        ElementaryFile[] elementaryFiles = {
                new ElementaryFile(0x2001, 7, 1), // card number/type
                new ElementaryFile(0x2020, 9, 8), // contracts
                new ElementaryFile(0x2069, 0x19, 1), // counters
                new ElementaryFile(0x2010, 8, 6) // events
        };
        
        // Keyed by shortId, which gives the keys CardInfo.parse looks up.
        HashMap fileMap = new HashMap();
        for (ElementaryFile elementaryFileEntry : elementaryFiles) {
            fileMap.put(elementaryFileEntry.shortId, elementaryFileEntry);
        }
         
        try {
            isoDep.connect();
            activity.vibrate();
            readRecords(isoDep, elementaryFiles);
            
            // The read counts as an error only when every file failed to select. Otherwise it is
            // SUCCESS, and files that could not be read keep empty record lists.
            if (failedCount == elementaryFiles.length) {
                // all files failed - bad card?
                result = ReadResult.ERROR_SELECT;
                isoDep.close();
                return null;
            } else {
                result = ReadResult.SUCCESS;
            }

        } catch (IOException e) {
            // transceive failed
            result = ReadResult.ERROR_TRANSCEIVE;
            // The finally block still closes the connection and clears isReading on this path.
            return null;
        } finally {
            try {
                if (isoDep.isConnected()) {
                    isoDep.close();
                }
            } catch (IOException ignored) {
            }
            activity.isReading = false;
        }
        return fileMap;
    }
    
    private void readRecords(IsoDep isoDep, ElementaryFile[] elementaryFiles) throws IOException {

        // The SELECT command carries the 2-byte file id in bytes 5 and 6, high byte first, so
        // 0x2020 gives 0x20 0x20. READ RECORD takes the record number in byte 2.
        byte[] selectCommand = { (byte)0x00, (byte)0xa4, 0x00, 0x00, 0x02, 0, 0 };
        byte[] readCommand = { 0x00, (byte)0xb2, 0x01, 0x04, 0x1d };

        for (ElementaryFile fileInfo : elementaryFiles) {

            boolean fileComplete = false;

            selectCommand[5] = (byte)((fileInfo.fileId >> 8) & 0xff);
            selectCommand[6] = (byte)(fileInfo.fileId & 0xff);
            
            byte[] response = transceive(isoDep, selectCommand);

            // the file could not be selected
            if (!MainActivity.isOkResponse(response)) {
                failedCount++;
                // The select itself was already counted, so only the file's planned record reads
                // come off the expected total.
                expectedTransceives = expectedTransceives - fileInfo.recordCount;
                maxChanged = true;
                publishProgress(new Integer[0]);
                continue;
            }

            for (int r = 1; ; r++) {
                // Reading stops once recordCount records are stored. A recordCount of 0 leaves
                // only the 255-record limit and the end-of-records check.
                if (fileInfo.recordCount != 0 && fileInfo.records.size() >= fileInfo.recordCount) {
                    fileComplete = true;
                }
                
                if (fileComplete) {
                    break;
                }
                
                // The record number must fit in byte 2 of the command, so 255 is the last one
                // tried.
                if (r >= 0x100) {
                    break;
                    // stop after record 255
                }
                
                readCommand[2] = (byte) r;
                response = transceive(isoDep, readCommand);
                
                // if response message is too short, ignore
                if (response.length < 2) {
                    // r still advances, so that record number is skipped without being stored.
                    continue;
                }
                
                byte[] data = new byte[response.length - 2]; // status word is not part of data
                System.arraycopy(response, 0, data, 0, data.length);
                
                // If only zeroes are returned, the record is invalid.
                boolean invalid = true;
                for (int i = 0; i < data.length; i++) {
                    if (data[i] != 0) {
                    	invalid = false;
                        break;
                    }
                }
                if (data.length == 0) {
                    // an empty record is not treated as invalid
                    invalid = false;
                }
                
                // An all-zero record or a non-OK status ends the file, and the planned reads not
                // yet made come off the total. Example: events plan 6 reads and record 4 fails, so
                // 6 - 4 = 2 are removed.
                if (invalid || !MainActivity.isOkResponse(response)) {
                    // no records left
                    expectedTransceives = expectedTransceives - (fileInfo.recordCount - r);
                    maxChanged = true;
                    publishProgress(new Integer[0]);
                    break;
                }
                fileInfo.records.add(data);
            }
        }
    }
    
    /**
     * Counts every command, selects included, and publishes the running count as progress.
     */
    private byte[] transceive(IsoDep isoDep, byte[] command) throws IOException
    {
        byte[] response = isoDep.transceive(command);
        transceiveCount++;
        publishProgress(new Integer[]{transceiveCount});
        return response;
    }
    
    @Override
    protected final Object doInBackground(Object... tag) {
        return readCard((Tag[]) tag);
    }
    
    @Override
    protected final void onPostExecute(Object fileTable)
    {
        HashMap fileInfoTable = (HashMap) fileTable;
        activity.progressBar.setVisibility(View.INVISIBLE);
        
        if (fileInfoTable == null) {
        	// When result is neither error, as happens with a wrong tag count, the status text is
        	// left unchanged.
        	if (result == ReadResult.ERROR_TRANSCEIVE) {
                activity.statusText.setText(R.string.status_error);
            } else if (result == ReadResult.ERROR_SELECT) {
        		activity.statusText.setText(R.string.is_it_mivara);
            }
            return;
        }

        CardInfo card = new CardInfo(this.tagId, fileInfoTable);
        card.readTime = startTime;
        
        // Decoding runs on its own thread while CardInfoActivity starts, so the card may not be
        // parsed yet when the activity first sees it.
        Thread decodeThread = new Thread(new DecodeRunnable(activity, card));
        decodeThread.setPriority(Thread.MAX_PRIORITY);
        decodeThread.start();
        
        activity.readCount++;
        
        // readCount grows by one per successful read, giving keys card1, card2 and so on.
        String key = "card" + activity.readCount;
        MainActivity.pendingCards.put(key, card);
        
        Intent intent;
        intent = new Intent(activity, CardInfoActivity.class);
        intent.putExtra("yc.mivara.MIVARA_KEY", key);
        
        activity.startActivity(intent);
    }
    
    @Override
    protected final void onPreExecute()
    {
        startTime = new Stopwatch();
        startTime.startTime = System.currentTimeMillis();
        activity.isReading = true;
        activity.statusText.setText(R.string.status_reading);
        activity.progressBar.setMax(expectedTransceives);
        activity.progressBar.setProgress(0);
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected final void onProgressUpdate(Object... progress) {
    	Integer[] progressIntegers = (Integer[]) progress;
        // maxChanged is set on the background thread and handled here, so the new maximum is
        // applied on the UI thread. An empty progress array only updates the maximum.
        if (maxChanged) {
            maxChanged = false;
            activity.progressBar.setMax(expectedTransceives);
        }
        if (progressIntegers.length > 0) {
            activity.progressBar.setProgress(progressIntegers[0]);
        }
    }
}
