/*
 * Declares the product endpoints as Retrofit GET requests against one fixed base URL, each
 * identifying the account with the t query parameter.
 */
package fr.evvavex.donteat.services;

import fr.evvavex.donteat.models.Product;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface ProductService {
    /**
     * Built once when the interface is initialized and shared by every proxy that ProductCalls
     * creates.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("https://api.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    @GET("get.php?m=Prods")
    Call<ArrayList<Product>> getAllByAccount(@Query("t") String tokenApi);

    @GET("get.php?m=ProdsImage")
    Call<ArrayList<Product>> getAllImagesByAccount(@Query("t") String tokenApi);

    @GET("get.php?m=prodCreate")
    Call<Integer> create(@Query("t") String tokenApi,
                         @Query("title") String title,
                         @Query("code") String code,
                         @Query("pu") Double pu);

    /**
     * The id is a primitive int and is always sent, for example
     * get.php?m=prodUpdate&t=abc&id=7&title=...&code=...&pu=....
     */
    @GET("get.php?m=prodUpdate")
    Call<Integer> update(@Query("t") String tokenApi,
                         @Query("id") int idProd,
                         @Query("title") String title,
                         @Query("code") String code,
                         @Query("pu") Double pu);

    @GET("get.php?m=ProdByTitle")
    Call<Product> getByTitle(@Query("t") String tokenApi, @Query("title") String title);


    /**
     * Gson decodes the JSON array in the reply directly into String[].
     */
    @GET("get.php?m=ProdsTitles")
    Call<String[]> allTitles(@Query("t") String tokenApi);


    @GET("get.php?m=ProdByCode")
    Call<Product> getByCode(@Query("t") String tokenApi, @Query("code") String code);
}
