/*
 * Holds one stock line (a quantity of a product in a Rangt, with dates, a purge flag and product
 * details) and a static in-memory list of such lines. The Gson-annotated fields map the server's
 * JSON names. The static methods query, sort and filter the shared list, while create, delete and
 * update act on it by equality of id, Rangt id and product id. getDemo builds a demo set whose
 * expiry dates are relative to today, but only setAll puts a list into the store. Dates are kept
 * as strings (entry as yyyy-MM-dd HH:mm:ss, expiry as yyyy-MM-dd or empty), with helpers that
 * convert them and count days to expiry.
 */
package fr.evvavex.donteat.models;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.evvavex.donteat.R;
import fr.evvavex.donteat.tools.Consts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class Stock {
    /**
     * Set only by getDemo and cleared by reset; isDemoLoaded reports it.
     */
    private static boolean demoLoaded = false;
    /**
     * Shared by all callers: getAll hands out this very list, and setAll swaps in a copy.
     */
    private static ArrayList<Stock> sStocks = new ArrayList<>();
    @Expose
    @SerializedName("prdstk_id")
    private int mId;
    @Expose
    @SerializedName("prdstk_fk_rgt_id")
    private final int mRangtId;
    @Expose
    @SerializedName("prdstk_fk_prd_id")
    private int mProdId;
    /**
     * Kept as 0 or 1 to match the int JSON field; getPurg and setPurg convert it.
     */
    @Expose
    @SerializedName("prdstk_purg")
    private int mPurgeable;
    @Expose
    @SerializedName("prdstk_datin")
    private String mDateIn;
    /**
     * An empty string means no expiry date, and the day counters then return the 99999 sentinel.
     */
    @Expose
    @SerializedName("prdstk_datend")
    private String mDateExp = "";
    @Expose
    @SerializedName("prdstk_qte")
    private int mQty;
    @Expose
    @SerializedName("prd_titre")
    private String mTitre;
    @Expose
    @SerializedName("prd_pu")
    private Double mPU;
    @Expose
    @SerializedName("prd_code")
    private String mCode = "";

    /**
     * Demo constructor: the date-in string is stored unchanged and no expiry is set.
     */
    private Stock(int id, int rangtId, int prodId, int qty, String dateIn, boolean purgeable) {
        this.mId = id;
        this.mRangtId = rangtId;
        this.mProdId = prodId;
        this.mQty = qty;
        mDateIn = dateIn;
        setPurg(purgeable);
    }

    /**
     * dateExp comes in as dd/MM/yyyy or empty and is stored through setDateExp as yyyy-MM-dd; it
     * must not be null.
     */
    public Stock(int rangtId, int prodId, int qty, String dateIn, String dateExp, String titre, String code, Double pu) {
        this.mRangtId = rangtId;
        this.mProdId = prodId;
        this.mQty = qty;
        mDateIn = dateIn;
        setDateExp(dateExp);
        mTitre = titre;
        mCode = code;
        mPU = pu;
    }

    /**
     * Stamps the entry date with the current time in the stored yyyy-MM-dd HH:mm:ss format.
     */
    public Stock(int rangtId, int prodId, int qty, boolean purgeable, String dateExp, String titre, String code, Double pu) {
        this.mRangtId = rangtId;
        this.mProdId = prodId;
        this.mQty = qty;
        setPurg(purgeable);
        mDateIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        setDateExp(dateExp);
        mTitre = titre;
        mCode = code;
        mPU = pu;
    }

    /**
     * Unlike the public constructors, this one stores dateExp as given, so it must already be
     * yyyy-MM-dd; getDemo passes dates from DateTime.toString("yyyy-MM-dd").
     */
    private Stock(int id, int rangtId, int prodId, int qty, String dateIn, String dateExp, boolean purgeable) {
        this.mId = id;
        this.mRangtId = rangtId;
        this.mProdId = prodId;
        this.mQty = qty;
        mDateIn = dateIn;
        mDateExp = dateExp;
        setPurg(purgeable);
    }

    /**
     * Uses the same three fields as equals, so equal stocks hash alike; title, quantity and dates
     * do not count.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mId;
        result = prime * result + mRangtId;
        result = prime * result + mProdId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Stock other = (Stock) obj;
        // Two unsaved stocks with id 0 for the same product in the same Rangt are equal, which
        // affects delete and update on the list.
        return ((mId == other.mId) && (mRangtId == other.mRangtId) && (mProdId == other.mProdId));
    }

    public static boolean isDemoLoaded() {
        return demoLoaded;
    }

    /**
     * Adds the stock, then sets its id to one past the highest id below Consts.BASE_DEMO_COUNT.
     * For example, with ids 3 and 7 in the list the new id is 8, and with only this stock at id 0
     * it is 1. Returns the new id.
     */
    public int create() {
        sStocks.add(this);
        return mId = getIdMax() + 1;
    }

    /**
     * Removes the first entry equal by id, Rangt id and product id; nothing happens if none
     * matches.
     */
    public void delete() {
        sStocks.remove(this);
    }

    /**
     * Changes nothing; it returns the index of the first equal entry, or -1 if none is in the
     * list.
     */
    public int update() {
        return sStocks.indexOf(this);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getRangtId() {
        return mRangtId;
    }

    public int getProdId() {
        return mProdId;
    }

    void setProdId(int prodId) {
        mProdId = prodId;
    }

    /**
     * Any nonzero value reads as true.
     */
    public boolean getPurg() {
        return mPurgeable != 0;
    }

    void setPurg(boolean purgeable) {
        mPurgeable = (purgeable) ? 1 : 0;
    }

    public int getQty() {
        return mQty;
    }

    public void setQty(int qty) {
        mQty = qty;
    }

    public String getDateIn() {
        return mDateIn;
    }

    /**
     * The flag is unused and only selects this overload. It turns the stored yyyy-MM-dd HH:mm:ss
     * into EEE d MMM yyyy (short weekday, day, short month, year), dropping the time; null or
     * empty gives an empty string.
     */
    public String getDateIn(boolean humanDate) {
        if (mDateIn == null || mDateIn.equals("")) {
            return "";
        } else {
            Date dateIn = null;
            SimpleDateFormat sdfPre = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                dateIn = sdfPre.parse(mDateIn);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            sdfPre = new SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault());
            return sdfPre.format(dateIn);
        }
    }

    public void setDateIn(String dateIn) {
        mDateIn = dateIn;
    }

    /**
     * Never returns null; a null field reads as empty.
     */
    public String getDateExp() {
        return (mDateExp == null) ? "" : mDateExp;
    }

    /**
     * The flag only selects this overload. It turns the stored yyyy-MM-dd into dd/MM/yyyy, and
     * null or empty gives an empty string.
     */
    public String getDateExp(boolean humanDate) {
        if (mDateExp == null || mDateExp.equals("")) {
            return "";
        } else {
            Date dateEx = null;
            SimpleDateFormat sdfPre = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                dateEx = sdfPre.parse(mDateExp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            sdfPre = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            return sdfPre.format(dateEx);
        }
    }

    /**
     * Inverse of getDateExp(true): dd/MM/yyyy in, yyyy-MM-dd stored, and empty stays empty. The
     * argument must not be null because equals is called on it.
     */
    void setDateExp(String dateExp) {
        if (dateExp.equals("")) {
            mDateExp = "";
        } else {
            SimpleDateFormat sdfIn = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            Date dateIn = null;
            try {
                dateIn = sdfIn.parse(dateExp);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            mDateExp = sdfOut.format(dateIn);
        }
    }

    public String getTitre() {
        return mTitre;
    }

    void setTitre(String titre) {
        mTitre = titre;
    }

    /**
     * Same null-to-empty rule as getDateExp.
     */
    public String getCode() {
        return (mCode == null) ? "" : mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public Double getPU() {
        return mPU;
    }

    void setPU(Double pu) {
        mPU = pu;
    }

    /**
     * Returns "days:text", with the expiry counted as the end of its day (23:59:59). An item
     * expiring today gives 0 and one expiring tomorrow gives 1. Past dates shift by one: an expiry
     * of yesterday 23:59:59 with now at 10:00 is 0 whole days back, giving -1. No date or an
     * unparsable one leaves 99999 and empty text.
     */
    public String getNumDaysExp(Context context) {
        DateTime now = new DateTime();
        int numDays = 99999;
        Date dateExp = null;
        String readableDate = "";
        if (mDateExp != null && ! mDateExp.equals("")) {
            SimpleDateFormat sdfPre = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                dateExp = sdfPre.parse(mDateExp +" 23:59:59");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (dateExp != null) {
            DateTime dtExp = new DateTime(dateExp);
            if (dtExp.isBefore(now)) {
                numDays = (Days.daysBetween(dtExp, now).getDays() * -1) - 1;
            } else {
                numDays = Days.daysBetween(now, dtExp).getDays();
            }
            // Splits the interval into years, months and days, dropping hours; each unit name is
            // plural when its absolute count exceeds 1. For example, now at 10:00 and expiry three
            // days ahead gives 3 days and about 14 hours, so numDays is 3 and the text shows 3
            // with the plural day word.
            Period interval = new Period(now, dtExp, PeriodType.yearMonthDay());

            int day = interval.getDays();
            int month = interval.getMonths();
            int year = interval.getYears();
            PeriodFormatter f = new PeriodFormatterBuilder()
                    .appendYears()
                    .appendSuffix(" "+ context.getString((Math.abs(year) > 1) ? R.string.years : R.string.year) +" ")
                    .appendMonths()
                    .appendSuffix(" "+ context.getString((Math.abs(month) > 1) ? R.string.months : R.string.month) +" ")
                    .appendDays()
                    .appendSuffix(" "+ context.getString((Math.abs(day) > 1) ? R.string.days : R.string.day) +" ")
                    .toFormatter();

            readableDate = f.print(interval);
        }
        return numDays + ":" + readableDate;
    }

    /**
     * Same day count as getNumDaysExp without the text; used by getAllExpired.
     */
    private int getNumDaysExpRed() {
        DateTime now = new DateTime();
        int numDays = 99999;
        Date dateExp = null;
        if (mDateExp != null && ! mDateExp.equals("")) {
            SimpleDateFormat sdfPre = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                dateExp = sdfPre.parse(mDateExp +" 23:59:59");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (dateExp != null) {
            DateTime dtExp = new DateTime(dateExp);
            if (dtExp.isBefore(now)) {
                numDays = (Days.daysBetween(dtExp, now).getDays() * -1) - 1;
            } else {
                numDays = Days.daysBetween(now, dtExp).getDays();
            }
        }
        return numDays;
    }

    /**
     * Returns the shared list itself, so the caller's changes change the store.
     */
    public static ArrayList<Stock> getAll() {
        return sStocks;
    }

    /**
     * Copies the given list into a new one, so later changes to the argument do not reach the
     * store.
     */
    public static void setAll(ArrayList<Stock> stocks) {
        sStocks = new ArrayList<>();
        sStocks.addAll(stocks);
    }

    public static void reset() {
        sStocks.clear();
        demoLoaded = false;
    }

    /**
     * Sorts a copy and leaves the input untouched. "exp" puts the latest expiry first, because
     * yyyy-MM-dd strings compare in date order; empty dates sort last. "alp" sorts by title, "qte"
     * by quantity and "dat" by entry date, all ascending. Any other key keeps the input order,
     * since Collections.sort is stable.
     */
    private static ArrayList<Stock> sortOrder(ArrayList<Stock> stocks, String sortOrder) {
        ArrayList<Stock> stocksSort = new ArrayList<>(stocks);
        Collections.sort(stocksSort, (d1, d2) -> {
            switch (sortOrder) {
                case "exp":
                    return d2.mDateExp.compareToIgnoreCase(d1.mDateExp);
                case "alp":
                    return d1.mTitre.compareToIgnoreCase(d2.mTitre);
                case "qte":
                    return Integer.compare(d1.mQty, d2.mQty);
                case "dat":
                    return d1.mDateIn.compareToIgnoreCase(d2.mDateIn);
                default:
                    return 0;
            }
        });
        return stocksSort;
    }

    public static ArrayList<Stock> getAllByRangt(int rangtId, String sortOrder) {
        ArrayList<Stock> stocks = new ArrayList<>();
        for (Stock stock : sStocks) {
            if (stock.getRangtId() == rangtId) {
                stocks.add(stock);
            }
        }
        return sortOrder(stocks, sortOrder);
    }

    /**
     * There is no early exit, so if ids repeat the last match is returned; it returns null if none
     * matches.
     */
    public static Stock getById(int stockId) {
        Stock stock = null;
        for (Stock stk : sStocks) {
            if (stk.getId() == stockId) {
                stock = stk;
            }
        }
        return stock;
    }

    /**
     * The first match wins, with titles compared exactly and case-sensitively; it returns null if
     * none matches.
     */
    static Stock getByTitleAndRangt(String titre, int rangtId) {
        Stock stock = null;
        for (Stock stk : sStocks) {
            if ((stk.getTitre().equals(titre))
                    && stk.getRangtId() == rangtId) {
                stock = stk;
                break;
            }
        }

        return stock;
    }

    public static Stock getByProdAndRangt(int prodId, int rangtId) {
        Stock stock = null;
        for (Stock stk : sStocks) {
            if ((stk.getProdId() == prodId)
                    && stk.getRangtId() == rangtId) {
                stock = stk;
                break;
            }
        }

        return stock;
    }

    /**
     * Ids at or above Consts.BASE_DEMO_COUNT are ignored, so they never push up the ids that
     * create gives; an empty list gives 0.
     */
    private static int getIdMax() {
        int maxId = 0;
        for (Stock stock : sStocks) {
            if ((stock.getId() > maxId) && stock.getId() < Consts.BASE_DEMO_COUNT) {
                maxId = stock.getId();
            }
        }
        return maxId;
    }

    /**
     * Expiry dates are made from today, so the demo always shows items near or past expiry: 0 to
     * 10 days ahead, and one 10 days past. It builds a new list and does not change sStocks.
     */
    public static ArrayList<Stock> getDemo() {
        DateTime now = new DateTime();
        ArrayList<Stock> stocks = new ArrayList<>(Arrays.asList(
                new Stock(999999001, 999999001, 999999001, 5, "2018-07-15 20:09:09", true),
                new Stock(999999002, 999999001, 999999002, 2, "2018-07-18 20:09:09", true),
                new Stock(999999003, 999999001, 999999006, 10, "2018-07-13 20:09:09", false),
                new Stock(999999004, 999999001, 999999007, 4, "2018-07-08 20:09:09", now.plusDays(3).toString("yyyy-MM-dd"), true),
                new Stock(999999005, 999999001, 999999008, 1, "2018-07-11 20:09:09", false),
                new Stock(999999006, 999999001, 999999009, 1, "2018-07-10 20:09:09", true),
                new Stock(999999007, 999999001, 999999010, 3, "2018-07-09 20:09:09", false),
                new Stock(999999008, 999999001, 999999013, 1, "2018-07-02 20:09:09", now.plusDays(5).toString("yyyy-MM-dd"), true),
                new Stock(999999009, 999999001, 999999014, 1, "2018-07-05 20:09:09", false),
                new Stock(999999010, 999999001, 999999015, 1, "2018-07-08 20:09:09", true),
                new Stock(999999011, 999999002, 999999003, 8, "2018-06-03 20:09:09", now.plusDays(-10).toString("yyyy-MM-dd"), false),
                new Stock(999999012, 999999002, 999999004, 6, "2018-06-24 20:09:09", true),
                new Stock(999999013, 999999002, 999999005, 2, "2018-04-12 20:09:09", now.plusDays(10).toString("yyyy-MM-dd"), false),
                new Stock(999999014, 999999002, 999999006, 10, "2018-05-17 20:09:09", true),
                new Stock(999999015, 999999002, 999999012, 4, "2018-05-17 20:09:09", true),
                new Stock(999999016, 999999002, 999999016, 7, "2018-06-05 20:09:09", false),
                new Stock(999999017, 999999004, 999999008, 1, "2018-07-11 20:09:09", now.plusDays(1).toString("yyyy-MM-dd"), true),
                new Stock(999999018, 999999004, 999999009, 1, "2018-07-10 20:09:09", now.plusDays(2).toString("yyyy-MM-dd"), true),
                new Stock(999999019, 999999004, 999999011, 1, "2018-06-27 20:09:09", now.plusDays(0).toString("yyyy-MM-dd"), false),
                new Stock(999999020, 999999004, 999999013, 1, "2018-07-02 20:09:09", true),
                new Stock(999999021, 999999004, 999999014, 1, "2018-07-05 20:09:09", true),
                new Stock(999999022, 999999004, 999999015, 1, "2018-07-08 20:09:09", false)));

        // Loads the Product demo if there are no products, so each demo stock can take its title,
        // unit price and code from the product with the same id.
        if (Product.getCount() == 0) {
            Product.setAll(Product.getDemo());
        }
        for (Stock stock : stocks) {
            for (Product prod : Product.getAll()) {
                if (prod.getId() == stock.getProdId()) {
                    stock.setTitre(prod.getTitre());
                    stock.setPU(prod.getPU());
                    stock.setCode(prod.getCode());
                }
            }
        }
        // Marks demo mode, though the caller still has to store the list through setAll.
        demoLoaded = true;

        return stocks;
    }

    /**
     * Keeps stocks expiring from today up to daysDelay days ahead. Past ones (negative) and
     * undated ones (99999) are left out unless daysDelay reaches 99999. For example, daysDelay 3
     * keeps counts 0 to 3 and drops -1 and 5. The result lists the latest expiry first.
     */
    public static ArrayList<Stock> getAllExpired(int daysDelay) {
        ArrayList<Stock> stocks = new ArrayList<>();
        for (Stock stock : sortOrder(getAll(), "exp")) {
            int numDays = stock.getNumDaysExpRed();
            if (numDays <= daysDelay && numDays >= 0) {
                stocks.add(stock);
            }
        }
        return stocks;
    }
}
