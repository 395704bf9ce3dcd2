/*
 * Runs product requests for an account and reports results through one callback interface per
 * request. A token equal to "DEMO" switches most methods to the local Product model, and the
 * callback is then called synchronously before the method returns, with no network use. Any other
 * token goes to the server through a ProductService proxy. There the callback is held by a
 * WeakReference and invoked later, with the body on a 2xx status and with onFailure otherwise.
 * create and update also write the product locally first, whatever the token.
 */
package fr.evvavex.donteat.services;

import fr.evvavex.donteat.models.Product;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductCalls {

    /**
     * Receives the product list, taken either from the local model or decoded from the server's
     * JSON.
     */
    public interface CallbacksAll {
        void onResponseAllProd(ArrayList<Product> prods);
        void onFailure();
    }
    /**
     * In demo mode returns the locally stored products, or the demo set when none are stored;
     * otherwise fetches the account's products from the server.
     */
    public static void getAllByAccount(CallbacksAll calls, String tokenApi) {
        // Objects.equals tolerates a null tokenApi, which simply takes the network branch.
        if(Objects.equals(tokenApi, "DEMO")) {
            ArrayList<Product> prods = Product.getAll();
            // An empty local store is replaced by Product.getDemo(), so a fresh demo session still
            // shows data. Example: 0 local products gives the demo set, while 3 local products
            // gives those 3 unchanged.
            calls.onResponseAllProd(prods.size() == 0 ? Product.getDemo() : prods);
        } else {
            // Only the network path uses a weak reference; the demo path above calls calls
            // directly, so calls must be non-null there.
            WeakReference<CallbacksAll> callbacksWeakReference = new WeakReference<>(calls);
            ProductService.retrofit.create(ProductService.class)
                    .getAllByAccount(tokenApi)
                    .enqueue(new Callback<ArrayList<Product>>() {
                        @Override
                        public void onResponse(Call<ArrayList<Product>> call, Response<ArrayList<Product>> response) {
                            // A non-2xx status goes to onFailure; a 2xx passes the decoded list on
                            // without a check.
                            if(callbacksWeakReference.get() != null && !response.isSuccessful())
                                callbacksWeakReference.get().onFailure();
                            else if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onResponseAllProd(response.body());
                        }
                        @Override
                        public void onFailure(Call<ArrayList<Product>> call, Throwable t) {
                            if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onFailure();
                        }
                    });
        }
    }


    /**
     * Receives products from the image endpoint, decoded into the same Product type.
     */
    public interface CallbacksAllImages {
        void onResponseAllProdsImages(ArrayList<Product> prods);
        void onFailure();
    }
    public static void getAllImagesByAccount(CallbacksAllImages calls, String tokenApi) {
        // With the DEMO token nothing is sent and neither callback method runs.
        if(!Objects.equals(tokenApi, "DEMO")) {
            WeakReference<CallbacksAllImages> callbacksWeakReference = new WeakReference<>(calls);
            ProductService.retrofit.create(ProductService.class)
                    .getAllImagesByAccount(tokenApi)
                    .enqueue(new Callback<ArrayList<Product>>() {
                        @Override
                        public void onResponse(Call<ArrayList<Product>> call, Response<ArrayList<Product>> response) {
                            if(callbacksWeakReference.get() != null && !response.isSuccessful())
                                callbacksWeakReference.get().onFailure();
                            else if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onResponseAllProdsImages(response.body());
                        }
                        @Override
                        public void onFailure(Call<ArrayList<Product>> call, Throwable t) {
                            if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onFailure();
                        }
                    });
        }
    }



    /**
     * Both branches below pass false as the second argument, whatever the outcome.
     */
    public interface CallbacksCreate {
        void onResponseCreateProd(Integer idProd, boolean exists);
        void onFailure();
    }
    /**
     * Reports either the local id (demo) or the id the server returns in its body.
     */
    public static void create(CallbacksCreate calls, String tokenApi, Product prod) {
        // Runs before the token check, so the local write happens for demo and server accounts
        // alike, and before any network result is known.
        int idProd = prod.create();
        if(Objects.equals(tokenApi, "DEMO")) {
            calls.onResponseCreateProd(idProd, false);
        } else {
            WeakReference<CallbacksCreate> callbacksWeakReference = new WeakReference<>(calls);
            // The server gets the title, code and unit price but not the local id; the id
            // delivered on success is the one in the response body.
            ProductService.retrofit.create(ProductService.class)
                    .create(tokenApi, prod.getTitre(), prod.getCode(), prod.getPU())
                    .enqueue(new Callback<Integer>() {
                        @Override
                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                            if(callbacksWeakReference.get() != null && !response.isSuccessful())
                                callbacksWeakReference.get().onFailure();
                            else if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onResponseCreateProd(response.body(), false);
                        }
                        @Override
                        public void onFailure(Call<Integer> call, Throwable t) {
                            if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onFailure();
                        }
                    });
        }
    }


    /**
     * Receives the Integer result of an update, either from the local model or from the server.
     */
    public interface CallbacksUpdate {
        void onResponseUpdateProd(Integer result);
        void onFailure();
    }
    public static void update(CallbacksUpdate calls, String tokenApi, Product prod) {
        // The local update runs first for every token, but its return value is reported only in
        // demo mode.
        int result = prod.update();
        if(Objects.equals(tokenApi, "DEMO")) {
            calls.onResponseUpdateProd(result);
        } else {
            WeakReference<CallbacksUpdate> callbacksWeakReference = new WeakReference<>(calls);
            // Identifies the product on the server by prod.getId() and resends the title, code and
            // unit price; a 2xx reply's Integer body goes to onResponseUpdateProd.
            ProductService.retrofit.create(ProductService.class)
                    .update(tokenApi, prod.getId(), prod.getTitre(), prod.getCode(), prod.getPU())
                    .enqueue(new Callback<Integer>() {
                        @Override
                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                            if(callbacksWeakReference.get() != null && !response.isSuccessful())
                                callbacksWeakReference.get().onFailure();
                            else if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onResponseUpdateProd(response.body());
                        }
                        @Override
                        public void onFailure(Call<Integer> call, Throwable t) {
                            if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onFailure();
                        }
                    });
        }
    }


    public interface CallbacksByTitle {
        void onResponseProdByTitle(Product prod);
        void onFailure();
    }
    public static void getByTitle(CallbacksByTitle calls, String tokenApi, String title) {
        // Demo lookups read the local model, and the result is passed on as returned, without
        // checks.
        if(Objects.equals(tokenApi, "DEMO")) {
            Product prod = Product.getByTitle(title);
            calls.onResponseProdByTitle(prod);
        } else {
            WeakReference<CallbacksByTitle> callbacksWeakReference = new WeakReference<>(calls);
            ProductService.retrofit.create(ProductService.class)
                    .getByTitle(tokenApi, title)
                    .enqueue(new Callback<Product>() {
                        @Override
                        public void onResponse(Call<Product> call, Response<Product> response) {
                            if(callbacksWeakReference.get() != null && !response.isSuccessful())
                                callbacksWeakReference.get().onFailure();
                            else if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onResponseProdByTitle(response.body());
                        }
                        @Override
                        public void onFailure(Call<Product> call, Throwable t) {
                            if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onFailure();
                        }
                    });
        }
    }


    /**
     * Receives the titles as an array, from the model or decoded from a JSON array.
     */
    public interface CallbacksAllTitles {
        void onResponseAllTitles(String[] titles);
        void onFailure();
    }
    public static void allTitles(CallbacksAllTitles calls, String tokenApi) {
        if(Objects.equals(tokenApi, "DEMO")) {
            String[] tab = Product.getAllTitles();
            calls.onResponseAllTitles(tab);
        } else {
            // calBack plays the same role as callbacksWeakReference in the other methods.
            WeakReference<CallbacksAllTitles> calBack = new WeakReference<>(calls);
            ProductService.retrofit.create(ProductService.class)
                    .allTitles(tokenApi)
                    .enqueue(new Callback<String[]>() {
                        @Override
                        public void onResponse(Call<String[]> call, Response<String[]> response) {
                            if(calBack.get() != null && !response.isSuccessful())
                                calBack.get().onFailure();
                            else if(calBack.get() != null)
                                calBack.get().onResponseAllTitles(response.body());
                        }
                        @Override
                        public void onFailure(Call<String[]> call, Throwable t) {
                            if(calBack.get() != null)
                                calBack.get().onFailure();
                        }
                    });
        }
    }


    public interface CallbacksByCode {
        void onResponseProdByCode(Product prod);
        void onFailure();
    }
    /**
     * Same shape as getByTitle with code as the key: the local model for DEMO, the ProdByCode
     * endpoint otherwise.
     */
    public static void getByCode(CallbacksByCode calls, String tokenApi, String code) {
        if(Objects.equals(tokenApi, "DEMO")) {
            Product prod = Product.getByCode(code);
            calls.onResponseProdByCode(prod);
        } else {
            WeakReference<CallbacksByCode> callbacksWeakReference = new WeakReference<>(calls);
            ProductService.retrofit.create(ProductService.class)
                    .getByCode(tokenApi, code)
                    .enqueue(new Callback<Product>() {
                        @Override
                        public void onResponse(Call<Product> call, Response<Product> response) {
                            if(callbacksWeakReference.get() != null && !response.isSuccessful())
                                callbacksWeakReference.get().onFailure();
                            else if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onResponseProdByCode(response.body());
                        }
                        @Override
                        public void onFailure(Call<Product> call, Throwable t) {
                            if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onFailure();
                        }
                    });
        }
    }
}
