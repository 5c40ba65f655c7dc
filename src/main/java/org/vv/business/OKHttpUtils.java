package org.vv.business;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Small-file downloads over one shared OkHttpClient. A download that fails leaves no file behind,
 * because a file that exists is played as cached.
 */
public class OKHttpUtils {

    public interface OnDownloadSmallListener {
        void onDownloadSuccess();

        void onDownloadFailed();
    }

    private static final OKHttpUtils INSTANCE = new OKHttpUtils();

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static OKHttpUtils get() {
        return INSTANCE;
    }

    /**
     * Blocks until the download ends.
     * @return true when a 2xx body was saved to the file
     */
    public boolean downloadSmallFileSynchronous(String url, File file) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return save(response, file);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads on OkHttp's threads; the listener is called on the main thread.
     */
    public void downloadSmallFileAsynchronous(String url, File file, OnDownloadSmallListener listener) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(listener::onDownloadFailed);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean saved;
                try (Response r = response) {
                    saved = save(r, file);
                } catch (IOException e) {
                    saved = false;
                }
                mainHandler.post(saved ? listener::onDownloadSuccess : listener::onDownloadFailed);
            }
        });
    }

    /** Saves a 2xx body to the file; a body cut off midway leaves no file. */
    private boolean save(Response response, File file) throws IOException {
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            return false;
        }
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return true;
    }
}
