/*
 * Downloads one media item of a post into the external cache with OkHttp and reports progress,
 * success or a classified error. The constructor builds the client, tagged request and Call up
 * front and names the target file. start() enqueues the call. ResponseCallback maps HTTP failures
 * to error codes, or hands success to writeResponse, which streams the body to disk. Progress
 * flows from the listener given to the client into ProgressReporter, which throttles updates to
 * the notification, a DownloadingActivity handler and the callback. Errors go through reportError
 * to the main thread. The static downloadIfMissing is a separate cache-or-fetch path for profile
 * pictures.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.DownloadError;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaFile;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.widget.DownloadNotification;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class DownloadTask {
  public MediaFile item;
  public Context context;
  public boolean quiet = false;
  public int requestId;
  /**
   * The status is -1 until finished, then 1 once the file is written, or 2 as soon as any error is
   * reported.
   */
  public int status = -1;
  public DownloadNotification notification;
  /**
   * Milliseconds of the last progress report, used to throttle reports to about one every 200 ms.
   */
  public long lastProgressUpdate;
  public DownloadCallback callback;
  /**
   * Handed to the client in the constructor, so the reporter receives byte counts for this task's
   * call.
   */
  final ProgressListener progressListener = new ProgressReporter();

  private OkHttpClient httpClient;
  private String url;
  private Request request;
  /**
   * Created once in the constructor. An OkHttp Call can run only once, so start() may be called at
   * most once per task.
   */
  public Call call;

  public DownloadTask(
      Context context,
      Post post,
      MediaFile item,
      int mediaIndex,
      boolean quiet,
      DownloadCallback callback) {
    this.context = context;
    this.url = item.getUrl();
    // The low 32 bits of nanoTime, possibly negative. The value serves as the notification id, the
    // request tag and the id passed in progress updates.
    requestId = (int) System.nanoTime();

    notification = new DownloadNotification(context, requestId);

    httpClient = NetworkClient.createClientWithListener(context, progressListener);
    request = NetworkClient.buildTaggedRequest(url, String.valueOf(requestId), context);
    call = httpClient.newCall(request);
    this.item = item;
    this.quiet = quiet;
    this.callback = callback;
    item.setNotificationId(requestId);
    String extension = "jpg";
    if (item.isVideo) {
      extension = "mp4";
    }
    // The name is username~type~code~position.extension with a 1-based position. For example,
    // mediaIndex 1 of a video gives "...~2.mp4".
    item.file =
        new File(
            context.getExternalCacheDir().getPath(),
            post.username
                + "~"
                + post.type
                + "~"
                + post.code
                + "~"
                + (mediaIndex + 1)
                + "."
                + extension);
  }

  /**
   * The cache check is by file name alone. An existing file calls onFileReady right away on the
   * caller's thread; otherwise the callback fires later on an OkHttp thread.
   */
  public static void downloadIfMissing(
      Context context, String name, String url, CacheCallback callback) {
    File dir = MediaFileUtils.getProfilePicsDir(context);
    if (!dir.exists()) {
      //noinspection ResultOfMethodCallIgnored
      dir.mkdir();
    }
    File file = new File(dir, name);

    if (file.exists()) {
      callback.onFileReady();
    } else {
      OkHttpClient client = NetworkClient.getOrCreateClient(context);
      Request request = NetworkClient.buildRefererRequest(url, context);

      client.newCall(request).enqueue(new FileDownloadCallback(callback, file));
    }
  }

  /**
   * Runs on the OkHttp callback thread, and onSuccess is called there too. Failures, by contrast,
   * are posted to the main looper by reportError.
   */
  public void writeResponse(Response response) {
    try {
      try (ResponseBody body = response.body();
          BufferedSink sink = Okio.buffer(Okio.sink(item.file))) {
        sink.writeAll(body.source());
      }

      // Quiet tasks leave the notification untouched.
      if (!quiet) {
        notification.cancelNotification();
      }

      // The status is set before onSuccess, so the callback already sees 1.
      status = 1;
      callback.onSuccess();
    } catch (IOException e) {
      reportError(
          NetworkClient.classifyError(e),
          e,
          e.getMessage()
      );
    }
  }

  /**
   * The status changes immediately on the calling thread, while onFailure runs later on the main
   * thread. Only codes 1004, 2003 and 2004 go to Crashlytics. HTTP errors carry no exception, so a
   * Throwable such as "status code: 503" is recorded instead.
   */
  public void reportError(int errorCode, Exception exception, String message) {
    status = 2;
    new Handler(Looper.getMainLooper()).post(new ErrorRunnable(errorCode, exception, message));
    if (errorCode == DownloadError.CODE_1004
            || errorCode == DownloadError.CODE_2003
            || errorCode == DownloadError.CODE_2004) {
      if (exception != null) {
        FirebaseCrashlytics.getInstance().recordException(exception);
      } else {
        FirebaseCrashlytics.getInstance()
            .recordException(new Throwable("status code: " + message));
      }
    }
  }

  public void start() {
    call.enqueue(new ResponseCallback());
  }

  /**
   * onFileReady may run synchronously or on an OkHttp thread, depending on whether the file was
   * cached.
   */
  interface CacheCallback {
    void onFileReady();
    void onFailed();
  }

  public interface DownloadCallback {
    void onFailure(DownloadError error);
    void onSuccess();
    void onProgressUpdate(int percent, int requestId);
  }

  interface ProgressListener {
    void onProgress(long bytesRead, long contentLength, boolean done);
  }

  static class FileDownloadCallback implements Callback {
    final File file;
    final CacheCallback listener;

    FileDownloadCallback(CacheCallback listener, File file) {
      this.listener = listener;
      this.file = file;
    }

    @Override
    public void onFailure(Call call, IOException e) {
      listener.onFailed();
    }

    @Override
    public void onResponse(Call call, Response response) {
      // On a non-2xx response the body is closed and no file is created, so a later call retries.
      if (response.isSuccessful()) {
        try {
          try (ResponseBody responseBody = response.body();
              BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(responseBody.source());
          }
          listener.onFileReady();
        } catch (IOException e) {
          // A partial file would pass the existence check of later calls.
          //noinspection ResultOfMethodCallIgnored
          file.delete();
          listener.onFailed();
        }
      } else {
        response.close();
        listener.onFailed();
      }
    }
  }

  public static class ProgressResponseBody extends ResponseBody {
    public final ResponseBody responseBody;
    public final ProgressListener listener;
    private BufferedSource bufferedSource;

    ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
      this.responseBody = responseBody;
      this.listener = listener;
    }

    @Override
    public MediaType contentType() {
      return responseBody.contentType();
    }

    @Override
    public long contentLength() {
      return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
      // The source is wrapped lazily and once, so repeated source() calls share one buffer and one
      // running byte count.
      if (bufferedSource == null) {
        bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
      }
      return bufferedSource;
    }

    private Source wrapSource(Source source) {
      return new ProgressSource(source);
    }

    class ProgressSource extends ForwardingSource {
      long totalBytesRead = 0L;

      ProgressSource(Source delegate) {
        super(delegate);
      }

      @Override
      public long read(Buffer sink, long byteCount) throws IOException {
        long bytesRead = super.read(sink, byteCount);
        // read() returns the number of bytes read, or -1 if this source is exhausted.
        int notExhausted = bytesRead != -1 ? 1 : 0;
        // For a 1000-byte body read as 400, 600 and then -1, the listener gets (400, false),
        // (1000, false) and finally (1000, true), so the total is unchanged on the done call.
        totalBytesRead += notExhausted != 0 ? bytesRead : 0;
        listener.onProgress(totalBytesRead, responseBody.contentLength(), notExhausted == 0);
        return bytesRead;
      }
    }
  }

  /**
   * Runs on the main looper and wraps the specific code as detail under category CODE_2.
   */
  class ErrorRunnable implements Runnable {
    private final int errorCode;
    private final Exception exception;
    private final String message;

    ErrorRunnable(int errorCode, Exception exception, String message) {
      this.errorCode = errorCode;
      this.exception = exception;
      this.message = message;
    }

    @Override
    public void run() {
      if (!quiet) {
        notification.cancelNotification();
      }
      callback.onFailure(new DownloadError(
          DownloadError.CODE_2, errorCode, exception, message));
    }
  }

  class ProgressReporter implements ProgressListener {

    @Override
    public void onProgress(long bytesRead, long contentLength, boolean done) {
      // No progress is shown for bodies of unknown length (-1) or on the final done call.
      if (done || contentLength == -1) return;
      // Integer percent, for example 250 of 1000 bytes gives 25.
      long progress = (bytesRead * 100 / contentLength);
      if (!quiet) {
        int percent = (int) progress;
        // Updates pass at most once per 200 ms, but 100 always passes so completion is never
        // dropped.
        if (System.currentTimeMillis() - lastProgressUpdate > 200 || percent == 100) {
          notification.updateProgress(percent, item.file);
          lastProgressUpdate = System.currentTimeMillis();
          if (context instanceof DownloadingActivity) {
            Message msg = Message.obtain();
            // Message 11 carries the percent, request id and file path. It is sent only when the
            // task was built with a DownloadingActivity as its context.
            msg.what = 11;
            msg.arg1 = percent;
            msg.arg2 = requestId;
            msg.obj = item.file.getPath();
            ((DownloadingActivity) context).handler.sendMessage(msg);
          }
          callback.onProgressUpdate(percent, requestId);
        }
      }
    }
  }

  class ResponseCallback implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {
      reportError(
          NetworkClient.classifyError(e),
          e,
          e.getMessage()
      );
    }

    @Override
    public void onResponse(Call call, Response response) {
      if (response.isSuccessful()) {
        writeResponse(response);
      } else {
        // Codes map as 404→2001, 429→2002, any 5xx→2003, and every other non-2xx code (for example
        // 403)→2004.
        int errorCode;
        if (response.code() == 404) {
          errorCode = DownloadError.CODE_2001;
        } else if (response.code() == 429) {
          errorCode = DownloadError.CODE_2002;
        } else if (response.code() >= 500) {
          errorCode = DownloadError.CODE_2003;
        } else {
          errorCode = DownloadError.CODE_2004;
        }

        // Closing releases the connection. response.code() stays readable afterwards for the
        // message.
        response.close();
        reportError(errorCode, null, String.valueOf(response.code()));
      }
    }
  }
}
