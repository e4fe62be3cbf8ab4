/*
 * The AsyncTask executor is swapped for a paused one before the activity starts, so the card read
 * runs only at runAll and its main-thread results arrive only when the looper idles; without a
 * started CardInfoActivity the run ends after the second status line.
 */
package app.mivara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under its host, Robolectric, playing the phone and no more: NFC hardware present
 * and switched on. It opens MainActivity, taps the card from the file named by -Dcard (read by
 * ShadowCardIsoDep) as foreground dispatch delivers a tag, lets the read finish, opens the
 * CardInfoActivity that the app started, and prints what each screen shows.
 * Run: mvn -B test -Dtest=Start -Dcard=stubs/sample-card.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowCardIsoDep.load(Files.readAllLines(Paths.get(System.getProperty("card"))));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Main screen: " + main.get().statusText.getText());
        Tag tag = Tag.createMockTag(new byte[] {0x0a, 0x1b, 0x2c, 0x3d}, new int[] {3 /* ISO-DEP */},
                new Bundle[] {new Bundle()}, 0);
        main.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Main screen: " + main.get().statusText.getText());

        Intent started = shadowOf(main.get()).getNextStartedActivity();
        if (started == null) {
            return;
        }
        CardInfoActivity card = Robolectric.buildActivity(CardInfoActivity.class, started).setup().get();
        for (String line : screen(card)) {
            System.out.println(line);
        }
    }

    /** Each group's title, then its lines, as the card screen shows them. */
    static List<String> screen(CardInfoActivity activity) {
        ExpandableListView list = activity.getExpandableListView();
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            shown.add("== " + ((TextView) groups.getGroupView(g, true, null, list)).getText());
            for (int c = 0; c < groups.getChildrenCount(g); c++) {
                shown.add(((TextView) groups.getChildView(g, c, false, null, list)).getText().toString());
            }
        }
        return shown;
    }
}
