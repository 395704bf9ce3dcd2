package fr.evvavex.donteat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.google.zxing.client.android.Intents;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a user does: started from the launcher activity, then screen by screen
 * through the activities each screen starts, with taps on views and menu items.
 */
final class AppRun {
    private AppRun() {
    }

    static ConnectActivity launch() {
        return launchController().get();
    }

    static ActivityController<ConnectActivity> launchController() {
        // Each test has its own data folder, while FileProvider keeps the paths it met first.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("fr.evvavex.donteatdemo");
        return Robolectric.buildActivity(ConnectActivity.class, launcher).setup();
    }

    /** The Connect screen as one finds it coming back to it from the main screen. */
    static ConnectActivity backToConnect() {
        ActivityController<ConnectActivity> connect = launchController();
        next(connect.get(), RangtActivity.class).finish();
        while (shadowOf(connect.get()).getNextStartedActivity() != null) {
            // What the main screen started is behind us.
        }
        connect.pause().stop().restart().resume();
        idle();
        return connect.get();
    }

    /** Waits for a server's answer to show: a toast, a dialog or another screen. */
    static void awaitAnswer(Activity activity) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            idle();
            if (ShadowToast.shownToastCount() > toasts || ShadowDialog.getLatestDialog() != dialog
                    || shadowOf(activity).peekNextStartedActivity() != null) return;
        }
        throw new AssertionError("no answer");
    }

    static RangtActivity mainScreen() {
        return next(launch(), RangtActivity.class);
    }

    /**
     * Opens the screen that the given one started. Other screens started on the way, such as the
     * system's permission request, are passed over.
     */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("no " + screen.getSimpleName() + " started", intent);
        } while (intent.getComponent() == null || !screen.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // It opens above the screen that started it, in the same task.
        shadowOf(controller.get()).setIsTaskRoot(false);
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    /** Main screen, then a tap on the place with this title. */
    static StockActivity openPlace(String title) {
        RangtActivity main = mainScreen();
        row(main, R.id.rvRangt, title).performClick();
        return next(main, StockActivity.class);
    }

    /** Place, then a tap on its stock with this title. */
    static ProductActivity openStock(String place, String title) {
        StockActivity stocks = openPlace(place);
        row(stocks, R.id.rvStock, title).performClick();
        return next(stocks, ProductActivity.class);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Menu menu(Activity activity) {
        idle();
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Taps a menu item, as the action bar does; disabled items do nothing. */
    static void tapMenu(Activity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        idle();
    }

    static RecyclerView list(Activity activity, int id) {
        idle();
        return activity.findViewById(id);
    }

    static View row(Activity activity, int listId, String title) {
        RecyclerView list = list(activity, listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (textOf(row).contains(title + "\n")) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** Texts of a row's TextViews, one a line. */
    static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }

    static java.util.List<String> titles(Activity activity, int listId, int titleId) {
        RecyclerView list = list(activity, listId);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    static Dialog dialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        return dialog;
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    static void button(Dialog dialog, int which) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** A finger dragged to the right across a row, then lifted. */
    static void swipeRight(RecyclerView list, View row) {
        long time = android.os.SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = 20;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x += list.getWidth() / 12f;
            time += 10;
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** The scanner screen's answer: the code read, or null when the scan was cancelled. */
    static void scan(Activity activity, String code) {
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intents.Scan.ACTION, scanner.intent.getAction());
        shadowOf(activity).receiveResult(scanner.intent, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                code == null ? null : new Intent().putExtra(Intents.Scan.RESULT, code));
        idle();
    }

    /**
     * The camera writes its picture where it was asked to, then uCrop's screen writes the cropped
     * picture where it was asked to; each answers as it does on a device.
     */
    static void takePictureAndCrop(Activity activity, int cropRequestCode, int color) throws IOException {
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            picture(Color.GRAY).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        crop(activity, cropRequestCode, color);
    }

    /** The gallery answers with a picture of the device. */
    static void pickFromGallery(Activity activity) throws IOException {
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        java.io.File photo = new java.io.File(activity.getCacheDir(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            picture(Color.GRAY).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
    }

    static void crop(Activity activity, int cropRequestCode, int color) throws IOException {
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(cropRequestCode, crop.requestCode);
        // The picture to crop is read at least as large as the cropped one may be.
        assertTrue(crop.intent.getIntExtra(UCrop.Options.EXTRA_MAX_BITMAP_SIZE, 0)
                >= Math.max(crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0)));
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (OutputStream out = new FileOutputStream(cropped.getPath())) {
            picture(color).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        idle();
    }

    static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The middle of what the view shows has this colour, give or take JPEG's losses. */
    static void assertShows(int color, ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int shown = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue("shows " + Integer.toHexString(shown), Math.abs((shown >> shift & 0xFF) - (color >> shift & 0xFF)) < 12);
        }
    }

    static void toastWas(Activity activity, int text) {
        idle();
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }
}
