/*
 * Builds and shows a dialog for adding a stock entry to one rangt, prefilled from a product or
 * barcode when given, or for editing an existing Stock, and then saves it through chained
 * ProductCalls and StockCalls callbacks. On creation, OK looks for a local stock with the same
 * title and rangt, then asks the server for a product by title, creates that product when none
 * exists, creates the stock and adds it to the adapter. On editing, OK compares each field with
 * mStock, sets one flag for product changes and one for stock changes, updates only what changed
 * in that order, and then tells the DialogCloseListener. The shared flag mCurrentInput tells
 * onResponseProdByTitle whether a reply serves autocompletion or the create chain. Each
 * constructor ends by calling init(), which shows the dialog and requests the title list for
 * autocompletion.
 */
package fr.evvavex.donteat.models;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.journeyapps.barcodescanner.ScanOptions;

import fr.evvavex.donteat.ProductActivity;
import fr.evvavex.donteat.R;
import fr.evvavex.donteat.adapters.StockAdapter;
import fr.evvavex.donteat.services.ProductCalls;
import fr.evvavex.donteat.services.StockCalls;
import fr.evvavex.donteat.tools.Consts;
import fr.evvavex.donteat.tools.DecimalDigitsInputFilter;
import fr.evvavex.donteat.tools.DialogCloseListener;
import fr.evvavex.donteat.tools.Tools;
import fr.evvavex.donteat.widgets.AutoCompleteClearableTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * The instance is itself the callback target of every ProductCalls and StockCalls request it
 * sends, so replies arrive in the onResponse methods below and continue the chain from there.
 */
