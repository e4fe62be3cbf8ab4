/*
 * Pairs a 6-bit period value with its expiry date, and decides once, at construction, whether the
 * period is valid. It compares the current time with the start of the day after expiry, so an
 * expiry of 5 March stays valid until 6 March 00:00.
 */
package app.mivara;

import java.util.Calendar;
import java.util.Date;

public final class CardPeriod {

    final CardInfo owner;
    public int value;
    public Date expiry;
    boolean valid;
    
    public CardPeriod(CardInfo card, int v, Date e) {
        value = v;
        expiry = e;
        owner = card;
        if (expiry != null) {
            Calendar expiryCalendar = Calendar.getInstance();
            expiryCalendar.setTime(expiry);
            // still valid during the whole expiry day
            expiryCalendar.add(Calendar.DATE, 1); 
            valid = ((new Date()).getTime() < expiryCalendar.getTimeInMillis()); 
        } else {
            // no expiry date counts as valid
            valid = true;
        }
    }
}
