/*
 * Sends the two review-related HTTP requests through HttpAsyncTask and loads review images,
 * caching each one in the app's private files directory under the last segment of its URL. Both
 * request methods build a parameter map with a fixed channelCode and the configured game code, put
 * the game token in a header, and pass the map and the caller's listener to execute, so results
 * arrive only through that listener. getBitmap decodes a cached file at once; otherwise
 * requestBitmap downloads it on a pool thread, or on a new thread when no pool exists.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

public class GameReviewNetwork {
    private static final String TAG = GameReviewNetwork.class.getName();

    /**
     * Sends a GET to urlString exactly as given, with no path appended; kitVersion is sent only by
     * this request.
     */
    public static void requestGoodReview(String urlString, String playerKey
            , String gameToken, String kitVersion, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "requestGoodReview");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlString, "GET");

        httpAsyncTask.addHeader("gameToken", gameToken);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("channelCode", "100");
        parameters.put("serviceCode", Configuration.getGameCode());
        parameters.put("userKey", playerKey);
        parameters.put("kitVersion", kitVersion);

        httpAsyncTask.execute(parameters, httpAsyncTaskListener);
    }

    /**
     * Unlike requestGoodReview, this appends "/v2/goodReview" to the base URL and uses POST
     * without kitVersion. For example, base "B" becomes "B/v2/goodReview".
     */
    public static void requestRewardGoodReview(String urlString, String playerKey
            , String gameToken, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        StringBuffer sb = new StringBuffer();
        sb.append(urlString).append("/v2/goodReview");
        Log.d(TAG, "requestRewardGoodReview");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(sb.toString(), "POST");

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("userKey", playerKey);
        parameters.put("channelCode", "100");
        parameters.put("serviceCode", Configuration.getGameCode());

        httpAsyncTask.addHeader("gameToken", gameToken);
        httpAsyncTask.execute(parameters, httpAsyncTaskListener);
    }

    public static void getBitmap(Context context, String urlString, GetBitmapListener listener) {
        // The cache name is everything after the last slash, so ".../img/bg.png" gives "bg.png".
        // With no slash, lastIndexOf returns -1 and the whole string is used. URLs that end in the
        // same name share one cached file.
        int index = urlString.lastIndexOf('/');
        String filename = urlString.substring(index + 1);
        File file = new File(context.getFilesDir(), filename);
        if (file.exists()) {
            // Runs on the caller's thread and calls the listener synchronously with code 0.
            // BitmapFactory returns null for an undecodable file, and the code is still 0.
            Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + filename);
            listener.onGet(0, bitmap);
        } else {
            requestBitmap(context, urlString, filename, file, listener);
        }
    }

    private static void requestBitmap(final Context context, final String urlString, final String filename, final File file
            , final GetBitmapListener listener) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                try {
                    // Writing to a separate "_temp" file keeps a partial download from appearing
                    // under the name that getBitmap tests with exists().
                    File tempFile = new File(context.getFilesDir(), filename + "_temp");
                    // If read or write throws, the streams are closed, and the listener gets -1
                    // with a null bitmap.
                    try (InputStream is = new URL(urlString).openStream();
                         OutputStream os = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[2048];
                        int readedBytes = 0;
                        // Copies in 2048-byte chunks until read returns -1 at end of stream. Only
                        // the readedBytes actually read are written, because the last chunk is
                        // usually shorter.
                        while ((readedBytes = is.read(buffer)) != -1) {
                            os.write(buffer, 0, readedBytes);
                        }
                    }
                    boolean isReaded = tempFile.canRead();
                    // The && short-circuit means renameTo is attempted only when the temp file is
                    // readable.
                    boolean isRenamed = isReaded && tempFile.renameTo(file);
                    if (isReaded && isRenamed) {
                        tempFile.delete();
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + filename);
                    listener.onGet(0, bitmap);
                } catch (IOException e) {
                    listener.onGet(-1, null);
                }
            }
        };

        // Here the listener is called on this background thread, not the thread that called
        // getBitmap.
        ThreadPoolExecutor threadPoolExecutor = ThreadPoolManager.getInstance().getThreadPool();
        if (threadPoolExecutor == null) {
            new Thread(command).start();
        } else {
            threadPoolExecutor.execute(command);
        }
    }

    /**
     * errorCode is 0 on both the cached and the downloaded path. It is -1, with a null bitmap,
     * when the download throws IOException.
     */
    public interface GetBitmapListener {
        void onGet(int errorCode, Bitmap bitmap);
    }
}
