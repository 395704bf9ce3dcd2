/*
 * Checks on an alarm broadcast which stock items are close to expiry and alerts the user by
 * notification and, outside demo mode, by email. onReceive stores the context, alert day count and
 * token in fields, then starts a chain of asynchronous calls whose callbacks read those fields: an
 * account check (skipped for the DEMO token), a full stock load, then a query for expired stock.
 * Each step starts the next only when its result is usable. A boot-completed broadcast instead
 * just re-arms the reminder.
 */
package fr.evvavex.donteat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.evvavex.donteat.models.Prefs;
import fr.evvavex.donteat.models.Rangt;
import fr.evvavex.donteat.models.Stock;
import fr.evvavex.donteat.services.AccountCalls;
import fr.evvavex.donteat.services.StockCalls;
import fr.evvavex.donteat.tools.GMailSender;
import fr.evvavex.donteat.tools.NotificationScheduler;
import fr.evvavex.donteat.tools.Tools;

import java.util.ArrayList;
import java.util.Objects;

public class AlarmReceiver extends BroadcastReceiver implements AccountCalls.CallbacksGet, StockCalls.CallbacksAllExpired, StockCalls.CallbacksAll {
    private String mToken;
    private Context mContext;
    private int mMaxExpire;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The channel is created on every broadcast, before the boot check, so notifications
        // posted later in the chain have a channel.
        NotificationScheduler.createNotificationChannel(context);
        if (intent.getAction() != null && context != null) {
            if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                // After a reboot only the reminder is scheduled again, and no stock check runs for
                // this broadcast.
                NotificationScheduler.setReminder(context);
                return;
            }
        }
        // These fields must be set before any call below, because the callbacks run later and read
        // them.
        mContext = context;
        mMaxExpire = Prefs.getAlertNbDays(mContext);
        mToken = Prefs.getToken(mContext);
        // The DEMO token skips the account check and loads the stock at once.
        if (!Objects.equals(mToken, "DEMO")) {
            AccountCalls.get(this, mToken);
        } else {
            loadBase();
        }
    }

    private void loadBase() {
        StockCalls.getAllByAccount(this, mToken);
    }

    @Override
    public void onResponseAllStock(ArrayList<Stock> allStock) {
        // A null list ends the chain, so no alert is sent.
        if (allStock != null) {
            Stock.setAll(allStock);
            StockCalls.getAllExpired(this, mToken, mMaxExpire);
        }
    }

    @Override
    public void onResponseAllStocksExpired(ArrayList<Stock> allStockExpired) {
        if (Prefs.isAlertNotif(mContext)) {
            NotificationScheduler.setFirstNotification();
        }
        StringBuilder msgEmail = new StringBuilder();
        if (allStockExpired != null) {
            for (Stock stock : allStockExpired) {
                if (Prefs.isAlertNotif(mContext)) {
                    NotificationScheduler.notification(mContext, stock);
                }
                if (Prefs.isAlertEmail(mContext) && !Objects.equals(mToken, "DEMO")) {
                    Rangt rangt = Rangt.getById(stock.getRangtId());
                    if (rangt != null) {
                        msgEmail.append(rangt.getTitre());
                    }
                    // Keeps the text between the first and second colon of getNumDaysExp, so that
                    // text must contain a colon: "a:b" gives "b".
                    String dateExp = stock.getNumDaysExp(mContext).split(":")[1];
                    msgEmail.append(" : ").append(stock.getTitre()).append(" ").append(mContext.getString(R.string.expired)).append(" ").append(mContext.getString(R.string.in)).append(" ").append(dateExp).append("\n");
                }
                Prefs.isAlertCal(mContext);
            }
        }
        // Same test as inside the loop, so a message is sent only when its lines were built; with
        // no expired stock the body is empty.
        if (Prefs.isAlertEmail(mContext) && !Objects.equals(mToken, "DEMO")) {
            GMailSender sender = new GMailSender("alerts@mail.example", System.getProperty("donteat.mailPassword", ""));
            try {
                // The subject is the application name and the recipient is the email stored in
                // preferences; any send error is caught here.
                sender.sendMail(Tools.getApplicationName(mContext), msgEmail.toString(), "alerts@mail.example", Prefs.getEmail(mContext));
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null or zero result ends the chain with no alert for this broadcast.
     */
    @Override
    public void onResponseGet(Integer resCallback) {
        // Si compte utl correctement récupéré, on charge la base
        if (resCallback != null && resCallback != 0) {
            loadBase();
        }
    }

    /**
     * Both failure callbacks do nothing, so a network error ends the chain with no alert.
     */
    @Override
    public void onFailure() {
    }
    @Override
    public void onFailureAllStock(Throwable error) { }
}
