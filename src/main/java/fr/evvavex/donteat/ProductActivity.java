package fr.evvavex.donteat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.yalantis.ucrop.UCrop;

import fr.evvavex.donteat.adapters.ProductAdapter;
import fr.evvavex.donteat.models.Prefs;
import fr.evvavex.donteat.models.Product;
import fr.evvavex.donteat.models.Rangt;
import fr.evvavex.donteat.models.Stock;
import fr.evvavex.donteat.models.StockInputDialog;
import fr.evvavex.donteat.services.ProductCalls;
import fr.evvavex.donteat.services.StockCalls;
import fr.evvavex.donteat.tools.CircularViewPagerHandler;
import fr.evvavex.donteat.tools.Consts;
import fr.evvavex.donteat.tools.DialogCloseListener;
import fr.evvavex.donteat.tools.Image;
import fr.evvavex.donteat.tools.Tools;

import java.util.ArrayList;
import java.util.Objects;

public class ProductActivity extends AppCompatActivity implements DialogCloseListener,
        StockCalls.CallbacksAllByRangt, StockCalls.CallbacksByProdAndRangt, StockCalls.CallbacksUpdateNew,
        StockCalls.CallbacksCreate, StockCalls.CallbacksUpdate, StockCalls.CallbacksDelete, ProductCalls.CallbacksByCode {
    private int mRangtId;
    private int mStockId;
    private Rangt mRangt;
    private String mToken;
    private ViewPager mPager;
    private ProductAdapter mAdapter;
    private AlertDialog mMoveDialog;
    private StockInputDialog mInputDialog;
    private int mNewRangtId;
    private Stock mStock;
    private int mQtyMoved;
    private boolean mStockMoved;
    private Product mProdTemp;
    private boolean mEditMode = false;

    // Code-barres scanné (uniquement les chiffres).
    private String mBarcode;

    // Lanceurs d'activités pour capturer une photo avec la caméra, choisir une image dans la
    // galerie ou scanner un code-barres, sans gérer manuellement les échanges entre activités.
    private ActivityResultLauncher<Uri> stockCameraActivityResultLauncher;
    private ActivityResultLauncher<String> stockGalleryActivityResultLauncher;
    private ActivityResultLauncher<ScanOptions> stockScannerActivityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToken = Prefs.getToken(this);
        if (Objects.equals(mToken, "")) {
            backHome();
        }

        kbdDisable();

        Intent intent = getIntent();
        mRangtId = intent.getIntExtra(Consts.PARAM_RANGTID, 0);

        mRangt = Rangt.getById(mRangtId);
        // The pager, adapter and loading are set up only when the shelf id resolves to a shelf.
        if (mRangt != null) {
            mStockId = getIntent().getIntExtra(Consts.PARAM_STOCKID, 0);

            findViewById(R.id.rvProdPB).setVisibility(View.VISIBLE);

            setTitle(mRangt.getTitre());

            mPager = findViewById(R.id.prodViewPager);
            mAdapter = new ProductAdapter(this, mPager);
            mPager.setAdapter(mAdapter);
            mPager.addOnPageChangeListener(new CircularViewPagerHandler(mPager));

            StockCalls.getAllByRangt(this, mToken, mRangtId, Prefs.getArtOrder(this));
        }

        // Result launchers must be registered before the activity is started, so they are created
        // here on every onCreate, even when the shelf is not found.
        stockCameraActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(),
                result -> {
                    if (result) {
                        // The camera wrote into the cache file tied to Product(Consts.TEMP_NUM); that
                        // same file is then cropped.
                        Uri uri = FileProvider.getUriForFile(this, Consts.AUTHORITY,
                                (new Product(Consts.TEMP_NUM)).getIMGPathCacheFile(this));
                        (new Product(Consts.TEMP_NUM)).cropUri(this, uri);
                    }
                });

        stockGalleryActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(),
                result -> {
                    // Si une image a été choisie dans la galerie, son URI est utilisée pour la rogner.
                    if (result != null) {
                        (new Product(Consts.TEMP_NUM)).cropUri(this, result);
                    }
                });

        stockScannerActivityResultLauncher = registerForActivityResult(new ScanContract(), result -> {
            if (result.getContents() == null) {
                Toast.makeText(this, R.string.canceled, Toast.LENGTH_LONG).show();
            } else {
                // Every non-digit is stripped, e.g. "12-34 5" becomes "12345".
                mBarcode = result.getContents().replaceAll("[^0-9]", "");
                ProductCalls.getByCode(this, mToken, mBarcode);
            }
        });
    }

    // Ce code permet de personnaliser le menu dans l'activité pour qu'il contienne des options
    // pertinentes pour l'utilisateur.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Without the shelf there is no page to act on, so only Up is offered.
        if (mRangt == null) { return true; }
        getMenuInflater().inflate(R.menu.product_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_camera) {
            mStock = getStockFromPos();
            Uri uri = FileProvider.getUriForFile(this, Consts.AUTHORITY,
                    (new Product(Consts.TEMP_NUM)).getIMGPathCacheFile(this));
            stockCameraActivityResultLauncher.launch(uri);

            return true;
        } else if (id == R.id.action_gallery) {
            mStock = getStockFromPos();
            stockGalleryActivityResultLauncher.launch("image/*");
            return true;
        } else if (id == R.id.action_edit) {
            prodEdit();
            return true;
        } else if (id==R.id.action_move) {
            stockMoveDialog();
            return true;
        } else if (id == android.R.id.home) {
                backHome();
                return true;
            }

            return super.onOptionsItemSelected(item);

    }

    private void backHome() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent != null) {
            // The shelf id and the backfrom flag go with the intent so the parent screen can
            // restore the same shelf.
            upIntent.putExtra(Consts.PARAM_RANGTID, mRangtId);
            upIntent.putExtra(Consts.PARAM_BACKFROM, true);

            // A new task stack is built when the parent is not already below this activity;
            // otherwise the existing one is reused.
            if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
        }

        // The activity is finished even when no parent intent is declared.
        finish();
    }

    // permet à l'utilisateur de déplacer un article en stock vers une autre étagère.
    // Le code récupère également la liste des étagères disponibles pour permettre à
    // l'utilisateur de choisir l'étagère sur laquelle déplacer l'article.
    private void stockMoveDialog() {
        mAdapter.resetQty();
        mStock = getStockFromPos();

        View dialogView = LayoutInflater.from(this).inflate(R.layout.text_move_stock, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        TextView title = dialogView.findViewById(R.id.moveTitle);
        NumberPicker qtyPicker = dialogView.findViewById(R.id.qtyPicker);
        Spinner rangtList = dialogView.findViewById(R.id.moveRangtList);

        // The picker goes from 1 to the full quantity and starts at the full quantity, so by
        // default the whole stock is moved.
        qtyPicker.setMaxValue(mStock.getQty());
        qtyPicker.setMinValue(1);
        qtyPicker.setValue(mStock.getQty());
        qtyPicker.setWrapSelectorWheel(false);
        title.setText(mStock.getTitre());

        ArrayAdapter<Rangt> adapter = new ArrayAdapter<>(this, R.layout.spinner_move_stock,
                Rangt.sort(Rangt.getAll()));
        rangtList.setAdapter(adapter);
        rangtList.setSelection(adapter.getPosition(mRangt));

        builder
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel,
                        (dialog, id) -> {
                            kbdDisable();
                            dialog.cancel();
                        });

        mMoveDialog = builder.create();

        rangtList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Rangt rangt = (Rangt) rangtList.getSelectedItem();
                // This is a reference comparison, so only the very object held in mRangt counts as
                // the current shelf.
                mMoveDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(rangt != mRangt);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The click listener is attached to the button once the dialog is shown, so a click does
        // not close the dialog by itself; moveStock dismisses it after the server replies.
        mMoveDialog.setOnShowListener(dialogInterface -> {
            Button addBtn = mMoveDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            addBtn.setOnClickListener(view ->{
                if (rangtList.getSelectedItem() != mRangt) {
                    mNewRangtId = ((Rangt) rangtList.getSelectedItem()).getId();
                    mQtyMoved = qtyPicker.getValue();
                    getNewStock();
                }
            });
        });

        mMoveDialog.show();
        // The spinner starts on the current shelf, so OK stays disabled until onItemSelected sees
        // another shelf.
        mMoveDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private void getNewStock() {
        // A move is no barcode lookup: see onResponseStockByProdAndRangt.
        mProdTemp = null;
        StockCalls.getByProdAndRangt(this, mToken, mNewRangtId, mStock.getProdId());
    }

    /**
     * The stock is looked up from the pager's current page, so every action applies to the stock
     * on screen.
     */
    private Stock getStockFromPos() {
        return Stock.getById(mAdapter.getIdFromPos(mPager.getCurrentItem()));
    }

    @Override
    public void onResponseAllStockByRangt(ArrayList<Stock> stockList) {
        if (stockList != null) {
            mAdapter.setList(stockList);
            // Selection runs after setList so the stock passed in the intent is the page shown.
            mAdapter.selectStock(mStockId);
        }
    }

    @Override
    public void onResponseStockByProdAndRangt(Stock newStock) {
        // A non-null mProdTemp means this response answers the barcode lookup from
        // onResponseProdByCode, not a move. The edited stock itself does not count as a stock
        // already there.
        if (mProdTemp != null) {
            if (newStock != null && newStock.getId() != mStock.getId()) {
                Toast.makeText(this, R.string.stockBarcodeAlreadyExists, Toast.LENGTH_LONG).show();
            } else {
                mInputDialog.setInputProd(mProdTemp);
            }
        } else {
            if (newStock != null) {
                // Moved units are added to the stock already on the target shelf, e.g. 4 there
                // plus 3 moved gives 7.
                newStock.setQty(newStock.getQty() + mQtyMoved);

                // The merged stock takes the source entry date when sqlDateTimeBefore reports it
                // as earlier, so the older date is kept.
                if (Tools.sqlDateTimeBefore(mStock.getDateIn(), newStock.getDateIn())) {
                    newStock.setDateIn(mStock.getDateIn());
                }

                StockCalls.updateNew(this, mToken, newStock);
            } else {
                // No stock exists for this product on the target shelf, so a new one is created
                // with the moved quantity and the source's dates, title, code and unit price.
                StockCalls.create(this, mToken, new Stock(mNewRangtId, mStock.getProdId(), mQtyMoved,
                        mStock.getDateIn(), mStock.getDateExp(true), mStock.getTitre(), mStock.getCode(),
                        mStock.getPU()));
            }
        }
    }

    @Override
    public void onResponseCreateStock(Integer newStockId) {
        moveStock();
    }

    @Override
    public void onResponseUpdateNewStock() {
        moveStock();
    }

    /**
     * Runs only after the target stock was created or updated, so units are never taken off the
     * source before they exist on the target shelf.
     */
    private void moveStock() {
        // Ce code vérifie si la quantité d'éléments en stock à déplacer est égale à la quantité
        // totale disponible. Si c'est le cas, le déplacement de l'ensemble du stock est considéré
        // comme réussi et l'élément d'origine est supprimé.
        // Sinon, la quantité totale est réduite du nombre d'articles déplacés et l'adaptateur est
        // mis à jour pour refléter ce changement.
        if (mStock.getQty()==mQtyMoved) {
            mMoveDialog.dismiss();
            mStockMoved=true;
            returnAfterDelete();
        }
        else {
            mStock.setQty(mStock.getQty()-mQtyMoved);
            mAdapter.setStock(mStock);
            mMoveDialog.dismiss();
            StockCalls.update(this, mToken, mStock);
        }
    }

    @Override
    public void onResponseUpdateStock() {
        mAdapter.resetQty();
    }

    private void returnAfterDelete() {
        StockCalls.delete(this, mToken, mStock);
    }

    @Override
    public void onResponseDeleteStock () {
        // The deleted stock is the one on the current page, so that page is removed.
        mAdapter.removeStock(mPager.getCurrentItem());

        // Once the last stock is gone there is nothing left to show, so the user goes back to the
        // parent screen.
        if (mAdapter.getCount() == 0) {
            backHome();
        }
    }

    @Override
    public void onResponseProdByCode(Product prod) {
        mProdTemp = prod;
        if (prod != null) {
            // A known code is accepted only if it belongs to the edited stock's product; the next
            // lookup then checks whether that product already has stock on this shelf.
            if (mStock.getProdId() == prod.getId()) {
                StockCalls.getByProdAndRangt(this, mToken, mRangtId, prod.getId());
            } else {
                Toast.makeText(this, R.string.stockBarcodeAlreadyExistsAnotherProd, Toast.LENGTH_LONG).show();
            }
        } else {
            // An unknown code is handed to the input dialog as the new barcode.
            mInputDialog.setInputCode(mBarcode);
        }
    }

    @Override
    public void onFailure() {
        // The progress bar is hidden here on failure.
        findViewById(R.id.rvProdPB).setVisibility(View.GONE);
    }

    // Récupère le stock affiché, passe en mode édition et ouvre la boîte de dialogue
    // de saisie du stock (StockInputDialog).
    public void prodEdit() {
        mStock = getStockFromPos();
        mAdapter.resetQty();
        // Until the dialog closes, edit mode sends the next cropped image to the input dialog
        // instead of saving it on the product.
        mEditMode = true;
        mInputDialog = new StockInputDialog(this, mToken, mStock,
                this,
                stockCameraActivityResultLauncher,
                stockGalleryActivityResultLauncher,
                stockScannerActivityResultLauncher);
    }

    /**
     * Sets the new quantity locally and on screen before the server call, whatever the call's
     * outcome.
     */
    public void changeStockQty(int qty, int stockId) {
        mStock = Stock.getById(stockId);
        mStock.setQty(qty);
        mAdapter.setStock(mStock);

        // A stock at zero is deleted only when its purge flag is set; otherwise the zero quantity
        // is saved.
        if ((qty == 0) && (mStock.getPurg())) {
            mStockMoved=false;
            returnAfterDelete();
        } else {
            StockCalls.update(this, mToken, mStock);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Cette ligne vérifie si le résultat de l'activité (code de résultat) est OK (résultat réussi).
        if (resultCode == Activity.RESULT_OK) {

            // Ce code vérifie si le code de demande correspond au recadrage d'image.
            if (requestCode == Consts.CROP_REQUESTCODE_PROD) {

                // Cette ligne vérifie si le résultat de l'activité cible est valide.
                if (result != null) {

                    // Cette ligne récupère le résultat de l'activité cible et le convertit en une image
                    // bitmap en appelant la méthode getBitmapFromUri sur la classe Image.
                    Bitmap bitmap = Image.getBitmapFromUri(this, UCrop.getOutput(result));

                    // Cette ligne vérifie si l'image bitmap récupérée à partir de l'activité est valide.
                    if (bitmap != null) {

                        // Cette ligne vérifie si l'activité est en mode édition ou non.
                        if (!mEditMode) {

                            // Cette ligne enregistre l'image bitmap dans la classe Product correspondant au
                            // produit associé à l'entrée de stock mStock, si l'activité n'est pas en mode édition.
                            // Enfin, l'image bitmap enregistrée est définie sur l'adaptateur de l'activité.
                            bitmap = (new Product(mStock.getProdId())).saveIMG(this, bitmap);
                            mAdapter.setImage(bitmap);
                            (new Product(Consts.TEMP_NUM)).deleteIMG(this);
                        } else if (mInputDialog != null) {

                            // Cette ligne vérifie si l'activité est en mode édition et si la boîte de dialogue
                            // mInputDialog n'est pas nulle.
                            // Enfin, l'image bitmap est définie sur l'image du stock dans la boîte de dialogue
                            // mInputDialog si elle n'est pas nulle.
                            mInputDialog.getStockImg().setImageBitmap(bitmap);
                        }

                        // Cette ligne définit mEditMode à false après avoir enregistré l'image.
                        mEditMode = false;
                    } else {
                        Toast.makeText(this,"You didn't crop anything",Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,"hmmmmmm",Toast.LENGTH_LONG).show();
                }
            }
        } else if (resultCode==UCrop.RESULT_ERROR) {
            (new Product(Consts.TEMP_NUM)).deleteIMG(this);
        }
    }

    /*
     * À la fermeture du dialogue, récupère l'image temporaire du produit, met à jour l'affichage
     * et supprime le stock s'il est vide et à purger.
     */
    @Override
    public void OnDialogDismiss() {
        mEditMode = false;
        (new Product(mStock.getProdId())).getIMGFromTmp(this);
        mAdapter.setStock(mStock);
        kbdDisable();

        // The same purge rule as changeStockQty applies after editing: an empty stock flagged for
        // purge is deleted.
        if ((mStock.getQty() == 0) && mStock.getPurg()) {
            returnAfterDelete();
        }
    }

    @Override
    public void OnDialogCancel() {
        mEditMode = false;
        kbdDisable();
    }

    /**
     * Called when the activity starts and whenever a dialog closes, so the soft keyboard stays
     * hidden.
     */
    private void kbdDisable() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
