/*
 * Robolectric tests of the card details screen. Each test reads the sample card through
 * MainActivityTest.read and opens CardInfoActivity with the resulting intent. It then checks the
 * flattened list that Start.screen returns, along with dialogs, menu actions and the mail intent
 * built for feedback. Card changes are made either on the sample text before reading, or on the
 * activity's card object followed by recreate. ShadowUpActivity is installed for the whole class
 * through @Config.
 */
package app.mivara;

import static app.mivara.MainActivityTest.idle;
import static app.mivara.MainActivityTest.read;
import static app.mivara.MainActivityTest.sampleCard;
import static app.mivara.MainActivityTest.text;
import static app.mivara.Start.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardInfoActivityTest.ShadowUpActivity.class)
public class CardInfoActivityTest {

    /**
     * setup drives the activity through create, start and resume; read runs a full read through a
     * new MainActivity on every call, so each test starts from a freshly read card.
     */
    static ActivityController<CardInfoActivity> open(List<String> card) {
        return Robolectric.buildActivity(CardInfoActivity.class, read(card)).setup();
    }

    @Test
    public void cardScreenShowsGroupsAndSurvivesRotation() throws Exception {
        ActivityController<CardInfoActivity> controller = open(sampleCard());
        List<String> shown = screen(controller.get());
        // The flattened list puts a "== " header line before each group's items: index 0 is the
        // general header, 8 the contracts header, 9 and 10 the two contracts, 11 the activities
        // header and 12 to 15 the events.
        assertEquals("== " + text(R.string.general_info), shown.get(0));
        assertTrue(shown.contains("תעודת זהות: 123456782"));
        assertTrue(shown.contains("תאריך לידה: 15.03.1985"));
        assertTrue(shown.contains("פרופיל: סטודנט (רגיל). בתוקף עד 31.08.2040."));
        assertEquals("== " + text(R.string.contracts), shown.get(8));
        assertEquals("חוזה 1: מטרופולין, מערך קווים גוש דן - תל אביב.\n"
                + "ערך צבור - 100 ש\"ח (סטודנט רגיל).\nמעברים במסגרת הנסיעה למשך 90 דקות.\n"
                + "יתרה: 47.50 ש\"ח.\nנוצר בתאריך 01.10.2026.", shown.get(9));
        assertTrue(shown.get(10).contains("נותרו 4 נסיעות."));
        assertEquals("== " + text(R.string.recent_activities), shown.get(11));
        assertTrue(shown.get(12).endsWith("\nמטרופולין, נסיעה בחוזה 1, מספר נוסעים: 2.\n"
                + "קו 480, מערך קווים גוש דן - תל אביב, סכום החיוב: 5.90 ש\"ח, קוד 5.\nמעבר באזור קריות."));
        assertTrue(shown.get(14).endsWith("\nמרכז שירות (בנק הדואר), טעינת חוזה 1."));
        assertTrue(shown.get(15).endsWith("\nמטרופולין, נסיעת מעבר באזור מעלה אדומים."));
        // Worked count: 1 header + 7 general lines, 1 header + 2 contracts, and 1 header + 4
        // events give 16.
        assertEquals(16, shown.size());
        // The general group starts collapsed and the activities group expanded, while a card
        // holding only known values raises no alert dialog.
        assertFalse(controller.get().getExpandableListView().isGroupExpanded(0));
        assertTrue(controller.get().getExpandableListView().isGroupExpanded(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // recreate rebuilds the activity as a rotation would, and the rebuilt screen must show
        // exactly the same list from the same card.
        controller.recreate();
        assertEquals(shown, screen(controller.get()));
    }

    @Test
    public void unknownDataRecommendsSendingLog() throws Exception {
        List<String> card = sampleCard();
        // the last event's code 6 becomes 7, which no event type has
        card.set(card.size() - 1, card.get(card.size() - 1).replaceFirst("^2010 81e20dc", "2010 81e20fc"));
        open(card);
        assertEquals(text(R.string.sending_log_recommended_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void cardInfoFileWithoutRecordsShowsNoGeneralInfo() throws Exception {
        List<String> card = sampleCard();
        card.set(1, "2001");
        List<String> shown = screen(open(card).get());
        assertEquals(text(R.string.no_general_info), shown.get(1));
        assertTrue(shown.get(3).startsWith("חוזה 1: מטרופולין"));
    }

    @Test
    public void cardWithoutContractOrEventListShowsPlaceholders() throws Exception {
        ActivityController<CardInfoActivity> controller = open(sampleCard());
        // The card object is changed in place and recreate rebuilds the list from it; with no
        // contracts the contract group holds one placeholder at 9, which moves the activities
        // header to 10 and the first event to 11, and that event's text no longer carries the
        // debit amount.
        controller.get().card.contracts = null;
        controller.recreate();
        List<String> shown = screen(controller.get());
        assertEquals(text(R.string.no_contracts), shown.get(9));
        assertTrue(shown.get(11).contains("\nקו 480, מערך קווים גוש דן - תל אביב, קוד 5.\n"));
        // With events also null, index 11 becomes the activities placeholder.
        controller.get().card.events = null;
        controller.recreate();
        assertEquals(text(R.string.no_recent_activities), screen(controller.get()).get(11));
        // sendFeedback is called directly here, and the mail text is checked for the absence of
        // contract entries, as the card now has none.
        CardInfoActivity.sendFeedback(controller.get(), controller.get().card);
        // The started activity is a chooser; the mail intent itself travels in its EXTRA_INTENT
        // extra.
        Intent mail = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Contract1: "));
    }

    @Test
    public void feedbackSendsTheCardText() throws Exception {
        CardInfoActivity activity = open(sampleCard()).get();
        shadowOf(activity).clickMenuItem(R.id.action_send_feedback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.send_feedback_title), shadowOf(dialog).getTitle().toString());
        // The neutral button sends the card text; idle runs what the click queued on the main
        // looper before the started activity is inspected.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        // The mail body is exactly the card's toText with version "1.0", and the sample's fourth
        // event appears in it as Event4.
        assertEquals(activity.card.toText("1.0"), mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Event4: "));
    }

    @Test
    public void feedbackWithoutMailAppToasts() throws Exception {
        CardInfoActivity activity = open(sampleCard()).get();
        // checkActivities(true) makes starting an intent that no installed activity handles fail,
        // which drives sendFeedback into its toast branch.
        shadowOf(activity.getApplication()).checkActivities(true);
        CardInfoActivity.sendFeedback(activity, activity.card);
        assertEquals(text(R.string.install_mail_app), ShadowToast.getTextOfLatestToast());
    }

    /** Robolectric has no activity manager to take Up: this records where Up goes. */
    @Implements(Activity.class)
    public static class ShadowUpActivity extends ShadowActivity {
        /**
         * Static, so it keeps the last Up intent across activities; the Up test reads it right
         * after its own click.
         */
        static Intent up;

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            up = intent;
            // Returning true reports the navigation as done without starting anything.
            return true;
        }
    }

    @Test
    public void upGoesToMainScreen() throws Exception {
        CardInfoActivity activity = open(sampleCard()).get();
        // android.R.id.home is the menu id the framework gives the action bar's Up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), ShadowUpActivity.up.getComponent().getClassName());
    }
}
