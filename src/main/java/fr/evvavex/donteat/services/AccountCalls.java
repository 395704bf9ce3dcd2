/*
 * Runs each account request asynchronously through a Retrofit proxy built from AccountService and
 * reports the result through a small callback interface per request. Every method wraps its
 * callback in a WeakReference, enqueues the call, and later invokes either the success method with
 * the decoded body or onFailure. A non-2xx status and a transport or decoding error both end in
 * onFailure, so callers cannot tell them apart. Methods return at once, and results arrive only
 * later through the callback. If the callback object has been garbage-collected by then, the
 * result is dropped without notice.
 */
package fr.evvavex.donteat.services;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountCalls {

    /**
     * Receives the Integer decoded from a successful account lookup; onFailure carries no detail
     * about the cause.
     */
    public interface CallbacksGet {
        void onResponseGet(Integer id);
        void onFailure();
    }
    /**
     * The request goes out as get.php?m=Account&token=<tokenApi>, and the reply reaches calls only
     * if calls is still reachable when it arrives.
     */
    public static void get(CallbacksGet calls, String tokenApi) {
        // Holding the callback weakly means a pending request does not keep its caller alive; the
        // cost is that a collected caller gets no answer at all.
        WeakReference<CallbacksGet> callbacksWeakReference = new WeakReference<>(calls);
        // create() builds a fresh service proxy from the shared Retrofit instance on every call;
        // enqueue returns immediately and the request runs asynchronously.
        AccountService.retrofit.create(AccountService.class)
                .get(tokenApi)
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        // A 4xx or 5xx status goes to onFailure, and any 2xx passes
                        // response.body() on without a check. Each branch reads the weak reference
                        // again, so a callback collected between the checks is skipped.
                        if(callbacksWeakReference.get() != null && !response.isSuccessful())
                            callbacksWeakReference.get().onFailure();
                        else if(callbacksWeakReference.get() != null)
                            callbacksWeakReference.get().onResponseGet(response.body());
                    }
                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        if(callbacksWeakReference.get() != null)
                            callbacksWeakReference.get().onFailure();
                    }
                });
    }



    /**
     * Receives the token string the server returns for an email, password value and device id.
     */
    public interface CallbacksGetTokenCreated {
        void onResponseGetTokenCreated(String tokenApi);
        void onFailure();
    }
    /**
     * Sends email, crypt and deviceId as the email, pwd and device query parameters, then delivers
     * the returned string through onResponseGetTokenCreated.
     */
    public static void getTokenCreated(CallbacksGetTokenCreated calls,
                                       String email, String crypt, String deviceId) {
        WeakReference<CallbacksGetTokenCreated> callbacksWeakReference = new WeakReference<>(calls);
        AccountService.retrofit.create(AccountService.class)
                .getTokenCreated(email, crypt, deviceId)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if(callbacksWeakReference.get() != null && !response.isSuccessful())
                            callbacksWeakReference.get().onFailure();
                        else if(callbacksWeakReference.get() != null)
                            callbacksWeakReference.get().onResponseGetTokenCreated(response.body());
                    }
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        if(callbacksWeakReference.get() != null)
                            callbacksWeakReference.get().onFailure();
                    }
                });
    }


    /**
     * Receives the Boolean the server returns for the given email.
     */
    public interface CallbacksExists {
        void onResponseExists(Boolean exist);
        void onFailure();
    }
    /**
     * Only a 2xx reply reaches onResponseExists; any other status or a failed call reaches
     * onFailure.
     */
    public static void exists(CallbacksExists calls, String email) {
        WeakReference<CallbacksExists> callbacksWeakReference = new WeakReference<>(calls);
        AccountService.retrofit.create(AccountService.class)
                .exists(email)
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                        if(callbacksWeakReference.get() != null && !response.isSuccessful())
                            callbacksWeakReference.get().onFailure();
                        else if(callbacksWeakReference.get() != null)
                            callbacksWeakReference.get().onResponseExists(response.body());
                    }
                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {
                        if(callbacksWeakReference.get() != null)
                            callbacksWeakReference.get().onFailure();
                    }
                });
    }


    public interface CallbacksCreate {
        void onResponseCreate(String tokenApi);
        void onFailure();
    }
    /**
     * Sends the same three query parameters as getTokenCreated but with m=accountCreate, and hands
     * the returned string to onResponseCreate.
     */
    public static void create(CallbacksCreate calls, String email, String crypt, String deviceId) {
        WeakReference<CallbacksCreate> callbacksWeakReference = new WeakReference<>(calls);
        AccountService.retrofit.create(AccountService.class)
                .create(email, crypt, deviceId)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if(callbacksWeakReference.get() != null && !response.isSuccessful())
                            callbacksWeakReference.get().onFailure();
                        else if(callbacksWeakReference.get() != null)
                            callbacksWeakReference.get().onResponseCreate(response.body());
                    }
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        if(callbacksWeakReference.get() != null)
                            callbacksWeakReference.get().onFailure();
                    }
                });
    }



    /**
     * The success method takes no argument: the Integer body of the delete reply is not passed on,
     * only the fact that the status was 2xx.
     */
    public interface CallbacksDeleteToken {
        void onResponseDeleteToken();
        void onFailure();
    }
    public static void deleteToken(CallbacksDeleteToken calls, String tokenApi) {
        WeakReference<CallbacksDeleteToken> callbacksWeakReference = new WeakReference<>(calls);
        AccountService.retrofit.create(AccountService.class)
                .deleteToken(tokenApi)
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        if(callbacksWeakReference.get() != null && !response.isSuccessful())
                            callbacksWeakReference.get().onFailure();
                        else if(callbacksWeakReference.get() != null)
                            callbacksWeakReference.get().onResponseDeleteToken();
                    }
                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        if(callbacksWeakReference.get() != null)
                            callbacksWeakReference.get().onFailure();
                    }
                });
    }


    public interface CallbacksGetLastVersion {
        void onResponseGetLastVersion(String version);
        void onFailure();
    }
    /**
     * Needs no token and no arguments; the request is sent to plain get.php with no m parameter.
     */
    public static void getLastversion(CallbacksGetLastVersion calls) {
        WeakReference<CallbacksGetLastVersion> callbacksWeakReference = new WeakReference<>(calls);
        AccountService.retrofit.create(AccountService.class)
                .getLastVersion()
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if(callbacksWeakReference.get() != null && !response.isSuccessful())
                            callbacksWeakReference.get().onFailure();
                        else if(callbacksWeakReference.get() != null)
                            callbacksWeakReference.get().onResponseGetLastVersion(response.body());
                    }
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        if(callbacksWeakReference.get() != null)
                            callbacksWeakReference.get().onFailure();
                    }
                });
    }


}
