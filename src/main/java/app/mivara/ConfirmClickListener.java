/*
 * Dialog button handler that opens the system NFC settings through MainActivity and then calls
 * clearNfcDialog.
 */
package app.mivara;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    
    ConfirmClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface v, int e) {
        MainActivity.openNfcSettings(activity);
        MainActivity.clearNfcDialog(activity);
    }
}
