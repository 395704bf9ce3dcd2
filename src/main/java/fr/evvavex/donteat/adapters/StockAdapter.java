/*
 * Lists the Stock items of one Rangt, whose id mRangtId is passed on when a cell opens
 * ProductActivity together with the stock id. setList replaces the items, can restore a scroll
 * position, stops the swipe-refresh spinner and shows an empty-list message when needed. A long
 * press shows the cell's image in a dialog, and forceWrapContent narrows that dialog to the image.
 * Holders are recycled, so display saves each view's original colours in view tags and restores
 * them for stocks whose quantity is above zero.
 */
package fr.evvavex.donteat.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.evvavex.donteat.ProductActivity;
import fr.evvavex.donteat.R;
import fr.evvavex.donteat.models.Prefs;
import fr.evvavex.donteat.models.Product;
import fr.evvavex.donteat.models.Stock;
import fr.evvavex.donteat.tools.Consts;
import fr.evvavex.donteat.tools.Tools;

import java.util.ArrayList;
import java.util.Objects;

public class StockAdapter extends RecyclerView.Adapter<StockAdapter.MyViewHolder> {
    private final ArrayList<Stock> mStocksList = new ArrayList<>();
    private final Activity mParent;
    private final int mRangtId;

    //Constructeur
    public StockAdapter(Activity parent, int _rangtId){
        this.mParent = parent;
        this.mRangtId = _rangtId;
    }

    /**
     * A scrollPosition of -1 means no scrolling. The scroll is posted so that it runs after the
     * layout pass started by notifyDataSetChanged, and the RecyclerView must use a
     * LinearLayoutManager.
     */
    public void setList(ArrayList<Stock> list, int scrollPosition, int scrollOffset){
        mStocksList.clear();
        mStocksList.addAll(list);
        notifyDataSetChanged();
        if (scrollPosition != -1){
            RecyclerView rv = mParent.findViewById(R.id.rvStock);
            rv.post(() -> ((LinearLayoutManager) Objects.requireNonNull(rv.getLayoutManager()))
                    .scrollToPositionWithOffset(scrollPosition, scrollOffset));
        }
        ((SwipeRefreshLayout) mParent.findViewById(R.id.swiperefresh)).setRefreshing(false);
        TextView tv = mParent.findViewById(R.id.noStockRegistered);
        int tvState = tv.getVisibility();
        int listSize = getItemCount();
        if (listSize == 0){
            // Only switches between VISIBLE and INVISIBLE; a message set to GONE is left alone.
            if (tvState == View.INVISIBLE){
                tv.setVisibility(View.VISIBLE);
            }
        } else if (tvState == View.VISIBLE){
            tv.setVisibility(View.INVISIBLE);
        }
    }

    public void setList(ArrayList<Stock> list){
        setList(list, -1, -1);
    }

    private void updateList(){
        // The copy is needed because setList clears mStocksList before adding from its argument.
        setList(new ArrayList<>(mStocksList));
    }

    public void addItem(Stock stock) {
        mStocksList.add(stock);
        // The notify uses the end position, then updateList refreshes the whole list again.
        notifyItemInserted(mStocksList.indexOf(stock));
        updateList();
    }

    public void removeItem(Stock stock) {
        // The stock must be in the list, found by equals; otherwise indexOf gives -1 and
        // remove(-1) throws.
        int position = mStocksList.indexOf(stock);
        mStocksList.remove(position);
        notifyItemRemoved(position);
        updateList();
    }

    @Override
    public int getItemCount() {
        return mStocksList.size();
    }

