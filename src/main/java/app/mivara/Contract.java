package app.mivara;

import java.util.ArrayList;
import java.util.Date;

// Contract data

public final class Contract {

    /**
     * Fields keep their defaults until CardInfo.parse fills them. Dates stay null when stored as
     * 0, and groupKey is -1 when absent.
     */
    final CardInfo card;
    
    public Contract(CardInfo owner) {
        card = owner;
        routeSystems = new ArrayList();
    }

    public int version;
    public Date endDate;
    public int operator;
    public Date startDate;
    public int group;
    public int validityPeriod;
    public Date lastUseDate;
    public int lastStation;
    public int passengerType;
    public int counterType;
    public int balanceAmount;
    public int groupKey;
    public ContractType type;
    public ArrayList routeSystems;
    public boolean flagged;
    public BitReader rawData;
}
