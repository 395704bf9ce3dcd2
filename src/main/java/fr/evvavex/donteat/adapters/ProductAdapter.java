/*
 * Shows one ViewPager page per Stock, with its title, dates, expiry text, unit price, product
 * image and a quantity picker that has Save and Cancel buttons. Each page view is tagged with its
 * position as a string, so resetQty and setImage can find the current page through
 * findViewWithTag. Save passes the picked quantity to ProductActivity.changeStockQty, and a long
 * press on the page calls prodEdit. The host Activity must therefore be a ProductActivity, because
 * mContext is cast to it. The shared mChangedQty field records the latest picker move across all
 * pages.
 */
package fr.evvavex.donteat.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.evvavex.donteat.ProductActivity;
import fr.evvavex.donteat.R;
import fr.evvavex.donteat.models.Prefs;
import fr.evvavex.donteat.models.Product;
import fr.evvavex.donteat.models.Stock;
import fr.evvavex.donteat.tools.Tools;

import java.util.ArrayList;
import java.util.Locale;

public class ProductAdapter extends PagerAdapter {
    private final Activity mActivity;
    private final ViewPager mPager;
    private final Context mContext;
    /**
     * Pages read from this list by index, so a page's position, its view tag and its list index
     * stay equal.
     */
    private final ArrayList<Stock> mStocksList = new ArrayList<>();
    /**
     * A quantity picked but not saved yet. -1 means no pending change. A single field serves all
     * pages, so it tracks whichever picker moved last; Save reads its own page's picker.
     */
    private int mChangedQty = -1;

    public ProductAdapter(Activity activity, ViewPager viewPager) {
        mActivity = activity;
        mContext = activity;
        mPager = viewPager;
    }

