/*
 * Holds fixed tables that map integer codes from transit card fields (operators, passenger
 * profiles, lines, contract kinds, areas) to Hebrew display labels, and answers lookups against
 * them. A single lazily created instance is handed out by getInstance; its constructor fills every
 * table before the reference is stored, and afterwards the tables are only read. Contract labels
 * are resolved in two steps: the group number picks a table through tableGroups, then the key
 * picks the label within it. getOperator and getGroupValue substitute a fixed fallback label for
 * unknown codes, while the other lookups return null.
 */
package app.mivara;

import android.util.SparseArray;

/**
 * Singleton providing Hebrew label lookups for transit card data.
 */
public final class TransitStrings {

    /**
     * Null until the first getInstance call creates the object, which is then kept for the life of
     * the class.
     */
    private static TransitStrings instance = null;

    /**
     * Private so instances come only from getInstance. Keys in every table are appended in
     * ascending order, which lets SparseArray.append add each entry at the end of its sorted key
     * array instead of searching for an insertion point; an out-of-order key would still land
     * correctly, but through the slower put path.
     */
    private TransitStrings() {
        // Operator codes are not contiguous (9 and 11 to 13 are among the absent ones); any absent
        // code gets the fallback label in getOperator.
        operators = new SparseArray<String>();
        operators.append(1, "מרכז שירות (בנק הדואר)");
        operators.append(2, "רכבת ישראל");
        operators.append(3, "אגד");
        operators.append(4, "אגד תעבורה");
        operators.append(5, "דן");
        operators.append(6, "שירותי אוטובוסים מאוחדים נצרת");
        operators.append(7, "נסיעות ותיירות נצרת");
        operators.append(8, "ג'י.בי.טורס");
        operators.append(10, "מועצה אזורית איילות");
        operators.append(14, "נתיב אקספרס");
        operators.append(15, "מטרופולין");
        operators.append(16, "סופרבוס");
        operators.append(17, "קונקס ואולינה");
        operators.append(18, "קווים");
        operators.append(19, "מטרודן");
        operators.append(20, "כרמלית");
        operators.append(21, "סיטי פס");
        operators.append(23, "גלים (נרקיס גל)");
        operators.append(24, "מועצה אזורית גולן");
        operators.append(25, "אפיקים");
        operators.append(30, "דן בצפון");
        operators.append(41, "מפעילי מזרח ירושלים");

        // Codes 3 and 19 appear here and again in studentTypes with their own labels;
        // getPassengerLabel takes the studentTypes label for those two codes, while
        // getPassengerType keeps these.
        passengerTypes = new SparseArray<String>();
        passengerTypes.append(0, "רגיל");
        passengerTypes.append(3, "סטודנט (מורחב)");
        passengerTypes.append(4, "אזרח ותיק");
        passengerTypes.append(6, "כבד ראיה/עיוור");
        passengerTypes.append(10, "צה\"ל/משרד הביטחון");
        passengerTypes.append(13, "עובד תחבורה ציבורית");
        passengerTypes.append(19, "סטודנט (רגיל)");
        passengerTypes.append(32, "ילד");
        passengerTypes.append(33, "נוער");
        passengerTypes.append(34, "שירות לאומי");
        passengerTypes.append(35, "של\"ת/קד\"צ");
        passengerTypes.append(36, "משטרת ישראל");
        passengerTypes.append(37, "שירות בתי הסוהר");
        passengerTypes.append(38, "חבר כנסת");
        passengerTypes.append(39, "משמר הכנסת");
        passengerTypes.append(40, "זכאי ביטוח לאומי");
        passengerTypes.append(41, "נפגע פעולות איבה");
        passengerTypes.append(42, "עולה חדש ביישוב כפרי");

        // Holds only the two student codes and is read solely by getPassengerLabel.
        studentTypes = new SparseArray<String>();
        studentTypes.append(3, "סטודנט מורחב");
        studentTypes.append(19, "סטודנט רגיל");

        // Keys run from 1 to 222 with many gaps, and getLineType returns null for any gap.
        lineTypes = new SparseArray<String>();
        lineTypes.append(1, "העמק");
        lineTypes.append(11, "גוש דן - תל אביב");
        lineTypes.append(12, "גוש דן - עבר הירקון");
        lineTypes.append(13, "גוש דן מזרחי - בני ברק");
        lineTypes.append(14, "גוש דן מזרחי - רמת גן");
        lineTypes.append(15, "גוש דן מזרחי - בת ים");
        lineTypes.append(16, "גוש דן דרומי - ראשל\"צ/חולון");
        lineTypes.append(17, "פתח תקווה - תל אביב");
        lineTypes.append(18, "תלמידים");
        lineTypes.append(19, "בת ים - רמת גן");
        lineTypes.append(50, "רכבת ישראל ראשי");
        lineTypes.append(51, "הצפון");
        lineTypes.append(52, "המרכז");
        lineTypes.append(53, "הדרום");
        lineTypes.append(54, "פלשת");
        lineTypes.append(71, "חולון עירוני ומטרופוליני");
        lineTypes.append(72, "ראשל\"צ פרברי");
        lineTypes.append(73, "ראשל\"צ עירוני");
        lineTypes.append(74, "רחובות עירוני");
        lineTypes.append(75, "רחובות פרברי");
        lineTypes.append(76, "ת\"א-אשקלון");
        lineTypes.append(77, "ת\"א-גליל-עמקים");
        lineTypes.append(79, "אשדוד תלמידים");
        lineTypes.append(81, "חיפה עירוני");
        lineTypes.append(83, "חיפה פרברי");
        lineTypes.append(84, "קרית שמונה - חיפה");
        lineTypes.append(85, "מתמ\"ז קריות");
        lineTypes.append(86, "חדרה פרברי");
        lineTypes.append(87, "קרית שמונה עירוני");
        lineTypes.append(89, "כרמיאל עירוני + כרמיאל, חיפה, טבריה");
        lineTypes.append(91, "ירושלים עירוני");
        lineTypes.append(93, "ירושלים בית-שמש");
        lineTypes.append(94, "ירושלים-ת\"א");
        lineTypes.append(95, "ירושלים בני ברק (402)");
        lineTypes.append(96, "ירושלים-השפלה");
        lineTypes.append(97, "ירושלים צפון ציר מזרחי");
        lineTypes.append(98, "אשדוד-אשקלון-ירושלים");
        lineTypes.append(101, "אילת עירוני ובינעירוני");
        lineTypes.append(102, "דרומי");
        lineTypes.append(103, "חיפה-השרון-ירושלים");
        lineTypes.append(104, "ירושלים-באר שבע");
        lineTypes.append(105, "ירושלים-בני ברק (400)");
        lineTypes.append(106, "אשדוד-ת\"א");
        lineTypes.append(107, "נהריה-חיפה");
        lineTypes.append(108, "שפרעם כפרים");
        lineTypes.append(109, "צפת");
        lineTypes.append(110, "ת\"א-השרון-חיפה");
        lineTypes.append(111, "ת\"א-חדרה");
        lineTypes.append(112, "מגזר חרדי");
        lineTypes.append(113, "ירושלים פרברי");
        lineTypes.append(114, "ירושלים ממוגנים");
        lineTypes.append(115, "ירושלים - מגזר חרדי");
        lineTypes.append(116, "נתניה-חדרה");
        lineTypes.append(117, "קווי 500");
        lineTypes.append(118, "חיפה-ירושלים-אילת");
        // Keys 122 and 123 carry the same label, as do 155 and 156 below, so a label cannot be
        // mapped back to a single line key.
        lineTypes.append(122, "קווי נצרת");
        lineTypes.append(123, "קווי נצרת");
        lineTypes.append(124, "נהריה-צפת");
        lineTypes.append(127, "יקנעם-טבעון");
        lineTypes.append(130, "רמת הגולן");
        lineTypes.append(132, "מרחב נצרת");
        lineTypes.append(140, "דרומי - הנגב");
        lineTypes.append(141, "צפון הנגב");
        lineTypes.append(142, "אילות");
        lineTypes.append(143, "רהט");
        lineTypes.append(150, "חשמונאים");
        lineTypes.append(151, "אלעד");
        lineTypes.append(152, "בית\"ר עילית");
        lineTypes.append(154, "מודיעין");
        lineTypes.append(155, "חדרה-נתניה");
        lineTypes.append(156, "חדרה-נתניה");
        lineTypes.append(157, "מודיעין עילית");
        lineTypes.append(158, "יבנה-אשדוד-ת\"א");
        lineTypes.append(160, "נתניה-ת\"א");
        lineTypes.append(169, "לוד-ת\"א");
        lineTypes.append(170, "פרוזדור ירושלים");
        lineTypes.append(171, "כביש 4 - ירושלים-בני ברק");
        lineTypes.append(176, "עוטף ירושלים");
        lineTypes.append(180, "מזרח ירושלים");
        lineTypes.append(190, "שומרון");
        lineTypes.append(195, "השרון");
        lineTypes.append(201, "באר שבע עירוני");
        lineTypes.append(202, "טבריה אזורי");
        lineTypes.append(203, "רמלה-לוד");
        lineTypes.append(204, "אשדוד עירוני");
        lineTypes.append(205, "נתניה עירוני");
        lineTypes.append(206, "הסעות הנתיב המהיר");
        lineTypes.append(208, "אונו-פ\"ת");
        lineTypes.append(210, "רכבת קלה ירושלים");
        lineTypes.append(214, "כרמלית");
        lineTypes.append(215, "מטרונית חיפה");
        lineTypes.append(218, "קו מהיר ת\"א");
        lineTypes.append(220, "רכבת קלה תל אביב");
        lineTypes.append(221, "ב\"ש-ת\"א ישיר");
        lineTypes.append(222, "ב\"ש-ת\"א-נגב");

        // ridePacks, freePasses, voucherTypes, storedValues and cardTypes are not read directly by
        // any method; they are reached only through tableGroups under group numbers 1, 2, 4, 6 and
        // 7.
        ridePacks = new SparseArray<String>();
        ridePacks.append(0, "נסיעה בודדת");
        ridePacks.append(1, "נסיעה הלוך ושוב");
        ridePacks.append(2, "כרטיסיית שתי נסיעות");
        ridePacks.append(3, "כרטיסיית 5 נסיעות");
        ridePacks.append(4, "כרטיסיית 10 נסיעות");
        ridePacks.append(5, "כרטיסיית 12 נסיעות");
        ridePacks.append(6, "כרטיסיית 15 נסיעות");
        ridePacks.append(7, "כרטיסיית 20 נסיעות");

        freePasses = new SparseArray<String>();
        freePasses.append(0, "חופשי חודשי");
        freePasses.append(1, "חופשי שבועי");
        freePasses.append(2, "חופשי יומי");
        freePasses.append(3, "חופשי סמסטר ב'");
        freePasses.append(4, "חופשי סמסטר א'");
        freePasses.append(5, "חופשי שנתי");

        voucherTypes = new SparseArray<String>();
        voucherTypes.append(0, "שובר חייל מילואים");
        voucherTypes.append(1, "נסיעה מיוחדת");

        storedValues = new SparseArray<String>();
        storedValues.append(0, "ערך צבור - 30 ש\"ח");
        storedValues.append(1, "ערך צבור - 50 ש\"ח");
        storedValues.append(2, "ערך צבור - 100 ש\"ח");
        storedValues.append(3, "ערך צבור - 150 ש\"ח");
        storedValues.append(4, "ערך צבור - 200 ש\"ח");
        storedValues.append(5, "ערך צבור - 30 ש\"ח + 5 ש\"ח");
        storedValues.append(6, "ערך צבור - 13.20 ש\"ח + 5 ש\"ח");
        storedValues.append(7, "ערך צבור - 20.80 ש\"ח + 5 ש\"ח");

        cardTypes = new SparseArray<String>();
        cardTypes.append(0, "כרטיסיית 4 נסיעות");
        cardTypes.append(1, "כרטיסיית 6 נסיעות");
        cardTypes.append(2, "כרטיס השלמה/שובר למימוש");
        cardTypes.append(3, "כרטיסייה מעל 20 ניקובים");

        // Maps a contract group number to one of the tables above by reference, not by copy.
        // Groups 3 and 5, and any number below 1 or above 7, have no table, so getGroupValue
        // returns its fallback for them.
        tableGroups = new SparseArray<SparseArray<String>>();
        tableGroups.append(1, ridePacks);
        tableGroups.append(2, freePasses);
        tableGroups.append(4, voucherTypes);
        tableGroups.append(6, storedValues);
        tableGroups.append(7, cardTypes);

        // Keys 31 and 42 both map to the same digit label, so the displayed area text alone does
        // not identify the key.
        areas = new SparseArray<String>();
        areas.append(31, "1");
        areas.append(33, "3");
        areas.append(34, "4");
        areas.append(36, "מעלה אדומים");
        areas.append(37, "מבשרת ציון");
        areas.append(38, "גבעת זאב");
        areas.append(42, "1");
        areas.append(43, "21");
        areas.append(45, "פתח תקווה");
        areas.append(46, "22");
        areas.append(51, "מרכז חיפה");
        areas.append(52, "קריות");
        areas.append(53, "יקנעם - טבעון");
        areas.append(54, "רכסים");
        areas.append(55, "עתלית");
        areas.append(56, "מרכזית המפרץ");
        areas.append(57, "מרכזית חוף הכרמל");
        areas.append(58, "נשר");
        areas.append(59, "טירת הכרמל");
    }

