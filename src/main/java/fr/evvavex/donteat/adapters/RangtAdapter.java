/*
 * Lists Rangt entries in a RecyclerView, sorted by Rangt.sort, and each cell shows a title, an id
 * and an image. Tapping a cell reads the id back from its text and opens StockActivity with it.
 * setList also stops the swipe-refresh spinner and shows an empty-list message when there are no
 * items. addItem and removeItem update the list, notify the change, then run setList again, which
 * sorts the items and refreshes the whole list.
 */
package fr.evvavex.donteat.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.evvavex.donteat.R;
import fr.evvavex.donteat.StockActivity;
import fr.evvavex.donteat.models.Rangt;
import fr.evvavex.donteat.tools.Consts;

import java.util.ArrayList;

public class RangtAdapter extends RecyclerView.Adapter<RangtAdapter.MyViewHolder> {
    private final ArrayList<Rangt> mRangts = new ArrayList<>();
    private final Activity mParent;

    //Constructeur
    public RangtAdapter(Activity parent){
        this.mParent = parent;
    }

    /**
     * Clears the held list before filling it, so the caller must not pass mRangts itself.
     */
    public void setList(ArrayList<Rangt> _rangtList){
        mRangts.clear();
        mRangts.addAll(Rangt.sort(_rangtList));
        notifyDataSetChanged();
        ((SwipeRefreshLayout) mParent.findViewById(R.id.swiperefresh)).setRefreshing(false);
        TextView tv = mParent.findViewById(R.id.noRangtRegistered);
        int tvState = tv.getVisibility();
        int listSize = getItemCount();
        // Only switches between VISIBLE and INVISIBLE; a message set to GONE elsewhere is left as
        // it is.
        if (listSize == 0){
            if (tvState == View.INVISIBLE){
                tv.setVisibility(View.VISIBLE);
            }
        } else if (tvState == View.VISIBLE){
            tv.setVisibility(View.INVISIBLE);
        }
    }

    private void updateList(){
        // The copy is needed because setList clears mRangts first; passing mRangts itself would
        // leave it empty.
        setList(new ArrayList<>(mRangts));
    }

    public void addItem(Rangt rangt) {
        mRangts.add(rangt);
        // The new item is announced at its end position, then updateList sorts it into place and
        // notifies the whole data set again.
        notifyItemInserted(mRangts.indexOf(rangt));
        updateList();
    }

    public void removeItem(Rangt rangt) {
        // The item must be present: indexOf returns -1 otherwise, and remove(-1) throws
        // IndexOutOfBoundsException.
        int position = mRangts.indexOf(rangt);
        mRangts.remove(position);
        notifyItemRemoved(position);
        updateList();
    }

    @Override
    public int getItemCount() {
        return mRangts.size();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.recyrangt_cell, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Rangt rangt = mRangts.get(position);
        holder.display(rangt);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView cellRangtTitle;
        private final TextView cellRangtID;
        private final ImageView cellRangtImg;

        MyViewHolder(View v) {
            super(v);
            cellRangtTitle = v.findViewById(R.id.cellRangtTitle);
            cellRangtID = v.findViewById(R.id.cellRangtID);
            cellRangtImg = v.findViewById(R.id.rangAddInputImg);

            v.setOnClickListener(view -> {
                TextView textview = view.findViewById(R.id.cellRangtID);
                Intent _stockActivity = new Intent(view.getContext(), StockActivity.class);
                // The id is parsed from the hidden cell text written by display, so it must stay a
                // plain integer string.
                _stockActivity.putExtra(Consts.PARAM_RANGTID, Integer.valueOf(textview.getText().toString().trim()));
                mParent.startActivity(_stockActivity);

            });
        }

        void display(Rangt myRangt){
            cellRangtTitle.setText(myRangt.getTitre());
            cellRangtID.setText(String.valueOf(myRangt.getId()));
            Bitmap bmpImg = myRangt.loadIMG(mParent);
            // Clearing with resource 0 stops a recycled cell from keeping the previous Rangt's
            // image.
            if (bmpImg != null)
                cellRangtImg.setImageBitmap(bmpImg);
            else
                cellRangtImg.setImageResource(0);
        }
    }
}
