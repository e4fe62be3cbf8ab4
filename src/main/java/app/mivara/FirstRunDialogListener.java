/*
 * On any button of the dialog, writes first_run as false into the private MivaraPreferences store,
 * so later reads see false. commit writes synchronously on the calling thread.
 */
package app.mivara;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

// clears the first-run flag on click
final class FirstRunDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    
    FirstRunDialogListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface v, int e) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("MivaraPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("first_run", false);
        editor.commit();
    }
}
