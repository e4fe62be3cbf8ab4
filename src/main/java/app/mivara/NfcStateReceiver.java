/*
 * Reacts to NFC adapter state broadcasts by switching MainActivity between its NFC-off and waiting
 * states, and ignores every other action.
 */
package app.mivara;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;

// listens for NFC state intents and calls related functions
final class NfcStateReceiver extends BroadcastReceiver {

    final MainActivity activity;
    
    NfcStateReceiver(MainActivity mainActivity) {
        activity = mainActivity;
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void onReceive(Context context, Intent intent) {
        if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
            // Turning off and off are handled alike, as are turning on and on, so the UI changes
            // as soon as a transition starts. A missing state extra reads as 0, which matches no
            // NfcAdapter state and is ignored.
            switch (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, 0)) {
                case NfcAdapter.STATE_OFF:
                case NfcAdapter.STATE_TURNING_OFF:
                    activity.disableNfcDispatch();
                    activity.showNfcOffDialog();
                    break;
                case NfcAdapter.STATE_ON:
                case NfcAdapter.STATE_TURNING_ON:
                    activity.enableNfcDispatch();
                    activity.showWaitingStatus();
                    break;
                default:
                    break;
            }
        }
    }
}
