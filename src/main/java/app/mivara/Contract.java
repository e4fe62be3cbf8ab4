package app.mivara;

import java.util.ArrayList;
import java.util.Date;

// Contract data

public final class Contract {

    /**
     * Fields keep their defaults until CardInfo.parse fills them. Dates stay null when stored as
     * 0, and transferCount is -1 when absent.
     */
    final CardInfo card;
    
    public Contract(CardInfo owner) {
        card = owner;
        transactionIds = new ArrayList();
    }

    public int index;
    public Date endDate;
    public int operator;
    public Date startDate;
    public int tripCount;
    public int validityPeriod;
    public Date lastUseDate;
    public int lastStation;
    public int dayCount;
    public int counterType;
    public int balanceAmount;
    public int transferCount;
    public ContractType type;
    public ArrayList transactionIds;
    public boolean flagged;
    public BitReader rawData;
}
