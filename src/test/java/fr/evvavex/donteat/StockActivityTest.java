/*
 * Robolectric tests of StockActivity, the screen that lists the stocks of one place (a Rangt), run
 * against the seeded data that AppRun.openPlace opens by place title. Each test drives the screen
 * as a user would: menu items, the add dialog, scans, swipes, long presses and Up navigation. It
 * then checks the rows shown, the sort preference, dialogs, toasts and the next activity started.
 * Product, Stock and Rangt hold their data in static lists that the tests read and change
 * directly, as with Product.getByCode and Stock.getById(...).setQty.
 */
package fr.evvavex.donteat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import fr.evvavex.donteat.models.Prefs;
import fr.evvavex.donteat.models.Product;
import fr.evvavex.donteat.models.Rangt;
import fr.evvavex.donteat.models.Stock;
import fr.evvavex.donteat.tools.Consts;

@RunWith(RobolectricTestRunner.class)
public class StockActivityTest {
    /**
     * Title of the place most tests open; the assertions expect ten seeded stocks here, with Kiwi
     * as stock id 999999001.
     */
    private static final String FRIDGE = "Réfrigérateur";

    /**
     * Row titles of the stock list in the order they are displayed, so equality checks test the
     * sort as well as the content.
     */
    private static List<String> stockTitles(StockActivity stocks) {
        return AppRun.titles(stocks, R.id.rvStock, R.id.cellStockTitle);
    }