    public Stock getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
        return mStocksList.get(position);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.recystock_cell, parent, false);
        return new MyViewHolder((CardView) view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Stock stock = mStocksList.get(position);
        holder.display(stock);
    }

    private void loadPhoto(ImageView imageProduct) {
        View viewLayout = LayoutInflater.from(mParent).inflate(R.layout.popup_img, null);
        AlertDialog.Builder imgPopUp = new AlertDialog.Builder(mParent);
        imgPopUp.setView(viewLayout);
        ImageView imgProduct = viewLayout.findViewById(R.id.stockImgPopup);
        // A cell cleared with setImageResource(0) has a null drawable, which leads to the toast in
        // the else branch.
        Drawable imgDrawable = imageProduct.getDrawable();
        // if not empty
        if (imgDrawable != null) {
            imgProduct.setImageDrawable(imgDrawable);
            final AlertDialog alert = imgPopUp.create();
            // A tap on the enlarged image closes the dialog.
            imgProduct.setOnClickListener(v -> alert.dismiss());
            alert.setOnShowListener(dialogInterface -> {
                // Runs once the dialog is shown, because only then is the layout attached to the
                // window views it resizes.
                forceWrapContent(viewLayout);
            });
            alert.show();
        } else {
            Toast.makeText(mParent, R.string.NoPictureAddOne, Toast.LENGTH_SHORT).show();
        }
    }

    // Sets WRAP_CONTENT width on every ancestor view, then relayouts the topmost one
    private void forceWrapContent(View v) {
        View current = v;
        // Climbs the parents one at a time, setting each width to WRAP_CONTENT. It stops at a
        // parent that is not a View, caught by ClassCastException, or when there is no parent
        // left.
        do {
            ViewParent parent = current.getParent();
            if (parent != null) {
                View parentView;
                try
                {
                    parentView = (View) parent;
                }
                catch (ClassCastException exception)
                {
                    break;
                }
                parentView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                current = parentView;
            }
        } while (current.getParent() != null);
        // One requestLayout on the highest view reached lays out the whole chain again.
        current.requestLayout();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView cellStockTitle;
        private final TextView cellStockID;
        private final TextView cellStockQty;
        private final TextView cellStockDateIn;
        private final TextView cellStockDateExp;
        private final TextView cellStockExp;
        private final ImageView cellStockImg;
        private final TextView cellStockCurrency;
        private final TextView cellStockPU;
        private final CardView globalIV;

        MyViewHolder(CardView v) {
            super(v);
            cellStockTitle = v.findViewById(R.id.cellStockTitle);
            cellStockID = v.findViewById(R.id.cellStockID);
            cellStockQty = v.findViewById(R.id.cellStockQty);
            cellStockDateIn = v.findViewById(R.id.cellStockDateIn);
            cellStockDateExp = v.findViewById(R.id.cellStockDateExp);
            cellStockExp = v.findViewById(R.id.cellStockExp);
            cellStockImg = v.findViewById(R.id.cellStockImg);
            cellStockCurrency = v.findViewById(R.id.cellStockCurrency);
            cellStockPU = v.findViewById(R.id.cellStockPU);
            globalIV = v;

            v.setOnClickListener(view -> {
                TextView textview = view.findViewById(R.id.cellStockID);
                Intent _stockActivity = new Intent(view.getContext(), ProductActivity.class);
                _stockActivity.putExtra(Consts.PARAM_STOCKID, Integer.valueOf(textview.getText().toString().trim()));
                // The Rangt id is sent along with the stock id, so ProductActivity knows both the
                // stock and the Rangt it belongs to.
                _stockActivity.putExtra(Consts.PARAM_RANGTID, mRangtId);
                mParent.startActivity(_stockActivity);

            });

            v.setOnLongClickListener(longClicked -> {
                ImageView cellImg = longClicked.findViewById(R.id.cellStockImg);
                loadPhoto(cellImg);
                return true;
            });
        }

        @SuppressLint("SetTextI18n")
        void display(Stock stock){
            cellStockID.setText(String.valueOf(stock.getId()));
            cellStockQty.setText(String.valueOf(stock.getQty()));

            // The colours are saved only on the first bind of a holder, before any zero-quantity
            // colouring, so the tags always keep the layout's original colours.
            if (globalIV.getTag() == null) {
                globalIV.setTag(globalIV.getCardBackgroundColor());
            }
            if (cellStockQty.getTag() == null) {
                cellStockQty.setTag(cellStockQty.getCurrentTextColor());
            }

            // With qty 0 the number turns red and the card takes colorAugment; with qty 4 both go
            // back to the colours saved in the tags.
            if (stock.getQty() == 0) {
                cellStockQty.setTextColor(Color.RED);
                globalIV.setCardBackgroundColor(globalIV.getResources().getColor(R.color.colorAugment));
            } else {
                cellStockQty.setTextColor((int) cellStockQty.getTag());
                globalIV.setCardBackgroundColor((ColorStateList) globalIV.getTag());
            }

            cellStockDateIn.setText(String.valueOf(stock.getDateIn(true)));
            cellStockDateExp.setText(String.valueOf(stock.getDateExp(true)));
            String[] numExpSplit = stock.getNumDaysExp(mParent).split(":");
            int numDaysExp = Integer.parseInt(numExpSplit[0]);
            int alertNbDays = Prefs.getAlertNbDays(mParent);
            if (numDaysExp <= alertNbDays)
                cellStockExp.setTextColor(mParent.getResources().getColor(R.color.colorAccent));
            else
                cellStockExp.setTextColor(cellStockDateExp.getCurrentTextColor());

            if (numExpSplit.length > 1) {
                cellStockExp.setVisibility(View.VISIBLE);
                String expString = (numDaysExp < 0) ?
                        mParent.getString(R.string.expired) : numExpSplit[1];
                cellStockExp.setText(expString);
            } else {
                // INVISIBLE keeps the row's space, so cells without expiry text keep the same
                // height as the others.
                cellStockExp.setVisibility(View.INVISIBLE);
                cellStockExp.setText("");
            }

            Product product = new Product(stock.getProdId());
            Bitmap bmpImg = product.loadIMG(mParent);
            if (bmpImg != null)
                cellStockImg.setImageBitmap(bmpImg);
            else
                cellStockImg.setImageResource(0);
            cellStockCurrency.setText(Tools.getCurrencySymbol(mParent));
            cellStockTitle.setText(stock.getTitre());
            // Uses the default locale, so 2.5 may show as "2,50" on a device with a French locale,
            // unlike the fixed dot in ProductAdapter.
            cellStockPU.setText(String.format("%.2f", stock.getPU()));
        }
    }
}
