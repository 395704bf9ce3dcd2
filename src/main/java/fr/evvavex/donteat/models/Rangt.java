/*
 * Holds Rangt records as Gson-mapped objects in one static in-memory list, each with a title, a
 * purgeable flag and an image file on the device. Records enter through setAll or create and leave
 * through delete. They are found by id, by title, or by equality on id plus title. New ids come
 * from the highest id below Consts.BASE_DEMO_COUNT, image paths come from a fixed prefix and the
 * id, and sort orders titles ignoring case and accents. getDemo builds a fixed sample list.
 */
package fr.evvavex.donteat.models;

import android.annotation.SuppressLint;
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
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@SuppressWarnings("unused")
public class Rangt {

    @Expose
    @SerializedName("rgt_id")
    private int mId;
    @Expose
    @SerializedName("rgt_titre")
    private String mTitre;
    /**
     * Kept as an int in JSON, where setPurg writes 1 for true and 0 for false; getPurg treats any
     * non-zero value as true.
     */
    @Expose
    @SerializedName("rgt_purg")
    private int mPurgeable;

    @Expose
    @SerializedName("rgt_img_mtime")
    private Long mImgMtime;
    @Expose
    @SerializedName("rgt_img_md5")
    private String mImgMD5;
    @Expose
    @SerializedName("rgt_img_length")
    private Long mImgLength;

    /**
     * The live shared list: getAll returns it directly, and create, delete and reset change it in
     * place.
     */
    private static ArrayList<Rangt> sRangts = new ArrayList<>();
    private static final String FILE_RANGT_PREFIX = "rangt_";

