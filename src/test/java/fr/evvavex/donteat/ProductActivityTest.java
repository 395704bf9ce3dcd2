/*
 * Exercises the stock pager screen. Each test opens a stock's page, acts on it with the views a
 * user would touch, then checks both what the current page shows and what Stock and Product hold
 * afterwards. page() finds the visible page by the tag equal to the pager's current position, so
 * it is called again after each page change or save rather than kept. pick() and move() replay a
 * finger on the picker and the move dialog. The picture tests run in native graphics mode so a
 * cropped bitmap's colour can be checked where it is shown.
 */
package fr.evvavex.donteat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import fr.evvavex.donteat.models.Product;
import fr.evvavex.donteat.models.Rangt;
import fr.evvavex.donteat.models.Stock;
import fr.evvavex.donteat.tools.Consts;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
    private static final String FRIDGE = "Réfrigérateur";

    private static View page(ProductActivity product) {
        ViewPager pager = product.findViewById(R.id.prodViewPager);
        // Pages are tagged with their position as a string; if the current page has no view yet,
        // this returns null.
        return pager.findViewWithTag(Integer.toString(pager.getCurrentItem()));
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The picker spun to a value, as a finger does. */
    private static void pick(NumberPicker picker, int value) {
        // Keeps the old value for the callback, since setValue itself does not notify the
        // listener.
        int old = picker.getValue();
        picker.setValue(value);
        // Fires the change listener by hand with the old and new values, as a real spin would, so
        // the screen reacts to the pick.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void thePageShowsTheTappedStock() {
        ProductActivity product = AppRun.openStock(FRIDGE, "Oeuf dur");
        View page = page(product);
        assertEquals(FRIDGE, product.getTitle().toString());
        assertEquals("Oeuf dur", text(page, R.id.stockTitle));
        // The label is padded, hence the trim before comparing with "3 days".
        assertEquals("3 days", text(page, R.id.stockExp).trim());
        // Three days is inside the default alert window, so the date is drawn in the accent
        // colour.
        assertEquals(product.getColor(R.color.colorAccent), ((TextView) page.findViewById(R.id.stockExp)).getCurrentTextColor());
        // Stock 999999004 is Oeuf dur; the date shown is its getDateExp(true) form.
        assertEquals(Stock.getById(999999004).getDateExp(true), text(page, R.id.stockDateExp));
        assertEquals(4, ((NumberPicker) page.findViewById(R.id.qtyPicker)).getValue());
    }

    @Test
    public void anExpiredStockSaysSoAndShowsItsPrice() {
        View page = page(AppRun.openStock("Congélateur", "Canapé saumon"));
        // A stock past its date shows "Expired" instead of a count of days.
        assertEquals("Expired", text(page, R.id.stockExp));
        // The unit price is shown with two decimals, beside its currency sign.
        assertEquals("5.30", text(page, R.id.stockPU));
        assertEquals("$", text(page, R.id.stockCurrency));
    }

    @Test
    public void pagingPastEitherEndWrapsAround() {
        ProductActivity product = AppRun.openStock(FRIDGE, "Saumon");
        ViewPager pager = product.findViewById(R.id.prodViewPager);
        // Saumon sits at position 9, the last of the fridge's ten pages.
        assertEquals(9, pager.getCurrentItem());
        // A drag to the left by half the width, taken from the last page, must wrap around to page
        // 0.
        drag(pager, -pager.getWidth() / 2f);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Asperge", text(page(product), R.id.stockTitle));
        // The same drag to the right from page 0 wraps back to the last page, 9.
        drag(pager, pager.getWidth() / 2f);
        assertEquals(9, pager.getCurrentItem());
    }

    private static void drag(ViewPager pager, float by) {
        // A fake drag is the pager's own way to replay a swipe; idle lets it settle on a page
        // before the position is read.
        pager.beginFakeDrag();
        pager.fakeDragBy(by);
        pager.endFakeDrag();
        AppRun.idle();
    }

    @Test
    public void savingAQuantityKeepsItAndCancelRestoresIt() {
        ProductActivity product = AppRun.openStock(FRIDGE, "Kiwi");
        View page = page(product);
        NumberPicker picker = page.findViewById(R.id.qtyPicker);
        // Picking 2 when Kiwi holds 5 makes the save button appear.
        pick(picker, 2);
        assertEquals(View.VISIBLE, page.findViewById(R.id.stockQtySave).getVisibility());
        // Cancel puts the picker back to the stored 5 and hides the save button again.
        page.findViewById(R.id.stockQtyCancel).performClick();
        assertEquals(5, picker.getValue());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.stockQtySave).getVisibility());

        // The page is looked up again rather than reusing page, so the pick goes to whichever view
        // now shows Kiwi.
        pick(page(product).findViewById(R.id.qtyPicker), 2);
        page(product).findViewById(R.id.stockQtySave).performClick();
        // Stock 999999001 is Kiwi; after the save it holds 2.
        assertEquals(2, Stock.getById(999999001).getQty());
    }

    @Test
    public void saveKeepsThePickOfItsOwnPage() {
        ProductActivity product = AppRun.openStock(FRIDGE, "Kiwi");
        pick(page(product).findViewById(R.id.qtyPicker), 2);
        ViewPager pager = product.findViewById(R.id.prodViewPager);
        // Kiwi gets a pending 2, the page before it a pending 1 that is then cancelled, and back
        // on Kiwi the save must store Kiwi's own 2, not the other page's pick.
        int kiwi = pager.getCurrentItem();
        pager.setCurrentItem(kiwi - 1);
        AppRun.idle();
        pick(page(product).findViewById(R.id.qtyPicker), 1);
        page(product).findViewById(R.id.stockQtyCancel).performClick();
        pager.setCurrentItem(kiwi);
        AppRun.idle();
        page(product).findViewById(R.id.stockQtySave).performClick();
        assertEquals(2, Stock.getById(999999001).getQty());
    }

    @Test
    public void zeroOnAPurgeableStockDeletesItAndTheLastOneGoesBack() {
        ProductActivity product = AppRun.openStock("Buanderie", "Cerise");
        // Cerise in the laundry room is purgeable, so saving a quantity of 0 deletes the stock
        // outright.
        pick(page(product).findViewById(R.id.qtyPicker), 0);
        page(product).findViewById(R.id.stockQtySave).performClick();
        assertNull(Stock.getById(999999017));
        // Other stocks remain, so the screen stays open with its five remaining pages.
        assertFalse(product.isFinishing());
        assertEquals(5, ((ViewPager) product.findViewById(R.id.prodViewPager)).getAdapter().getCount());

        StockActivity cupboard = AppRun.openPlace("Placard");
        // The new Yaourt is the only stock in the cupboard, so deleting it must close the screen
        // and go back to an empty stock list.
        StockActivityTest.addStock(cupboard, "Yaourt", "1", "", true);
        AppRun.row(cupboard, R.id.rvStock, "Yaourt").performClick();
        ProductActivity last = AppRun.next(cupboard, ProductActivity.class);
        pick(page(last).findViewById(R.id.qtyPicker), 0);
        page(last).findViewById(R.id.stockQtySave).performClick();
        assertTrue(last.isFinishing());
        StockActivity back = AppRun.next(last, StockActivity.class);
        // The returned stock screen shows its empty-list message.
        assertEquals(View.VISIBLE, back.findViewById(R.id.noStockRegistered).getVisibility());
    }

    /** Moves qty of the page's stock to the place with this title through the move dialog. */
    private static void move(ProductActivity product, int qty, String place) {
        AppRun.tapMenu(product, R.id.action_move);
        Dialog dialog = AppRun.dialog();
        ((NumberPicker) dialog.findViewById(R.id.qtyPicker)).setValue(qty);
        Spinner places = dialog.findViewById(R.id.moveRangtList);
        // Selects the spinner entry whose text equals the place title; with no match the selection
        // stays as it was, and with several the last one wins.
        for (int i = 0; i < places.getCount(); i++) {
            if (places.getItemAtPosition(i).toString().equals(place)) places.setSelection(i);
        }
        // Lets the selection settle before OK reads it.
        AppRun.idle();
        AppRun.button(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void movingPartMergesIntoTheTargetKeepingTheOlderEntryDate() {
        ProductActivity product = AppRun.openStock("Congélateur", "Poulet frit");
        // Poulet frit in the freezer (stock 999999014) holds 10; moving 4 to the fridge merges
        // them into fridge stock 999999003, which goes from 10 to 14, and leaves 6 behind.
        move(product, 4, FRIDGE);
        Stock target = Stock.getById(999999003);
        assertEquals(14, target.getQty());
        // The merged stock keeps the older of the two entry dates.
        assertEquals("2018-05-17 20:09:09", target.getDateIn());
        assertEquals(6, Stock.getById(999999014).getQty());
        // The current page's picker follows the new quantity of 6.
        assertEquals(6, ((NumberPicker) page(product).findViewById(R.id.qtyPicker)).getValue());
    }

    @Test
    public void movingAllCreatesItThereAndRemovesItHere() {
        ProductActivity product = AppRun.openStock(FRIDGE, "Kiwi");
        // Moving all 5 Kiwi to the cupboard deletes stock 999999001 and creates a stock for
        // product 999999001 in place 999999005, the cupboard.
        move(product, 5, "Placard");
        assertNull(Stock.getById(999999001));
        Stock moved = Stock.getByProdAndRangt(999999001, 999999005);
        assertEquals(5, moved.getQty());
        // Kiwi's page is gone, so the fridge's ten pages become nine.
        assertEquals(9, ((ViewPager) product.findViewById(R.id.prodViewPager)).getAdapter().getCount());
    }

    @Test
    public void aScanOfTheStocksOwnCodeFillsTheEditDialogAndAMoveStillMoves() {
        StockActivity fridge = AppRun.openPlace(FRIDGE);
        // Adds Yaourt with quantity 4 and barcode 4242 to the fridge, then opens its page.
        StockActivityTest.addStock(fridge, "Yaourt", "4", "4242", true);
        AppRun.row(fridge, R.id.rvStock, "Yaourt").performClick();
        ProductActivity product = AppRun.next(fridge, ProductActivity.class);

        AppRun.tapMenu(product, R.id.action_edit);
        Dialog edit = AppRun.dialog();
        AppRun.type(edit, R.id.stockAddInputText, "Yaourt nature");
        edit.findViewById(R.id.stockScanCodeBtn).performClick();
        // Scanning the stock's own code must not be refused as a code already in use.
        AppRun.scan(product, "4242");
        assertFalse(ShadowToast.showedToast(product.getString(R.string.stockBarcodeAlreadyExists)));
        // The scan refills the name from the product with that code, replacing the typed text.
        assertEquals("Yaourt", ((TextView) edit.findViewById(R.id.stockAddInputText)).getText().toString());
        // Cancel discards the edit, so the move below works on the unchanged stock.
        AppRun.button(edit, DialogInterface.BUTTON_NEGATIVE);

        // Moving 3 to the freezer (place 999999002) leaves 1 of the 4 on this page.
        move(product, 3, "Congélateur");
        assertEquals(3, Stock.getByProdAndRangt(Product.getByCode("4242").getId(), 999999002).getQty());
        assertEquals(1, ((NumberPicker) page(product).findViewById(R.id.qtyPicker)).getValue());
    }

    @Test
    public void editingAStockChangesWhatThePageShows() {
        ProductActivity product = AppRun.openStock(FRIDGE, "Kiwi");
        // A long press on the page opens the same edit dialog as the menu.
        page(product).findViewById(R.id.prodLayout).performLongClick();
        Dialog dialog = AppRun.dialog();
        assertEquals("Kiwi", ((TextView) dialog.findViewById(R.id.stockAddInputText)).getText().toString());
        AppRun.type(dialog, R.id.stockAddInputText, "Kiwi jaune");
        AppRun.type(dialog, R.id.stockAddInputPU, "2.5");
        AppRun.type(dialog, R.id.stockAddInputCode, "77");
        ((SwitchCompat) dialog.findViewById(R.id.stockPurgeableButton)).setChecked(false);
        dialog.findViewById(R.id.stockAddInputExpDate).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) AppRun.dialog();
        // DatePickerDialog months start at 0, so 0 is January: 31/01/2030.
        picker.updateDate(2030, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        AppRun.button(dialog, DialogInterface.BUTTON_POSITIVE);

        View page = page(product);
        assertEquals("Kiwi jaune", text(page, R.id.stockTitle));
        // The typed "2.5" comes back as "2.50".
        assertEquals("2.50", text(page, R.id.stockPU));
        assertEquals("31/01/2030", text(page, R.id.stockDateExp));
        Stock kiwi = Stock.getById(999999001);
        assertEquals("77", kiwi.getCode());
        assertFalse(kiwi.getPurg());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureTakenInTheStockDialogShowsThere() throws IOException {
        // Opens the add-stock dialog from the fridge's list and takes a picture from it.
        StockActivity stocks = AppRun.openPlace(FRIDGE);
        AppRun.tapMenu(stocks, R.id.action_add);
        Dialog dialog = AppRun.dialog();
        dialog.findViewById(R.id.addCam).performClick();
        // The crop result comes back under the product crop request code, filled with yellow.
        AppRun.takePictureAndCrop(stocks, Consts.CROP_REQUESTCODE_PROD, Color.YELLOW);
        AppRun.assertShows(Color.YELLOW, dialog.findViewById(R.id.stockAddInputImg));
        // Once a picture is set, the gallery/camera choice is hidden.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.pick_galcam).getVisibility());
    }

    /** The shown stock's price changed through action_edit, then OK. */
    private static void editPrice(ProductActivity product, String price) {
        AppRun.tapMenu(product, R.id.action_edit);
        Dialog dialog = AppRun.dialog();
        AppRun.type(dialog, R.id.stockAddInputPU, price);
        AppRun.button(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureAfterAnEditGoesOnThePage() throws IOException {
        ProductActivity product = AppRun.openStock("Congélateur", "Veau");
        // The price is edited first, so the picture taken after the edit must still land on the
        // page.
        editPrice(product, "3.2");
        AppRun.tapMenu(product, R.id.action_gallery);
        AppRun.pickFromGallery(product);
        AppRun.crop(product, Consts.CROP_REQUESTCODE_PROD, Color.BLUE);
        AppRun.assertShows(Color.BLUE, page(product).findViewById(R.id.imgStockView));
        // The cropped picture is also stored as the image file of product 999999012.
        assertTrue(new Product(999999012).getIMGPathFile(product).exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPagePictureStaysOnItsProductWhenAnotherIsEdited() throws IOException {
        // Gives Veau's page a cyan picture from the camera.
        ProductActivity product = AppRun.openStock("Congélateur", "Veau");
        AppRun.tapMenu(product, R.id.action_camera);
        AppRun.takePictureAndCrop(product, Consts.CROP_REQUESTCODE_PROD, Color.CYAN);
        AppRun.assertShows(Color.CYAN, page(product).findViewById(R.id.imgStockView));

        ViewPager pager = product.findViewById(R.id.prodViewPager);
        // Walks the pager from position 0 until the visible page is Pizza.
        for (int i = 0; !"Pizza".equals(text(page(product), R.id.stockTitle)); i++) {
            pager.setCurrentItem(i);
            AppRun.idle();
        }
        // Editing Pizza's price must leave Veau's picture where it was.
        editPrice(product, "4.5");
        assertEquals("4.50", text(page(product), R.id.stockPU));
        // Product 999999016 gets no image file from the edit, so the picture did not move to it.
        assertFalse(new Product(999999016).getIMGPathFile(product).exists());
    }

    @Test
    public void withoutItsPlaceAfterARestartThePageOffersNoAction() {
        ProductActivity product = AppRun.openStock(FRIDGE, "Kiwi");
        // The system stopped the app's process and now brings this screen back: the lists held
        // in memory are empty.
        Rangt.reset();
        // Clearing the three in-memory lists makes Rangt, Product and Stock as empty as they would
        // be in a new process.
        Product.reset();
        Stock.reset();
        // Rebuilds the screen from the same intent, so it looks for a stock that is no longer
        // loaded.
        ActivityController<ProductActivity> again = Robolectric.buildActivity(ProductActivity.class, product.getIntent()).setup();
        // Each action is tapped on the empty screen; none of them may throw.
        for (int action : new int[] {R.id.action_camera, R.id.action_gallery, R.id.action_edit, R.id.action_move}) {
            AppRun.tapMenu(again.get(), action);
        }
        // With no stock to act on, the screen offers no menu item at all.
        assertEquals(0, AppRun.menu(again.get()).size());
        // This controller was built here rather than by AppRun, so it is taken down here too.
        again.pause().stop().destroy();
    }
}