@SuppressWarnings("DuplicatedCode")
public class StockInputDialog implements
        ProductCalls.CallbacksCreate, ProductCalls.CallbacksUpdate, ProductCalls.CallbacksByTitle, ProductCalls.CallbacksAllTitles,
        StockCalls.CallbacksCreate, StockCalls.CallbacksUpdate {
    private final String mToken;
    private StockAdapter mAdapter;
    private final Context mContext;
    /**
     * In edit mode this comes from the edited stock. It picks the rangt whose purg flag sets the
     * switch's default and, on creation, the rangt searched for duplicates and stored in the new
     * stock.
     */
    private final int mRangtId;
    /**
     * Set by the product and barcode constructors so that init() prefills fields. mProductScanCode
     * takes priority over mBarcode when both could apply.
     */
    private boolean mScanMode;
    private String mBarcode;
    private Product mProductScanCode = null;
    /**
     * Only the edit constructor sets this. The Cancel button and onResponseUpdateStock call it,
     * and both run only in edit mode.
     */
    private DialogCloseListener mOnDialogClose = null;

    private AlertDialog mInputDialog;
    private View mPromptsView;
    private AutoCompleteClearableTextView mStockTitle;
    private EditText mStockQty;
    private EditText mStockPU;
    private EditText mStockCode;
    private SwitchCompat mStockPurgeable;
    private ImageView mStockImg;
    /**
     * Product and stock built from the inputs on OK and carried across the asynchronous callbacks.
     * Their ids are filled in as the server returns them.
     */
    private Product mProdTemp;
    private Stock mStockTemp;
    private boolean mEditMode;
    /**
     * Reset on each OK click in edit mode. The first covers title, code and PU and decides whether
     * the product is updated. The second covers expiry date and purg and decides whether the stock
     * is updated.
     */
    private boolean mIsPrdUpdated;
    private boolean mIsStkUpdated;
    /**
     * The stock being edited. The OK handler writes changed fields straight into it before sending
     * it.
     */
    private Stock mStock;

    /**
     * True only between an autocomplete selection and its getByTitle reply, so that reply fills
     * the form instead of continuing the save chain.
     */
    private boolean mCurrentInput = false;
    private final ActivityResultLauncher<Uri> stockCameraActivityResultLauncher;
    private final ActivityResultLauncher<String> stockGalleryActivityResultLauncher;
    private final ActivityResultLauncher<ScanOptions> stockScannerActivityResultLauncher;
    /**
     * Used only to open ProductActivity when a duplicate title is entered on creation. The edit
     * constructor leaves it unset because that branch is never reached in edit mode.
     */
    private ActivityResultLauncher<Intent> productActivityResultLauncher;

    /**
     * Plain creation: empty form, neither scan nor edit mode.
     */
    public StockInputDialog(Context context,
                            StockAdapter adapter,
                            String token,
                            int rangtId,
                            ActivityResultLauncher<Uri> stockCameraActivityResultLauncher,
                            ActivityResultLauncher<String> stockGalleryActivityResultLauncher,
                            ActivityResultLauncher<ScanOptions> stockScannerActivityResultLauncher,
                            ActivityResultLauncher<Intent> productActivityResultLauncher) {
        mContext = context;
        mToken = token;
        mRangtId = rangtId;
        mAdapter = adapter;
        mEditMode = false;
        mScanMode = false;
        this.stockCameraActivityResultLauncher = stockCameraActivityResultLauncher;
        this.stockGalleryActivityResultLauncher = stockGalleryActivityResultLauncher;
        this.stockScannerActivityResultLauncher = stockScannerActivityResultLauncher;
        this.productActivityResultLauncher = productActivityResultLauncher;
        init();
    }

    /**
     * Creation with every field prefilled from a known product. Focus then goes to the quantity.
     */
    public StockInputDialog(Context context,
                            StockAdapter adapter,
                            String token,
                            int rangtId,
                            Product productCode,
                            ActivityResultLauncher<Uri> stockCameraActivityResultLauncher,
                            ActivityResultLauncher<String> stockGalleryActivityResultLauncher,
                            ActivityResultLauncher<ScanOptions> stockScannerActivityResultLauncher,
                            ActivityResultLauncher<Intent> productActivityResultLauncher) {
        mContext = context;
        mToken = token;
        mRangtId = rangtId;
        mAdapter = adapter;
        mEditMode = false;
        mScanMode = true;
        mProductScanCode = productCode;
        this.stockCameraActivityResultLauncher = stockCameraActivityResultLauncher;
        this.stockGalleryActivityResultLauncher = stockGalleryActivityResultLauncher;
        this.stockScannerActivityResultLauncher = stockScannerActivityResultLauncher;
        this.productActivityResultLauncher = productActivityResultLauncher;
        init();
    }

    /**
     * Creation with only the code prefilled from a scanned barcode. Focus then goes to the title.
     */
    public StockInputDialog(Context context,
                            StockAdapter adapter,
                            String token,
                            int rangtId,
                            String barcode,
                            ActivityResultLauncher<Uri> stockCameraActivityResultLauncher,
                            ActivityResultLauncher<String> stockGalleryActivityResultLauncher,
                            ActivityResultLauncher<ScanOptions> stockScannerActivityResultLauncher,
                            ActivityResultLauncher<Intent> productActivityResultLauncher) {
        mContext = context;
        mToken = token;
        mRangtId = rangtId;
        mAdapter = adapter;
        mEditMode = false;
        mScanMode = true;
        mBarcode = barcode;
        this.stockCameraActivityResultLauncher = stockCameraActivityResultLauncher;
        this.stockGalleryActivityResultLauncher = stockGalleryActivityResultLauncher;
        this.stockScannerActivityResultLauncher = stockScannerActivityResultLauncher;
        this.productActivityResultLauncher = productActivityResultLauncher;
        init();
    }

    /**
     * Edit mode. The rangt comes from the stock, and no adapter is kept because the edit chain
     * ends with the listener instead of adding an item.
     */
    public StockInputDialog(Context context, String token, Stock stock, DialogCloseListener listener,
                            ActivityResultLauncher<Uri> stockCameraActivityResultLauncher,
                            ActivityResultLauncher<String> stockGalleryActivityResultLauncher,
                            ActivityResultLauncher<ScanOptions> stockScannerActivityResultLauncher) {
        mContext = context;
        mToken = token;
        mStock = stock;
        mRangtId = stock.getRangtId();
        mEditMode = true;
        mScanMode = false;
        mOnDialogClose = listener;
        this.stockCameraActivityResultLauncher = stockCameraActivityResultLauncher;
        this.stockGalleryActivityResultLauncher = stockGalleryActivityResultLauncher;
        this.stockScannerActivityResultLauncher = stockScannerActivityResultLauncher;
        init();
    }

    /**
     * Hides the camera/gallery picker row before handing out the image view, so a picture placed
     * in it is not covered by the picker buttons.
     */
    public ImageView getStockImg() {
        mPromptsView.findViewById(R.id.pick_galcam).setVisibility(View.INVISIBLE);
        return mStockImg;
    }

    /**
     * Inflates the form, fills it for edit or scan mode, builds and shows the dialog, starts the
     * title request, and only then prepares the date picker and the image and scanner buttons.
     */
    private void init() {
        LayoutInflater li = LayoutInflater.from(mContext);
        mPromptsView = li.inflate(R.layout.text_input_stock, null);
        final DatePickerDialog stockDatePickerDialog;
        final SimpleDateFormat stockDateFormatter;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        alertDialogBuilder.setView(mPromptsView);

        mStockTitle = mPromptsView.findViewById(R.id.stockAddInputText);
        TextView stockQtyLabel = mPromptsView.findViewById(R.id.stockAddInputQtyLabel);
        mStockQty = mPromptsView.findViewById(R.id.stockAddInputQty);
        mStockPU = mPromptsView.findViewById(R.id.stockAddInputPU);

        Button stockExpDateButton = mPromptsView.findViewById(R.id.stockAddInputExpDate);
        mStockCode = mPromptsView.findViewById(R.id.stockAddInputCode);

        TextView stockInputCurrency = mPromptsView.findViewById(R.id.stockInputCurrency);

        mStockImg = mPromptsView.findViewById(R.id.stockAddInputImg);
        ImageButton stockBtnCam = mPromptsView.findViewById(R.id.addCam);
        ImageButton stockBtnGal = mPromptsView.findViewById(R.id.addGal);
        ImageButton stockScannerButton = mPromptsView.findViewById(R.id.stockScanCodeBtn);

        Button stockBtnExpDateReset = mPromptsView.findViewById(R.id.stockExpDateReset);
        mStockPurgeable = mPromptsView.findViewById(R.id.stockPurgeableButton);

        // Objects.requireNonNull throws if no Rangt exists for mRangtId. In edit mode the stock's
        // own purg value replaces this default below.
        boolean purg = Objects.requireNonNull(Rangt.getById(mRangtId)).getPurg();
        if (mEditMode) {
            TextView title = mPromptsView.findViewById(R.id.stockAddInputTitle);
            title.setText(R.string.edit);
            mStockQty.setText(String.valueOf(mStock.getQty()));
            String dateExp = mStock.getDateExp(true);
            stockExpDateButton.setText(dateExp);
            // The quantity is hidden and never compared in the edit path, so editing cannot change
            // it. The field still holds the stock's quantity, which the validation checks.
            stockQtyLabel.setVisibility(View.INVISIBLE);
            mStockQty.setVisibility(View.INVISIBLE);
            mStockTitle.setText(mStock.getTitre());
            mStockTitle.setSelection(mStock.getTitre().length());
            // Locale.US forces a dot separator so Double.parseDouble can read the value back on
            // OK. For example, 2.5 is shown as "2.50".
            mStockPU.setText(String.format(Locale.US, "%.2f", mStock.getPU()));
            mStockCode.setText(mStock.getCode());
            Product prod = new Product(mStock.getProdId());
            Bitmap bitmap = prod.loadIMG(mContext);
            if (bitmap != null) {
                mPromptsView.findViewById(R.id.pick_galcam).setVisibility(View.INVISIBLE);
                mStockImg.setImageBitmap(bitmap);
            } else {
                // Resource 0 clears any image, leaving the picker row visible.
                mStockImg.setImageResource(0);
            }
            purg = mStock.getPurg();
        }
        mStockPurgeable.setChecked(purg);
        if (mScanMode) {
            if (mProductScanCode != null) {
                setInputProd(mProductScanCode);
            } else {
                setInputCode(mBarcode);
            }
        }
        stockInputCurrency.setText(Tools.getCurrencySymbol(mContext));

        // The positive button gets no listener here. It is replaced in the show listener so that a
        // failed validation leaves the dialog open instead of closing it automatically.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel,
                        (dialog, id) -> {
                            // Discards the temporary picture taken or picked in this dialog before
                            // closing.
                            new Product(Consts.TEMP_NUM).deleteIMG(mContext);
                            if (mEditMode) {
                                mOnDialogClose.OnDialogCancel();
                            }
                            dialog.cancel();
                        });

        mInputDialog = alertDialogBuilder.create();
        mInputDialog.setOnShowListener(d ->
                mInputDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(view -> {
                            String newTitle = mStockTitle.getText().toString().trim();
                            if (!newTitle.equals("")) {
                                // An empty quantity counts as 0. A purgeable stock with 0 is
                                // rejected. A non-purgeable one is accepted with 0, so empty
                                // quantity plus switch off saves a stock of 0.
                                int qty = Integer.parseInt(mStockQty.getText().toString().trim().isEmpty() ? "0" : mStockQty.getText().toString());
                                if (qty == 0 && mStockPurgeable.isChecked()) {
                                    mStockQty.requestFocus();
                                    Toast.makeText(mContext, R.string.stockNullQty, Toast.LENGTH_SHORT).show();
                                } else {
                                    // An empty PU becomes "0.0" so each Double.parseDouble below
                                    // gets a number.
                                    if (mStockPU.getText().toString().trim().isEmpty()) {
                                        mStockPU.setText("0.0");
                                    }
                                    if (!mEditMode) {
                                        // If a stock with this title already exists in the rangt,
                                        // nothing is created. The dialog stays open and
                                        // ProductActivity opens for the existing stock.
                                        mStockTemp = Stock.getByTitleAndRangt(newTitle, mRangtId);
                                        if (mStockTemp == null) {
                                            mProdTemp = new Product(
                                                    mStockTitle.getText().toString().trim(),
                                                    mStockCode.getText().toString().trim(),
                                                    Double.parseDouble(mStockPU.getText().toString().trim()));
                                            // The product has no server id yet at this point.
                                            // onResponseCreateProd later sets the real one on the
                                            // stock. The expiry date is the button text, which is
                                            // empty after a reset.
                                            mStockTemp = new Stock(
                                                    mRangtId,
                                                    mProdTemp.getId(),
                                                    qty,
                                                    mStockPurgeable.isChecked(),
                                                    stockExpDateButton.getText().toString().trim(),
                                                    mStockTitle.getText().toString().trim(),
                                                    mStockCode.getText().toString().trim(),
                                                    Double.parseDouble(mStockPU.getText().toString().trim()));
                                            // existsProd dismisses the dialog, so from here the
                                            // outcome is reported only through the spinner, a
                                            // toast or the adapter.
                                            existsProd();

                                        } else {
                                            Toast.makeText(mContext, R.string.stockAlreadyExists,
                                                    Toast.LENGTH_LONG).show();
                                            Intent intent = new Intent(view.getContext(), ProductActivity.class);
                                            intent.putExtra(Consts.PARAM_STOCKID, mStockTemp.getId());
                                            intent.putExtra(Consts.PARAM_RANGTID, mRangtId);
                                            productActivityResultLauncher.launch(intent);
                                        }
                                    } else {
                                        // Title, code and PU belong to the product, so changing
                                        // them requires a product update. Expiry date and purg are
                                        // updated on the stock only.
                                        mIsPrdUpdated = false;
                                        mIsStkUpdated = false;
                                        if (!mStock.getTitre().equals(mStockTitle.getText().toString().trim())) {
                                            mStock.setTitre(mStockTitle.getText().toString().trim());
                                            mIsPrdUpdated = true;
                                        }
                                        if (!mStock.getCode().equals(mStockCode.getText().toString().trim())) {
                                            mStock.setCode(mStockCode.getText().toString().trim());
                                            mIsPrdUpdated = true;
                                        }
                                        if (!mStock.getPU().equals(Double.parseDouble(mStockPU.getText().toString().trim()))) {
                                            mStock.setPU(Double.parseDouble(mStockPU.getText().toString().trim()));
                                            mIsPrdUpdated = true;
                                        }
                                        if (!mStock.getDateExp(true).equals(stockExpDateButton.getText().toString().trim())) {
                                            mStock.setDateExp(stockExpDateButton.getText().toString().trim());
                                            mIsStkUpdated = true;
                                        }
                                        if (mStock.getPurg() != mStockPurgeable.isChecked()) {
                                            mStock.setPurg(mStockPurgeable.isChecked());
                                            mIsStkUpdated = true;
                                        }
                                        // updateProd runs whatever changed. When nothing changed,
                                        // it still reaches onResponseUpdateStock and closes
                                        // through the listener.
                                        updateProd();
                                    }
                                }
                            } else {
                                mStockTitle.requestFocus();
                                Toast.makeText(mContext, R.string.emptyTitle, Toast.LENGTH_SHORT).show();
                            }
                        }));

        mStockTitle.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (mStockTitle.getText().toString().trim().equals("")) {
                    Toast.makeText(mContext, R.string.emptyTitle, Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    return false; // done nothing go to next process
                }
            }
            return true; // not handled all process return true to cancel chain
        });

        // Clearing the title also drops the shown picture and brings back the picker, since the
        // picture belonged to the product picked before.
        mStockTitle.setOnClearListener(() -> {
            mPromptsView.findViewById(R.id.pick_galcam).setVisibility(View.VISIBLE);
            mStockImg.setImageResource(0);
        });

        // Shared by quantity, PU and code. Done on the keyboard acts like pressing OK, and the
        // check repeats the main validation rules to decide whether the action counts as handled.
        TextView.OnEditorActionListener validateDialog = (v, actionId, event) -> {
            boolean handled = true;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                mInputDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                if (!mStockTitle.getText().toString().trim().equals("") &&
                        !mStockQty.getText().toString().trim().isEmpty() &&
                        Integer.parseInt(mStockQty.getText().toString().trim()) != 0) {
                    handled = false; // product meets requirement, let the next process go on
                }
            }
            return handled;
        };

        mStockQty.setOnEditorActionListener(validateDialog);
        mStockPU.setOnEditorActionListener(validateDialog);
        mStockCode.setOnEditorActionListener(validateDialog);
        mStockPU.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 2)});

        // Opens the keyboard together with the dialog so typing can start at once.
        if (mInputDialog.getWindow() != null) {
            mInputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        mInputDialog.show();

        // Sent after show(), so the title field gets its suggestions only when onResponseAllTitles
        // arrives. Until then it is a plain text field.
        ProductCalls.allTitles(this, mToken);

        // Uses the same pattern that the edit branch below parses from getDateExp(true), so a
        // stored date and a picked date share one text form. monthOfYear is zero-based, so 0 with
        // day 7 shows as "07/01/" followed by the year.
        stockDateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Calendar newCalendar = Calendar.getInstance();
        stockDatePickerDialog = new DatePickerDialog(mContext, (view, year, monthOfYear, dayOfMonth) -> {
            Calendar newDate = Calendar.getInstance();
            newDate.set(year, monthOfYear, dayOfMonth);
            stockExpDateButton.setText(stockDateFormatter.format(newDate.getTime()));
            view.updateDate(year, monthOfYear, dayOfMonth);
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // In edit mode the picker opens on the stored expiry date. Otherwise, or when the stock
        // has no date, it opens on today.
        if (mEditMode && !mStock.getDateExp(true).isEmpty()) {
            String dateExp = mStock.getDateExp(true);
            Date exp = null;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                exp = sdf.parse(dateExp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(exp);
            stockDatePickerDialog.updateDate(
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
        }

        stockExpDateButton.setOnClickListener(view -> stockDatePickerDialog.show());

        // An empty button text means no expiry date. In edit mode it differs from a stored date
        // and marks the stock as changed.
        stockBtnExpDateReset.setOnClickListener(view -> stockExpDateButton.setText(""));

        // The camera writes into the cache file of the temporary product, shared through
        // FileProvider under Consts.AUTHORITY. Saving later copies it with getIMGFromTmp, and
        // Cancel deletes it.
        stockBtnCam.setOnClickListener(view -> {
            Product prodImgTmp = new Product(Consts.TEMP_NUM);
            Uri photoURI = FileProvider.getUriForFile(
                    mContext,
                    Consts.AUTHORITY,
                    prodImgTmp.getIMGPathCacheFile(mContext));
            if (stockCameraActivityResultLauncher != null) {
                stockCameraActivityResultLauncher.launch(photoURI);
            } else {
                Toast.makeText(mContext, R.string.featureAbsent, Toast.LENGTH_LONG).show();
            }
        });

        stockBtnGal.setOnClickListener(view -> {
            if (stockGalleryActivityResultLauncher != null) {
                stockGalleryActivityResultLauncher.launch("image/*");
            } else {
                Toast.makeText(mContext, R.string.featureAbsent, Toast.LENGTH_LONG).show();
            }
        });

        // Restricts scanning to one-dimensional barcodes, with a beep, no saved barcode image and
        // a locked orientation. The result arrives through the launcher owned by the caller.
        stockScannerButton.setOnClickListener(view -> {
            ScanOptions options = new ScanOptions();
            options.setDesiredBarcodeFormats(ScanOptions.ONE_D_CODE_TYPES);
            options.setBeepEnabled(true);
            options.setBarcodeImageEnabled(false);
            options.setOrientationLocked(true);
            stockScannerActivityResultLauncher.launch(options);
        });
    }

    /**
     * Fills title, PU, code and image from a known product, leaving the quantity for the user. An
     * existing image stays when the product has none.
     */
    public void setInputProd(Product prod) {
        mStockTitle.setText(prod.getTitre());
        mStockPU.setText(String.format(Locale.US, "%.2f", prod.getPU()));
        mStockCode.setText(prod.getCode());
        Bitmap bitmap = prod.loadIMG(mContext);
        if (bitmap != null) {
            mStockImg.setImageBitmap(bitmap);
        }
        mStockQty.requestFocus();
    }

    /**
     * Only the code is known from a scan, so the title is asked for next.
     */
    public void setInputCode(String barcode) {
        mStockCode.setText(barcode);
        mStockTitle.requestFocus();
    }

    // Check if product might be already created before insert
    private void existsProd() {
        swipePB(true);
        mInputDialog.dismiss();
        ProductCalls.getByTitle(this, mToken, mProdTemp.getTitre());
    }

    /**
     * Marks the next getByTitle reply as autocompletion so it fills the form and does not create
     * anything.
     */
    private void getInputProd(String title) {
        mCurrentInput = true;
        ProductCalls.getByTitle(this, mToken, title);
    }

    /**
     * Serves two requests that share one callback. With mCurrentInput set, it copies PU, code and
     * image of the chosen product into the form. Otherwise, in the create chain, it reuses the
     * existing product's id or creates a new product from mProdTemp.
     */
    @Override
    public void onResponseProdByTitle(Product prodExists) {
        if (mCurrentInput) {
            if (prodExists != null) {
                EditText stockPU = mPromptsView.findViewById(R.id.stockAddInputPU);
                EditText stockCode = mPromptsView.findViewById(R.id.stockAddInputCode);
                stockPU.setText(String.format(Locale.US, "%.2f", prodExists.getPU()));
                stockCode.setText(prodExists.getCode());
                Bitmap bitmap = prodExists.loadIMG(mContext);
                if (bitmap != null) {
                    // The chosen product has its own picture, so any temporary one is deleted and
                    // cannot later be copied onto a product by getIMGFromTmp.
                    new Product(Consts.TEMP_NUM).deleteIMG(mContext);
                    mStockImg.setImageBitmap(bitmap);
                }
                // The picker row is hidden whenever a product was found, even if it has no
                // picture.
                mPromptsView.findViewById(R.id.pick_galcam).setVisibility(View.INVISIBLE);
            }
            mCurrentInput = false;
        } else {
            if (prodExists != null) {
                // Passing exists as true skips the image copy, so an existing product keeps its
                // own picture.
                onResponseCreateProd(prodExists.getId(), true);
            } else {
                ProductCalls.create(this, mToken, mProdTemp);
            }
        }
    }

    /**
     * Gets the product id either from the server or from onResponseProdByTitle, then starts the
     * stock creation with it.
     */
    @Override
    public void onResponseCreateProd(Integer pId, boolean exists) {
        if (pId != null) {
            // A null or non-positive id stops the chain; no stock is created, and a non-positive
            // one ends the spinner as a failure does.
            if (pId > 0) {
                mProdTemp.setId(pId);
                //copy image from temporary product to the newly created product
                if (!exists) {
                    mProdTemp.getIMGFromTmp(mContext);
                }
                mStockTemp.setProdId(pId);
                StockCalls.create(this, mToken, mStockTemp);
            } else {
                onFailure();
            }
        }
    }

    /**
     * Last step of creation. The stock gets its server id and is appended to the list through the
     * adapter.
     */
    @Override
    public void onResponseCreateStock(Integer stkId) {
        if (stkId != null) {
            if (stkId > 0) {
                mStockTemp.setId(stkId);
                mAdapter.addItem(mStockTemp);
            } else {
                onFailure();
            }
        }
    }

    /**
     * Dismisses the dialog and rebuilds the product from mStock, which already holds the edited
     * values. The update request is sent only when the product flag is set. Otherwise the chain
     * goes straight to the stock step.
     */
    private void updateProd() {
        mInputDialog.dismiss();
        swipePB(true);
        mProdTemp = new Product(mStock.getProdId(), mStock.getTitre(), mStock.getCode(), mStock.getPU());
        if (mIsPrdUpdated) {
            ProductCalls.update(this, mToken, mProdTemp);
        } else {
            onResponseUpdateProd(0); // 0 is valueless
        }
    }

    /**
     * Looks up the indicator in the hosting activity, so mContext must be an Activity. A
     * SwipeRefreshLayout is preferred, then the products ProgressBar; if neither is present,
     * nothing happens.
     */
    private void swipePB(boolean visibility) {
        SwipeRefreshLayout swipe_container = ((Activity) mContext).findViewById(R.id.swiperefresh);
        if (swipe_container != null) {
            swipe_container.setRefreshing(visibility);
        } else {
            ProgressBar productsPB = ((Activity) mContext).findViewById(R.id.rvProdPB);
            if (productsPB != null ) {
                productsPB.setVisibility(visibility ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Cancels through the dialog itself, which does not run the Cancel button's handler, so
     * neither the temporary picture nor the listener is touched.
     */
    public void cancel() {
        mInputDialog.cancel();
    }

    /**
     * The result value is not read. The temporary picture is copied onto the product even when no
     * product field changed, so a new picture alone is still saved. The stock is then updated only
     * if its flag is set.
     */
    @Override
    public void onResponseUpdateProd(Integer res) {
        mProdTemp.getIMGFromTmp(mContext);
        if (mIsStkUpdated) {
            StockCalls.update(this, mToken, mStock);
        } else {
            onResponseUpdateStock();
        }
    }

    /**
     * End of the edit chain. The listener is the one given to the edit constructor.
     */
    @Override
    public void onResponseUpdateStock() {
        mOnDialogClose.OnDialogDismiss();
    }

    /**
     * A null list leaves the title without suggestions. Otherwise suggestions start from the first
     * typed character, and picking one loads that product into the form through getInputProd.
     */
    @Override
    public void onResponseAllTitles(String[] titles) {
        if (titles != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    mContext,
                    android.R.layout.select_dialog_item,
                    titles);

            mStockTitle.setThreshold(1); //type starting at 1st character
            mStockTitle.setAdapter(adapter);
            mStockTitle.setOnItemClickListener((parent, arg1, pos, id) -> {
                getInputProd(parent.getItemAtPosition(pos).toString());
            });
        }
    }

    /**
     * Shared by every failing call and by non-positive ids. It stops the spinner and reports a
     * connection error, while the dialog stays dismissed.
     */
    @Override
    public void onFailure() {
        swipePB(false);
        Toast.makeText(mContext, R.string.connectionError, Toast.LENGTH_SHORT).show();
    }
}
