/*
 * Covers the places list on the main screen: adding through the add dialog with its checks on the
 * title, deleting from a place's stock screen, giving a new place a cropped picture, and
 * refreshing after Rangt's in-memory list changes. places() reads the titles of the rvRangt rows,
 * so counts are of what the list shows; the demo data start with seven places. addDialog() leaves
 * the add dialog open with a title typed in, so each test decides which button to press.
 */
package fr.evvavex.donteat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import fr.evvavex.donteat.models.Rangt;
import fr.evvavex.donteat.tools.Consts;

@RunWith(RobolectricTestRunner.class)
public class RangtActivityTest {

    private static List<String> places(RangtActivity main) {
        return AppRun.titles(main, R.id.rvRangt, R.id.cellRangtTitle);
    }

    private static Dialog addDialog(RangtActivity main, String title) {
        AppRun.tapMenu(main, R.id.action_add);
        Dialog dialog = AppRun.dialog();
        AppRun.type(dialog, R.id.rangtAddInputText, title);
        return dialog;
    }

    @Test
    public void addingAPlaceShowsItInTheSortedList() {
        RangtActivity main = AppRun.mainScreen();
        // The new place is announced by a toast, and the list stays sorted with "Étagères" placed
        // between "Congélateur" and "Garage".
        AppRun.button(addDialog(main, "Garage"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.rangt) + " Garage " + main.getString(R.string.created)));
        assertEquals(Arrays.asList("Buanderie", "Cave à vin", "Congélateur", "Étagères", "Garage", "Placard",
                "Réfrigérateur", "Vrac"), places(main));
    }

    @Test
    public void anEmptyOrTakenTitleKeepsTheDialogOpen() {
        RangtActivity main = AppRun.mainScreen();
        // A title of spaces only is refused as empty, then a title already in use is refused too.
        Dialog dialog = addDialog(main, "  ");
        AppRun.button(dialog, DialogInterface.BUTTON_POSITIVE);
        AppRun.toastWas(main, R.string.emptyTitle);
        AppRun.type(dialog, R.id.rangtAddInputText, "Placard");
        AppRun.button(dialog, DialogInterface.BUTTON_POSITIVE);
        AppRun.toastWas(main, R.string.rangtAlreadyExists);
        // Neither refusal closes the dialog, and no place is added, so seven remain.
        assertTrue(dialog.isShowing());
        assertEquals(7, places(main).size());
    }

    @Test
    public void deletingAnEmptyPlaceLandsOnTheListWithoutIt() {
        StockActivity stocks = AppRun.openPlace("Vrac");
        // Vrac holds no stock, so deleting it closes the stock screen and returns to the list with
        // six places.
        AppRun.tapMenu(stocks, R.id.action_delete);
        assertTrue(stocks.isFinishing());
        RangtActivity main = AppRun.next(stocks, RangtActivity.class);
        assertFalse(places(main).contains("Vrac"));
        assertEquals(6, places(main).size());
    }

    @Test
    public void aFullPlaceCannotBeDeleted() {
        StockActivity stocks = AppRun.openPlace("Congélateur");
        // Congélateur holds stocks, so the delete is refused and the screen stays open.
        AppRun.tapMenu(stocks, R.id.action_delete);
        assertFalse(stocks.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewPlaceGetsThePictureTakenAndCroppedInTheDialog() throws IOException {
        RangtActivity main = AppRun.mainScreen();
        Dialog dialog = addDialog(main, "Garage");
        dialog.findViewById(R.id.addCam).performClick();
        // The crop result comes back under the place crop request code, filled with blue.
        AppRun.takePictureAndCrop(main, Consts.CROP_REQUESTCODE_RANGT, Color.BLUE);
        AppRun.assertShows(Color.BLUE, dialog.findViewById(R.id.rangAddInputImg));

        // OK creates the place and stores the picture as its image file.
        AppRun.button(dialog, DialogInterface.BUTTON_POSITIVE);
        Rangt garage = Rangt.getByTitle("Garage");
        assertTrue(garage.getIMGPathFile(main).exists());
        // The new row shows the same blue picture in its list cell.
        AppRun.assertShows(Color.BLUE, (ImageView) AppRun.row(main, R.id.rvRangt, "Garage").findViewById(R.id.rangAddInputImg));
    }

    @Test
    public void refreshShowsPlacesAddedMeanwhile() {
        RangtActivity main = AppRun.mainScreen();
        // Adds an eighth place straight to the in-memory list; the menu's refresh must make the
        // list show it.
        Rangt.getAll().add(new Rangt(8));
        AppRun.tapMenu(main, R.id.menu_refresh);
        assertEquals(8, places(main).size());
    }
}
