/*
 * Shows a modal form to create or edit a Rangt with a title, an image and a purge switch, and
 * sends the result to the server through RangtCalls. The first constructor opens create mode: it
 * checks the title with getByTitle before calling create, then adds the new item to the
 * RangtAdapter. The second opens edit mode: it writes the form into the given Rangt, calls update
 * and reports to the DialogCloseListener. Both constructors call init, which builds and shows the
 * dialog at once. Camera and gallery picks go through the caller's launchers, and cancel deletes
 * the temp image numbered Consts.TEMP_NUM.
 */
package fr.evvavex.donteat.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.evvavex.donteat.R;
import fr.evvavex.donteat.adapters.RangtAdapter;
import fr.evvavex.donteat.services.RangtCalls;
import fr.evvavex.donteat.tools.Consts;
import fr.evvavex.donteat.tools.DialogCloseListener;

import org.droidparts.widget.ClearableEditText;

public class RangtInputDialog implements RangtCalls.CallbacksByTitle, RangtCalls.CallbacksCreate, RangtCalls.CallbacksUpdate {
    private View mPromptsView;
    private final Context mContext;
    private ClearableEditText mRangtName;
    private ImageView mRangtImg;
    private SwitchCompat mRangtPurge;
    private AlertDialog mInputDialog;
    private final String mToken;
    private RangtAdapter mAdapter;
    private final boolean mEditMode;
    /**
     * mRangt is the item being edited and stays null in create mode; mRangtTemp holds the new item
     * between the create call and onResponseCreateRangt, so the returned id can be set on it.
     */
    private Rangt mRangt, mRangtTemp;
    /**
     * Stays null in create mode; the cancel and update paths only call it in edit mode.
     */
    private DialogCloseListener mOnDialogClose = null;
    private final ActivityResultLauncher<String> rangtGalleryActivityResultLauncher;
    private final ActivityResultLauncher<Uri> rangtCameraActivityResultLauncher;

    public RangtInputDialog(Context context, RangtAdapter adapter, String token,
                            ActivityResultLauncher<String> rangtGalleryActivityResultLauncher, ActivityResultLauncher<Uri> rangtCameraActivityResultLauncher) {
        mContext = context;
        mToken = token;
        this.rangtGalleryActivityResultLauncher = rangtGalleryActivityResultLauncher;
        this.rangtCameraActivityResultLauncher = rangtCameraActivityResultLauncher;
        mAdapter = adapter;
        mEditMode = false;
        init();
    }

    public RangtInputDialog(Context context, DialogCloseListener onDialogClose, String token, Rangt rangt,
                            ActivityResultLauncher<String> rangtGalleryActivityResultLauncher, ActivityResultLauncher<Uri> rangtCameraActivityResultLauncher) {
        mContext = context;
        mToken = token;
        mRangt = rangt;
        this.rangtGalleryActivityResultLauncher = rangtGalleryActivityResultLauncher;
        this.rangtCameraActivityResultLauncher = rangtCameraActivityResultLauncher;
        mEditMode = true;
        mOnDialogClose = onDialogClose;
        init();
    }

    /**
     * Hides the camera and gallery buttons before handing out the image view, as init does when an
     * edit loads an image, so a caller that fills the view with a picked picture leaves no pick
     * buttons over it.
     */
    public ImageView getRangtImg() {
        mPromptsView.findViewById(R.id.pick_galcam).setVisibility(View.INVISIBLE);
        return mRangtImg;
    }

    private void init() {
        LayoutInflater li = LayoutInflater.from(mContext);

        mPromptsView = li.inflate(R.layout.text_input_rangt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        alertDialogBuilder.setView(mPromptsView);

        mRangtName = mPromptsView.findViewById(R.id.rangtAddInputText);

        final ImageButton addCam = mPromptsView.findViewById(R.id.addCam);
        final ImageButton addGal = mPromptsView.findViewById(R.id.addGal);

        mRangtImg = mPromptsView.findViewById(R.id.rangAddInputImg);

        mRangtPurge = mPromptsView.findViewById(R.id.rangtPurgeableButton);

        // In edit mode the form is prefilled and the cursor goes to the end of the title. A
        // missing image clears the view with resource 0 and leaves the pick buttons shown.
        if (mEditMode) {
            ((TextView)mPromptsView.findViewById(R.id.rangtAddInputTitle)).setText(R.string.edit);
            mRangtName.setText(mRangt.getTitre());
            mRangtName.setSelection(mRangt.getTitre().length());
            Bitmap imageBMP = mRangt.loadIMG(mContext);
            if (imageBMP != null) {
                mPromptsView.findViewById(R.id.pick_galcam).setVisibility(View.INVISIBLE);
                mRangtImg.setImageBitmap(imageBMP);
            } else {
                mRangtImg.setImageResource(0);
            }
            mRangtPurge.setChecked(mRangt.getPurg());
        }

        // The positive listener is null here because a builder listener always dismisses. The
        // click is rebound in the show listener below, which lets an empty or duplicate title keep
        // the dialog open.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        null)
                .setNegativeButton(android.R.string.cancel,
                        (dialog, id) -> {
                            // delete temp IMG
                            new Rangt(Consts.TEMP_NUM).deleteIMG(mContext);

                            // mOnDialogClose is null in create mode, so the callback is only made
                            // in edit mode.
                            if (mEditMode) {
                                mOnDialogClose.OnDialogCancel();
                            }
                            dialog.cancel();
                        });

        mInputDialog = alertDialogBuilder.create();
        // getButton only returns the button once the dialog is shown, so the validating click
        // handler is set in the show listener.
        mInputDialog.setOnShowListener(dialog -> {
            Button button = mInputDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                // Titles are trimmed, so a whitespace-only title counts as empty; it only shows a
                // toast and keeps the dialog open.
                if (!mRangtName.getText().toString().trim().equals("")) {
                    // check if a rangt with this title already exists
                    if (!mEditMode) {
                        existsRangtTitle();
                    } else {
                        mRangt.setPurg(mRangtPurge.isChecked());
                        mRangt.setTitre(mRangtName.getText().toString().trim());

                        updateRangt();
                    }
                } else{
                    Toast.makeText(mContext, mContext.getString(R.string.emptyTitle), Toast.LENGTH_SHORT).show();
                }
            });
        });

