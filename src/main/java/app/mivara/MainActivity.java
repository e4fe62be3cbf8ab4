/*
 * Main screen that waits for an NFC card and starts reading it. onResume registers an
 * adapter-state receiver on API 18 and up, enables tag delivery through reader mode or foreground
 * dispatch, and shows either a waiting status or a prompt to turn NFC on. onPause undoes the
 * dispatch and the registration. A tag arriving through onNewIntent starts a CardReadTask. Read
 * state, progress and whether the NFC dialog was shown are kept across recreation through the
 * saved bundle.
 */
package app.mivara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class MainActivity extends Activity {
    /**
     * Static map from key to card. CardInfoActivity looks up its card here by the key it is given,
     * then removes it.
     */
    public static HashMap pendingCards = new HashMap();

    TextView statusText;

    NfcAdapter nfcAdapter;
    ProgressBar progressBar;

    long readCount = 0;
    /**
     * While true, onResume leaves the status text alone. It is saved and restored together with
     * the progress bar values.
     */
    boolean isReading = false;
    private Button nfcSettingsButton;

    /**
     * Limits the NFC-off dialog to one showing until showWaitingStatus resets this flag.
     */
    private boolean nfcDialogShown;

    /**
     * Selects reader mode instead of foreground dispatch on API 19 and up. Set in onCreate from
     * the device codename.
     */
    private boolean isMakoDevice;

    /**
     * The open NFC-off dialog, if any; clearNfcDialog sets it back to null.
     */
    AlertDialog nfcDialog;

    /**
     * Notified of NFC adapter state changes while registered, between onResume and onPause, on API
     * 18 and up.
     */
    private BroadcastReceiver stateChangeReceiver = new NfcStateReceiver(this);

    /**
     * Returns the installed versionName, or null when the package lookup fails. The about dialog
     * substitutes a fixed text for null.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    static void enableReaderMode(MainActivity activity, NfcAdapter adapter) {
        adapter.enableReaderMode(activity, new TagReaderCallback(activity), 159, null);
    }

    // Checks for the ISO 7816 success status word 90 00
    static boolean isOkResponse(byte[] response) {
        // The length check keeps one- or zero-byte responses from indexing out of range. The byte
        // 0x90 reads as -112 in Java's signed byte type.
        return response.length >= 2 && response[response.length - 1] == 0
                && response[response.length - 2] == -112;
    }

    final void enableNfcDispatch() {
        // On API 19 and up with the flagged device, reader mode is turned on from a new thread.
        // Elsewhere, foreground dispatch routes tags to this activity.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && isMakoDevice) {
            new Thread(new EnableReaderModeRunnable(this)).start();
        } else {
            // SINGLE_TOP makes a tag reach the running instance through onNewIntent instead of
            // starting a new one. Null filters and tech lists match every tag, and CANCEL_CURRENT
            // replaces any earlier pending intent.
            final Intent target = new Intent(getApplicationContext(), getClass());
            target.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent pendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), 0, target,
                            PendingIntent.FLAG_CANCEL_CURRENT);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    static void disableReaderMode(MainActivity activity, NfcAdapter adapter) {
        adapter.disableReaderMode(activity);
    }

    final void disableNfcDispatch() {
        // Uses the same test as enableNfcDispatch, so the mechanism that was turned on is the one
        // turned off.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && isMakoDevice) {
            new Thread(new DisableReaderModeRunnable(this)).start();
        } else {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    final void showWaitingStatus() {
        // Dismisses the NFC-off dialog and resets nfcDialogShown, so the dialog can appear again
        // if NFC is later turned off.
        if ((nfcDialog != null) && nfcDialog.isShowing()) {
            nfcDialog.dismiss();
        }
        statusText.setText(R.string.status_waiting);
        nfcSettingsButton.setVisibility(View.INVISIBLE);
        nfcDialogShown = false;
    }

    final void showNfcOffDialog() {
        statusText.setText(R.string.status_turn_nfc_on);
        nfcSettingsButton.setVisibility(View.VISIBLE);

        // show only once
        if (!nfcDialogShown) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true)
                .setTitle(R.string.turn_nfc_on_title)
                .setMessage(R.string.turn_nfc_on_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.settings, new ConfirmClickListener(this));
            nfcDialog = builder.show();
            nfcDialogShown = true;
        }
    }

    // Opens the NFC settings screen, falling back to the wireless settings
    static void openNfcSettings(MainActivity activity) {
        // The NFC settings action is tried from API 16. If nothing handles it, or on older
        // versions, the wireless settings screen opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                activity.startActivity(new Intent("android.settings.NFC_SETTINGS"));
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        activity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
    }

    static void clearNfcDialog(MainActivity activity) {
        activity.nfcDialog = null;
    }

    public final void vibrate() {
        final Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(35); // duration in milliseconds
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An instance launched with BROUGHT_TO_FRONT ends at once, before any view or NFC setup.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        statusText = (TextView) findViewById(R.id.statusTextView);
        progressBar = (ProgressBar) findViewById(R.id.readProgressBar);
        nfcSettingsButton = (Button) findViewById(R.id.nfcSettingsButton);
        nfcSettingsButton.setOnClickListener(new NfcSettingsClickListener(this));

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an NFC adapter, the activity shows a toast and closes. onResume and onPause
        // still check for null.
        if (nfcAdapter == null) {
            final String errorMessage = getString(R.string.nfc_not_supported);
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        isMakoDevice = "mako".equals(Build.DEVICE);

        // The first-run dialog appears while the preference is missing or true. Its positive
        // button goes to FirstRunDialogListener.
        if (getSharedPreferences("MivaraPreferences", MODE_PRIVATE).getBoolean("first_run", true)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false)
                .setTitle(R.string.first_run_title)
                .setMessage(R.string.first_run_message)
                .setPositiveButton(R.string.dont_show_again,
                                   new FirstRunDialogListener(this))
                .setNegativeButton(R.string.close, null);
            builder.show();
        }
        // Reading status and progress are restored only if a read was in progress when state was
        // saved.
        if (savedInstanceState != null) {
            nfcDialogShown = savedInstanceState.getBoolean("nfcDialogShown");
            isReading = savedInstanceState.getBoolean("isReading");
            if (isReading) {
                statusText.setText(R.string.status_reading);
                progressBar.setMax(savedInstanceState.getInt("progressMax"));
                progressBar.setProgress(savedInstanceState.getInt("progress"));
                progressBar.setVisibility(View.VISIBLE);
            }
       }
        // LoadStringsRunnable runs on a new thread on every creation, off the UI thread.
        new Thread(new LoadStringsRunnable(this)).start();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Tag and tech discovery intents each start a CardReadTask for the tag carried in the
        // intent.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
            NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            final CardReadTask task = new CardReadTask(this);
            task.execute(new Tag[]{tag});
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_send_feedback_main:
                CardInfoActivity.sendFeedback(this, null);
                break;
            case R.id.action_about:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.about_title);
                String version = getAppVersion(this);
                if (version == null) {
                    version = "לא ידועה";
                }
                final String message = String.format(getString(R.string.about_message), version);
                builder.setMessage(message);
                builder.setNeutralButton(R.string.ok, null);
                builder.show();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
       }
       return handled;
    }

    @Override
    protected void onPause() {
        // Dispatch is turned off before super.onPause, while the activity is still in the
        // foreground.
        if (nfcAdapter != null) {
            disableNfcDispatch();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    if (stateChangeReceiver != null) {
                        // unregisterReceiver throws if the receiver is not registered. Any
                        // exception here is swallowed, so pausing continues.
                        unregisterReceiver(stateChangeReceiver);
                    }
                } catch (Exception ignored) {
                    Log.getStackTraceString(ignored);
                }
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // The receiver is registered only on API 18 and up, matching the unregister in
            // onPause.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
                registerReceiver(stateChangeReceiver, filter);
            }
            enableNfcDispatch();

            // During a read, the restored reading status stays. Otherwise the screen shows the
            // waiting status or the NFC-off prompt, depending on adapter state.
            if (!isReading) {
                if (nfcAdapter.isEnabled()) {
                    showWaitingStatus();
                } else {
                    showNfcOffDialog();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves exactly the values that onCreate restores.
        state.putBoolean("isReading", isReading);
        state.putBoolean("nfcDialogShown", nfcDialogShown);
        state.putInt("progress", progressBar.getProgress());
        state.putInt("progressMax", progressBar.getMax());
        super.onSaveInstanceState(state);
    }
}
