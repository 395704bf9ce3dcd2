/*
 * Routes each stock operation either to the local Stock model, when the account is the literal
 * "DEMO", or to a remote endpoint through StockService, and reports the outcome through one
 * callback interface per operation. API calls are enqueued asynchronously, and the listener is
 * held only through a WeakReference, so a listener that has been garbage-collected receives
 * nothing. The write methods (create, delete, update, updateNew) apply the change to the local
 * Stock before choosing a branch, so local state changes even when the server call later fails.
 * Demo calls answer synchronously, before the method returns; API calls answer later on Retrofit's
 * callback executor.
 */
package fr.evvavex.donteat.services;

import fr.evvavex.donteat.models.Stock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class StockCalls {
    /**
     * The only listener type whose failure method receives the Throwable; every other interface
     * here gets a bare onFailure() with no detail.
     */
    public interface CallbacksAll{
        void onResponseAllStock(ArrayList<Stock> stocks);
        void onFailureAllStock(Throwable t);
    }

    public interface CallbacksAllByRangt{
        void onResponseAllStockByRangt(ArrayList<Stock> stocks);
        void onFailure();
    }

    public interface CallbacksAllExpired{
        void onResponseAllStocksExpired(ArrayList<Stock> stocks);
        void onFailure();
    }

    public interface CallbacksCreate{
        void onResponseCreateStock(Integer newId);
        void onFailure();
    }

    public interface CallbacksDelete{
        void onResponseDeleteStock();
        void onFailure();
    }

    public interface CallbacksUpdate{
        void onResponseUpdateStock();
        void onFailure();
    }

    public interface CallbacksUpdateNew{
        void onResponseUpdateNewStock();
        void onFailure();
    }

    public interface CallbacksByProdAndRangt{
        void onResponseStockByProdAndRangt(Stock stock);
        void onFailure();
    }

    /**
     * Loads every stock of the account; Objects.equals keeps a null account out of the demo branch
     * and sends it to the API.
     */
    public static void getAllByAccount(CallbacksAll cb, String account) {
        // DEMO
        if(Objects.equals(account, "DEMO")) {
            // Once demo data is loaded this returns the current in-memory list, otherwise the set
            // from Stock.getDemo(); either way the callback runs before getAllByAccount returns.
            if(Stock.isDemoLoaded()) { cb.onResponseAllStock(Stock.getAll()); } else { cb.onResponseAllStock(Stock.getDemo()); }

        // API
        } else {
            // Holding the listener weakly keeps the pending request from keeping it alive; if it
            // is collected before the reply, the result is dropped without notice.
            final WeakReference<CallbacksAll> callbacksWeakReference = new WeakReference<>(cb);

            // A new service proxy is created on each call from the Retrofit instance shared in
            // StockService.
            StockService stockService = StockService.retrofit.create(StockService.class);
            Call<ArrayList<Stock>> call = stockService.getAllByAccount(account);

            call.enqueue(new Callback<ArrayList<Stock>>() {
                @Override
                public void onResponse(Call<ArrayList<Stock>> call, Response<ArrayList<Stock>> response) {
                    // A non-2xx status is turned into an HttpException that wraps the response, so
                    // the listener can read the status code; a 2xx goes to the success branch.
                    if(callbacksWeakReference.get() != null && !response.isSuccessful()) {
                        callbacksWeakReference.get().onFailureAllStock(new HttpException(response));
                    } else if(callbacksWeakReference.get() != null) {
                        // response.body() can be null on a 2xx reply, for example a 204, and that
                        // null is passed on as is.
                        callbacksWeakReference.get().onResponseAllStock(response.body());
                    }
                }
                @Override
                public void onFailure(Call<ArrayList<Stock>> call, Throwable t) {
                    // Reached for transport errors and for a body Gson cannot convert, with the
                    // cause passed through.
                    if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onFailureAllStock(t);
                    }
                }
            });
        }
    }

    /**
     * The order string is forwarded unchanged, to Stock.getAllByRangt in demo mode and as the "o"
     * query parameter otherwise.
     */
    public static void getAllByRangt(CallbacksAllByRangt cb, String account, int rangtId, String order) {
        // DEMO
        if(Objects.equals(account, "DEMO")) {
            cb.onResponseAllStockByRangt(Stock.getAllByRangt(rangtId, order));

        // API
        } else {
            final WeakReference<CallbacksAllByRangt> callbacksWeakReference = new WeakReference<>(cb);

            StockService stockService = StockService.retrofit.create(StockService.class);
            Call<ArrayList<Stock>> call = stockService.getAllByRangt(account, rangtId, order);

            call.enqueue(new Callback<ArrayList<Stock>>() {
                @Override
                public void onResponse(Call<ArrayList<Stock>> call, Response<ArrayList<Stock>> response) {
                    // Unlike getAllByAccount, an error status and a network failure both collapse
                    // into the same onFailure() with no cause.
                    if(callbacksWeakReference.get() != null && !response.isSuccessful()) {
                        callbacksWeakReference.get().onFailure();
                    } else if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onResponseAllStockByRangt(response.body());
                    }
                }
                @Override
                public void onFailure(Call<ArrayList<Stock>> call, Throwable t) {
                    if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onFailure();
                    }
                }
            });
        }
    }

    /**
     * nb_days is forwarded as is, to Stock.getAllExpired in demo mode and as "nbdays" to the
     * server.
     */
    public static void getAllExpired(CallbacksAllExpired cb, String account, int nb_days) {
        // DEMO
        if(Objects.equals(account, "DEMO")) {
            cb.onResponseAllStocksExpired(Stock.getAllExpired(nb_days));

        // API
        } else {
            final WeakReference<CallbacksAllExpired> callbacksWeakReference = new WeakReference<>(cb);

            StockService stockService = StockService.retrofit.create(StockService.class);
            Call<ArrayList<Stock>> call = stockService.getAllExpired(account, nb_days);

            call.enqueue(new Callback<ArrayList<Stock>>() {
                @Override
                public void onResponse(Call<ArrayList<Stock>> call, Response<ArrayList<Stock>> response) {
                    if(callbacksWeakReference.get() != null && !response.isSuccessful()) {
                        callbacksWeakReference.get().onFailure();
                    } else if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onResponseAllStocksExpired(response.body());
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Stock>> call, Throwable t) {
                    if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onFailure();
                    }
                }
            });
        }
    }


    /**
     * Inserts a stock locally, then on the server unless in demo mode; the listener gets the id to
     * use for it.
     */
    public static void create(final CallbacksCreate cb, final String account, Stock stock) {

        // Runs in both modes; its return value is reported only in demo mode.
        int tempId = stock.create();

        // DEMO
        if(Objects.equals(account, "DEMO")) {
            cb.onResponseCreateStock(tempId);

        // API
        } else {
            final WeakReference<CallbacksCreate> callbacksWeakReference = new WeakReference<>(cb);

            StockService service = StockService.retrofit.create(StockService.class);
            // The boolean purge flag is sent as an integer: getPurg() true gives purge=1, false
            // gives purge=0.
            Call<Integer> call = service.create(account, stock.getProdId(), stock.getRangtId(), stock.getQty(), stock.getDateIn(), stock.getDateExp(), stock.getPurg() ? 1 : 0);

            call.enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    if(callbacksWeakReference.get() != null && !response.isSuccessful()) {
                        callbacksWeakReference.get().onFailure();
                    } else if(callbacksWeakReference.get() != null) {
                        // In API mode the listener receives the server's id rather than tempId, so
                        // the two can differ and the caller holds only the server's value.
                        callbacksWeakReference.get().onResponseCreateStock(response.body());
                    }
                }
                @Override
                public void onFailure(Call<Integer> call, Throwable t) {
                    if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onFailure();
                    }
                }
            });
        }
    }

    /**
     * Removes the stock locally first, then asks the server to remove it; the server's Integer
     * reply is not read, only the status matters.
     */
    public static void delete(final CallbacksDelete cb, final String account, Stock stock) {

        stock.delete();

        // DEMO
        if(Objects.equals(account, "DEMO")) {
            cb.onResponseDeleteStock();

        // API
        } else {
            final WeakReference<CallbacksDelete> callbacksWeakReference = new WeakReference<>(cb);

            StockService service = StockService.retrofit.create(StockService.class);
            // The id is read after stock.delete() has already run.
            Call<Integer> call = service.delete(account, stock.getId());

            call.enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    if(callbacksWeakReference.get() != null && !response.isSuccessful()) {
                        callbacksWeakReference.get().onFailure();
                    } else if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onResponseDeleteStock();
                    }
                }
                @Override
                public void onFailure(Call<Integer> call, Throwable t) {
                    if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onFailure();
                    }
                }
            });
        }
    }

    /**
     * Applies the stock's current fields locally, then sends them to the server.
     */
    public static void update(final CallbacksUpdate cb, final String account, Stock stock) {

        stock.update();

        // DEMO
        if(Objects.equals(account, "DEMO")) {
            cb.onResponseUpdateStock();

        // API
        } else {
            final WeakReference<CallbacksUpdate> callbacksWeakReference = new WeakReference<>(cb);

            StockService service = StockService.retrofit.create(StockService.class);
            // Only id, quantity, both dates and the purge flag are sent, so the product and the
            // location cannot change on the server through this call.
            Call<Integer> call = service.update(account, stock.getId(), stock.getQty(), stock.getDateIn(), stock.getDateExp(), stock.getPurg() ? 1 : 0);

            call.enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    if(callbacksWeakReference.get() != null && !response.isSuccessful()) {
                        callbacksWeakReference.get().onFailure();
                    } else if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onResponseUpdateStock();
                    }
                }
                @Override
                public void onFailure(Call<Integer> call, Throwable t) {
                    if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onFailure();
                    }
                }
            });
        }
    }

    /**
     * Sends exactly the same request as update and differs only in which interface is notified, so
     * one listener implementing both can tell the two replies apart.
     */
    public static void updateNew(final CallbacksUpdateNew cb, final String account, Stock stock) {

        stock.update();

        // DEMO
        if(Objects.equals(account, "DEMO")) {
            cb.onResponseUpdateNewStock();

        // API
        } else {
            final WeakReference<CallbacksUpdateNew> callbacksWeakReference = new WeakReference<>(cb);

            StockService service = StockService.retrofit.create(StockService.class);
            Call<Integer> call = service.update(account, stock.getId(), stock.getQty(), stock.getDateIn(), stock.getDateExp(), stock.getPurg() ? 1 : 0);

            call.enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    if(callbacksWeakReference.get() != null && !response.isSuccessful()) {
                        callbacksWeakReference.get().onFailure();
                    } else if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onResponseUpdateNewStock();
                    }
                }
                @Override
                public void onFailure(Call<Integer> call, Throwable t) {
                    if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onFailure();
                    }
                }
            });
        }
    }

    /**
     * Fetches the single stock for one product at one location.
     */
    public static void getByProdAndRangt(CallbacksByProdAndRangt cb, String account, int rangtId, int prodId) {
        // DEMO
        if(Objects.equals(account, "DEMO")) {
            // The model method takes prodId first, while this method receives rangtId first; the
            // arguments are swapped here on purpose.
            cb.onResponseStockByProdAndRangt(Stock.getByProdAndRangt(prodId, rangtId));

        // API
        } else {
            final WeakReference<CallbacksByProdAndRangt> callbacksWeakReference = new WeakReference<>(cb);

            StockService stockService = StockService.retrofit.create(StockService.class);
            // Sent as rid and pid query parameters, matching the StockService signature order.
            Call<Stock> call = stockService.getByProdAndRangt(account, rangtId, prodId);

            call.enqueue(new Callback<Stock>() {
                @Override
                public void onResponse(Call<Stock> call, Response<Stock> response) {
                    if(callbacksWeakReference.get() != null && !response.isSuccessful()) {
                        callbacksWeakReference.get().onFailure();
                    } else if(callbacksWeakReference.get() != null) {
                        // A single Stock, possibly null when the reply has no body.
                        callbacksWeakReference.get().onResponseStockByProdAndRangt(response.body());
                    }
                }
                @Override
                public void onFailure(Call<Stock> call, Throwable t) {
                    if(callbacksWeakReference.get() != null) {
                        callbacksWeakReference.get().onFailure();
                    }
                }
            });
        }
    }
}
