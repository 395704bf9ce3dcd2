/*
 * Shows and manages the stock items stored in one Rangt, chosen by the id passed in the launching
 * intent. Loading is a two-step chain: init fetches all stock for the account, onResponseAllStock
 * caches it and asks for this Rangt's items in the saved sort order, and onResponseAllStockByRangt
 * fills the grid. A barcode scan runs a second chain: product lookup by code, then a stock lookup
 * for that product in this Rangt, ending either in a StockInputDialog or in ProductActivity when
 * the stock already exists. The fields mScanToCreate, mBarcode, mProdFound and mStockInputDialog
 * carry state between these asynchronous callbacks. Camera and gallery pictures for the Rangt
 * header and for new stock go through temporary TEMP_NUM images and a crop step whose result comes
 * back in onActivityResult.
 */
package fr.evvavex.donteat;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.yalantis.ucrop.UCrop;

import fr.evvavex.donteat.adapters.StockAdapter;
import fr.evvavex.donteat.models.Prefs;
import fr.evvavex.donteat.models.Product;
import fr.evvavex.donteat.models.Rangt;
import fr.evvavex.donteat.models.RangtInputDialog;
import fr.evvavex.donteat.models.Stock;
import fr.evvavex.donteat.models.StockInputDialog;
import fr.evvavex.donteat.services.ProductCalls;
import fr.evvavex.donteat.services.StockCalls;
import fr.evvavex.donteat.tools.Consts;
import fr.evvavex.donteat.tools.DialogCloseListener;
import fr.evvavex.donteat.tools.Image;
import fr.evvavex.donteat.tools.Tools;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Implements the StockCalls and ProductCalls callback interfaces so each asynchronous call reports
 * back to a method below, and DialogCloseListener so the Rangt edit dialog can refresh the header
 * when it closes.
 */
