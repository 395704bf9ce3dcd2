/*
 * Declares the stock endpoints as Retrofit methods on one shared Retrofit instance with Gson
 * conversion. Every operation, reads and writes alike, is a GET to get.php that selects the
 * operation with the "m" query value and passes the account as "t"; StockCalls builds a proxy from
 * this interface for each request.
 */
package fr.evvavex.donteat.services;

import fr.evvavex.donteat.models.Stock;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface StockService {
    /**
     * Interface fields are implicitly static and final, so this instance is built once, when the
     * interface is first used, and shared by all callers.
     */
    public static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("https://donteat.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    @GET("get.php?m=Stocks")
    Call<ArrayList<Stock>> getAllByAccount(@Query("t") String account);

    @GET("get.php?m=StocksByRangt")
    Call<ArrayList<Stock>> getAllByRangt(@Query("t") String account, @Query("id") int rangtId, @Query("o") String order);

    @GET("get.php?m=StocksExpired")
    Call<ArrayList<Stock>> getAllExpired(@Query("t") String account, @Query("nbdays") int nbdays);

    @GET("get.php?m=StockByProdAndRangt")
    Call<Stock> getByProdAndRangt(@Query("t") String account, @Query("rid") int rangtId, @Query("pid") int prodId);

    /**
     * Dates go out as the strings held by Stock, without formatting; the reply is parsed by Gson
     * into an Integer holding the new id.
     */
    @GET("get.php?m=stockCreate")
    Call<Integer> create(@Query("t") String account, @Query("pid") int prodId, @Query("rid") int rangtId, @Query("qty") int qty, @Query("datin") String dateIn, @Query("exp") String dateExp, @Query("purge") int purge);

    @GET("get.php?m=stockDelete")
    Call<Integer> delete(@Query("t") String account, @Query("id") int id);

    @GET("get.php?m=stockUpdate")
    Call<Integer> update(@Query("t") String account, @Query("id") int id, @Query("qty") int qty, @Query("datin") String dateIn, @Query("exp") String dateExp, @Query("purge") int purge);
}
