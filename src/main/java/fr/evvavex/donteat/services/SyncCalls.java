package fr.evvavex.donteat.services;

import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * File transfers for sync. Each method calls back once its transfer is over, whether it went
 * through, got an error status or failed on the network, so a caller waiting for the transfer
 * with last set to true always gets its signal.
 */
public class SyncCalls {
    public interface CallbacksUpload{ void onResponseSync(String type, String operation, Boolean last); }
    public interface CallbacksDownload{ void onResponseSync(String type, String operation, Boolean last); }


    /**
     * Sends the file as the multipart part "upload" under its own file name, plus a fixed name
     * part. The callback runs for any HTTP reply, error statuses included, and on a failure.
     */
    public static void uploadFile(CallbacksUpload cb, String type, File file, Boolean last) {
        // API
        final WeakReference<CallbacksUpload> callbacksWeakReference = new WeakReference<>(cb);

        SyncService syncService = SyncService.retrofit.create(SyncService.class);


        RequestBody requestFile =
                RequestBody.create(MediaType.parse("image/*"), file);

        MultipartBody.Part body =
                MultipartBody.Part.createFormData("upload", file.getName(), requestFile);

        RequestBody name =
                RequestBody.create(MediaType.parse("text/plain"), "upload_test");

        Call<ResponseBody> call = syncService.uploadFile(body, name);


        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(callbacksWeakReference.get() != null) {
                    callbacksWeakReference.get().onResponseSync(type, "up", last);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(callbacksWeakReference.get() != null) {
                    callbacksWeakReference.get().onResponseSync(type, "up", last);
                }
            }
        });
    }



    /**
     * Only the file name is sent, not its path; the reply body overwrites the local file.
     */
    public static void downloadFile(CallbacksDownload cb, String type, File file, Boolean last) {

        final WeakReference<CallbacksDownload> callbacksWeakReference = new WeakReference<>(cb);

        SyncService service = SyncService.retrofit.create(SyncService.class);
        Call<ResponseBody> call = service.downloadFile(file.getName());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    ResponseBody responseBody = response.body();

                    // Without a body nothing is written
                    if (responseBody != null) {
                        try {
                            inputStream = responseBody.byteStream();
                            outputStream = new FileOutputStream(file);

                            byte[] fileReader = new byte[4096];

                            // Retrofit on Android delivers onResponse on the main thread, and
                            // reading the body there is network I/O, which StrictMode would block.
                            // The relaxed policy stays in effect on that thread afterwards.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);

                            while (true) {

                                int read = inputStream.read(fileReader);

                                if (read == -1) {
                                    break;
                                } else {
                                    outputStream.write(fileReader, 0, read);
                                }

                            }
                            outputStream.flush();
                        } catch (IOException e) {
                            // A failed write leaves no partial file; the callback still runs
                            file.delete();
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    // Errors while closing the streams are ignored
                }
                // Runs whether or not anything was written, so the file may be missing.
                if(callbacksWeakReference.get() != null) {
                    callbacksWeakReference.get().onResponseSync(type, "down", last);
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(callbacksWeakReference.get() != null) {
                    callbacksWeakReference.get().onResponseSync(type, "down", last);
                }
            }
        });
    }
}
