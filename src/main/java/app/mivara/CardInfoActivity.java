/*
 * Shows a decoded transit card as an expandable list with three groups: general card info,
 * contracts and recent events. onCreate takes the CardInfo out of MainActivity.pendingCards by the
 * key from the intent or the saved state, and waits until it is parsed. buildGroups then fills
 * groupChildren with one list of text lines per title, using formatProfile, formatContract and
 * TransitStrings lookups for names. onSaveInstanceState puts the card back into pendingCards so a
 * recreated activity can find it. The menu offers up navigation and feedback by email carrying the
 * card's text.
 */
package app.mivara;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class CardInfoActivity extends ExpandableListActivity {
    /**
     * Group headings. groupChildren holds one list of lines per heading in the same order, and the
     * adapter pairs them by index.
     */
    private ArrayList groupTitles;
    private ArrayList groupChildren;
    /**
     * Set in onCreate once a card is found; buildGroups and formatProfile rely on it.
     */
    private TransitStrings database;
    private DateFormat dateTimeFormat;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dayFormat;
    /**
     * Package-visible so FeedbackClickListener can pass it to sendFeedback.
     */
    CardInfo card;
    /**
     * When true, onCreate replaces the received card with one parsed from record-less test files.
     */
    static boolean testMode = false;

    /**
     * Builds one profile line. Index 0 leaves out the number, so a lone profile reads as a plain
     * profile label, while 1 and 2 number the active and pending profiles. The expiry phrase is
     * added only when an expiry date exists, worded as valid or outdated according to
     * period.valid.
     */
    private String formatProfile(CardPeriod period, int index) {
        TextBuilder builder = new TextBuilder();
        if (index > 0) {
            builder.addWord(String.format("%s %d: %s",
                    getString(R.string.profile),
                    index,
                    database.getPassengerType(period.value)));
        } else {
            builder.addWord(String.format("%s: %s",
                    getString(R.string.profile),
                    database.getPassengerType(period.value)));
        }
        builder.endPhrase(false);

        if (period.expiry != null) {
            builder.addWord(String.format("%s %s",
                    period.valid ? getString(R.string.profile_valid_until) :
                                   getString(R.string.profile_outdated),
                    dateFormat.format(period.expiry)));
        }
        builder.endPhrase(false);
        return builder.toString();
    }
    /**
     * Builds one contract's text as a series of phrases: operator with its 1-based number, route
     * systems, group and passenger label with station code, interchange rights, then balance and
     * dates.
     */
    private String formatContract(Contract contract, int index) {
        TransitStrings staticData = TransitStrings.getInstance();
        TextBuilder builder = new TextBuilder();

        builder.addWord(String.format("%s %d: %s",
                getString(R.string.contract), index, staticData.getOperator(contract.operator)));

        // routeSystems
        if (contract.routeSystems != null) {
            ArrayList systemList = new ArrayList();
            // Unchecked cast: routeSystems is expected to hold Integer ids only.
            for (Integer systemId : (ArrayList<Integer>) contract.routeSystems) {
                // Systems without a known name are dropped, so whether the singular or plural
                // label is used depends on how many names remain.
                String strSystem = staticData.getLineType(systemId);
                if (strSystem != null) {
                    systemList.add(strSystem);
                }
            }
            if (systemList.size() == 1) {
                builder.addWord(String.format("%s %s",
                        getString(R.string.route_system),
                        systemList.get(0)));
            } else if (systemList.size() > 1) {
                builder.addWord(String.format("%s: %s",
                        getString(R.string.route_system_plural),
                        systemList.get(0)));
                // Names after the first are added as separate words following the plural label.
                for (int i = 1; i < systemList.size(); i++) {
                    builder.addWord((String) systemList.get(i));
                }
            }
        }
        builder.endPhrase(true);

        // groupValue, passenger label, code, interchanges
        String groupValue    = staticData.getGroupValue(contract.group, contract.groupKey);
        String passengerType = staticData.getPassengerLabel(contract.passengerType);

        // The passenger label is added in parentheses only when contract.passengerType is nonzero
        // and the lookup found a label.
        if ((contract.passengerType != 0) && (passengerType != null)) {
            builder.addWord(groupValue + String.format(" (%s)", passengerType));
        } else {
            builder.addWord(groupValue);
        }

        // A zero lastStation is left out.
        if (contract.lastStation != 0) {
            builder.addWord(String.format("%s %d",
                    getString(R.string.code),
                    contract.lastStation));
        }
        builder.endPhrase(true);

        if (contract.flagged) {
            // A zero validityPeriod shows interchanges without a time limit; otherwise the limit
            // is shown in minutes.
            if (contract.validityPeriod == 0) {
                builder.addWord(getString(R.string.journey_interchanges));
            } else {
                builder.addWord(String.format("%s %d %s",
                        getString(R.string.journey_interchanges_with_time),
                        contract.validityPeriod,
                        getString(R.string.minutes)));
            }
        }
        builder.endPhrase(true);

        // balance, creation date, validity dates
        String credit = "";
        // Credit is shown only when the card has counters. Types other than TOKENS and MONETARY
        // leave credit empty, but it is still appended.
        if (card.hasCounters) {
            switch (contract.type) {
                case TOKENS:
                    credit = String.format(getString(R.string.rides_left), contract.balanceAmount);
                    break;
                case MONETARY:
                    // balanceAmount is in hundredths: 1234 splits into 12 and 34 and shows as
                    // 12.34, and 5 shows as 0.05 through the %02d padding.
                    credit = String.format("%s: %d.%02d %s",
                            getString(R.string.money_left),
                            contract.balanceAmount / 100, contract.balanceAmount % 100,
                            getString(R.string.ILS));
                    break;
            }
            builder.append(credit);
        }

        if (contract.startDate != null) {
            builder.append(String.format("%s %s",
                    getString(R.string.created_in_date),
                    dateFormat.format(contract.startDate)));
        }

        if (contract.endDate != null) {
            // endDate is left out when it equals startDate, so a contract whose two dates match
            // shows only its creation date.
            if ((contract.startDate == null) || (contract.endDate.compareTo(contract.startDate) != 0)) {
                builder.append(String.format("%s %s",
                        getString(R.string.contract_valid_since),
                        dateFormat.format(contract.endDate)));
            }
        }
        if (contract.lastUseDate != null) {
            builder.append(String.format("%s %s",
                    getString(R.string.contract_valid_until),
                    dateFormat.format(contract.lastUseDate)));
        }

        builder.endPhrase(false);
        return builder.toString();
    }
    /**
     * Appends exactly three lists to groupChildren, in the order of groupTitles: general info,
     * contracts, events. Each list holds at least one line, a placeholder when there is nothing
     * else to show.
     */
    private void buildGroups() {
        // A missing header or no card info gives a single placeholder line for the general group.
        if ((card.cardHeader != null) && (card.hasCardInfo)) {
            ArrayList infoList = new ArrayList();
            CardHeader hdr = card.cardHeader;
            if (!card.hasCardInfo) {
                infoList.add(getString(R.string.no_general_info));
            } else {
                // A zero card ID is treated as absent.
                if (card.cardId != 0) {
                    infoList.add(String.format("%s: %d", getString(R.string.card_id), card.cardId));
                }
                // An anonymous header shows the anonymous-card line instead of the ID and
                // birth-date lines.
                if (hdr.anonymous) {
                    infoList.add(getString(R.string.anonymous_mivara));
                } else {
                    infoList.add(String.format("%s: %s", getString(R.string.id), hdr.idNumber));
                    if (hdr.birthDate != null) {
                        infoList.add(String.format("%s: %s", getString(R.string.birth_date), hdr.birthDate));
                    }
                }

                infoList.add(String.format("%s: %s", getString(R.string.issuer),
                        database.getOperator(hdr.issuer)));

                if (hdr.issueDate != null) {
                    infoList.add(String.format("%s: %s", getString(R.string.card_creation_date),
                            dateFormat.format(hdr.issueDate)));
                }
                if (hdr.expiryDate != null) {
                    infoList.add(String.format("%s %s", getString(R.string.card_end_date),
                            dateFormat.format(hdr.expiryDate)));
                }

                // A valid active profile with no pending one (value 0) is shown alone and
                // unnumbered. Otherwise both are listed, as profiles 1 and 2.
                if (hdr.activePeriod.valid && (hdr.pendingPeriod.value == 0)) {
                    infoList.add(formatProfile(hdr.activePeriod, 0));
                } else {
                    infoList.add(formatProfile(hdr.activePeriod, 1));
                    infoList.add(formatProfile(hdr.pendingPeriod, 2));
                }
            }
            groupChildren.add(infoList);
        } else {
            ArrayList infoList = new ArrayList();
            infoList.add(getString(R.string.no_general_info));
            groupChildren.add(infoList);
        }

        // contracts
        ArrayList contractList = new ArrayList();
        // A null list is treated as empty. Contracts are numbered from 1, the same numbering that
        // events use in contractIndex.
        ArrayList contracts = (card.contracts == null) ? new ArrayList() : card.contracts;
        if (contracts.size() == 0) {
            contractList.add(getString(R.string.no_contracts));
        }
        for (int i = 0; i < contracts.size(); i++) {
            String contractInfo = formatContract((Contract) contracts.get(i), i + 1);
            contractList.add(contractInfo);
        }
        groupChildren.add(contractList);

        // events
        ArrayList eventList = new ArrayList();
        ArrayList events = (card.events == null) ? new ArrayList() : card.events;
        if (events.size() == 0) {
            eventList.add(getString(R.string.no_recent_activities));
        }

        for (CardEvent evt : (ArrayList<CardEvent>) events) {
            TextBuilder sb = new TextBuilder();
        	sb.addWord(database.getOperator(evt.operator));

            // eventType
            String eventType = "";
            // Area names are looked up only for a nonzero area code.
            String strArea = ((evt.areaCode != 0) ? database.getArea(evt.areaCode) : null);
            if (evt.type == EventType.TRANSITION) {
                eventType = getString(R.string.transition_ride);
                // For a transition, the area goes into the event type and strArea is cleared, so
                // the area-interchange phrase at the end is not added as well.
                if (strArea != null) {
                    eventType += " " + getString(R.string.in_area) + " " + strArea;
                    strArea = null;
                }
            } else if (evt.type == EventType.ISSUING) {
                eventType = getString(R.string.event_issuing);
            } else {
                if (evt.type == EventType.RIDE) {
                    eventType = getString(R.string.contract_use);
                } else if (evt.type == EventType.EXIT) {
                    eventType = getString(R.string.event_exit);
            	} else if (evt.type == EventType.FILL) {
                    eventType = getString(R.string.contract_fill);
                } else if (evt.type == EventType.CANCELLATION) {
                    eventType = getString(R.string.event_cancellation);
                } else if (evt.type == EventType.UNKNOWN) {
                    eventType = getString(R.string.unknown_event_type);
                }
                // The chosen string is used as a format with contractIndex as its argument. A type
                // matching none of the cases formats an empty string.
                eventType = String.format(eventType, evt.contractIndex);
            }
            sb.addWord(eventType);

            // Events with a single passenger don't show a count.
            if (evt.hasPassengers && evt.passengerCount > 1) {
                sb.addWord(String.format("%s: %d",
                        getString(R.string.number_of_passengers),
                        evt.passengerCount));
            }
            sb.endPhrase(true);

            // busLine, routeSystem
            if (evt.busLine != 0) {
                sb.addWord(String.format("%s %d", getString(R.string.bus_line), evt.busLine));
            }
            if (evt.hasRoute) {
                String routeSystem = database.getLineType(evt.routeSystemCode);
                if (routeSystem != null) {
                    sb.addWord(String.format("%s %s", getString(R.string.route_system), routeSystem));
                }
                // contractIndex is 1-based, so index i refers to contracts element i - 1. The
                // debit is shown only when that contract is monetary, in the same hundredths
                // format as balances.
                if ((evt.debitAmount > 0) && (evt.contractIndex <= contracts.size())) {
                    Contract contract = (Contract) contracts.get(evt.contractIndex - 1);
                    if ((contract != null) && (contract.type == ContractType.MONETARY)) {
                        final String price = String.format("%s: %d.%02d %s",
                                getString(R.string.debit_amount),
                                evt.debitAmount / 100, evt.debitAmount % 100,
                                getString(R.string.ILS));
                        sb.addWord(price);
                    }
                }

                if (evt.code > 0) {
                    sb.addWord(getString(R.string.code) + " " + evt.code);
                }
            }
            sb.endPhrase(true);

            if (strArea != null) {
                sb.addWord(String.format("%s %s", getString(R.string.area_interchange), strArea));
            }
            sb.endPhrase(false);
            // Each event line reads: day name, a comma, the full date and time, then the built
            // phrases on a new line.
            final String evtText = String.format("%s, %s\n%s",
        			dayFormat.format(evt.date),
                    dateTimeFormat.format(evt.date),
        			sb.toString());

            eventList.add(evtText);
        }
        groupChildren.add(eventList);
    }

    /**
     * Opens the mail chooser with a fixed recipient and subject. When a card is given, its text
     * export with the app version becomes the body. If no app can take the intent, a toast asks
     * the user to install a mail app.
     */
    public static void sendFeedback(Activity activity, CardInfo card) {
    	final String mailto = "support@mail.example";
    	final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
    			"mailto", mailto, null));

    	intent.putExtra(Intent.EXTRA_SUBJECT, "משוב על אפליקציית רב-קו");
    	if (card != null) {
	        intent.putExtra(
	                Intent.EXTRA_TEXT,
	                card.toText(MainActivity.getAppVersion(activity)));
    	}

        try {
            activity.startActivity(Intent.createChooser(
            		intent, activity.getString(R.string.action_send_feedback)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(activity, R.string.install_mail_app,
            		Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar's up arrow is available from API 11; onOptionsItemSelected handles it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // iw is the older Java code for Hebrew. Dates render as dd.MM.yyyy, and events use a long
        // date with medium time plus short weekday names.
        final Locale iw = new Locale("iw");
        dateFormat = new SimpleDateFormat("dd.MM.yyyy", iw);
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
        		DateFormat.MEDIUM,
        		iw);
        dayFormat = new SimpleDateFormat("EEE", iw);

        // The card is removed from pendingCards once taken, whether it came from saved state or
        // from the launching intent, so the static map no longer holds it.
        if (savedInstanceState != null) {
        	String key = savedInstanceState.getString("cardSavedInstance");
        	card = (CardInfo) MainActivity.pendingCards.get(key);
        	MainActivity.pendingCards.remove(key);
        } else {
            final Intent intent = getIntent();
            final String key = intent.getStringExtra("yc.mivara.MIVARA_KEY");
            card = (CardInfo) MainActivity.pendingCards.get(key);
            MainActivity.pendingCards.remove(key);
        }
        // A missing key or card ends the activity before anything reads the card.
        if (card == null) {
        	finish();
        	return;
        }
        database = TransitStrings.getInstance();

        Stopwatch stopwatch = new Stopwatch();
        // startTime is set just before the parse wait, so the elapsed time logged after it covers
        // only that wait. The wait needs card to be non-null, which is checked above, and runs on
        // the UI thread until isParsed reports true.
        stopwatch.startTime = System.currentTimeMillis();

        // busy-wait until the card data has been decoded
        while (!card.isParsed()) {
        }
        stopwatch.logElapsed("waited for decoding");

        // debugging only
        if (testMode) {
        	HashMap map = new HashMap();
        	// Each file is built with no records and stored under its short ID.
        	ElementaryFile cardInfoFile = new ElementaryFile(0x2001, 7);
            map.put(7, cardInfoFile);
            ElementaryFile countersFile = new ElementaryFile(0x2069, 0x19);
            map.put(0x19, countersFile);
            ElementaryFile contractsFile = new ElementaryFile(0x2020, 9);
            ElementaryFile eventsFile = new ElementaryFile(0x2010, 8);
            map.put(9, contractsFile);
            map.put(8, eventsFile);

            // The test card replaces the received one before any group is built.
            card = new CardInfo(null, map);
            card.parse();
        }

        final ExpandableListView listView = getExpandableListView();
        listView.setDividerHeight(1);
        groupTitles = new ArrayList();
        groupChildren = new ArrayList();
        // Titles are added in the same order in which buildGroups appends their children.
        groupTitles.add(getString(R.string.general_info));
        groupTitles.add(getString(R.string.contracts));
        groupTitles.add(getString(R.string.recent_activities));
        buildGroups();

        final CardListAdapter listAdapter = new CardListAdapter(groupTitles, groupChildren);
        listAdapter.setInflater((LayoutInflater)getSystemService(
				Context.LAYOUT_INFLATER_SERVICE));
        listView.setAdapter(listAdapter);

        // Groups 1 and 2, contracts and events, start expanded, while general info starts
        // collapsed.
        listView.expandGroup(1);
        listView.expandGroup(2);

        if (card.logRecommended) {
        	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setCancelable(true)
        		.setTitle(R.string.sending_log_recommended_title)
        		.setMessage(R.string.sending_log_recommended_message)
        		.setPositiveButton(R.string.ok, null);
        	builder.show();
        }

        // Total time is logged only on first creation, not when the activity is recreated from
        // saved state.
        if ((savedInstanceState == null) && (card.readTime != null)) {
            card.readTime.logElapsed("Total time");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.card_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Up navigation returns to the parent activity. The feedback item first shows a
        // non-cancelable notice whose button sends the feedback.
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
            	break;
            case R.id.action_send_feedback:
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setCancelable(false)
	        		.setTitle(R.string.send_feedback_title)
	        		.setMessage(R.string.send_feedback_message)
	        		.setNeutralButton(R.string.ok,
	        				new FeedbackClickListener(this));
	        	builder.show();
	        	break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
        }
        return handled;
   }
    @Override
    public void onSaveInstanceState(Bundle state) {
    	// Parks the card in the static pendingCards map under a fixed key and stores that key,
    	// which onCreate reads back and removes. Only one saved card can be held under that key at
    	// a time.
    	final String key = "card_saved_instance";
    	MainActivity.pendingCards.put(key, card);
        state.putString("cardSavedInstance", key);
        super.onSaveInstanceState(state);
    }
}