    /** Fills and confirms the add dialog of the given place screen. */
    static void addStock(StockActivity stocks, String title, String qty, String code, boolean purgeable) {
        AppRun.tapMenu(stocks, R.id.action_add);
        Dialog dialog = AppRun.dialog();
        AppRun.type(dialog, R.id.stockAddInputText, title);
        AppRun.type(dialog, R.id.stockAddInputQty, qty);
        AppRun.type(dialog, R.id.stockAddInputCode, code);
        ((SwitchCompat) dialog.findViewById(R.id.stockPurgeableButton)).setChecked(purgeable);
        // The dialog stays open when the input is refused (see
        // addDialogRefusesEmptyTitleAndZeroPurgeableQuantity), so callers check the latest dialog
        // or the toast afterwards.
        AppRun.button(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void openingAPlaceListsItsStocksInTheSavedOrder() {
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        assertEquals(FRIDGE, stocks.getTitle().toString());
        // This order is not alphabetical (compare eachSortIsKeptMarkedAndApplied), so it shows the
        // list opens in the saved order.
        assertEquals(Arrays.asList("Asperge", "Carotte", "Oeuf dur", "Piment", "Poisson", "Tomate", "Cerise",
                "Poulet frit", "Kiwi", "Saumon"), stockTitles(stocks));
        assertEquals(View.INVISIBLE, stocks.findViewById(R.id.noStockRegistered).getVisibility());
        // Delete is hidden while the place holds stocks; the next test shows it becomes visible
        // once the place is empty.
        assertFalse(AppRun.menu(stocks).findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void anEmptyPlaceSaysSoAndOffersDelete() {
        // "Placard" is seeded with no stocks.
        StockActivity stocks = AppRun.openPlace("Placard");
        assertEquals(View.VISIBLE, stocks.findViewById(R.id.noStockRegistered).getVisibility());
        assertTrue(AppRun.menu(stocks).findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void eachSortIsKeptMarkedAndApplied() {
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        Menu menu = AppRun.menu(stocks);
        AppRun.tapMenu(stocks, R.id.menu_sort_by_alp);
        // The chosen sort is persisted in Prefs under a short key, "alp" here and "dat" below.
        assertEquals("alp", Prefs.getArtOrder(stocks));
        assertEquals(Arrays.asList("Asperge", "Carotte", "Cerise", "Kiwi", "Oeuf dur", "Piment", "Poisson",
                "Poulet frit", "Saumon", "Tomate"), stockTitles(stocks));
        // The checked sort item shows the app's btn_radio_on drawable, while the others keep the
        // platform's unchecked btn_radio.
        assertEquals(R.drawable.btn_radio_on, shadowOf(menu.findItem(R.id.menu_sort_by_alp).getIcon()).getCreatedFromResId());
        assertEquals(android.R.drawable.btn_radio, shadowOf(menu.findItem(R.id.menu_sort_by_dat).getIcon()).getCreatedFromResId());

        // The expected order here comes from the seeded quantities, not from the titles.
        AppRun.tapMenu(stocks, R.id.menu_sort_by_qte);
        assertEquals(Arrays.asList("Cerise", "Tomate", "Asperge", "Carotte", "Piment", "Saumon", "Poisson",
                "Oeuf dur", "Kiwi", "Poulet frit"), stockTitles(stocks));
        AppRun.tapMenu(stocks, R.id.menu_sort_by_exp);
        // Only the first two rows are checked for the expiry sort.
        assertEquals(Arrays.asList("Asperge", "Oeuf dur"), stockTitles(stocks).subList(0, 2));
        AppRun.tapMenu(stocks, R.id.menu_sort_by_dat);
        assertEquals("dat", Prefs.getArtOrder(stocks));
        // Going back to "dat" puts Asperge first again, as in the saved order.
        assertEquals("Asperge", stockTitles(stocks).get(0));
        assertEquals(R.drawable.btn_radio_on, shadowOf(menu.findItem(R.id.menu_sort_by_dat).getIcon()).getCreatedFromResId());
        assertEquals(android.R.drawable.btn_radio, shadowOf(menu.findItem(R.id.menu_sort_by_exp).getIcon()).getCreatedFromResId());
    }

    @Test
    public void addingANewTitleCreatesProductAndStock() {
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        addStock(stocks, "Yaourt", "3", "123", true);
        // On success the dialog closes and the product becomes findable by its code "123".
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(stockTitles(stocks).contains("Yaourt"));
        assertNotNull(Product.getByCode("123"));
    }

    @Test
    public void addDialogRefusesEmptyTitleAndZeroPurgeableQuantity() {
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        // A title made only of a space is refused as empty.
        addStock(stocks, " ", "3", "", true);
        AppRun.toastWas(stocks, R.string.emptyTitle);
        // The refused dialog is closed first, so the next addStock works on a fresh dialog.
        AppRun.button(AppRun.dialog(), DialogInterface.BUTTON_NEGATIVE);

        // A purgeable stock with quantity 0 is refused. A non-purgeable one with quantity 0 is
        // accepted (see onlyAnEmptyStockSwipesAwayAfterConfirmation).
        addStock(stocks, "Yaourt", "0", "", true);
        AppRun.toastWas(stocks, R.string.stockNullQty);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(stockTitles(stocks).contains("Yaourt"));
    }

    @Test
    public void aTitleAlreadyStockedHereOpensItsPage() {
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        // Kiwi is already stocked in this place, so no second stock is made; its product page
        // opens with Kiwi's stock id instead.
        addStock(stocks, "Kiwi", "1", "", true);
        AppRun.toastWas(stocks, R.string.stockAlreadyExists);
        ProductActivity product = AppRun.next(stocks, ProductActivity.class);
        assertEquals(999999001, product.getIntent().getIntExtra("stockId", 0));
    }

    @Test
    public void pickingAKnownTitleFillsPriceAndPicture() throws InterruptedException {
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        AppRun.tapMenu(stocks, R.id.action_add);
        Dialog dialog = AppRun.dialog();
        fr.evvavex.donteat.widgets.AutoCompleteClearableTextView title = dialog.findViewById(R.id.stockAddInputText);
        title.setText("Cana");
        // Suggestions are filtered off the main thread, so this polls up to 50 times with 20 ms
        // sleeps, about one second, until the adapter has rows.
        for (int i = 0; i < 50 && (title.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            AppRun.idle();
        }
        // A tap on the first suggestion of the drop-down list.
        ListPopupWindow popup = ReflectionHelpers.getField(title, "mPopup");
        title.showDropDown();
        AppRun.idle();
        android.widget.ListView suggestions = popup.getListView();
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        AppRun.idle();
        // Picking "Canapé saumon" from "Cana" copies the known product's unit price and picture
        // into the dialog. The picture picker is hidden because a picture is already there.
        assertEquals("Canapé saumon", title.getText().toString());
        assertEquals("5.30", ((TextView) dialog.findViewById(R.id.stockAddInputPU)).getText().toString());
        assertNotNull(((ImageView) dialog.findViewById(R.id.stockAddInputImg)).getDrawable());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.pick_galcam).getVisibility());

        // The clear icon at the end of the title empties it and offers the picture picker again.
        assertNotNull(title.getCompoundDrawables()[2]);
        // The touch lands 2 px inside the right padding edge, where the end compound drawable
        // (index 2) sits, at half the height.
        float x = title.getWidth() - title.getPaddingRight() - 2, y = title.getHeight() / 2f;
        // A down event at time 0 and an up event at 10 ms, at the same point, make one tap on the
        // clear icon.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("", title.getText().toString());
        assertNull(title.getCompoundDrawables()[2]);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pick_galcam).getVisibility());
        assertNull(((ImageView) dialog.findViewById(R.id.stockAddInputImg)).getDrawable());
    }

    @Test
    public void scanningAKnownCodeOpensItsStockOrAPrefilledDialog() {
        StockActivity fridge = AppRun.openPlace(FRIDGE);
        // Yaourt now exists in the fridge with code 3017620.
        addStock(fridge, "Yaourt", "3", "3017620", true);

        fridge.findViewById(R.id.prodInstantAdd).performClick();
        // The scan carries a space ("3 017620") yet still matches Yaourt's code, so the space does
        // not block the match.
        AppRun.scan(fridge, "3 017620");
        AppRun.toastWas(fridge, R.string.stockAlreadyExists);
        AppRun.next(fridge, ProductActivity.class);

        // Up leads back to the RangtActivity list of places.
        shadowOf(fridge).clickMenuItem(android.R.id.home);
        RangtActivity main = AppRun.next(fridge, RangtActivity.class);
        AppRun.row(main, R.id.rvRangt, "Placard").performClick();
        StockActivity cupboard = AppRun.next(main, StockActivity.class);
        AppRun.tapMenu(cupboard, R.id.action_scan);
        // Yaourt is not stocked in Placard, so the scan opens the add dialog prefilled with the
        // product's title and code instead of its page.
        AppRun.scan(cupboard, "3017620");
        Dialog dialog = AppRun.dialog();
        assertEquals("Yaourt", ((TextView) dialog.findViewById(R.id.stockAddInputText)).getText().toString());
        assertEquals("3017620", ((TextView) dialog.findViewById(R.id.stockAddInputCode)).getText().toString());
    }

    @Test
    public void scanningAnUnknownCodeOrCancellingTheScan() {
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        stocks.findViewById(R.id.prodInstantAdd).performClick();
        // A null scan result stands for a cancelled scan and only shows the canceled toast.
        AppRun.scan(stocks, null);
        AppRun.toastWas(stocks, R.string.canceled);

        stocks.findViewById(R.id.prodInstantAdd).performClick();
        // An unknown code opens the add dialog with the code filled in and the title left empty.
        AppRun.scan(stocks, "555");
        Dialog dialog = AppRun.dialog();
        assertEquals("555", ((TextView) dialog.findViewById(R.id.stockAddInputCode)).getText().toString());
        assertEquals("", ((TextView) dialog.findViewById(R.id.stockAddInputText)).getText().toString());
    }

    @Test
    public void editingThePlaceRenamesIt() {
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        AppRun.tapMenu(stocks, R.id.action_edit);
        Dialog dialog = AppRun.dialog();
        // The edit dialog starts with the current place title.
        assertEquals(FRIDGE, ((TextView) dialog.findViewById(R.id.rangtAddInputText)).getText().toString());
        AppRun.type(dialog, R.id.rangtAddInputText, "Frigo");
        AppRun.button(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Frigo", stocks.getTitle().toString());

        shadowOf(stocks).clickMenuItem(android.R.id.home);
        RangtActivity main = AppRun.next(stocks, RangtActivity.class);
        // The renamed place replaces the old title in the place list rather than adding a second
        // entry.
        List<String> places = AppRun.titles(main, R.id.rvRangt, R.id.cellRangtTitle);
        assertTrue(places.contains("Frigo"));
        assertFalse(places.contains(FRIDGE));
    }

    @Test
    public void onlyAnEmptyStockSwipesAwayAfterConfirmation() {
        // "Buanderie" is seeded with six stocks, as the final size check shows.
        StockActivity stocks = AppRun.openPlace("Buanderie");
        // Quantity 0 is accepted here because the stock is not purgeable, which gives an empty
        // stock to swipe.
        addStock(stocks, "Yaourt", "0", "", false);
        RecyclerView list = AppRun.list(stocks, R.id.rvStock);

        Dialog before = ShadowDialog.getLatestDialog();
        AppRun.swipeRight(list, AppRun.row(stocks, R.id.rvStock, "Cerise"));
        // Cerise is not empty, so the swipe opens no confirmation dialog and the latest dialog
        // stays the one from before.
        assertEquals(before, ShadowDialog.getLatestDialog());

        AppRun.swipeRight(list, AppRun.row(stocks, R.id.rvStock, "Yaourt"));
        // Cancelling the confirmation keeps the row.
        AppRun.button(AppRun.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(stockTitles(stocks).contains("Yaourt"));

        AppRun.swipeRight(list, AppRun.row(stocks, R.id.rvStock, "Yaourt"));
        AppRun.button(AppRun.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(stockTitles(stocks).contains("Yaourt"));
        assertEquals(6, stockTitles(stocks).size());
    }

    @Test
    public void longPressShowsThePictureOrAsksForOne() {
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        AppRun.row(stocks, R.id.rvStock, "Kiwi").performLongClick();
        // Kiwi has a seeded picture, shown in a popup on long press.
        assertNotNull(((ImageView) AppRun.dialog().findViewById(R.id.stockImgPopup)).getDrawable());

        addStock(stocks, "Yaourt", "2", "", true);
        AppRun.row(stocks, R.id.rvStock, "Yaourt").performLongClick();
        // Yaourt was added without a picture, so a long press asks for one with a toast.
        AppRun.toastWas(stocks, R.string.NoPictureAddOne);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureTakenAndCroppedBecomesThePlaceHeader() throws IOException {
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        AppRun.tapMenu(stocks, R.id.action_camera);
        // The crop result goes to the place header request code, with a picture filled in red.
        AppRun.takePictureAndCrop(stocks, Consts.CROP_REQUESTCODE_RANGT, Color.RED);
        AppRun.assertShows(Color.RED, stocks.findViewById(R.id.imgRangtView));
        // The cropped header is also saved as the fridge's image file, Rangt id 999999001.
        assertTrue(new Rangt(999999001).getIMGPathFile(stocks).exists());
    }

    @Test
    public void refreshReloadsTheList() {
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        // The quantity is changed in memory behind the screen; the row shows 7 only after the
        // refresh item reloads the list.
        Stock.getById(999999001).setQty(7);
        AppRun.tapMenu(stocks, R.id.menu_refresh);
        // The quantity appears on its own line of the row's text.
        assertTrue(AppRun.textOf(AppRun.row(stocks, R.id.rvStock, "Kiwi")).contains("\n7\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aHeaderPictureDoesNotGoToTheNextNewPlace() throws IOException {
        StockActivity stocks = AppRun.openPlace("Vrac");
        AppRun.tapMenu(stocks, R.id.action_camera);
        AppRun.takePictureAndCrop(stocks, Consts.CROP_REQUESTCODE_RANGT, Color.RED);
        AppRun.assertShows(Color.RED, stocks.findViewById(R.id.imgRangtView));

        shadowOf(stocks).clickMenuItem(android.R.id.home);
        RangtActivity main = AppRun.next(stocks, RangtActivity.class);
        AppRun.tapMenu(main, R.id.action_add);
        Dialog dialog = AppRun.dialog();
        AppRun.type(dialog, R.id.rangtAddInputText, "Cellier");
        AppRun.button(dialog, DialogInterface.BUTTON_POSITIVE);
        // A place made after another place's header was set must have no image file of its own.
        assertFalse(Rangt.getByTitle("Cellier").getIMGPathFile(main).exists());
    }

    @Test
    public void withoutItsPlaceAfterARestartTheScreenShowsTheErrorAndCanBeLeft() {
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        // The system stopped the app's process and now brings this screen back: the lists held
        // in memory are empty.
        Rangt.reset();
        Product.reset();
        Stock.reset();
        ActivityController<StockActivity> again = Robolectric.buildActivity(StockActivity.class, stocks.getIntent()).setup();
        // The screen reports the missing place in a dialog instead of failing.
        assertTrue(AppRun.dialog().isShowing());
        // With no place, the menu has no items and pull to refresh is disabled, so no action can
        // reach the missing data.
        assertEquals(0, AppRun.menu(again.get()).size());
        assertFalse(((SwipeRefreshLayout) again.get().findViewById(R.id.swiperefresh)).isEnabled());
        // The lifecycle is run through restart and on to destroy; any exception raised on the way
        // fails the test, which shows the screen can be left.
        again.pause().stop().restart().start().resume();
        again.pause().stop().destroy();
    }
}
