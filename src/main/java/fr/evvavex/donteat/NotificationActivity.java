/*
 * Opens a given stock item from its rangt and stock ids, reloading the account data first.
 * onCreate reads both ids from the extras and then, unless the token is DEMO, checks the account;
 * a failed check logs out. Rangts, products and stocks are then loaded one after another, each
 * list stored with setAll before the next request. The last step opens ProductActivity with the
 * same ids and finishes.
 */
package fr.evvavex.donteat;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import fr.evvavex.donteat.models.Prefs;
import fr.evvavex.donteat.models.Product;
import fr.evvavex.donteat.models.Rangt;
import fr.evvavex.donteat.models.Stock;
import fr.evvavex.donteat.services.AccountCalls;
import fr.evvavex.donteat.services.ProductCalls;
import fr.evvavex.donteat.services.RangtCalls;
import fr.evvavex.donteat.services.StockCalls;
import fr.evvavex.donteat.tools.Consts;
import fr.evvavex.donteat.tools.NotificationScheduler;

import java.util.ArrayList;
import java.util.Objects;

public class NotificationActivity extends AppCompatActivity implements RangtCalls.CallbacksAll, ProductCalls.CallbacksAll, StockCalls.CallbacksAll, AccountCalls.CallbacksGet {
    private String mToken;
    private int mRangtId, mStockId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing keys read as 0, so they fail the check below.
            mRangtId = extras.getInt(Consts.PARAM_RANGTID, 0);
            mStockId = extras.getInt(Consts.PARAM_STOCKID, 0);

            // A missing or non-positive id stops here, before any request is made.
            if (mRangtId < 1 || mStockId < 1) return;

            mToken = Prefs.getToken(this);
            // The DEMO token skips the account check and loads rangts at once.
            if (!Objects.equals(mToken, "DEMO")) {
                AccountCalls.get(this, mToken);
            } else {
                RangtCalls.getAllByAccount(this, mToken);
            }
        }
    }

    /**
     * Called when the account check fails; finish removes this screen so ConnectActivity is shown
     * in its place.
     */
    private void logout() {
        // RAZ des prefs
        Prefs.reset(getApplicationContext());
        // Annulation des notifications
        NotificationScheduler.cancelReminder(this);
        // On retourne a la page d'accueil
        Intent connectActivity = new Intent(this, ConnectActivity.class);
        startActivity(connectActivity);
        finish();
    }

    public void onResponseGet(Integer resCallback) {
        // Si compte utl correctement récupéré, on charge la base
        if (resCallback != null && resCallback != 0) {
            RangtCalls.getAllByAccount(this, mToken);
        } else {
            logout();
        }
    }

    @Override
    public void onResponseAllRangt(ArrayList<Rangt> allRangt) {
        // Each loading step ignores a null list, so the chain stops there and this activity stays
        // open.
        if (allRangt != null) {
            Rangt.setAll(allRangt);
            ProductCalls.getAllByAccount(this, mToken);
        }
    }

    @Override
    public void onResponseAllProd(ArrayList<Product> allProduct) {
        if (allProduct != null) {
            Product.setAll(allProduct);
            StockCalls.getAllByAccount(this, mToken);
        }
    }

    @Override
    public void onResponseAllStock(ArrayList<Stock> allStock) {
        if (allStock != null) {
            Stock.setAll(allStock);
            // Passes on the same ids, then finishes so going back skips this screen.
            Intent intent = new Intent(this, ProductActivity.class);
            intent.putExtra(Consts.PARAM_STOCKID, mStockId);
            intent.putExtra(Consts.PARAM_RANGTID, mRangtId);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onFailure() {
        Toast.makeText(this, R.string.connectionError, Toast.LENGTH_SHORT).show();
        finish();
    }
    @Override
    public void onFailureAllRangt(Throwable error) { onFailure(); }
    @Override
    public void onFailureAllStock(Throwable error) { onFailure(); }
}