    Rangt(String titre, boolean purg) {
        setPurg(purg);
        this.mTitre = titre;
    }
    private Rangt(int id, boolean purg, String titre) {
        this.mId = id;
        this.mTitre = titre;
        setPurg(purg);
    }
    public Rangt(int id) { this.mId = id; }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares; id 3 with a null title hashes to 31 * 34
        // = 1054.
        return 31 * (31 + this.mId) + (mTitre == null ? 0 : mTitre.hashCode());
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Rangt rgt = (Rangt) o;
        return (this.mId == rgt.mId)
                && this.mTitre.equals(rgt.mTitre);
    }

    public int create() {
        sRangts.add(this);
        // Added first, then numbered one above the highest id below Consts.BASE_DEMO_COUNT; with
        // an empty list before the add and the new item still at id 0, the result is 1.
        return this.mId = (1 + getIdMax());
    }
    public void delete() {
        // Removes the first element equal by id and title; nothing happens when none matches.
        sRangts.remove(this);
    }
    public int update() {
        return sRangts.indexOf(this);
    }

    public int getId() {
        return mId;
    }
    public void setId(int id) {
        this.mId = id;
    }
    public String getTitre() {
        // A null title reads as an empty string, which toString, sort and getByTitle rely on to
        // avoid null dereferences.
        return mTitre==null ? "" : mTitre;
    }
    void setTitre(String titre) {
        this.mTitre = titre;
    }
    public boolean getPurg() {
        return mPurgeable != 0;
    }
    void setPurg(boolean purg) {
        this.mPurgeable = purg ? 1 : 0;
    }

    public String toString(){ return getTitre(); }

    public Bitmap loadIMG(Context context) {
        Bitmap bitmap = null;
        File imgFile = getIMGPathFile(context);
        // A read or decode failure is swallowed and leaves the bitmap null.
        if (imgFile.exists()) {
            try (FileInputStream in = new FileInputStream(imgFile)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // Rien à faire
            }
        } else {
            // Fall back to the bundled drawable of the same name
            String imgName = String.format("rangt_%09d", mId);
            Resources res = context.getResources();
            // The bundled fallback is looked up by name; id 7 gives rangt_000000007.
            bitmap = BitmapFactory.decodeResource(res,
                    res.getIdentifier(imgName, "drawable",
                            context.getPackageName()));
        }
        return bitmap;
    }

    public Bitmap saveIMG(Context context, Bitmap bitmap) {
        return Image.saveIMG(getIMGPathFile(context), bitmap,
                Consts.IMG_RANGT_MAXWIDTH,
                Consts.IMG_RANGT_MAXHEIGHT);
    }
    private Uri getIMGUri(Context context) {
        return Uri.fromFile(getIMGPathFile(context));
    }
    public void cropUri(Context context, Uri uri) {
        Image.cropUri(context, uri,
                getIMGUri(context),
                Consts.IMG_RANGT_MAXWIDTH,
                Consts.IMG_RANGT_MAXHEIGHT,
                Consts.IMG_RANGT_RATIOWIDTH,
                Consts.IMG_RANGT_RATIOHEIGHT,
                Consts.CROP_REQUESTCODE_RANGT);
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
        return Tools.getFile(context, FILE_RANGT_PREFIX, this.mId);
    }
    public File getIMGPathCacheFile(Context context) {
        return Tools.getCacheFile(context, FILE_RANGT_PREFIX);
    }
    public String getMD5(Context context) {
        return Tools.getMd5OfFile(Tools.getFileString(context, FILE_RANGT_PREFIX, getId()));
    }

    /**
     * Moves the image saved under Consts.TEMP_NUM onto this record's path; without a temp file it
     * does nothing.
     */
    public void getIMGFromTmp(Context context) {
        Rangt tmp = new Rangt(Consts.TEMP_NUM);
        File file1 = tmp.getIMGPathFile(context);
        File file2 = getIMGPathFile(context);
        if (file1.exists()) {
            file1.renameTo(file2);
        }
    }

    public void deleteIMG(Context context) {
        File imgFile = getIMGPathFile(context);
        if (imgFile.exists()) {
            imgFile.delete();
        }
    }

    public static ArrayList<Rangt> getAll() { return sRangts; }
    /**
     * Copies into a fresh list, so the caller's list stays separate from the stored one.
     */
    public static void setAll(ArrayList<Rangt> rangtArrayList) {
        sRangts = new ArrayList<>();
        sRangts.addAll(rangtArrayList);
    }
    public static void reset() {
        sRangts.clear();
    }

    @SuppressLint("NewApi")
    public static ArrayList<Rangt> sort(ArrayList<Rangt> items) {
        // Sorts a copy and leaves the caller's list in its original order.
        ArrayList<Rangt> sortedList = new ArrayList<>(items);
        // NFD splits accented letters into a base letter plus a mark, so Étagères compares as E
        // plus a mark and sorts before Vrac; unnormalized, É would sort after every plain ASCII
        // letter.
        Collections.sort(sortedList, (r0, r1) ->
                Normalizer.normalize(r0.getTitre(), Normalizer.Form.NFD)
                        .compareToIgnoreCase(
                                Normalizer.normalize(r1.getTitre(), Normalizer.Form.NFD))
        );
        return sortedList;
    }
    public static Rangt getById(int id) {
        // Returns the first match, or null when no id matches.
        for(Rangt item : sRangts){
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }
    public static Rangt getByTitle(String title) {
        // Returns the first title match, while Product.getByTitle keeps the last.
        for(Rangt item : sRangts){
            if (item.getTitre().equals(title)) {
                return item;
            }
        }
        return null;
    }
    /**
     * Ids at or above Consts.BASE_DEMO_COUNT are ignored, so they never raise the next id.
     */
    private static int getIdMax() {
        int id = 0;
        for (Rangt rgt : sRangts) {
            if (rgt.getId() > id && rgt.getId() < Consts.BASE_DEMO_COUNT) {
                id = rgt.getId();
            }
        }
        return id;
    }

    //region Demo data
    public static ArrayList<Rangt> getDemo(){
        // Demo entries use fixed ids counting up from 999999001 and mix purgeable and
        // non-purgeable records.
        return new ArrayList<>(Arrays.asList(
                new Rangt(999999001, true, "Réfrigérateur"),
                new Rangt(999999002, true, "Congélateur"),
                new Rangt(999999003, true, "Cave à vin"),
                new Rangt(999999004, false, "Buanderie"),
                new Rangt(999999005, false, "Placard"),
                new Rangt(999999006, true, "Étagères"),
                new Rangt(999999007, false, "Vrac")
        ));
    }
    //endregion

}
