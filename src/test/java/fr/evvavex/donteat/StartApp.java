/*
 * Saves a PNG of four screens in turn: the places list, the fridge's stocks, Oeuf dur's page and
 * the add-stock dialog. Each one is drawn from its root view into a bitmap the size of that view,
 * which comes from the w411dp-h891dp qualifier; native graphics mode makes the drawing real
 * pixels.
 */
package fr.evvavex.donteat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app as its users do, from the launcher activity, taps through its screens and saves
 * a picture of each one under target/screens. Run by README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    private static final File SCREENS = new File("target/screens");

    private static void save(Activity activity, String name) throws IOException {
        // The decor view covers the whole window, toolbar included.
        save(activity.getWindow().getDecorView(), name);
    }

    private static void save(View root, String name) throws IOException {
        // Pending layout must be done first; a view with zero width or height would make
        // createBitmap throw.
        AppRun.idle();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // Creates the folder on first use and fails the run if it cannot.
        assertTrue(SCREENS.isDirectory() || SCREENS.mkdirs());
        File file = new File(SCREENS, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file);
    }

    @Test
    public void start() throws IOException {
        ConnectActivity connect = AppRun.launch();
        RangtActivity main = AppRun.next(connect, RangtActivity.class);
        save(main, "1-places");

        AppRun.row(main, R.id.rvRangt, "Réfrigérateur").performClick();
        StockActivity stocks = AppRun.next(main, StockActivity.class);
        save(stocks, "2-place");

        AppRun.row(stocks, R.id.rvStock, "Oeuf dur").performClick();
        save(AppRun.next(stocks, ProductActivity.class), "3-product");

        // The add-stock dialog is opened from the fridge's stock list.
        AppRun.tapMenu(stocks, R.id.action_add);
        save(AppRun.dialog().getWindow().getDecorView(), "4-add-stock");
    }
}
