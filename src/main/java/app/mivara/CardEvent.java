/*
 * Holds one decoded event record of a card together with the CardInfo it came from; parsing writes
 * the public fields directly, and screens and tests read them back, such as type, date, amounts
 * and passenger count.
 */
package app.mivara;

import java.util.Date;

// Event data

public final class CardEvent {

    /**
     * Fields keep their defaults until CardInfo.parse fills them. contractIndex is 1-based, and the
     * optional fields stay 0 or false when their bitmap bit is clear.
     */
    final CardInfo card;

    public CardEvent(CardInfo owner) {
        card = owner;
    }

    public int version;
    public int operator;
    public int contractIndex;
    public int eventCode;
    public EventType type;
    public Date date;
    public boolean flagged;
    public int amount;
    public int busLine;
    public int station;
    public int areaCode;
    public boolean hasRoute;
    public int routeSystemCode;
    public int code;
    public int debitAmount;
    public boolean hasPassengers;
    public int passengerCount;
    public BitReader rawData;
}
