/*
 * Builds one shared OkHttp client, created lazily with a 20 MB disk cache in the download cache
 * directory, a 15-second connect timeout and no proxy, and builds requests on top of it.
 * buildRequest sets the first user agent and an empty cache control. The referer, cookie and
 * authenticated variants start from that request and add a Referer or Cookie header, or replace
 * the user agent. createClientWithListener derives per-download clients that report body read
 * progress, and classifyError maps IO failures to DownloadError codes.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.Context;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.DownloadError;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkClient {

    /**
     * Maximum size of the disk cache in bytes: 20 × 1024 × 1024 = 20,971,520.
     */
    private static int cacheSize = 20 * 1024 * 1024; // 20MB
    /**
     * Stays null until getOrCreateClient first runs, so getClient returns null before that call.
     */
    private static OkHttpClient client;

    public static OkHttpClient getClient() {
        return client;
    }

    private static Cache createCache(Context c) {
        File cache = MediaFileUtils.getCacheDownloadDir(c);
        return new Cache(cache, cacheSize);
    }

    /**
     * An empty builder carries no directives, so requests add no Cache-Control override of their
     * own.
     */
    private static CacheControl createCacheControl() {
        return new CacheControl.Builder().build();
    }

    public static OkHttpClient getOrCreateClient(Context c) {
        // Double-checked locking means only the first caller builds the client. The Context is
        // used only then, to find the cache directory, and contexts passed on later calls are
        // ignored.
        if (client == null) {
            synchronized (NetworkClient.class) {
                if (client == null) {
                    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                            .cache(createCache(c))
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .proxy(Proxy.NO_PROXY);
                    client = clientBuilder.build();
                }
            }
        }
        return client;
    }


    public static Request buildRequest(String url, Context context) {
        Request.Builder builder = new Request.Builder().cacheControl(NetworkClient.createCacheControl());
        builder.addHeader("User-Agent", AppPreferencesManager.getUserAgent1(context));
        builder.url(url);
        return builder.build();
    }

    public static OkHttpClient createClientWithListener(Context context, DownloadTask.ProgressListener listener) {
        // newBuilder copies the shared client's settings, cache and connection pool. The
        // interceptor is added only to this copy, so the shared client never wraps bodies.
        OkHttpClient.Builder builder = getOrCreateClient(context).newBuilder();
        builder.addInterceptor(new BodyWrappingInterceptor(listener));
        return builder.build();
    }

    public static void clearCache(Context c) {
        try {
            getOrCreateClient(c).cache().evictAll();
        } catch (IOException e) {
        }
    }

    /**
     * Checks run from most to least specific: timeout, then refused connection, then any other
     * IOException. Any other IOException gets CODE_1003 when its message, lowercased with
     * Locale.US, contains "cancel" or "close", e.g. "Socket closed" → CODE_1003, and CODE_1004
     * otherwise, including a null message.
     */
    public static int classifyError(IOException e) {
        if (e instanceof SocketTimeoutException) {
            return DownloadError.CODE_1001;
        }

        if (e instanceof ConnectException) {
            return DownloadError.CODE_1002;
        }

        if (e instanceof IOException) {
            if (e.getMessage() != null) {
                if (e.getMessage().toLowerCase(Locale.US).contains("cancel")
                        || e.getMessage().toLowerCase(Locale.US).contains("close")) {
                    return DownloadError.CODE_1003;
                }
            }
            return DownloadError.CODE_1004;
        }

        return -1;
    }

    public static Request buildTaggedRequest(String url, String tag, Context context) {
        Request.Builder builder = new Request.Builder().cacheControl(NetworkClient.createCacheControl());
        builder.addHeader("User-Agent", AppPreferencesManager.getUserAgent1(context));
        builder.addHeader("Referer", context.getString(R.string.instagram_home_canonical_url));
        builder.url(url);
        // The string is attached as the request tag, so it can be read back from the Request.
        builder.tag(tag);
        return builder.build();
    }

    public static Request buildRefererRequest(String url, Context context) {
        Request request = buildRequest(url, context);
        Request.Builder builder = request.newBuilder();
        builder.addHeader("Referer", context.getString(R.string.instagram_home_canonical_url));
        return builder.build();
    }

    public static Request buildAuthenticatedRequest(String url, Context context) {
        Request request = buildRequest(url, context);
        Request.Builder builder = request.newBuilder();
        // header() replaces the User-Agent that buildRequest set instead of adding a second value.
        // The Cookie header is added only when a login cookie string exists.
        builder.header("User-Agent", AppPreferencesManager.getUserAgent2(context));
        String cookie = InstagramUtils.getLoginCookies(context);
        if (cookie != null)
            builder.addHeader("Cookie", cookie);
        return builder.build();
    }

    public static Request buildCookieRequest(String url, Context context) {
        Request request = buildRequest(url, context);
        Request.Builder builder = request.newBuilder();
        String cookie = InstagramUtils.getLoginCookies(context);
        if (cookie != null)
            builder.addHeader("Cookie", cookie);
        return builder.build();
    }

    static class BodyWrappingInterceptor implements Interceptor {
        final DownloadTask.ProgressListener listener;

        BodyWrappingInterceptor(DownloadTask.ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            // Added with addInterceptor, so it sees the final response, including one served from
            // cache. It swaps that response's body for one that reports progress to the listener
            // as the caller reads it.
            okhttp3.Response response = chain.proceed(chain.request());
            Response.Builder builder = response.newBuilder();
            builder.body(new DownloadTask.ProgressResponseBody(response.body(), listener));
            return builder.build();
        }
    }
}