    /**
     * Lazy creation under the class lock: synchronized stops concurrent first calls from both
     * seeing null and building two instances, and a thread reading instance here also sees the
     * tables the constructor filled. Every call takes the lock, even after creation.
     */
    public static synchronized TransitStrings getInstance() {
        if (instance == null)
            instance = new TransitStrings();
        return instance;
    }

    /**
     * Example: getOperator(3) returns the label stored under 3; getOperator(9) finds no entry,
     * SparseArray.get yields null, and the fixed unknown-operator label is returned instead, so
     * this method never returns null.
     */
    public final String getOperator(final int operator) {
        final String result = operators.get(operator);
        if (result == null)
            return "מפעיל לא מזוהה";
        return result;
    }

    /**
     * Two-level lookup with one shared fallback label for both misses, so a caller cannot tell an
     * unknown group from an unknown key. Example: (2, 1) selects freePasses and returns its key-1
     * label; (3, 0) fails at the group step because nothing is registered under 3; (1, 9) finds
     * ridePacks but no key 9, so both of the last two return the fallback.
     */
    public final String getGroupValue(final int group, final int key) {
        final SparseArray<String> grp = tableGroups.get(group);
        if (grp == null)
            return "סוג חוזה לא ידוע";
        final String result = grp.get(key);
        if (result == null)
            return "סוג חוזה לא ידוע";
        return result;
    }

