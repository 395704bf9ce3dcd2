/*
 * Image helpers: decode a content Uri into a Bitmap, hand a Uri to uCrop for cropping in a host
 * activity, and save a Bitmap as JPEG after shrinking it to fit a size limit. Decode and save
 * failures are printed and reported as null rather than thrown.
 */
package fr.evvavex.donteat.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("SameParameterValue")
public class Image {

    /**
     * Uses ImageDecoder above API 27 and the older MediaStore call otherwise; returns null when
     * reading fails.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap image = null;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), uri);
                image = ImageDecoder.decodeBitmap(source);
            } else
                image = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Shrinks the bitmap, writes it as JPEG at the shared quality and returns the shrunk copy, or
     * null if the file could not be opened. When scaling happens the passed bitmap is recycled, so
     * callers must use the return value afterwards.
     */
    public static Bitmap saveIMG(File fileIMG, Bitmap finalIMG, int maxwidth, int maxheight) {
        FileOutputStream fos = null;
        Bitmap resizedIMG = null;
        try {
            fos = new FileOutputStream(fileIMG);
            resizedIMG = getResizedBitmap(finalIMG, maxwidth, maxheight);
            resizedIMG.compress(Bitmap.CompressFormat.JPEG, Consts.IMG_COMPRESS_QUALITY, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resizedIMG;
    }

    public static void cropUri(Context context, Uri inputUri, Uri destinationUri, int width, int height, int ratioX, int ratioY, int requestCode) {
        UCrop crop = UCrop.of(inputUri, destinationUri)
                            .withAspectRatio(ratioX, ratioY)
                            .withMaxResultSize(width, height);

        UCrop.Options options = new UCrop.Options();
        // The source is read at least as large as the largest side the result may have.
        options.setMaxBitmapSize(Math.max(width, height));
        crop.withOptions(options);
        // The context must be an Activity or this cast throws; the crop result comes back to that
        // activity tagged with requestCode.
        crop.start((Activity)context, requestCode);
    }

    /**
     * Fits the bitmap inside the limits while keeping its ratio and never enlarges it. Example
     * with 600 by 600: a 1200 by 800 photo has ratio 1.5, above 1, so width becomes 600 and height
     * 600/1200*800 = 400.
     */
    private static Bitmap getResizedBitmap(Bitmap photo, float maxWidth, float maxHeight) {
        float width = photo.getWidth();
        float height = photo.getHeight();
        float ratioMax = maxWidth / maxHeight;
        float ratioBitmap = width / height;
        int finalWidth = 0;
        int finalHeight = 0;
        if ((height > maxHeight) || (width > maxWidth)) {
            if (ratioBitmap < ratioMax) {
                finalWidth = (int)((maxHeight / height) * width);
                finalHeight = (int)maxHeight;
            } else {
                finalHeight = (int)(ratioBitmap > ratioMax ? ((maxWidth / width) * height) : maxHeight);
                finalWidth = (int)maxWidth;
            }
            // Truncation can yield zero for a very thin image; then the original is kept.
            if ((finalWidth != 0) && (finalHeight !=0)) {
                Bitmap scaled = Bitmap.createScaledBitmap(photo, finalWidth, finalHeight, true);
                photo.recycle();
                photo = scaled;
            }
        }
        return photo;
    }
}
