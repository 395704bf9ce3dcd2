/*
 * Holds products as Gson-mapped records in one static in-memory list and manages each product's
 * image file on the device. Records enter through setAll or create. They are found by code, by
 * title, or by equality on id plus title. New ids come from the highest id below
 * Consts.BASE_DEMO_COUNT. Image methods build the file path from a fixed prefix and the id, so the
 * id decides which file is read, saved, cropped into or deleted. loadIMG falls back to a bundled
 * drawable when no file exists, and getDemo builds a fixed sample list.
 */
package fr.evvavex.donteat.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.evvavex.donteat.tools.Consts;
import fr.evvavex.donteat.tools.Image;
import fr.evvavex.donteat.tools.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class Product {

    @Expose
    @SerializedName("prd_id")
    private int mId;
    @Expose
    @SerializedName("prd_titre")
    private String mTitre;
    @Expose
    @SerializedName("prd_code")
    private String mCode = "";
    @Expose
    @SerializedName("prd_pu")
    private double mPU = 0.0;
    /**
     * The image metadata fields are boxed, so a missing JSON key stays null; the getters turn null
     * into 0.
     */
    @Expose
    @SerializedName("prd_img_mtime")
    private Long mImgMtime;
    @Expose
    @SerializedName("prd_img_md5")
    private String mImgMD5;
    @Expose
    @SerializedName("prd_img_length")
    private Long mImgLength;
    /**
     * Shared by every caller: getAll hands out this live list, so changes made through it affect
     * every later lookup.
     */
    private static ArrayList<Product> sProducts = new ArrayList<>();
    private static final String FILE_PROD_PREFIX = "prod_";

    Product(String titre, String code, double pu) {
        this.mTitre = titre;
        this.mCode = code;
        this.mPU = pu;
    }
    private Product(int id, String titre, double pu) {
        this.mId = id;
        this.mTitre = titre;
        this.mPU = pu;
    }
    public Product(int id, String titre, String code, double pu) {
        this.mId = id;
        this.mTitre = titre;
        this.mCode = code;
        this.mPU = pu;
    }
    public Product(int id) {
        this.mId = id;
    }

    @Override
    public int hashCode() {
        // Mixes the id and the title, the same two fields equals compares; for example, id 2 with
        // a null title gives 31 * 33 + 0 = 1023.
        return 31 * (31 + this.mId) + (mTitre == null ? 0 : mTitre.hashCode());
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Product prd = (Product) o;
        return (this.mId == prd.mId)
                && this.mTitre.equals(prd.mTitre);
    }

    /**
     * The product is added before its id is assigned, so getIdMax also scans it with its current
     * id; with stored ids 3 and 5 below the bound and a new product still at id 0, the result is
     * 6.
     */
    public int create() {
        sProducts.add(this);
        return this.mId = getIdMax() + 1;
    }
    public int update() {
        // Returns the position of an equal product (same id and title), or -1 when none is in the
        // list; the list itself is not changed.
        return sProducts.indexOf(this);
    }

    public int getId() {
        return mId;
    }
    public void setId(int id) {
        this.mId = id;
    }
    public String getTitre() {
        return mTitre;
    }
    public String getCode() {
        // Null codes read as an empty string, which lets getByCode call equals without a null
        // check.
        return mCode==null ? "" : mCode;
    }
    public double getPU() {
        return mPU;
    }

    public Long getImgMtime() {
        return mImgMtime != null ? mImgMtime : 0;
    }
    public String getImgMD5() {
        return mImgMD5;
    }
    public Long getImgLength() {
        return mImgLength != null ? mImgLength : 0;
    }

    public File getIMGPathFile(Context context) {
        // The path depends on the id, so an image saved before setId changes the id is no longer
        // found under the new id.
        return Tools.getFile(context, FILE_PROD_PREFIX, this.mId);
    }
    public File getIMGPathCacheFile(Context context) {
        // The cache file is requested with the prefix alone and no id.
        return Tools.getCacheFile(context, FILE_PROD_PREFIX);
    }
    public String getMD5(Context context) {
        return Tools.getMd5OfFile(Tools.getFileString(context, FILE_PROD_PREFIX, getId()));
    }
    public Bitmap loadIMG(Context context) {
        Bitmap bitmap = null;
        File imgFile = getIMGPathFile(context);
        // A file saved for this product takes precedence; a decode failure is printed and leaves
        // the result null.
        if (imgFile.exists()) {
            try (FileInputStream in = new FileInputStream(imgFile)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Fall back to the bundled drawable of the same name
            String imgName = String.format("prod_%09d", mId);
            Resources res = context.getResources();
            // getIdentifier looks the drawable up by name; id 42 gives prod_000000042, the id
            // zero-padded to nine digits.
            bitmap = BitmapFactory.decodeResource(res,
                    res.getIdentifier(imgName, "drawable", context.getPackageName()));
        }
        return bitmap;
    }
    public void deleteIMG(Context context) {
        File imgFile = getIMGPathFile(context);
        if (imgFile.exists()) {
            imgFile.delete();
        }
    }

    public Bitmap saveIMG(Context context, Bitmap bitmap) {
        return Image.saveIMG(getIMGPathFile(context), bitmap,
                Consts.IMG_PROD_MAXWIDTH,
                Consts.IMG_PROD_MAXHEIGHT);
    }
    private Uri getIMGUri(Context context) {
        return Uri.fromFile(getIMGPathFile(context));
    }
    public void cropUri(Context context, Uri uri) {
        Image.cropUri(context, uri,
                getIMGUri(context),
                Consts.IMG_PROD_MAXWIDTH,
                Consts.IMG_PROD_MAXHEIGHT,
                Consts.IMG_PROD_RATIOWIDTH,
                Consts.IMG_PROD_RATIOHEIGHT,
                Consts.CROP_REQUESTCODE_PROD);
    }

    /**
     * Moves an image stored under the temporary number Consts.TEMP_NUM onto this product's own
     * path; when no temp file exists, nothing changes.
     */
    public void getIMGFromTmp(Context context) {
        Product tmp = new Product(Consts.TEMP_NUM);
        File file1 = tmp.getIMGPathFile(context);
        File file2 = getIMGPathFile(context);
        if (file1.exists()) {
            file1.renameTo(file2);
        }
    }

    public static ArrayList<Product> getAll() { return sProducts; }
    /**
     * Copies the given items into a fresh list, so later changes to the caller's list do not reach
     * the stored one.
     */
    public static void setAll(ArrayList<Product> products) {
        sProducts = new ArrayList<>();
        sProducts.addAll(products);
    }
    @SuppressWarnings("ConstantConditions")
    static int getCount() { return sProducts.size(); }
    public static void reset() {
        sProducts.clear();
    }
    /**
     * Scans the whole list and keeps the last match, so with duplicate codes the later entry wins;
     * returns null when nothing matches.
     */
    public static Product getByCode(String code) {
        Product found = null;
        for(Product prd : sProducts){
            if (prd.getCode().equals(code)) {
                found = prd;
            }
        }
        return found;
    }
    /**
     * Like getByCode, this returns the last match, or null when nothing matches.
     */
    public static Product getByTitle(String title) {
        Product found = null;
        for(Product prd : sProducts){
            if (prd.getTitre().equals(title)) {
                found = prd;
            }
        }
        return found;
    }
    public static String[] getAllTitles() {
        ArrayList<String> data = new ArrayList<>();
        if (sProducts.size() != 0) {
            for (Product prd : sProducts) {
                data.add(prd.getTitre());
            }
        }
        return data.toArray(new String[0]);
    }
    /**
     * Ids at or above Consts.BASE_DEMO_COUNT are skipped, so they never raise the next id; an
     * empty list gives 0, so the first created id is 1.
     */
    private static int getIdMax() {
        int id = 0;
        for (Product prd : sProducts) {
            if (prd.getId() > id && prd.getId() < Consts.BASE_DEMO_COUNT) {
                id = prd.getId();
            }
        }
        return id;
    }

    //region Demo data
    public static ArrayList<Product> getDemo(){
        // Demo products use fixed ids counting up from 999999001 and keep an empty code.
        return new ArrayList<>(Arrays.asList(
                new Product(999999001, "Kiwi", 0.00),
                new Product(999999002, "Saumon", 0.0),
                new Product(999999003, "Canapé saumon", 5.30),
                new Product(999999004, "Croissant", 0.95),
                new Product(999999005, "Hamburger", 0.00),
                new Product(999999006, "Poulet frit", 0.00),
                new Product(999999007, "Oeuf dur", 0.00),
                new Product(999999008, "Cerise", 0.00),
                new Product(999999009, "Tomate", 0.00),
                new Product(999999010, "Poisson", 0.00),
                new Product(999999011, "Ail", 0.00),
                new Product(999999012, "Veau", 0.00),
                new Product(999999013, "Asperge", 0.00),
                new Product(999999014, "Carotte", 0.00),
                new Product(999999015, "Piment", 0.00),
                new Product(999999016, "Pizza", 0.00)
        ));
    }
    //endregion

}