    /**
     * Returns null for codes absent from passengerTypes, such as 1 or 2, so callers must handle
     * that. For 3 and 19 it returns the passengerTypes label, not the studentTypes one.
     */
    public final String getPassengerType(final int type) {
        return passengerTypes.get(type);
    }

    /**
     * Returns null for an unknown line key; unlike getOperator there is no fallback.
     */
    public final String getLineType(final int line) {
        return lineTypes.get(line);
    }

    /**
     * Returns null for an unknown area key. Values are display strings; some are digits and some
     * are place names.
     */
    public final String getArea(final int area) {
        return areas.get(area);
    }

    /**
     * Same as getPassengerType except for the two student codes. Example: id 19 takes the branch
     * and returns studentTypes' key-19 label; id 32 skips it and reads passengerTypes; id 5 is in
     * neither table and yields null.
     */
    public final String getPassengerLabel(final int id) {
        if (id == 3 || id == 19) {
            return studentTypes.get(id);
        }
        return passengerTypes.get(id);
    }

    /**
     * Assigned only in the constructor; no method in the class replaces or modifies these tables
     * after construction.
     */
    private SparseArray<String> passengerTypes;
    private SparseArray<String> studentTypes;
    private SparseArray<String> lineTypes;
    private SparseArray<String> ridePacks;
    private SparseArray<String> freePasses;
    private SparseArray<String> voucherTypes;
    private SparseArray<String> storedValues;
    private SparseArray<String> cardTypes;
    private SparseArray<String> areas;
    private SparseArray<String> operators;
    private SparseArray<SparseArray<String>> tableGroups;
}
