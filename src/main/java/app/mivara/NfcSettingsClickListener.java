/*
 * Click listener fixed to one MainActivity at construction; it keeps no other state and leaves the
 * settings work to the activity's static helper.
 */
package app.mivara;

import android.view.View;

final class NfcSettingsClickListener implements android.view.View.OnClickListener {

    final MainActivity activity;
    
    NfcSettingsClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onClick(View v) {
        // Any click on the view goes to the activity's openNfcSettings.
        MainActivity.openNfcSettings(activity);
    }
}
