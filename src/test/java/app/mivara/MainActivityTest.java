/*
 * Robolectric tests of the NFC reading screen. phone fakes NFC hardware that is on or off, and
 * parks AsyncTask work in a paused executor. ShadowCardIsoDep answers commands from the sample
 * card's text lines. tap, or a reader mode dispatch, hands a mock tag to the activity; the test
 * then runs the background work and idles the main looper before checking status text, progress
 * bar, dialogs and the card screen intent. read is shared with the other test classes and returns
 * the intent whose key finds the card in MainActivity.pendingCards.
 */
package app.mivara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced by every phone call, so phone must run before any tap; queued AsyncTask work runs
     * only when a test calls runAll.
     */
    static PausedExecutorService background;

    /** The phone: NFC hardware present, on or off; AsyncTasks run when a test says so. */
    static NfcAdapter phone(boolean nfcOn) {
        // Marking first_run false keeps the first run dialog away; the first run test clears the
        // preferences afterwards to bring it back.
        app().getSharedPreferences("MivaraPreferences", 0).edit().putBoolean("first_run", false).commit();
        // Without this feature, as in the test that never calls phone, the activity toasts that
        // NFC is unsupported and finishes.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app());
        shadowOf(adapter).setEnabled(nfcOn);
        background = new PausedExecutorService();
        // From here on AsyncTasks queue in the paused executor instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
        return adapter;
    }

    static List<String> sampleCard() throws Exception {
        // Copied into an ArrayList because tests set individual lines before loading; the path is
        // relative to the working directory.
        return new ArrayList<>(Files.readAllLines(Paths.get("stubs/sample-card.txt")));
    }

    static Tag tag(int tech) {
        // The UID 1, 2, 3, 4 becomes cardId 0x01020304; tests pass tech 3 for ISO-DEP and tech 1
        // for NfcA without it.
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {tech}, new Bundle[] {new Bundle()}, 0);
    }

    /** Taps the loaded card as foreground dispatch delivers it and lets the read finish. */
    static void tap(ActivityController<MainActivity> main, int tech) {
        // Order matters: the new intent queues the read, runAll executes it in the background, and
        // idle then delivers its results on the main thread.
        main.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(tech)));
        background.runAll();
        idle();
    }

    /** Reads the card and returns the card screen's intent. */
    static Intent read(List<String> card) {
        // read calls phone(true) itself, so it resets preferences, NFC state and the executor
        // every time.
        phone(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowCardIsoDep.load(card);
        tap(main, 3);
        // The next started activity is the card screen, or null if the read failed.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    static String status(MainActivity activity) {
        return activity.statusText.getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(int id) {
        return app().getString(id);
    }

    @Test
    public void startFollowsNfcState() {
        phone(true);
        MainActivity on = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(text(R.string.status_waiting), status(on));
        // With NFC on, the settings button is hidden and no dialog is shown.
        assertEquals(View.INVISIBLE, on.findViewById(R.id.nfcSettingsButton).getVisibility());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        phone(false);
        ActivityController<MainActivity> off = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(text(R.string.status_turn_nfc_on), status(off.get()));
        assertEquals(View.VISIBLE, off.get().findViewById(R.id.nfcSettingsButton).getVisibility());
        assertEquals(text(R.string.turn_nfc_on_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Pausing and resuming must not add a second NFC dialog, so the count stays at 1.
        off.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void startWithoutNfcHardwareToastsAndCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(text(R.string.nfc_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunDialogShowsUntilDontShowAgain() {
        phone(true);
        app().getSharedPreferences("MivaraPreferences", 0).edit().clear().commit();
        // Two starts, answered first with the negative button and then with the positive one; only
        // the positive choice stops the dialog, so the third start adds none and two were shown in
        // total.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            Robolectric.buildActivity(MainActivity.class).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(text(R.string.first_run_title), shadowOf(dialog).getTitle().toString());
            dialog.getButton(button).performClick();
            idle();
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void nfcSettingsOpenFromButtonAndDialog() {
        phone(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nfcSettingsButton).performClick();
        assertEquals("android.settings.NFC_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // The positive button of the NFC dialog opens the same settings and clears nfcDialog; idle
        // runs what the click queued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.NFC_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(activity.nfcDialog);
    }

    @Test
    public void nfcSwitchedWhileOpenMovesDispatchAndStatus() {
        NfcAdapter adapter = phone(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent change = new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        // The same intent is reused and putExtra overwrites its state: TURNING_OFF first, which
        // disables dispatch for the activity, then ON, which enables it again.
        app().sendBroadcast(change.putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_TURNING_OFF));
        idle();
        assertEquals(text(R.string.status_turn_nfc_on), status(activity));
        assertSame(activity, shadowOf(adapter).getDisabledActivity());

        app().sendBroadcast(change.putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        idle();
        assertEquals(text(R.string.status_waiting), status(activity));
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
    }

    @Test
    public void readByForegroundDispatchStartsCardScreen() throws Exception {
        phone(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowCardIsoDep.load(sampleCard());
        tap(main, 3);
        MainActivity activity = main.get();
        // 14 commands: SELECT and the records of the four files, the estimate lowered to match
        assertEquals(14, activity.progressBar.getMax());
        assertEquals(14, activity.progressBar.getProgress());
        // Once the read finishes, the bar is hidden and isReading is false.
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        assertFalse(activity.isReading);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardInfoActivity.class.getName(), started.getComponent().getClassName());
        CardInfo card = (CardInfo) MainActivity.pendingCards.get(started.getStringExtra("yc.mivara.MIVARA_KEY"));
        // 0x01020304 is the tag UID bytes 1, 2, 3, 4 read big-endian.
        assertEquals(0x01020304, card.cardId);
    }

    @Test
    public void readErrorsShowTheirStatus() throws Exception {
        phone(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowCardIsoDep.load(sampleCard());
        tap(main, 1 /* NfcA, no ISO-DEP */);
        assertEquals(text(R.string.is_it_mivara), status(main.get()));
        assertFalse(main.get().isReading);

        // An empty response list also ends with the is_it_mivara status.
        ShadowCardIsoDep.load(new ArrayList<>());
        tap(main, 3);
        assertEquals(text(R.string.is_it_mivara), status(main.get()));

        ShadowCardIsoDep.load(sampleCard());
        // commandsBeforeLoss 3 loses the tag after three commands, so the read fails with
        // status_error and no card screen starts.
        ShadowCardIsoDep.commandsBeforeLoss = 3;
        tap(main, 3);
        assertEquals(text(R.string.status_error), status(main.get()));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void readerModeOnMakoStartsCardScreen() throws Exception {
        // With this device name the activity uses reader mode instead of foreground dispatch; the
        // loop waits up to 5 seconds for reader mode to be on, and the tag then arrives through
        // dispatchTagDiscovered.
        ShadowBuild.setDevice("mako");
        NfcAdapter adapter = phone(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 500 && !shadowOf(adapter).isInReaderMode(); i++) {
            Thread.sleep(10);
        }
        ShadowCardIsoDep.load(sampleCard());
        shadowOf(adapter).dispatchTagDiscovered(tag(3));
        background.runAll();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(MainActivity.pendingCards.get(started.getStringExtra("yc.mivara.MIVARA_KEY")) instanceof CardInfo);
    }

    @Test
    public void aboutShowsVersion() {
        phone(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // The version in the about message is the same 1.0 that feedback mails pass to toText.
        assertEquals("מיברה, גרסה 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void feedbackFromMainMenuHasNoText() {
        phone(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_send_feedback_main);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // From the main menu the mail is a plain SENDTO with no card text.
        assertFalse(mail.hasExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationDuringReadKeepsReadingStatus() throws Exception {
        phone(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowCardIsoDep.load(sampleCard());
        // Background work is never run here, so the read is still in progress when recreate
        // rebuilds the activity. The new instance must keep the reading status, the visible bar
        // and the first estimate of 20 commands, which a finished read lowers to 14.
        main.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(3)));
        main.recreate();
        MainActivity activity = main.get();
        assertEquals(text(R.string.status_reading), status(activity));
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(20, activity.progressBar.getMax());
    }

    @Test
    public void statusWordOkOnlyFor9000AtTheEnd() {
        // Only the last two bytes count: 90 00 followed by other bytes, a different status word,
        // or fewer than two bytes all give false.
        assertTrue(MainActivity.isOkResponse(new byte[] {(byte) 0x90, 0}));
        assertTrue(MainActivity.isOkResponse(new byte[] {7, (byte) 0x90, 0}));
        assertFalse(MainActivity.isOkResponse(new byte[] {0x6a, (byte) 0x82}));
        assertFalse(MainActivity.isOkResponse(new byte[] {(byte) 0x90, 0, 0x6a}));
        assertFalse(MainActivity.isOkResponse(new byte[] {0}));
    }
}
