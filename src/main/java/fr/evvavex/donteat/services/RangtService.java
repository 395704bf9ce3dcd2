/*
 * Declares the Rangt endpoints as Retrofit GET requests on one fixed base URL, each sending the
 * account token as t.
 */
package fr.evvavex.donteat.services;

import fr.evvavex.donteat.models.Rangt;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface RangtService {
    /**
     * Built once when the interface is initialized; each RangtCalls method creates a proxy from
     * it.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("https://api.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    @GET("get.php?m=Rangts")
    Call<ArrayList<Rangt>> getAllByAccount(@Query("t") String tokenApi);

    @GET("get.php?m=RangtsImage")
    Call<ArrayList<Rangt>> getAllImagesByAccount(@Query("t") String tokenApi);

    /**
     * purge is an int, so callers encode booleans as 1 or 0, for example
     * get.php?m=rangtCreate&t=abc&title=X&purge=1.
     */
    @GET("get.php?m=rangtCreate")
    Call<Integer> create(@Query("t") String tokenApi,
                         @Query("title") String titre,
                         @Query("purge") int purge);

    @GET("get.php?m=rangtUpdate")
    Call<Integer> update(@Query("t") String tokenApi,
                         @Query("id") int rangtId,
                         @Query("title") String titre,
                         @Query("purge") int purge);

    @GET("get.php?m=RangtByTitle")
    Call<Rangt> getByTitle(@Query("t") String tokenApi,
                           @Query("title") String titre);

    /**
     * Identifies the record by id alone; no title or purge is sent.
     */
    @GET("get.php?m=rangtDelete")
    Call<Integer> delete(@Query("t") String tokenApi,
                         @Query("id") int id);
}