public class StockActivity extends AppCompatActivity implements DialogCloseListener, StockCalls.CallbacksAll, StockCalls.CallbacksAllByRangt,
        ProductCalls.CallbacksByCode, StockCalls.CallbacksByProdAndRangt, StockCalls.CallbacksDelete {

    /**
     * Read from the intent with a default of 0; whether the screen is usable depends on
     * Rangt.getById finding this id.
     */
    private int mRangtId;
    /**
     * Sent with every server call; an empty stored token makes onCreate leave the screen.
     */
    private String mToken;
    private StockAdapter mAdapter;
    private Context mContext;
    private RecyclerView mStockRecyclerView;
    /**
     * These two launchers feed the Rangt header image; the next three stock launchers are handed
     * to StockInputDialog.
     */
    private ActivityResultLauncher<Uri> rangtCameraActivityResultLauncher;
    private ActivityResultLauncher<String> rangtGalleryActivityResultLauncher;
    private ImageView mImgRangtView;
    private StockInputDialog mStockInputDialog;
    private ActivityResultLauncher<Uri> stockCameraActivityResultLauncher;
    private ActivityResultLauncher<String> stockGalleryActivityResultLauncher;
    private ActivityResultLauncher<Intent> productActivityResultLauncher;
    /**
     * Digits-only form of the last scanned code, kept so the lookup callbacks can pass it on to a
     * dialog.
     */
    private String mBarcode;
    private SwipeRefreshLayout mSwipeRefresh;
    private ActivityResultLauncher<ScanOptions> scanResultLauncher;
    /**
     * True only while a scan started from the instant-add button is being resolved; the callbacks
     * then open a new dialog instead of filling the open one, and reset it to false once used.
     */
    private boolean mScanToCreate = false;
    private ActivityResultLauncher<ScanOptions> stockScannerActivityResultLauncher;
    /**
     * Product returned by the code lookup, held until the stock lookup for it answers.
     */
    private Product mProdFound;
    private Menu mMenu;
    /**
     * Set false by init and true when the per-Rangt list arrives, so an empty list seen during
     * loading never enables deletion of the Rangt.
     */
    private boolean mLoadFinished = false;
    private GridLayoutManager mLayoutManager;
    /**
     * Static so the scroll position outlives this activity instance and can be restored when the
     * screen is reopened; -1 means no saved position.
     */
    private static int mRecyclerviewIndex = -1;
    private static int mRecyclerviewTop = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Falls back to 0 when the extra is absent.
        mRangtId = getIntent().getIntExtra(Consts.PARAM_RANGTID, 0);

        // A saved scroll position is kept only when the intent marks this as a return; any other
        // opening starts from the top.
        if (!getIntent().getBooleanExtra(Consts.PARAM_BACKFROM, false)) {
            mRecyclerviewIndex = -1;
        }

        mToken = Prefs.getToken(this);
        // An empty stored token sends the user up to the parent screen and finishes this one.
        if (Objects.equals(mToken, "")) { backHome(); }

        // Kept so the swipe dialog's lambda can cast it back to this activity as the delete
        // callback.
        mContext = this;

        mImgRangtView = findViewById(R.id.imgRangtView);

        mSwipeRefresh = findViewById(R.id.swiperefresh);
        // Pull-to-refresh drops the saved scroll position before reloading.
        mSwipeRefresh.setOnRefreshListener(this::refresh);

        Rangt rangt = Rangt.getById(mRangtId);
        // Without the arrangement, the list, adapter, loading, menu and pull-to-refresh are not set
        // up.
        if (rangt == null) {
            Tools.errorDialog(this, "Activity opening error. Arrangement doesn't exist (id = " + mRangtId + "). Report please.");
            // With no adapter there is nothing to reload, so the gesture is turned off.
            mSwipeRefresh.setEnabled(false);
        } else {
            setTitle(rangt.getTitre());
            Bitmap bitmap = rangt.loadIMG(this);
            if (bitmap != null) { mImgRangtView.setImageBitmap(bitmap); }

            mStockRecyclerView = findViewById(R.id.rvStock);
            // Column count comes from Tools.calculateNumberOfColumns with an argument of 1.
            mLayoutManager = new GridLayoutManager(this, Tools.calculateNumberOfColumns(this, 1));
            mStockRecyclerView.setLayoutManager(mLayoutManager);

            mAdapter = new StockAdapter(this, mRangtId);
            mStockRecyclerView.setAdapter(mAdapter);

            findViewById(R.id.prodInstantAdd).setOnClickListener(v -> scanProdInstant());

            // Starts the two-step load; the grid fills when onResponseAllStockByRangt runs.
            init();
        }

        // All launchers are registered here, outside the Rangt check, because AndroidX requires
        // registration before the activity is started.
        rangtCameraActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(),
                result -> {
                    if (result) {
                        // The camera wrote into the TEMP_NUM Rangt cache file whose uri was given
                        // at launch, so the same file is rebuilt here and passed on to be cropped.
                        Uri uri = FileProvider.getUriForFile(this, Consts.AUTHORITY, new Rangt(Consts.TEMP_NUM).getIMGPathCacheFile(this));
                        new Rangt(Consts.TEMP_NUM).cropUri(this, uri);
                    }
                });

        rangtGalleryActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) { new Rangt(Consts.TEMP_NUM).cropUri(this, uri); }
                });

        scanResultLauncher = registerForActivityResult(new ScanContract(),
                result -> {
                    if(result.getContents() == null) {
                        Toast.makeText(this, R.string.canceled, Toast.LENGTH_LONG).show();
                    } else {
                        // Set before the lookup so the callbacks open a new StockInputDialog
                        // rather than fill an existing one.
                        mScanToCreate = true;
                        // Keeps only digits, so a scanned "3 017620-422003" becomes
                        // "3017620422003" before the lookup.
                        mBarcode = result.getContents().replaceAll("[^0-9]", "");
                        ProductCalls.getByCode(this, mToken, mBarcode);
                    }
                });

        stockCameraActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(),
                result -> {
                    if (result) {
                        Uri uri = FileProvider.getUriForFile(this, Consts.AUTHORITY, new Product(Consts.TEMP_NUM).getIMGPathCacheFile(this));
                        new Product(Consts.TEMP_NUM).cropUri(this, uri);
                    }
                });

        stockGalleryActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) { new Product(Consts.TEMP_NUM).cropUri(this, uri); }
                });

        stockScannerActivityResultLauncher = registerForActivityResult(new ScanContract(),
                result -> {
                    if(result.getContents() == null) {
                        Toast.makeText(this, R.string.canceled, Toast.LENGTH_LONG).show();
                    } else {
                        // Scan started from inside the dialog; mScanToCreate is left untouched, so
                        // unless an instant scan is pending the callbacks fill the open dialog.
                        mBarcode = result.getContents().replaceAll("[^0-9]", "");
                        ProductCalls.getByCode(this, mToken, mBarcode);
                    }
                });

        productActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        // A RESULT_OK from ProductActivity means the stock was handled there, so
                        // any open input dialog is closed.
                        if (mStockInputDialog != null) { mStockInputDialog.cancel(); }
                    }
                });

        setUpItemTouchHelper();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The layout manager is null when the Rangt was not found, so there is no position to
        // save.
        if (mLayoutManager == null) { return; }
        mRecyclerviewIndex = mLayoutManager.findFirstVisibleItemPosition();
        View startView = mStockRecyclerView.getChildAt(0);
        // Offset of the first visible child from the padded top edge; a child at top 8 with
        // padding 16 gives -8, and an empty list gives 0.
        mRecyclerviewTop = (startView==null) ? 0 : (startView.getTop() - mStockRecyclerView.getPaddingTop());
        Log.v(Consts.TAG, "pause index: " + mRecyclerviewIndex + " top: " + mRecyclerviewTop);
    }

    private void setUpItemTouchHelper() {
        // No drag directions and swipe only to the right, used to delete items.
        ItemTouchHelper.SimpleCallback gridItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                final int pos = viewHolder.getBindingAdapterPosition();
                // Only items whose quantity is 0 can be swiped; any other quantity returns 0
                // directions, which blocks the gesture.
                if (mAdapter.getItem(pos).getQty() != 0) { return 0; } else {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Returning false keeps items from being reordered.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                if (direction == ItemTouchHelper.RIGHT) {
                    final int pos = viewHolder.getBindingAdapterPosition();
                    final Stock stock = mAdapter.getItem(pos);
                    // Delete
                    AlertDialog.Builder builder = new AlertDialog.Builder(viewHolder.itemView.getContext());
                    builder.setMessage(R.string.stockConfirmDelete);

                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        // Removed from the adapter first so the grid updates at once, before the
                        // server call answers.
                        mAdapter.removeItem(stock);

                        // The cast holds because mContext is this activity, which implements
                        // CallbacksDelete.
                        StockCalls.delete((StockCalls.CallbacksDelete) mContext, mToken, stock);

                        dialog.cancel();
                    });

                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                        // Rebinding the row brings the swiped-away view back; without it the item
                        // stays off screen although it still exists.
                        mAdapter.notifyItemChanged(pos);
                        dialog.cancel();
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        };

        ItemTouchHelper gridItemTouchHelper = new ItemTouchHelper(gridItemTouchCallback);
        gridItemTouchHelper.attachToRecyclerView(mStockRecyclerView);
    }

    @Override
    public void onResponseDeleteStock() {
        // The item was already removed locally, so the response does not reload the list.
        mAdapter.getItemCount();
    }

    private void refresh() {
        // Unlike the menu refresh, this forgets the saved scroll position so the list reopens at
        // the top.
        mRecyclerviewIndex = -1;
        init();
    }

    private void init() {
        // Shows the spinner and clears the load flag before the first call of the chain.
        mSwipeRefresh.setRefreshing(true);
        mLoadFinished = false;
        StockCalls.getAllByAccount(this, mToken);
    }

    private void activateDeleteOption() {
        // Called both when the menu is built and when the list arrives, since either can happen
        // first; deletion is offered only for an empty Rangt after loading ends.
        if (mAdapter.getItemCount() == 0 && mLoadFinished) {
            if (mMenu != null ) {
                mMenu.findItem(R.id.action_delete).setEnabled(true);
                mMenu.findItem(R.id.action_delete).setVisible(true);
            }
        }
    }

    private void uncheckAllSortMenuItem () {
        SubMenu subMenu = mMenu.findItem(R.id.menu_sort).getSubMenu() ;

        // requireNonNull throws if the sort item has no submenu; every entry is reset to the empty
        // radio icon.
        for (int i = 0; Objects.requireNonNull(subMenu).size() > i; i++) {
            subMenu.getItem(i).setIcon(android.R.drawable.btn_radio);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // When the Rangt was not found no menu is inflated and mMenu stays null.
        if (mAdapter == null) { return true; }
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.stock_menu, menu);

        activateDeleteOption();
        uncheckAllSortMenuItem();

        // Resolves the item id from the saved order name, so an order of "exp" selects
        // R.id.menu_sort_by_exp.
        int menuItemId = getResources().getIdentifier("menu_sort_by_" + Prefs.getArtOrder(this), "id", getPackageName());

        menu.findItem(menuItemId).setIcon(R.drawable.btn_radio_on);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle presses on the action bar menu items
        switch (item.getItemId()) {
            case R.id.action_camera:
                // The camera writes straight into the TEMP_NUM Rangt cache file; the launcher
                // callback then crops that same file.
                Uri uri = FileProvider.getUriForFile(this, Consts.AUTHORITY, new Rangt(Consts.TEMP_NUM).getIMGPathCacheFile(this));
                rangtCameraActivityResultLauncher.launch(uri);
                return true;
            case R.id.action_gallery:
                rangtGalleryActivityResultLauncher.launch("image/*");
                return true;
            case R.id.action_add:
                // Kept in a field so later scan, crop and ProductActivity results can reach this
                // dialog.
                mStockInputDialog = new StockInputDialog(this, mAdapter, mToken, mRangtId, stockCameraActivityResultLauncher, stockGalleryActivityResultLauncher, stockScannerActivityResultLauncher, productActivityResultLauncher);
                return true;
            case R.id.action_edit:
                // This activity is passed as the close listener, so OnDialogDismiss refreshes the
                // header and title afterwards.
                new RangtInputDialog(this, this, mToken, Rangt.getById(mRangtId), rangtGalleryActivityResultLauncher, rangtCameraActivityResultLauncher);
                return true;
            case R.id.action_delete:
                // Deletion proceeds only for an empty list; otherwise the press is consumed and
                // nothing happens.
                if (mAdapter.getItemCount() == 0) {
                    Intent upIntent = NavUtils.getParentActivityIntent(this);
                    if (upIntent != null) {
                        // The parent receives the deleted Rangt id in the result extras.
                        upIntent.putExtra(Consts.PARAM_RANGT_DELETED, mRangtId);
                        setResult(RESULT_OK, upIntent);

                        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) { //This activity is NOT part of this app's task, so create a new task when navigating up, with a synthesized back stack.
                            // Create a new task when navigating up, with a synthesized back stack.
                            TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                        } else { // This activity is part of this app's task, so simply navigate up to the logical parent activity.
                            NavUtils.navigateUpTo(this, upIntent);
                        }
                    }

                    // Runs even when no parent intent exists, so the screen always closes here.
                    finish();
                }
                return true;
            case android.R.id.home:
                backHome();
                return true;
            case R.id.menu_refresh:
                // Keeps the saved scroll position, unlike pull-to-refresh.
                mSwipeRefresh.setRefreshing(true);
                init();
                return true;
            case R.id.action_scan:
                scanProdInstant();
                return true;
            case R.id.menu_sort_by_dat:
                // Each sort case acts only when the choice changes: it saves the new order, moves
                // the radio icon, and reloads because the order is sent with the per-Rangt
                // request.
                if (!Objects.equals(Prefs.getArtOrder(this), "dat")) {
                    Prefs.setArtOrder("dat", this);

                    uncheckAllSortMenuItem();
                    item.setIcon(R.drawable.btn_radio_on);

                    mSwipeRefresh.setRefreshing(true);
                    init();
                }
                return true;
            case R.id.menu_sort_by_alp:
                if (!Objects.equals(Prefs.getArtOrder(this), "alp")) {
                    Prefs.setArtOrder("alp", this);

                    uncheckAllSortMenuItem();
                    item.setIcon(R.drawable.btn_radio_on);

                    mSwipeRefresh.setRefreshing(true);
                    init();
                }
                return true;
            case R.id.menu_sort_by_qte:
                if (!Objects.equals(Prefs.getArtOrder(this), "qte")) {
                    Prefs.setArtOrder("qte", this);

                    uncheckAllSortMenuItem();
                    item.setIcon(R.drawable.btn_radio_on);

                    mSwipeRefresh.setRefreshing(true);
                    init();
                }
                return true;
            case R.id.menu_sort_by_exp:
                if (!Objects.equals(Prefs.getArtOrder(this), "exp")) {
                    Prefs.setArtOrder("exp", this);

                    uncheckAllSortMenuItem();
                    item.setIcon(R.drawable.btn_radio_on);

                    mSwipeRefresh.setRefreshing(true);
                    init();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Navigates to the declared parent activity, building a new task when needed, and always
     * finishes this screen.
     */
    private void backHome() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent != null) {
            if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) { //This activity is NOT part of this app's task, so create a new task when navigating up, with a synthesized back stack.
                // Create a new task when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else { // This activity is part of this app's task, so simply navigate up to the logical parent activity.
                NavUtils.navigateUpTo(this, upIntent);
            }
        }
        finish();
    }

    private void scanProdInstant() {
        ScanOptions options = new ScanOptions();
        // Restricted to one-dimensional codes, with a beep, no saved barcode image and a locked
        // orientation.
        options.setDesiredBarcodeFormats(ScanOptions.ONE_D_CODE_TYPES);
        options.setBeepEnabled(true);
        options.setBarcodeImageEnabled(false);
        options.setOrientationLocked(true);
        scanResultLauncher.launch(options);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads on return from another screen; a null adapter means the Rangt was not found.
        if (mAdapter != null) { init(); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // RANGT CROP
                case Consts.CROP_REQUESTCODE_RANGT:
                    if (data != null) {
                        // The cropped image replaces the Rangt's own image, and the temporary copy
                        // is then deleted.
                        final Uri resultUri = UCrop.getOutput(data);
                        Bitmap bitmap = Image.getBitmapFromUri(this, resultUri);
                        Rangt rangt = Rangt.getById(mRangtId);
                        if (rangt != null) {
                            bitmap = rangt.saveIMG(this, bitmap);
                            new Rangt(Consts.TEMP_NUM).deleteIMG(this);

                            if (bitmap != null) {
                                mImgRangtView.setImageBitmap(bitmap);
                            } else {
                                Toast.makeText(this, "You didn't crop anything", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(this, "hmmmmmm", Toast.LENGTH_LONG).show();
                    }

                    break;
                // STOCK CROP
                case Consts.CROP_REQUESTCODE_PROD:
                    if (data != null) {
                        final Uri resultUri = UCrop.getOutput(data);
                        Bitmap bitmap = Image.getBitmapFromUri(this, resultUri);
                        // Saved as the TEMP_NUM product image, since the stock does not exist yet;
                        // the open dialog shows it.
                        bitmap = new Product(Consts.TEMP_NUM).saveIMG(this, bitmap);

                        if (bitmap != null) {
                            mStockInputDialog.getStockImg().setImageBitmap(bitmap);
                        } else {
                            Toast.makeText(this, "You didn't crop anything", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "hmmmmmm", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // Delete tmp img in cache
            new Rangt(Consts.TEMP_NUM).deleteIMG(this);
            // On a crop error both temporary images are dropped because the result does not say
            // which flow failed.
            new Product(Consts.TEMP_NUM).deleteIMG(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResponseAllStock(ArrayList<Stock> response) {
        if (response != null) {
            // The account-wide list is cached through Stock.setAll before this Rangt's items are
            // requested.
            Stock.setAll(response);
            StockCalls.getAllByRangt(this, mToken, mRangtId, Prefs.getArtOrder(this));
        }
    }

    @Override
    public void onResponseAllStockByRangt(ArrayList<Stock> response) {
        // Marked finished even when the response is null, so an empty Rangt can still be offered
        // for deletion.
        mLoadFinished = true;

        if (response != null) {
            // The saved scroll index and offset go to the adapter with the new list.
            mAdapter.setList(response, mRecyclerviewIndex, mRecyclerviewTop);
        }
        activateDeleteOption();
    }

    @Override
    public void onResponseProdByCode(Product response) {
        // A known product leads to a second lookup for its stock in this Rangt.
        if (response != null) {
            mProdFound = response;
            StockCalls.getByProdAndRangt(this, mToken, mRangtId, response.getId());
        } else {
            // Unknown code: an instant scan opens a new dialog prefilled with the barcode, while a
            // dialog scan writes the barcode into the open dialog.
            if (mScanToCreate) {
                mScanToCreate = false;
                mStockInputDialog = new StockInputDialog(this, mAdapter, mToken, mRangtId, mBarcode, stockCameraActivityResultLauncher, stockGalleryActivityResultLauncher, stockScannerActivityResultLauncher, productActivityResultLauncher);
            } else {
                mStockInputDialog.setInputCode(mBarcode);
            }
        }
    }

    @Override
    public void onResponseStockByProdAndRangt(Stock response) {
        // No stock yet for this product here, so a dialog is created or filled with the found
        // product following the same flag rule.
        if (response == null) {
            if (mScanToCreate) {
                mScanToCreate = false;
                mStockInputDialog = new StockInputDialog(this, mAdapter, mToken, mRangtId, mProdFound, stockCameraActivityResultLauncher, stockGalleryActivityResultLauncher, stockScannerActivityResultLauncher, productActivityResultLauncher);
            } else {
                mStockInputDialog.setInputProd(mProdFound);
            }
        } else {
            // The stock exists already, so the flag is cleared and ProductActivity opens on it;
            // its RESULT_OK closes any open dialog.
            mScanToCreate = false;
            Toast.makeText(this, R.string.stockAlreadyExists, Toast.LENGTH_LONG).show();

            Intent intent = new Intent(this, ProductActivity.class);
            intent.putExtra(Consts.PARAM_STOCKID, response.getId());
            intent.putExtra(Consts.PARAM_RANGTID, mRangtId);
            productActivityResultLauncher.launch(intent);
        }
    }

    @Override
    public void onFailure() {
        // Shared failure path for the callbacks without their own handler; it also stops the
        // spinner.
        Tools.errorDialog(this, getString(R.string.cnxErrorTitle));
        mSwipeRefresh.setRefreshing(false);
    }

    @Override
    public void onFailureAllStock(Throwable t) {
        Toast.makeText(this, R.string.cnxErrorTokenInvalid, Toast.LENGTH_LONG).show();
        mSwipeRefresh.setRefreshing(false);

        // The screen closes only when the parse error shows a number came back where a JSON array
        // was expected; other failures leave it open after the toast.
        if (Objects.requireNonNull(t.getLocalizedMessage()).startsWith("Expected BEGIN_ARRAY but was NUMBER")) {
            finish();
        }
    }

    @Override
    public void OnDialogDismiss() {
        // After the Rangt edit dialog closes, its temporary image is taken into the Rangt and the
        // header image and title are reloaded.
        Rangt rangt = Rangt.getById(mRangtId);
        if (rangt != null) {
            rangt.getIMGFromTmp(this);

            Bitmap bitmap = rangt.loadIMG(this);
            if (bitmap != null) { mImgRangtView.setImageBitmap(bitmap); }

            setTitle(rangt.getTitre());
        }
    }

    @Override
    public void OnDialogCancel() {}
}