        // Done on the keyboard reuses the positive button's handler through performClick and
        // returns false. An empty title returns true, so the event is consumed and the keyboard
        // stays; other actions are consumed too.
        mRangtName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!mRangtName.getText().toString().trim().equals("")) {
                    mInputDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                } else{
                    Toast.makeText(mContext, mContext.getString(R.string.emptyTitle), Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
            return true;
        });

        // Asks for the keyboard with the dialog; it is set before show so it applies when the
        // window opens.
        if (mInputDialog.getWindow() != null) {
            mInputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        mInputDialog.show();

        // The pick listeners only start the caller's launchers; the caller handles their results.
        addCam.setOnClickListener(v -> {
            // take a picture with the camera into the temp image file
            Uri uri = FileProvider.getUriForFile(mContext,
                    Consts.AUTHORITY,
                    new Rangt(Consts.TEMP_NUM).getIMGPathCacheFile(mContext));
            // The FileProvider content URI under Consts.AUTHORITY points at the temp cache file,
            // so the camera app writes the photo there.
            rangtCameraActivityResultLauncher.launch(uri);
        });

        addGal.setOnClickListener(v -> rangtGalleryActivityResultLauncher.launch("image/*"));
    }


    /**
     * Precondition: mContext is an Activity whose layout has R.id.swiperefresh, otherwise the cast
     * fails. The spinner runs until a response stops it, and the dialog stays open during the
     * lookup.
     */
    private void existsRangtTitle() {
        ((SwipeRefreshLayout) ((Activity)mContext).findViewById(R.id.swiperefresh)).setRefreshing(true);
        RangtCalls.getByTitle(this, mToken, mRangtName.getText().toString().trim());
    }

    @Override
    public void onResponseRangtByTitle(Rangt rangt) {
        // A null result means the title is free, so the dialog closes and create is sent with a
        // new Rangt. A match keeps the dialog open so the user can change the title.
        if (rangt == null) {
            mInputDialog.dismiss();
            mRangtTemp = new Rangt(mRangtName.getText().toString().trim(), mRangtPurge.isChecked());

            RangtCalls.create(this, mToken, mRangtTemp);
        } else {
            ((SwipeRefreshLayout) ((Activity)mContext).findViewById(R.id.swiperefresh)).setRefreshing(false);
            Toast.makeText(mContext, mContext.getString(R.string.rangtAlreadyExists), Toast.LENGTH_SHORT).show();
        }
    }

    //Call update Rangt request
    private void updateRangt(){
        ((SwipeRefreshLayout) ((Activity)mContext).findViewById(R.id.swiperefresh)).setRefreshing(true);
        // The dialog closes before the request is sent, so a failure is only reported by
        // onFailure's toast.
        mInputDialog.dismiss();
        RangtCalls.update(this, mToken, mRangt);
    }

    @Override
    public void onResponseCreateRangt(Integer idRangt) {
        // Only a positive id counts as created. The id is set before getIMGFromTmp and addItem so
        // both work with the server id. Any other answer ends the spinner as a failure does.
        if (idRangt != null && idRangt > 0) {
            mRangtTemp.setId(idRangt);
            mRangtTemp.getIMGFromTmp(mContext);
            mAdapter.addItem(mRangtTemp);
            Toast.makeText(mContext, mContext.getString(R.string.rangt) +" "+ mRangtTemp.getTitre() +" "+ mContext.getString(R.string.created), Toast.LENGTH_SHORT).show();
        } else {
            onFailure();
        }
    }

    /**
     * Ends the spinner started in updateRangt and tells the listener the dialog closed. It is
     * reached only in edit mode, where mOnDialogClose is set.
     */
    @Override
    public void onResponseUpdateRangt() {
        ((SwipeRefreshLayout) ((Activity)mContext).findViewById(R.id.swiperefresh)).setRefreshing(false);
        mOnDialogClose.OnDialogDismiss();
        Toast.makeText(mContext, mContext.getString(R.string.rangt) +" "+ mRangt.getTitre() +" "+ mContext.getString(R.string.updated), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shared by all three RangtCalls callbacks and by onResponseCreateRangt for a bad id; it stops
     * the spinner and shows a connection error.
     */
    @Override
    public void onFailure() {
        ((SwipeRefreshLayout) ((Activity)mContext).findViewById(R.id.swiperefresh)).setRefreshing(false);
        Toast.makeText(mContext, mContext.getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
    }
}
