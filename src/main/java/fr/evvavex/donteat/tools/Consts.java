/*
 * Shared constants: log tag, date patterns, server endpoint, image naming and size limits, intent
 * extra keys and crop request codes, read directly by other classes.
 */
package fr.evvavex.donteat.tools;

@SuppressWarnings({"SpellCheckingInspection", "ConstantValue"})
public class Consts {
    public static final String TAG = "LOGDONTEAT";
    public static final String PHP_FILE = "get.php";
    public static final String SQL_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String SQL_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_FORMAT = "dd/MM/yyyy";
    public static final String VIEW_DATE_FORMAT = "EEE d MMM yyyy";
    public static final String URL_SERVER = "https://server.example/";
    // Pads image sequence numbers to nine digits, so 42 becomes the file name 000000042 before the
    // extension is added.
    public static final String FILE_NUMERIC_FORMAT = "%09d";
    public static final String IMG_EXT = ".jpg";
    public static final int IMG_COMPRESS_QUALITY = 50;
    // Crop aspect and maximum output for the rangt images: width to height 1:2, at most 337 by 600
    // pixels; the product set below is square, at most 600 by 600.
    public static final int IMG_RANGT_RATIOWIDTH = 1;
    public static final int IMG_RANGT_RATIOHEIGHT = 2;
    public static final int IMG_RANGT_MAXWIDTH = 337;
    public static final int IMG_RANGT_MAXHEIGHT = 600;
    public static final int IMG_PROD_RATIOWIDTH = 1;
    public static final int IMG_PROD_RATIOHEIGHT = 1;
    public static final int IMG_PROD_MAXWIDTH = 600;
    public static final int IMG_PROD_MAXHEIGHT = 600;
    public static final int BASE_DEMO_COUNT = 999999000;
    public static final String PARAM_RANGTID = "rangtId";
    public static final String PARAM_STOCKID = "stockId";
    public static final String PARAM_RANGT_DELETED = "rangt_deleted";
    public static final String PARAM_BACKFROM = "backfrom";
    public static final int CROP_REQUESTCODE_RANGT = 1;
    public static final int CROP_REQUESTCODE_PROD = 2;
    // Largest nine-digit number, used as the fixed name of the cached working image,
    // 999999999.jpg.
    public static final int TEMP_NUM = 999999999;
    public final static String APP_EMAILADRESS = "app@mail.example" ;
    public final static String APP_EMAILPWD = "YOUR_EMAIL_PASSWORD" ;
    public final static String AUTHORITY = "fr.evvavex.donteatdemo.provider" ;
}