    /**
     * Appends to what is already held, with no clear, so calling it twice shows both lists one
     * after the other.
     */
    public void setList(ArrayList<Stock> list) {
        mStocksList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The second argument false makes the pager jump straight to the page instead of animating
     * through the pages in between.
     */
    public void selectStock(int id) {
        //Set scroll position without transition effect
        mPager.setCurrentItem(getPosFromId(id), false);
    }

    /**
     * Finds the stock through List.indexOf, which uses equals, so the object from Stock.getById
     * must equal the listed one; if no stock matches, this returns -1.
     */
    private int getPosFromId(int id) {
        return mStocksList.indexOf(Stock.getById(id));
    }

    public int getIdFromPos(int pos) {
        return mStocksList.get(pos).getId();
    }

    /**
     * Replaces the stock at the page now shown, not at a given index, so it must be called while
     * the page for that stock is current.
     */
    public void setStock(@NonNull Stock stock) {
        mStocksList.set(mPager.getCurrentItem(), stock);
        notifyDataSetChanged();
    }

    /**
     * The notify below rebuilds every page, so the position tags on the remaining pages are set
     * again to match the shifted indexes.
     */
    public void removeStock(int position) {
        mStocksList.remove(position);
        notifyDataSetChanged();
    }

    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        Stock stock = mStocksList.get(position);

        LayoutInflater inflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View prodLayout = null;
        if (inflater != null) {
            prodLayout = inflater.inflate(R.layout.viewpager_product, null);
            // This tag is the only link from a position back to its view, and resetQty and
            // setImage rely on it.
            prodLayout.setTag(Integer.toString(position));
            ImageView stockView = prodLayout.findViewById(R.id.imgStockView);

            // A long press anywhere on the page layout opens product editing in the host activity.
            prodLayout.findViewById(R.id.prodLayout).setOnLongClickListener(view -> {
                ((ProductActivity) mContext).prodEdit();
                return true;
            });

            TextView tvTitre = prodLayout.findViewById(R.id.stockTitle);
            TextView cellStockDateIn = prodLayout.findViewById(R.id.stockDateIn);
            TextView cellStockDateExp = prodLayout.findViewById(R.id.stockDateExp);
            TextView cellStockExp = prodLayout.findViewById(R.id.stockExp);
            TextView cellStockCurrency = prodLayout.findViewById(R.id.stockCurrency);
            TextView cellStockPU = prodLayout.findViewById(R.id.stockPU);
            Button btnSave = prodLayout.findViewById(R.id.stockQtySave);
            Button btnCancel = prodLayout.findViewById(R.id.stockQtyCancel);
            final NumberPicker qtyPicker = prodLayout.findViewById(R.id.qtyPicker);
            // The picker offers 0 to 99, and setWrapSelectorWheel(false) stops a scroll from going
            // past 99 to 0 or below 0 to 99.
            qtyPicker.setMaxValue(99);
            qtyPicker.setMinValue(0);
            qtyPicker.setValue(stock.getQty());
            qtyPicker.setWrapSelectorWheel(false);
            // Save and Cancel show only while the picked value differs from the stored quantity:
            // with qty 3, moving to 5 shows them and moving back to 3 hides them.
            qtyPicker.setOnValueChangedListener((pick, oldQty, newQty) -> {
                mChangedQty = newQty;
                boolean isShowButtons = btnSave.getVisibility() == View.VISIBLE;
                if (mChangedQty == stock.getQty()) {
                    if (isShowButtons) {
                        btnSave.setVisibility(View.INVISIBLE);
                        btnCancel.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (!isShowButtons) {
                        btnSave.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);
                    }
                }
            });
            btnSave.setOnClickListener(view -> {
                // Reads the page's own picker rather than mChangedQty, and does nothing when the
                // value equals the stored quantity.
                if (qtyPicker.getValue() != stock.getQty())
                    ((ProductActivity) mContext).changeStockQty(qtyPicker.getValue(), stock.getId());
            });
            btnCancel.setOnClickListener(view -> {
                resetQty();
            });
            cellStockDateIn.setText(String.valueOf(stock.getDateIn(true)));
            cellStockDateExp.setText(String.valueOf(stock.getDateExp(true)));
            // The text from getNumDaysExp holds a day count, then optionally a colon and a display
            // text; the count must parse as an int, or parseInt throws NumberFormatException.
            String[] numExpSplit = stock.getNumDaysExp(mActivity).split(":");
            int numDaysExp = Integer.parseInt(numExpSplit[0]);
            int alertNbDays = Prefs.getAlertNbDays(mActivity);
            // The accent colour is set only here and never reset, which is enough because each
            // page is freshly inflated with the layout's default colour.
            if (numDaysExp <= alertNbDays)
                cellStockExp.setTextColor(mActivity.getResources().getColor(R.color.colorAccent));
            if (numExpSplit.length > 1) {
                cellStockExp.setVisibility(View.VISIBLE);
                // A negative day count shows the expired string instead of the provided text.
                String expString = (numDaysExp < 0) ?
                        mActivity.getString(R.string.expired) : numExpSplit[1];
                cellStockExp.setText(expString);
            } else {
                cellStockExp.setVisibility(View.GONE);
                cellStockExp.setText("");
            }

            Product product = new Product(stock.getProdId());
            Bitmap bmpImg = product.loadIMG(mActivity);
            if (bmpImg != null)
                stockView.setImageBitmap(bmpImg);
            cellStockCurrency.setText(Tools.getCurrencySymbol(mActivity));
            tvTitre.setText(stock.getTitre());
            // Locale.US always gives a dot as decimal separator, so 2.5 shows as "2.50".
            cellStockPU.setText(String.format(Locale.US, "%.2f", stock.getPU()));

            // The activity's progress bar is hidden once any page has been built.
            mActivity.findViewById(R.id.rvProdPB).setVisibility(View.GONE);

            container.addView(prodLayout, 0);
        }

        // Returns null when no inflater is available; otherwise the view itself is the key that
        // isViewFromObject matches.
        return prodLayout;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // The objects passed in are the Views returned by instantiateItem, so the Stock test fails
        // for them and POSITION_NONE makes the pager destroy and rebuild each page on every
        // notifyDataSetChanged.
        if (object instanceof Stock && mStocksList.contains(object))
            return mStocksList.indexOf(object);
        else return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mStocksList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Needs the current page to be attached: findViewWithTag returns null otherwise and the next
     * line then fails. After the reset, the Save and Cancel buttons are hidden and mChangedQty is
     * back to -1.
     */
    public void resetQty() {
        View prodLayout = mPager.findViewWithTag(Integer.toString(mPager.getCurrentItem()));
        Stock stock = mStocksList.get(mPager.getCurrentItem());
        final NumberPicker qtyPicker = prodLayout.findViewById(R.id.qtyPicker);
        qtyPicker.setValue(stock.getQty());
        prodLayout.findViewById(R.id.stockQtySave).setVisibility(View.INVISIBLE);
        prodLayout.findViewById(R.id.stockQtyCancel).setVisibility(View.INVISIBLE);
        mChangedQty = -1;
    }

    /**
     * Puts the image only on the page now shown; a null bitmap leaves the old image in place.
     */
    public void setImage(Bitmap bitmap) {
        View prodLayout = mPager.findViewWithTag(Integer.toString(mPager.getCurrentItem()));
        final ImageView stockView = prodLayout.findViewById(R.id.imgStockView);
        if (bitmap != null)
            stockView.setImageBitmap(bitmap);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
