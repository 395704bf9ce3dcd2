/*
 * Declares the account endpoints as Retrofit GET requests on one shared client, whose base URL can
 * be overridden through the donteat.accountUrl system property.
 */
package fr.evvavex.donteat.services;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface AccountService {
    /**
     * An interface field is implicitly public static final, so this is built once when the
     * interface is initialized. Retrofit requires the base URL to end in a slash, so an override
     * without one fails here.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(System.getProperty("donteat.accountUrl", "https://api.example/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    @GET("get.php?m=Account")
    Call<Integer> get(@Query("token") String tokenApi);

    @GET("get.php?m=token")
    Call<String> getTokenCreated(@Query("email") String email,
                                 @Query("pwd") String crypt,
                                 @Query("device") String deviceId);

    @GET("get.php?m=existsEmail")
    Call<Boolean> exists(@Query("email") String email);

    @GET("get.php?m=accountCreate")
    Call<String> create(@Query("email") String email,
                        @Query("pwd") String crypt,
                        @Query("device") String deviceId);

    @GET("get.php?m=deleteToken")
    Call<Integer> deleteToken(@Query("token") String tokenApi);

    @GET("get.php")
    Call<String> getLastVersion();
}
