/*
 * Retrofit endpoints for moving files: a multipart POST for upload and a GET that returns the raw
 * body for download, built on their own Retrofit instance with the same base URL as StockService.
 */
package fr.evvavex.donteat.services;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

interface SyncService {
    public static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("https://donteat.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    @Multipart
    @POST("upload.php")
    Call<ResponseBody> uploadFile(@Part MultipartBody.Part file, @Part("name") RequestBody name);

    /**
     * Returning ResponseBody leaves the bytes unconverted, so the caller reads them as a stream;
     * the name is sent as the "imagename" query parameter.
     */
    @GET("getimage.php")
    Call<ResponseBody> downloadFile(@Query("imagename") String name);
}
