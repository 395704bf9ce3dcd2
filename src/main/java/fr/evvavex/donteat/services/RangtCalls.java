/*
 * Runs Rangt requests for an account and reports results through one callback interface per
 * request. With the token "DEMO", most methods answer synchronously from the local Rangt model.
 * Any other token enqueues a RangtService call, with the callback held weakly. create, delete and
 * update change the local model first, whatever the token. Only getAllByAccount passes a failure
 * cause to its caller: an HttpException for a non-2xx status, or the Throwable from Retrofit. The
 * other failure callbacks take no argument.
 */
package fr.evvavex.donteat.services;

import fr.evvavex.donteat.models.Rangt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class RangtCalls {


    /**
     * The failure method here receives the cause, so callers can tell an HTTP status from a
     * transport or decoding error.
     */
    public interface CallbacksAll {
        void onResponseAllRangt(ArrayList<Rangt> rangs);
        void onFailureAllRangt(Throwable throwable);
    }
    /**
     * In demo mode returns the locally stored entries, or the demo set when none are stored;
     * otherwise fetches them from the server.
     */
    public static void getAllByAccount(CallbacksAll calls, String tokenApi) {
        if (Objects.equals(tokenApi, "DEMO")) {
            ArrayList<Rangt> rangts = Rangt.getAll();
            // Example: 0 stored entries gives Rangt.getDemo(), while 2 stored entries gives those
            // 2 unchanged.
            calls.onResponseAllRangt(rangts.size() == 0 ? Rangt.getDemo() : rangts);
        } else {
            WeakReference<CallbacksAll> callbacksWeakReference = new WeakReference<>(calls);
            RangtService.retrofit.create(RangtService.class)
                    .getAllByAccount(tokenApi)
                    .enqueue(new Callback<ArrayList<Rangt>>() {
                        @Override
                        public void onResponse(Call<ArrayList<Rangt>> call, Response<ArrayList<Rangt>> response) {
                            // A non-2xx reply is wrapped in an HttpException built from the
                            // response, which carries its status code and message; a 2xx passes
                            // the decoded list on.
                            if (callbacksWeakReference.get() != null && !response.isSuccessful())
                                callbacksWeakReference.get().onFailureAllRangt(new HttpException(response));
                            else if (callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onResponseAllRangt(response.body());
                        }

                        @Override
                        public void onFailure(Call<ArrayList<Rangt>> call, Throwable t) {
                            if (callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onFailureAllRangt(t);
                        }
                    });
        }
    }

    public interface CallbacksAllImages {
        void onResponseAllRangtsImage(ArrayList<Rangt> prods);
        void onFailure();
    }
    /**
     * With the DEMO token nothing is sent and neither callback method runs.
     */
    public static void getAllImagesByAccount(CallbacksAllImages calls, String tokenApi) {
        if(!Objects.equals(tokenApi, "DEMO")) {
            WeakReference<CallbacksAllImages> callbacksWeakReference = new WeakReference<>(calls);
            RangtService.retrofit.create(RangtService.class)
                    .getAllImagesByAccount(tokenApi)
                    .enqueue(new Callback<ArrayList<Rangt>>() {
                        @Override
                        public void onResponse(Call<ArrayList<Rangt>> call, Response<ArrayList<Rangt>> response) {
                            if(callbacksWeakReference.get() != null && !response.isSuccessful())
                                callbacksWeakReference.get().onFailure();
                            else if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onResponseAllRangtsImage(response.body());
                        }
                        @Override
                        public void onFailure(Call<ArrayList<Rangt>> call, Throwable t) {
                            if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onFailure();
                        }
                    });
        }
    }


    public interface CallbacksCreate {
        void onResponseCreateRangt(Integer rangId);
        void onFailure();
    }
    /**
     * Reports the locally created id in demo mode, and the id in the server's reply otherwise.
     */
    public static void create(CallbacksCreate calls, String tokenApi, Rangt rang) {
        // Runs before the token check, so the local record exists even when the server call later
        // fails.
        int rangId = rang.create();
        if(Objects.equals(tokenApi, "DEMO")) {
            calls.onResponseCreateRangt(rangId);
        } else {
            WeakReference<CallbacksCreate> callbacksWeakReference = new WeakReference<>(calls);
            // The boolean from getPurg() is sent as 1 or 0, so true gives purge=1 in the query.
            RangtService.retrofit.create(RangtService.class)
                    .create(tokenApi, rang.getTitre(), rang.getPurg() ? 1 : 0)
                    .enqueue(new Callback<Integer>() {
                        @Override
                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                            if(callbacksWeakReference.get() != null && !response.isSuccessful())
                                callbacksWeakReference.get().onFailure();
                            else if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onResponseCreateRangt(response.body());
                        }
                        @Override
                        public void onFailure(Call<Integer> call, Throwable t) {
                            if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onFailure();
                        }
                    });
        }
    }


    public interface CallbacksDelete {
        void onResponseDeleteRangt();
        void onFailure();
    }
    public static void delete(CallbacksDelete calls, String tokenApi, Rangt rang) {
        // The local record is removed before the token is checked, and that removal stays in place
        // if the server call then fails.
        rang.delete();
        if(Objects.equals(tokenApi, "DEMO")) {
            calls.onResponseDeleteRangt();
        } else {
            WeakReference<CallbacksDelete> callbacksWeakReference = new WeakReference<>(calls);
            RangtService.retrofit.create(RangtService.class)
                    .delete(tokenApi, rang.getId())
                    .enqueue(new Callback<Integer>() {
                        @Override
                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                            if(callbacksWeakReference.get() != null && !response.isSuccessful())
                                callbacksWeakReference.get().onFailure();
                            else if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onResponseDeleteRangt();
                        }
                        @Override
                        public void onFailure(Call<Integer> call, Throwable t) {
                            if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onFailure();
                        }
                    });
        }
    }


    public interface CallbacksUpdate {
        void onResponseUpdateRangt();
        void onFailure();
    }
    public static void update(CallbacksUpdate calls, String tokenApi, Rangt rang) {
        // Applied locally first for every token; its return value is not passed on, since
        // onResponseUpdateRangt takes no argument.
        rang.update();
        if(Objects.equals(tokenApi, "DEMO")) {
            calls.onResponseUpdateRangt();
        } else {
            WeakReference<CallbacksUpdate> callbacksWeakReference = new WeakReference<>(calls);
            // The record is identified by rang.getId(), and purge uses the same 1/0 encoding as
            // create.
            RangtService.retrofit.create(RangtService.class)
                    .update(tokenApi, rang.getId(), rang.getTitre(), rang.getPurg() ? 1 : 0)
                    .enqueue(new Callback<Integer>() {
                        @Override
                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                            if(callbacksWeakReference.get() != null && !response.isSuccessful())
                                callbacksWeakReference.get().onFailure();
                            else if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onResponseUpdateRangt();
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
        void onResponseRangtByTitle(Rangt rang);
        void onFailure();
    }
    /**
     * Demo lookups pass the local model's result straight through; other tokens query
     * RangtByTitle.
     */
    public static void getByTitle(CallbacksByTitle calls, String tokenApi, String title) {
        if(Objects.equals(tokenApi, "DEMO")) {
            Rangt rang = Rangt.getByTitle(title);
            calls.onResponseRangtByTitle(rang);
        } else {
            WeakReference<CallbacksByTitle> callbacksWeakReference = new WeakReference<>(calls);
            RangtService.retrofit.create(RangtService.class)
                    .getByTitle(tokenApi, title)
                    .enqueue(new Callback<Rangt>() {
                        @Override
                        public void onResponse(Call<Rangt> call, Response<Rangt> response) {
                            if(callbacksWeakReference.get() != null && !response.isSuccessful())
                                callbacksWeakReference.get().onFailure();
                            else if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onResponseRangtByTitle(response.body());
                        }
                        @Override
                        public void onFailure(Call<Rangt> call, Throwable t) {
                            if(callbacksWeakReference.get() != null)
                                callbacksWeakReference.get().onFailure();
                        }
                    });
        }
    }
}
