/*
 * Turns a post, TV, reel or story URL into saved media files and reports each outcome to the user
 * and to analytics. The constructor parses the URL once. start then runs the fetch here, in
 * DownloadService, or hands it to DownloadingActivity. Each fetch enqueues an OkHttp call whose
 * callback parses the reply into a Post. onPostParsed passes that Post on to startDownloads, which
 * runs one DownloadTask per file; every task callback re-enters completeDownload, which saves the
 * files once all of them are done. Errors from requests, replies and parsers all end in
 * reportError. The fields downloadItems, resultHandled, errorReported, retried and retryScheduled
 * are shared by these steps and are never reset, so each instance handles one URL.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppDatabase;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AccountUpdater;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.DownloadError;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaFile;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.InstaUrl;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.service.DownloadService;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PostDownloader {
    /**
     * The URL exactly as passed in. It is forwarded unchanged to DownloadingActivity,
     * DownloadService and the retry notification, while requests and service bookkeeping use
     * targetUrl from the parsed instaUrl.
     */
    private String url;
    /**
     * Compared against the quick-repost string resources to choose repost behaviour; it is also
     * logged in analytics bundles and forwarded as an intent extra.
     */
    private String source;
    /**
     * Read by its runtime type throughout: DownloadingActivity gets handler messages,
     * DownloadService gets URL removal and the new-task flag, and any other context gets toasts.
     */
    public Context context;
    /**
     * Chooses in start between the checked path through startDownload and a direct call to
     * fetchMedia.
     */
    private boolean immediate;
    /**
     * Set the first time a reel's empty 404 reply schedules RetryTask, so a second such reply on
     * this instance goes on to be reported as an error.
     */
    private boolean retryScheduled = false;
    /**
     * Limits the story fallback through fetchUsernameInfo to one attempt per instance.
     */
    public boolean retried = false;
    public FirebaseAnalytics analytics;
    public long startTime;
    public String pageType;
    /**
     * Result of InstaUrl.parse; the class reads its urlType, fullUrl, downloadUrl, isPrivate and
     * isLoggedIn fields.
     */
    public InstaUrl instaUrl;
    public String targetUrl;

    /**
     * Filled by startDownloads in file order, so entry i tracks post file i; completeDownload
     * reads each entry's status by that index.
     */
    public ArrayList<DownloadTask> downloadItems = new ArrayList<>();
    /**
     * Set by the first DownloadTask failure so that later failures of sibling tasks do not run
     * completeDownload again.
     */
    public boolean resultHandled = false;
    /**
     * Set once reportError has run, so a parser's null result after its own report is not
     * reported again.
     */
    private boolean errorReported = false;
    /**
     * Holds the most recent call enqueued by fetchMedia, fetchByProfileId or fetchByMediaId; the
     * username and reels requests of the story fallback are not stored here.
     */
    public Call call;


    /**
     * Does no network work; it only parses the URL and records state, so nothing is fetched until
     * start is called.
     */
    public PostDownloader(String url, Context context, String source, boolean immediate) {
        this.url = url;
        this.source = source;
        this.context = context;
        this.immediate = immediate;
        // pageType and targetUrl are fixed here from the parsed URL, and every later branch reads
        // them.
        instaUrl = InstaUrl.parse(url, context);
        pageType = instaUrl.urlType;
        targetUrl = instaUrl.fullUrl;
        analytics = FirebaseAnalytics.getInstance(context);
        // startTime is later handed to ShareIntents.dispatchShare for quick reposts.
        startTime = System.currentTimeMillis();
    }

    /**
     * With immediate set, the network, login and in-situ checks of startDownload run first and may
     * hand the URL to DownloadingActivity or DownloadService; otherwise fetchMedia runs at once in
     * the current context.
     */
    public void start() {
        if (immediate) {
            startDownload();
        } else {
            fetchMedia();
        }
    }

    /**
     * Decides where the fetch runs. Without a network connection it only shows a toast. When login
     * is needed it opens the login browser. Otherwise the request is made here, inside
     * DownloadService, or in DownloadingActivity, depending on the source, the in-situ preference
     * and the Android version.
     */
    private void startDownload() {
        int systemVersion = Build.VERSION.SDK_INT;
        // The network check comes first, so no login browser, activity or service is started while
        // offline.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.message_no_network_connection), Toast.LENGTH_LONG).show();
            return;
        }
        final boolean isLoggedIn = InstagramUtils.isLoggedIn(context);
        boolean needLogin = true;
        // For posts, TV and reels, login is needed only for a private URL while logged out; for
        // every other type it is needed whenever logged out. A public reel while logged out gives
        // false, a story while logged out gives true.
        if (pageType.equals(InstaUrl.TYPE_POST) || pageType.equals(InstaUrl.TYPE_TV) || pageType.equals(InstaUrl.TYPE_REEL)) {
            needLogin = instaUrl.isPrivate && !isLoggedIn;
        } else {
            if (isLoggedIn)
                needLogin = false;
        }
        // The quick-repost source never opens DownloadingActivity; once login is settled it always
        // fetches in place or through the service.
        if (source.equals(context.getString(R.string.source_quick_repost))) {
            if (needLogin) {
                onLoginFallback(targetUrl, true);
                openLoginBrowser(targetUrl,true);
            } else {
                // use a foreground service to fetch the download link
                if (systemVersion < Build.VERSION_CODES.O) {
                    fetchMedia();
                } else {
                    // start a service to start the download inside
                    if (context instanceof DownloadService) {
                        fetchMedia();
                    }else {
                        startDownloadService();
                    }
                }
            }
        } else {
            // Without in-situ downloading the work moves to DownloadingActivity, which receives
            // the raw url and the source as extras.
            if (!AppPreferencesManager.isInSituDownload(context)) {
                if (needLogin) {
                    onLoginFallback(targetUrl, true);
                    openLoginBrowser(targetUrl,true);
                } else {
                    // FLAG_ACTIVITY_CLEAR_TOP clears any activities stacked above an existing
                    // DownloadingActivity in the task instead of adding another copy on top.
                    final Intent startIntent = new Intent(context, DownloadingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startIntent.putExtra("url", url).putExtra("download_source", source);
                    context.startActivity(startIntent);
                }
            } else {
                // In-situ downloading follows the same version and service rules as the
                // quick-repost branch.
                if (needLogin) {
                    onLoginFallback(targetUrl, true);
                    openLoginBrowser(targetUrl,true);
                } else {
                    if (systemVersion < Build.VERSION_CODES.O) {
                        fetchMedia();
                    } else {
                        // start a service to start the download inside
                        if (context instanceof DownloadService) {
                            fetchMedia();
                        }else {
                            startDownloadService();
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts, TV and reels are fetched from instaUrl.downloadUrl and need login only when private.
     * Stories and other types always need login and go through the media-info endpoint.
     */
    private void fetchMedia() {
        final boolean isLoggedIn = InstagramUtils.isLoggedIn(context);
        if (pageType.equals(InstaUrl.TYPE_POST) || pageType.equals(InstaUrl.TYPE_TV) || pageType.equals(InstaUrl.TYPE_REEL)) {
            if (instaUrl.isPrivate && !isLoggedIn) {
                onLoginFallback(targetUrl, true);
                openLoginBrowser(targetUrl,true);
            } else {
                showStartToast();
                // The same flag picks the request builder and becomes
                // PageResponseCallback.withAuthHeaders. With it set, a login redirect is not checked
                // and HTML replies become errors 3007 to 3009 instead of being parsed.
                final boolean canAddAuthHeaders = instaUrl.isLoggedIn;
                final String endpoint = instaUrl.downloadUrl;
                final OkHttpClient okHttpClient = NetworkClient.getOrCreateClient(context);
                final Request request = canAddAuthHeaders
                                        ? NetworkClient.buildAuthenticatedRequest(endpoint,context)
                                        : NetworkClient.buildCookieRequest(endpoint,context);
                // The response arrives later on an OkHttp background thread, so every callback
                // below runs off the main thread.
                call = okHttpClient.newCall(request);
                call.enqueue(new PageResponseCallback(canAddAuthHeaders));
                // The download event is logged as soon as the request is enqueued, before any
                // reply arrives.
                AnalyticsHelper.logDownloadEvent(analytics, source, pageType, context);
            }
        } else {
            // This branch does not consult instaUrl.isPrivate; only the login state matters.
            if (!isLoggedIn) {
                onLoginFallback(targetUrl, true);
                openLoginBrowser(targetUrl,true);
            } else {
                // Stories take their id from the URL with getStoryMediaId. Other types use
                // getStoryMediaIdPrefix.
                if (pageType.equals(InstaUrl.TYPE_STORY)) {
                    showStartToast();
                    fetchByProfileId();
                    AnalyticsHelper.logDownloadEvent(analytics, source, pageType, context);
                } else {
                    showStartToast();
                    fetchByMediaId();
                    AnalyticsHelper.logDownloadEvent(analytics, source, pageType, context);
                }
            }
        }
    }

    /**
     * Used for TYPE_STORY. Takes the media id from the full URL with getStoryMediaId and requests
     * the media-info URL for it; MediaInfoCallback keeps the same id, which parseSingleStory then
     * uses as the post code.
     */
    private void fetchByProfileId() {
        String pk = InstagramUtils.getStoryMediaId(instaUrl.fullUrl);
        final String url = context.getString(R.string.media_id_media_info_url, pk);
        final Request request = NetworkClient.buildAuthenticatedRequest(url,context);
        final OkHttpClient okHttpClient = NetworkClient.getOrCreateClient(context);
        call = okHttpClient
                .newCall(request);
        call.enqueue(new MediaInfoCallback(pk));
    }

    /**
     * Used for the non-story types served by the media-info endpoint. The id comes from
     * getStoryMediaIdPrefix on targetUrl, and parseSingleStory combines it with the story key and
     * the user id to form the code.
     */
    private void fetchByMediaId() {
        final String pk = InstagramUtils.getStoryMediaIdPrefix(targetUrl);
        final String url = context.getString(R.string.media_id_media_info_url, pk);
        final Request request = NetworkClient.buildAuthenticatedRequest(url,context);
        final OkHttpClient okHttpClient = NetworkClient.getOrCreateClient(context);
        call = okHttpClient
                .newCall(request);
        call.enqueue(new MediaInfoCallback(pk));
    }

    /**
     * Shows a long toast naming the action, reposting or downloading, except inside
     * DownloadingActivity. Toast.makeText needs a looper thread; fetchMedia calls this before
     * enqueuing, on the caller's thread.
     */
    private void showStartToast() {
        if (context instanceof DownloadingActivity)
            return;
        if (source.equals(context.getString(R.string.download_source_quick_repost))) {
            Toast.makeText(context, context.getString(R.string.message_reposting), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getString(R.string.message_downloading), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Common end point for errors. It marks errorReported, logs event_download_terminated with the
     * error code, error type, source and page type, and then informs the user according to the
     * context type. It is often called from OkHttp callback threads, so toasts are posted to the
     * main looper.
     */
    public void reportError(Context context, DownloadError downloadError) {
        errorReported = true;
        boolean isLoggedIn = InstagramUtils.isLoggedIn(context);
        final Bundle bundle;
        bundle = new Bundle();
        bundle.putString(context.getString(R.string.event_key_error_code), String.valueOf(downloadError.errorCode));
        bundle.putString(context.getString(R.string.event_key_position), String.valueOf(downloadError.errorType));
        bundle.putString(context.getString(R.string.event_key_source), source);
        bundle.putString(context.getString(R.string.event_key_type), pageType);
        analytics.logEvent(context.getString(R.string.event_download_terminated), bundle);
        // CODE_1003 is kept silent throughout. handleNetworkFailure shows no message for it,
        // onFailure does not complete on it, and DownloadingActivity is not sent it here.
        if (!(context instanceof DownloadingActivity)) {
            // Outside DownloadingActivity the toast text comes from getErrorMessage, not from the
            // message passed to onErrorMessage at the error site.
            showOnMainThread(getErrorMessage(downloadError, context));
            // Inside the service, targetUrl is removed on every error, so a failed URL leaves the
            // service just as a finished one does through ServiceNotifyTask.
            if (context instanceof DownloadService)
                ((DownloadService) context).removeUrl(targetUrl);
        } else {
            // DownloadingActivity receives the whole DownloadError as message 13 on its handler
            // and builds its own display from it.
            if (downloadError.errorCode != DownloadError.CODE_1003) {
                final Message message = Message.obtain();
                message.what = 13;
                message.obj = downloadError;
                ((DownloadingActivity) context).handler.sendMessage(message);
            }
        }
    }

    /**
     * Maps an error code to a string resource, choosing the logged-in or logged-out variant from
     * the current login state. Parse errors and unexpected responses share one logged-out text.
     * For CODE_2003 and CODE_2004 the text is formatted with error.extra, which
     * handleErrorResponse sets to the HTTP status, so a 503 reply gives the HTTP-error text
     * containing 503. Any code not listed gets the generic failure text for the current login
     * state.
     */
    public static String getErrorMessage(DownloadError error, Context context) {
        String message;
        boolean isLoggedIn = InstagramUtils.isLoggedIn(context);
        if (error.errorCode == DownloadError.CODE_3005 || error.errorCode == DownloadError.CODE_30053 || error.errorCode == DownloadError.CODE_3006 || error.errorCode == DownloadError.CODE_30054
                || error.errorCode == DownloadError.CODE_3010 || error.errorCode == DownloadError.CODE_3004 || error.errorCode == DownloadError.CODE_30041 || error.errorCode == DownloadError.CODE_3003) {
            message = context.getString(isLoggedIn ? R.string.message_parse_error_logged_in : R.string.message_parse_error_or_unexpected_response_not_logged_in);
        } else if (error.errorCode == DownloadError.CODE_3007 || error.errorCode == DownloadError.CODE_3008 || error.errorCode == DownloadError.CODE_30052 || error.errorCode == DownloadError.CODE_3009) {
            message = context.getString(isLoggedIn ? R.string.message_unexpected_response_logged_in : R.string.message_parse_error_or_unexpected_response_not_logged_in);
        } else if (error.errorCode == DownloadError.CODE_3002) {
            message = context.getString(isLoggedIn ? R.string.message_page_not_available_logged_in : R.string.message_page_not_available_not_logged_in);
        } else if (error.errorCode == DownloadError.CODE_2001) {
            message = context.getString(isLoggedIn ? R.string.message_page_not_available_logged_in : R.string.message_page_not_available_not_logged_in);
        } else if (error.errorCode == DownloadError.CODE_2002) {
            message = context.getString(isLoggedIn ? R.string.message_http_error_429_logged_in : R.string.message_http_error_429_not_logged_in);
        } else if (error.errorCode == DownloadError.CODE_2003 || error.errorCode == DownloadError.CODE_2004) {
            message = context.getString(isLoggedIn ? R.string.message_http_error_code_logged_in : R.string.message_http_error_code_not_logged_in, error.extra);
        } else if (error.errorCode == DownloadError.CODE_1001) {
            message = context.getString(R.string.message_time_out);
        } else if (error.errorCode == DownloadError.CODE_1002) {
            message = context.getString(R.string.message_connect_exception);
        } else if (error.errorCode == DownloadError.CODE_1004) {
            message = context.getString(R.string.message_download_failed_long);
        } else {
            message = context.getString(isLoggedIn ? R.string.message_download_failed_logged_in : R.string.message_download_failed_not_logged_in);
        }
        return message;
    }

    /**
     * Toast.makeText needs a looper thread; callers on background threads go through
     * showOnMainThread instead.
     */
    public void showToast(String message, boolean longToast) {
        Toast.makeText(context, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Hook called before the login browser opens and after parse failures that point to login; the
     * body here is empty.
     */
    public void onLoginFallback(String targetUrl, boolean showExitMessage) {
    }

    /**
     * Runnable wrapper that lets a message be posted to the main looper; it always shows a long
     * toast.
     */
    class ToastTask implements Runnable {
        final String message;

        ToastTask(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            showToast(message, true);
        }
    }

    /**
     * A new Handler bound to the main looper is created per call, so this works from any thread,
     * including OkHttp callback threads.
     */
    private void showOnMainThread(String message) {
        new Handler(Looper.getMainLooper()).post(new ToastTask(message));
    }

    /**
     * Throws UnsupportedOperationException on every call; nothing in this class calls it.
     */
    public void finishPostDownload(Post post, Context context, DownloadError downloadError) {
        throw new UnsupportedOperationException();
    }

    // startDownloads
    private void completeDownload(Post post, final Context context, DownloadError downloadError) {
        final List<MediaFile> mediaFiles = post.getFiles();
        final ArrayList<MediaFile> failedMedia = new ArrayList<>();
        int i = 0;
        int doneCount = 0;
        int failedCount = 0;
        // The loop is bounded by the file count and indexes downloadItems, so it relies on
        // startDownloads having added exactly one task per file in the same order.
        for (i = 0; i < mediaFiles.size(); i++) {
            int result = downloadItems.get(i).status;
            if (result == 1){
                doneCount ++;
            } if (result == 2) {
                failedCount++;
                failedMedia.add(mediaFiles.get(i));
            }
        }
        // A single failure ends the whole post even while other tasks are still pending; their
        // calls are cancelled below.
        if (failedCount != 0) {
            // A success reported after another file failed leaves the failure to that file's call.
            if (downloadError == null) return;
            final boolean isQuickRepost = source.equals(context.getString(R.string.download_source_quick_repost));
            NetworkClient.clearCache(context);
            NotificationHelper.trimNotifications(context);
            // cancel all concurrent downloads
            for (DownloadTask item : downloadItems) {
                // A task whose call is already cancelled, or was never created, is skipped.
                if (item.call != null && !item.call.isCanceled())
                    item.call.cancel();
            }
            // The summary counts only the failed files, for example one failed video out of three
            // files.
            final String summaryTitle = context.getString(R.string.notification_summary_title, InstagramUtils.getMediaCountText(failedMedia), post.getUsername());
            final StringBuilder builder = new StringBuilder(context.getString(R.string.notification_desc_download_failed));
            // Timeouts and connection errors get the same texts on both branches; only the generic
            // fallback text differs between repost and download.
            if (isQuickRepost) {
                if (downloadError.errorCode == DownloadError.CODE_1001) {
                    onErrorMessage(context.getString(R.string.message_time_out), downloadError.errorCode);
                } else if (downloadError.errorCode == DownloadError.CODE_1002) {
                    onErrorMessage(context.getString(R.string.message_connect_exception), downloadError.errorCode);
                } else {
                    onErrorMessage(context.getString(R.string.info_repost_failed), downloadError.errorCode);
                }
            } else {
                if (downloadError.errorCode == DownloadError.CODE_1001) {
                    onErrorMessage(context.getString(R.string.message_time_out), downloadError.errorCode);
                } else if (downloadError.errorCode == DownloadError.CODE_1002) {
                    onErrorMessage(context.getString(R.string.message_connect_exception), downloadError.errorCode);
                } else {
                    onErrorMessage(context.getString(R.string.message_download_failed_long), downloadError.errorCode);
                }
            }

            // Only ordinary downloads outside DownloadingActivity get a retry notification, which
            // carries the raw url and source so the download can be started again from it.
            if (!isQuickRepost) {
                if (!(context instanceof DownloadingActivity)) {
                    NotificationHelper.showRetryNotification(context, summaryTitle, builder.toString(), source, url);
                }
            }

            final Bundle bundle = new Bundle();
            // Records the failure ratio as failed over total, for example "1/3" when one of three
            // files failed.
            bundle.putString(context.getString(R.string.event_key_type), String.valueOf(failedCount) + "/" + mediaFiles.size());
            bundle.putString(context.getString(R.string.event_key_source), source);
            bundle.putString(context.getString(R.string.event_key_in_situ_download), AppPreferencesManager.isInSituDownload(context) ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false));
            if (downloadError != null)
                bundle.putString(context.getString(R.string.event_key_error_code), String.valueOf(downloadError.errorCode));
            analytics.logEvent(context.getString(R.string.event_download_failed), bundle);
            if (isQuickRepost)
                analytics.logEvent(context.getString(R.string.event_quick_repost_failed), bundle);
            // The stored failure count grows by one per post, not per failed file.
            int failedNumber = AppPreferencesManager.getDownloadFailedCount(context);
            AppPreferencesManager.setDownloadFailedCount(context, failedNumber + 1);
            // reportError then shows the error text or sends the error to DownloadingActivity.
            reportError(context, downloadError);
            return;
        }
        // some items are still pending
        if (doneCount + failedCount != mediaFiles.size())
            return;
        // With an empty file list both counts are 0, the pending check above passes because 0
        // equals 0, and the check below returns with no message or notification.
        final boolean isQuickRepost = source.equals(context.getString(R.string.download_source_quick_repost));
        // nothing was downloaded
        if (doneCount == 0)
            return;
        // From here every file has status 1, since any failure returned above and any pending task
        // returned at the size check.
        final Bundle bundle;
        bundle = new Bundle();
        bundle.putString(context.getString(R.string.event_key_source), source);
        bundle.putString(context.getString(R.string.event_key_in_situ_download), AppPreferencesManager.isInSituDownload(context) ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false));
        bundle.putString(context.getString(R.string.event_key_copy_auto_download), AppPreferencesManager.isCopyAutoDownload(context) ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false));
        bundle.putString(context.getString(R.string.event_key_downloads_type), post.type);
        bundle.putString(context.getString(R.string.event_key_downloads_media_type), InstagramUtils.getMediaCountShort(mediaFiles));
        bundle.putString(context.getString(R.string.event_key_is_private), post.is_private ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false));
        bundle.putString(context.getString(R.string.event_key_logged_in), InstagramUtils.isLoggedIn(context) ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false));
        analytics.logEvent(context.getString(R.string.event_download_complete), bundle);
        // The stored success count grows by one per completed post.
        int successfulCount = AppPreferencesManager.getDownloadCompleteCount(context);
        AppPreferencesManager.setDownloadCompleteCount(context, successfulCount + 1);
        // Don't-keep applies only to quick reposts; in that mode files are not copied to public
        // storage or saved to the database, only prepared for sharing.
        final boolean isDontKeepMode = isQuickRepost && AppPreferencesManager.isDontKeepEnabled(context);
        // Android 10 introduced scoped storage
        if (!AppFeedbackHelper.isAndroid10OrLater()) {
            if (!isDontKeepMode) {
                // Before scoped storage each temporary file is copied into the download path under
                // the same name, all copies get one shared modification time, and each copy is
                // announced through a media-scanner broadcast so the system indexes it.
                final Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                long saveDate = System.currentTimeMillis();
                for (MediaFile item : mediaFiles) {
                    if (item.file != null) {
                        try {
                            File outputFile = new File(AppPreferencesManager.getDownloadPath(context), item.file.getName());
                            // Okio writes the whole source file and close flushes it; an
                            // IOException skips the rest of that file, including its broadcast,
                            // and the loop goes on to the next file.
                            BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
                            sink.writeAll(Okio.source(item.file));
                            sink.close();
                            // thumbnailFile is set to the public copy, not the temporary file.
                            item.thumbnailFile = outputFile;
                            try {
                                outputFile.setLastModified(saveDate);
                            } catch (Exception ignored) {
                            }
                            localIntent.setData(Uri.fromFile(item.thumbnailFile));
                            context.sendBroadcast(localIntent);
                        } catch (IOException e) {
                        }
                    } else {
                        // A file that never downloaded is only logged; the other files are still
                        // copied.
                        analytics.logEvent(context.getString(R.string.event_media_file_null), null);
                    }
                }
                // Saves a new Post built from the parsed fields, with zero, an empty string and
                // the current time in the remaining slots, on the database executor rather than
                // the calling thread; the parsed post goes along for its account.
                AppDatabase.databaseExecutor.execute(new PostSaveTask(this, context, new Post(post.username, post.type, post.code, post.caption, 0, "", post.media_type, post.taken_time, System.currentTimeMillis()), post));
            } else {
                // In don't-keep mode the temporary file itself becomes thumbnailFile, and nothing
                // is copied or saved.
                for (MediaFile item : mediaFiles) {
                    File fi = item.file;
                    if (fi != null)
                        item.thumbnailFile = fi;
                }
            }
        } else {
            // From Android 10 each file is inserted into MediaStore.Downloads under a fixed
            // subfolder of Downloads, and its bytes are then written through the returned content
            // URI. DATE_MODIFIED is in seconds, so the milliseconds are divided by 1000, turning
            // 5000 ms into 5.
            if (!isDontKeepMode) {
                ContentResolver resolver = context.getContentResolver();
                long saveDate = System.currentTimeMillis();
                for (MediaFile item : mediaFiles) {
                    if (item.file != null) {
                        ContentValues values = new ContentValues();
                        Uri contentUri = null;
                        if (item.isVideo) {
                            values.put(MediaStore.Downloads.DISPLAY_NAME, item.file.getName());
                            values.put(MediaStore.Downloads.MIME_TYPE, "video/mp4");
                            values.put(MediaStore.Downloads.DATE_MODIFIED, saveDate / 1000);
                            // The duration is read from the temporary file and stored only when it
                            // is not 0.
                            long duration = VideoThumbnailHelper.getVideoDuration(Uri.fromFile(item.file), context);
                            if (duration != 0)
                                values.put(MediaStore.Downloads.DURATION, duration);

                            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Downloader for Instagram");
                            contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                            // insert returns null when the row cannot be created; that case is
                            // logged below and the file is skipped.
                            item.uri = resolver.insert(contentUri, values);

                        } else {
                            values.put(MediaStore.Downloads.DISPLAY_NAME, item.file.getName());
                            values.put(MediaStore.Downloads.MIME_TYPE, "image/jpeg");
                            values.put(MediaStore.Downloads.DATE_MODIFIED, saveDate / 1000);
                            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Downloader for Instagram");
                            contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                            item.uri = resolver.insert(contentUri, values);
                        }
                        if (item.uri != null) {
                            try {
                                // Mode rwt opens for reading and writing and truncates, so any
                                // existing content behind the URI is replaced rather than appended
                                // to.
                                OutputStream outputStream = resolver.openOutputStream(item.uri, "rwt");
                                BufferedSink sink = Okio.buffer(Okio.sink(outputStream));
                                sink.writeAll(Okio.source(item.file));
                                sink.close();
                            } catch (FileNotFoundException e) {
                                analytics.logEvent(context.getString(R.string.event_media_uri_null), null);
                                e.printStackTrace();
                            } catch (IOException e) {
                                analytics.logEvent(context.getString(R.string.event_media_uri_null), null);
                                e.printStackTrace();
                            }
                        } else {
                            analytics.logEvent(context.getString(R.string.event_media_uri_null), null);
                        }
                    } else {
                        analytics.logEvent(context.getString(R.string.event_media_file_null), null);
                    }
                }
                // Same database save as in the branch for versions before Android 10.
                AppDatabase.databaseExecutor.execute(new PostSaveTask(this, context, new Post(post.username, post.type, post.code, post.caption, 0, "", post.media_type, post.taken_time, System.currentTimeMillis()), post));
            } else {
                // In don't-keep mode each temporary file gets a FileProvider content URI whose
                // authority is the package name plus .fileprovider, so it can be shared without a
                // public copy.
                for (MediaFile item : mediaFiles) {
                    if (item.file != null) {
                        item.uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", item.file);
                    }
                }
            }
        }

        // The share and its analytics are posted to the main looper through
        // QuickRepostCompleteTask.
        if (isQuickRepost) {
            new Handler(Looper.getMainLooper()).post(new QuickRepostCompleteTask(post, context, mediaFiles));
        } else {
            // In-situ downloads end with a completion notification; otherwise DownloadingActivity
            // gets message 12 carrying the post, and any other context gets nothing.
            if (AppPreferencesManager.isInSituDownload(context)) {
                final String summaryTitle = context.getString(R.string.notification_summary_title, InstagramUtils.getMediaCountText(mediaFiles), post.getUsername());
                NotificationHelper.showDownloadCompleteNotification(context, summaryTitle, context.getString(R.string.notification_download_complete), post);
            } else {
                if (context instanceof DownloadingActivity) {
                    final Message message = Message.obtain();
                    message.what = 12;
                    message.obj = post;
                    ((DownloadingActivity) context).handler.sendMessage(message);
                }
            }
        }
        // Inside the service the URL is removed 50 ms later on the main looper, after any repost
        // task posted above has run.
        if (context instanceof DownloadService)
            new Handler(Looper.getMainLooper()).postDelayed(new ServiceNotifyTask(context), 50);
    }

    /**
     * Handles the media-info reply for stories and other non-post types. A JSON reply is parsed
     * with parseSingleStory and passed to onPostParsed; any other reply type is reported as
     * unexpected content. A failed story request gets one fallback through the username info, and
     * every other failed reply goes to handleErrorResponse.
     */
    class MediaInfoCallback implements Callback {
        final String mediaId;


        MediaInfoCallback(String mediaId) {
            this.mediaId = mediaId;
        }

        @Override
        public void onFailure(@NotNull Call call, @NotNull IOException e) {
            handleNetworkFailure(e);
        }

        @Override
        public void onResponse(@NotNull Call call, @NotNull Response response) {
            // use the status code to determine the downloading status
            if (response.isSuccessful()) {
                // Only the subtype is compared, so a reply typed as JSON passes whatever charset
                // parameter it carries.
                if (!response.body().contentType().subtype().equalsIgnoreCase("json")) {
                    handleUnexpectedContent(response.body().contentType().subtype());
                    return;
                }
                String bodyString = null;
                try {
                    bodyString = response.body().string();
                    // On a parse error parseSingleStory reports it and returns null; onPostParsed
                    // still runs, and startDownloads skips a second report because errorReported
                    // is set.
                    final Post post = parseSingleStory(bodyString, mediaId, response);
                    onPostParsed(post);
                } catch (IOException e) {
                    // Reading the body can fail midway; that case is handled like a failed
                    // request.
                    handleNetworkFailure(e);
                    return;
                }
                return;
            }
            // a failed story request is retried once through the username info
            if (pageType.equals(InstaUrl.TYPE_STORY) && !retried) {
                retried = true;
                try {
                    // Waits 200 to 299 ms on this callback thread before the fallback request;
                    // Math.random is below 1, so 100 times it adds less than 100.
                    Thread.sleep((int) (200 + 100 * Math.random()));
                } catch (InterruptedException ignored) {
                }
                fetchUsernameInfo(response);
            } else
                handleErrorResponse(response);
        }
    }

    /**
     * Reads the first entry of items: the owner from user, the taken_at time and one media URL.
     * media_type 1 takes the first image candidate and 2 the first video version. A JSONException
     * is reported as CODE_3005 and a NullPointerException as CODE_3006; both log
     * event_parse_failed with the message after a story prefix, send the body to the error report
     * and return null.
     */
    public Post parseSingleStory(String responseBody, String pk, Response response) {
        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            final JSONObject item = jsonObject.getJSONArray("items").getJSONObject(0);
            final JSONObject userObject = item.getJSONObject("user");
            final String uid = String.valueOf(userObject.getLong("pk"));
            final String username = userObject.getString("username");
            final String displayName = userObject.getString("full_name");
            final String avatarUrl = userObject.getString("profile_pic_url");
            final boolean isPrivate = userObject.getBoolean("is_private");
            Account account = new Account(username, displayName, uid);
            int mediaType = item.getInt("media_type");
            ArrayList<MediaFile> mediaFiles = new ArrayList<>();
            String takenTime = item.getString("taken_at");
            MediaFile mediaFile = null;
            if (mediaType == 1) {
                JSONArray candidates = item.getJSONObject("image_versions2").getJSONArray("candidates");
                mediaFile = new MediaFile(candidates.getJSONObject(0).getString("url"), "image/jpeg");
            } else if (mediaType == 2) {
                JSONArray candidates = item.getJSONArray("video_versions");
                mediaFile = new MediaFile(candidates.getJSONObject(0).getString("url"), "video/mp4");
            }
            mediaFiles.add(mediaFile);
            // For stories the code is the media id itself; for other types it joins the story key,
            // the media id and the user id, so key abc, id 123 and uid 456 give abc_123_456.
            String code = null;
            if (pageType.equals(InstaUrl.TYPE_STORY))
                code = pk;
            else
                code = InstagramUtils.getStoryKey(targetUrl) + "_" + pk + "_" + uid;
            return new Post(username, pageType, code, null, mediaFiles, InstagramUtils.getMediaTypesString(mediaFiles), takenTime, avatarUrl, isPrivate, account);
        } catch (JSONException e) {
            final int errorCode = DownloadError.CODE_3005;
            onErrorMessage(context.getString(R.string.message_parse_error_logged_in), errorCode);
            reportError(context, new DownloadError(DownloadError.CODE_1, errorCode, e, e.getMessage()));
            final Bundle bundle = new Bundle();
            bundle.putString(context.getString(R.string.event_key_reason), "story: " + (e.getMessage() != null ? e.getMessage() : "null"));
            analytics.logEvent(context.getString(R.string.event_parse_failed), bundle);
            reportErrorToFirestore(responseBody, response);
        } catch (NullPointerException e) {
            final int errorCode = DownloadError.CODE_3006;
            onErrorMessage(context.getString(R.string.message_parse_error_logged_in), errorCode);
            reportError(context, new DownloadError(DownloadError.CODE_1, errorCode, e, e.getMessage()));
            final Bundle bundle = new Bundle();
            bundle.putString(context.getString(R.string.event_key_reason), "story: " + (e.getMessage() != null ? e.getMessage() : "null"));
            analytics.logEvent(context.getString(R.string.event_parse_failed), bundle);
            reportErrorToFirestore(responseBody, response);
        }
        return null;
    }

    /**
     * Accepts two reply shapes: a reels object keyed by user id, or a reels_media array whose
     * first entry is used. If neither key is present targetObject stays null and the next line
     * throws a NullPointerException, which is reported as CODE_3006.
     */
    public Post parseStoryReel(String responseBody, String storyId, String userId, Response response) {
        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            JSONObject targetObject = null;
            if (!jsonObject.isNull("reels")) {
                targetObject = jsonObject.getJSONObject("reels").getJSONObject(userId);
            } else if (!jsonObject.isNull("reels_media")) {
                targetObject = jsonObject.getJSONArray("reels_media").getJSONObject(0);
            }
            final JSONObject userObject = targetObject.getJSONObject("user");
            final String username = userObject.getString("username");
            final String displayName = userObject.getString("full_name");
            final String avatarUrl = userObject.getString("profile_pic_url");
            final boolean isPrivate = userObject.getBoolean("is_private");
            // The account uses the userId passed in rather than one read from this reply.
            Account account = new Account(username, displayName, userId);
            JSONArray items = targetObject.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // The storyId parameter is compared against each item's pk. fetchUsernameInfo passes
                // the story id in that slot. If no item matches, this returns null and reports
                // nothing itself.
                if (item.getString("pk").equals(storyId)) {
                    int mediaType = item.getInt("media_type");
                    ArrayList<MediaFile> mediaFiles = new ArrayList<>();
                    String takenTime = item.getString("taken_at");
                    MediaFile mediaFile = null;
                    if (mediaType == 1) {
                        JSONArray candidates = item.getJSONObject("image_versions2").getJSONArray("candidates");
                        mediaFile = new MediaFile(candidates.getJSONObject(0).getString("url"), "image/jpeg");
                    } else if (mediaType == 2) {
                        JSONArray candidates = item.getJSONArray("video_versions");
                        mediaFile = new MediaFile(candidates.getJSONObject(0).getString("url"), "video/mp4");
                    }
                    mediaFiles.add(mediaFile);
                    final String code = storyId;
                    // Logged only when an item matched, just before returning the post.
                    analytics.logEvent(context.getString(R.string.event_single_story_parsed), null);
                    return new Post(username, pageType, code, null, mediaFiles, InstagramUtils.getMediaTypesString(mediaFiles), takenTime, avatarUrl, isPrivate, account);
                }
            }
        } catch (JSONException e) {
            final int errorCode = DownloadError.CODE_3005;
            onErrorMessage(context.getString(R.string.message_parse_error_logged_in), errorCode);
            reportError(context, new DownloadError(DownloadError.CODE_1, errorCode, e, e.getMessage()));
            final Bundle bundle = new Bundle();
            bundle.putString(context.getString(R.string.event_key_reason), "story: " + (e.getMessage() != null ? e.getMessage() : "null"));
            analytics.logEvent(context.getString(R.string.event_parse_failed), bundle);
            reportErrorToFirestore(responseBody, response);
        } catch (NullPointerException e) {
            final int errorCode = DownloadError.CODE_3006;
            onErrorMessage(context.getString(R.string.message_parse_error_logged_in), errorCode);
            reportError(context, new DownloadError(DownloadError.CODE_1, errorCode, e, e.getMessage()));
            final Bundle bundle = new Bundle();
            bundle.putString(context.getString(R.string.event_key_reason), "story: " + (e.getMessage() != null ? e.getMessage() : "null"));
            analytics.logEvent(context.getString(R.string.event_parse_failed), bundle);
            reportErrorToFirestore(responseBody, response);
        }
        return null;
    }

    class RetryTask implements Runnable {
        @Override
        public void run() {
        }
    }

    /**
     * Second step of a story request: reads the username from the full URL and requests its
     * user-info JSON. The request is enqueued directly and not stored in call. The response passed
     * in is the failed media-info reply.
     */
    public void fetchUsernameInfo(final Response response) {
        // This id is passed through as the storyId that parseStoryReel matches against item pks.
        final String storyId = InstagramUtils.getStoryMediaId(instaUrl.fullUrl);
        final String profileName = InstagramUtils.getStoryUsername(instaUrl.fullUrl);
        final String url = context.getString(R.string.username_info_json_url, profileName);
        final OkHttpClient okHttpClient = NetworkClient.getOrCreateClient(context);
        final Request request = NetworkClient.buildAuthenticatedRequest(url,context);
        okHttpClient.newCall(request).enqueue(new UsernameInfoCallback(okHttpClient, storyId, response));
    }

    /**
     * run casts context to DownloadService, so this task is posted only when the download runs
     * inside that service; it hands targetUrl to removeUrl.
     */
    class ServiceNotifyTask implements Runnable {
        final Context context;

        ServiceNotifyTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            ((DownloadService) context).removeUrl(targetUrl);
        }
    }

    /**
     * Saves the row and reorders the account on the database executor, on both storage paths.
     */
    class PostSaveTask implements Runnable {
        final Context context;
        final Post post;
        final Post resultPost;

        PostSaveTask(PostDownloader downloader, Context context, Post post, Post resultPost) {
            this.context = context;
            this.post = post;
            this.resultPost = resultPost;
        }

        @Override
        public void run() {
            // Runs on the database executor thread: the insert comes first, then the account from
            // resultPost is reordered.
            AppDatabase.getInstance(context.getApplicationContext()).postDao().insert(post);
            AccountUpdater.reorderAccount(context, resultPost.account, false);
        }
    }

    /**
     * Runs on the main looper after a successful quick repost. It dispatches the share with
     * startTime from the constructor, then logs event_quick_repost_complete with the type, media
     * types, privacy, login state and the don't-keep setting.
     */
    class QuickRepostCompleteTask implements Runnable {
        final Post post;
        final Context context;
        final List mediaFiles;

        QuickRepostCompleteTask(Post post, Context context, List mediaFiles) {
            this.post = post;
            this.context = context;
            this.mediaFiles = mediaFiles;
        }

        @Override
        public void run() {
            ShareIntents.dispatchShare(post, context.getString(R.string.source_quick_repost), context, startTime);
            final Bundle bundle = new Bundle();
            bundle.putString(context.getString(R.string.event_key_downloads_type), post.type);
            bundle.putString(context.getString(R.string.event_key_downloads_media_type), InstagramUtils.getMediaTypesString(mediaFiles));
            bundle.putString(context.getString(R.string.event_key_is_private), post.is_private ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false));
            bundle.putString(context.getString(R.string.event_key_logged_in), InstagramUtils.isLoggedIn(context) ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false));
            bundle.putString(context.getString(R.string.event_key_dont_keep), String.valueOf(AppPreferencesManager.isDontKeepEnabled(context)));
            analytics.logEvent(context.getString(R.string.event_quick_repost_complete), bundle);
        }
    }

    /**
     * Middle step of the story fallback. A JSON user-info reply yields the user pk, which is
     * formatted into the reels-media URL and requested after a short delay. Any other reply, or
     * any exception while parsing or waiting, ends the chain through handleErrorResponse.
     */
    class UsernameInfoCallback implements Callback {
        final String storyId;
        final Response response;
        final OkHttpClient client;

        /**
         * storyId is the story id from getStoryMediaId. response is the first, failed
         * story response. Every error in this chain reports that response rather than the one just
         * received.
         */
        UsernameInfoCallback(OkHttpClient okHttpClient, String storyId, Response response) {
            this.client = okHttpClient;
            this.storyId = storyId;
            this.response = response;
        }

        @Override
        public void onFailure(@NotNull Call call, @NotNull IOException e) {
            handleNetworkFailure(e);
        }

        @Override
        public void onResponse(@NotNull Call call, @NotNull Response response) {
            if (response.isSuccessful()) {
                if (response.body().contentType().subtype().equalsIgnoreCase("json")) {
                    try {
                        JSONObject data = new JSONObject(response.body().string());
                        // The pk is read as a long and turned into its decimal string, so 456
                        // becomes "456".
                        final String userId = String.valueOf(data.getJSONObject("user").getLong("pk"));
                        final String urlReels = context.getString(R.string.uid_reels_media_url, userId);
                        final Request reelsRequest = NetworkClient.buildAuthenticatedRequest(urlReels, context);
                        // delay the second request for 200ms - 300ms
                        Thread.sleep((int) (200 + 100 * Math.random()));
                        client.newCall(reelsRequest).enqueue(new ReelsMediaCallback(userId));
                    } catch (Exception e) {
                        handleErrorResponse(this.response);
                    }
                } else
                    handleErrorResponse(this.response);
            } else
                handleErrorResponse(this.response);
        }

        /**
         * Last step of the story fallback: parses the reels reply with parseStoryReel, matching
         * storyId, and hands the result to onPostParsed.
         */
        class ReelsMediaCallback implements Callback {
            final String userId;

            ReelsMediaCallback(String userId) {
                this.userId = userId;
            }

            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                handleNetworkFailure(e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                if (response.isSuccessful()) {
                    if (response.body().contentType().subtype().equalsIgnoreCase("json")) {
                        String bodyString = null;
                        try {
                            bodyString = response.body().string();
                            // If no item matches storyId, parseStoryReel returns null without
                            // reporting, so startDownloads reports it as CODE_3006.
                            Post post = parseStoryReel(bodyString, storyId, userId, response);
                            onPostParsed(post);
                        } catch (IOException e) {
                            handleNetworkFailure(e);
                        }
                    } else
                        handleErrorResponse(UsernameInfoCallback.this.response);
                } else
                    handleErrorResponse(UsernameInfoCallback.this.response);
            }
        }
    }

    /**
     * Called on the callback thread with the parsed post, which may be null. DownloadingActivity
     * receives it as message 14 on its handler; other contexts start the downloads directly on
     * this thread.
     */
    public void onPostParsed(Post post) {
        if (context instanceof DownloadingActivity) {
            final Message message = Message.obtain();
            message.what = 14;
            message.obj = post;
            ((DownloadingActivity) context).handler.sendMessage(message);
        } else {
            startDownloads(post);
        }
    }

    /**
     * Turns an IOException into an error code with NetworkClient.classifyError. CODE_1001 and
     * CODE_1002 get their own texts, CODE_1003 gets no onErrorMessage, and any other code gets the
     * long failure text and is recorded in Crashlytics. reportError runs in every case.
     */
    public void handleNetworkFailure(IOException e) {
        // 清理数据
        NetworkClient.clearCache(context);
        int errorCode = NetworkClient.classifyError(e);
        if (errorCode == DownloadError.CODE_1001) {
            onErrorMessage(context.getString(R.string.message_time_out), errorCode);
        } else if (errorCode == DownloadError.CODE_1002) {
            onErrorMessage(context.getString(R.string.message_connect_exception), errorCode);
        } else if (errorCode == DownloadError.CODE_1003) {
        } else {
            onErrorMessage(context.getString(R.string.message_download_failed_long), errorCode);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        reportError(context, new DownloadError(DownloadError.CODE_1, errorCode, e, e.getMessage()));
    }

    /**
     * Handles a non-success HTTP reply. A 404 whose JSON body is two bytes long, such as an empty
     * object, is logged as empty JSON. The status then picks the code: 404 gives CODE_2001 and
     * calls onPageUnavailable, 429 gives CODE_2002, 500 and above give CODE_2003, and anything
     * else gives CODE_2004.
     */
    public void handleErrorResponse(Response response) {
        final boolean isLoggedIn = InstagramUtils.isLoggedIn(context);
        // check if the body is a json and its length is 2
        //noinspection ConstantConditions
        if (response.code() == 404 && response.body().contentType().subtype().equalsIgnoreCase("json") && "2".equals(response.header("content-length"))) {
            final Bundle bundle = new Bundle();
            bundle.putString(context.getString(R.string.event_key_type), pageType);
            analytics.logEvent(context.getString(R.string.event_empty_json), bundle);
        }

        // clear the data
        NetworkClient.clearCache(context);

        // For a reel, the first empty-JSON 404 schedules RetryTask 1000 to 1999 ms later and
        // returns without reporting anything; later ones fall through to the error path.
        if (response.code() == 404 && !retryScheduled && pageType.equals(InstaUrl.TYPE_REEL)) {
            //noinspection ConstantConditions
            if (response.body().contentType().subtype().equalsIgnoreCase("json") && "2".equals(response.header("content-length"))) {
                retryScheduled = true;
                new Handler(Looper.getMainLooper()).postDelayed(new RetryTask(), (int) (1000 + 1000 * Math.random()));
                return;
            }
        }
        int errorCode;
        if (response.code() == 404) {
            errorCode = DownloadError.CODE_2001;
            final Bundle b = new Bundle();
            b.putString(context.getString(R.string.event_key_logged_in), isLoggedIn ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false));
            b.putString(context.getString(R.string.event_key_type), pageType);
            b.putString(context.getString(R.string.event_key_is_private), instaUrl.isPrivate ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false));
            onErrorMessage(isLoggedIn ? context.getString(R.string.message_page_not_available_logged_in) : context.getString(R.string.message_page_not_available_not_logged_in), errorCode);
            onPageUnavailable(targetUrl, false);
            analytics.logEvent(context.getString(R.string.event_page_not_found), b);
        } else if (response.code() == 429) {
            errorCode = DownloadError.CODE_2002;
            onErrorMessage(!isLoggedIn ? context.getString(R.string.message_http_error_429_not_logged_in) : context.getString(R.string.message_http_error_429_logged_in), errorCode);
            final Bundle b = new Bundle();
            b.putString(context.getString(R.string.event_key_source), context.getString(R.string.event_error_to_many_requests_source_post));
            b.putString(context.getString(R.string.event_key_logged_in), InstagramUtils.isLoggedIn(context) ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false));
            analytics.logEvent(context.getString(R.string.event_error_to_many_requests), b);
        } else {
            if (response.code() >= 500) {
                errorCode = DownloadError.CODE_2003;
                onErrorMessage(isLoggedIn ? context.getString(R.string.message_http_error_code_logged_in, response.code()) : context.getString(R.string.message_http_error_code_not_logged_in, response.code()), errorCode);
            } else {
                errorCode = DownloadError.CODE_2004;
                // 400, 403 and every other status below 500 use the same text, formatted with the
                // status.
                if (response.code() == 400) {
                    onErrorMessage(isLoggedIn ? context.getString(R.string.message_http_error_code_logged_in, response.code()) : context.getString(R.string.message_http_error_code_not_logged_in, response.code()), errorCode);
                } else if (response.code() == 403) {
                    onErrorMessage(isLoggedIn ? context.getString(R.string.message_http_error_code_logged_in, response.code()) : context.getString(R.string.message_http_error_code_not_logged_in, response.code()), errorCode);
                } else {
                    onErrorMessage(isLoggedIn ? context.getString(R.string.message_http_error_code_logged_in, response.code()) : context.getString(R.string.message_http_error_code_not_logged_in, response.code()), errorCode);
                }
            }
        }
        // This event records the raw status for every unsuccessful reply, together with the login
        // state, page type and privacy.
        final Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.event_key_error_code), String.valueOf(response.code()));
        bundle.putString(context.getString(R.string.event_key_logged_in), isLoggedIn ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false));
        bundle.putString(context.getString(R.string.event_key_type), pageType);
        bundle.putString(context.getString(R.string.event_key_is_private), instaUrl.isPrivate ? context.getString(R.string.event_value_true) : context.getString(R.string.event_value_false));
        analytics.logEvent(context.getString(R.string.event_response_unsuccessful), bundle);
        // The status is stored as extra so getErrorMessage can format it; a 503 reply yields an
        // error text containing 503.
        final DownloadError downloadError = new DownloadError(DownloadError.CODE_1, errorCode, null, String.valueOf(response.code()));
        downloadError.extra = response.code();
        reportError(context, downloadError);
        // The body is read only when error reports are enabled, and any exception while reading or
        // sending it is ignored.
        if (AppPreferencesManager.isSendErrorReport(context)) {
            try {
                final String report = response.body().string();
                reportErrorToFirestore(report, response);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Parses an HTML reply. It pulls the JSON argument out of the page's inline data script:
     * everything after the script marker, cut at the first closing ");</script>", minus the part
     * up to the first comma. For example "('path',{...});</script>" leaves "{...}". That JSON goes
     * to parseJsonPost. When the page carries null, video pages fail with CODE_3003 and other
     * posts are read from the embed markup with Jsoup.
     */
    @SuppressWarnings("ConstantConditions, deprecation")
    private Post parseHtmlPage(String bodyString, Response response) {
        String pageJsonString = null;
        Post post = null;
        // the embedded json in html pages
        try {
            pageJsonString = bodyString.split("<script type=\"text/javascript\">window.__additionalDataLoaded\\(")[1]
                    .split("\\);</script>", 2)[0].split(",", 2)[1];
        } catch (Exception ignored) {
        }
        try {
            if (!pageJsonString.equals("null")) {
                if (pageJsonString.startsWith("{\"graphql\":")) {
                    post = parseJsonPost(pageJsonString, response);
                } else if (pageJsonString.startsWith("{\"shortcode_media\":")) {
                    // get the full graphql json page
                    pageJsonString = "{\"graphql\":" + pageJsonString + "}";
                    post = parseJsonPost(pageJsonString, response);
                } else if (pageJsonString.startsWith("{\"items\":")) {
                    post = parseJsonPost(pageJsonString, response);
                } else {
                    post = parseJsonPost(pageJsonString, response);
                }
            } else {
                // Reels, TV and posts whose markup marks them as GraphVideo cannot be read from
                // the embed page; they are reported as CODE_3003 and post stays null.
                if (pageType.equals(InstaUrl.TYPE_REEL) || pageType.equals(InstaUrl.TYPE_TV) || (pageType.equals(InstaUrl.TYPE_POST) && bodyString.contains("data-media-type=\"GraphVideo\""))) {
                    Bundle b = new Bundle();
                    b.putString(context.getString(R.string.event_key_type), pageType);
                    analytics.logEvent(context.getString(R.string.event_private_video_detected), b);
                    int errorType = DownloadError.CODE_3003;
                    onErrorMessage(context.getString(R.string.message_parse_error_or_unexpected_response_not_logged_in), errorType);
                    onLoginFallback(targetUrl, false);
                    reportError(context, new DownloadError(DownloadError.CODE_1, errorType, null, context.getString(R.string.event_private_video_detected)));
                } else {
                    // The embed markup is read with CSS selectors; a missing element makes
                    // selectFirst return null, and the following call throws into the catch below.
                    final String shortCode = InstagramUtils.extractShortcode(targetUrl);
                    Document html = Jsoup.parse(bodyString);
                    String avatarUrl = html.selectFirst("a.Avatar").child(0).attr("src");
                    String username = html.selectFirst("span.UsernameText").text();
                    Account account = new Account(username, null, null);
                    ArrayList<MediaFile> mediaFiles = new ArrayList<>();
                    // IMAGE
                    String imgSrc = html.selectFirst("img.EmbeddedMediaImage").attr("src");
                    String caption = null;
                    mediaFiles.add(new MediaFile(imgSrc, "image/jpeg"));
                    // The caption text is taken after removing the username link and the comments
                    // block from the caption element.
                    Element captionElement = html.selectFirst("div.Caption");
                    if (captionElement != null) {
                        String text = captionElement.text();
                        Element usernameP = captionElement.selectFirst("a.CaptionUsername");
                        Element commentP = captionElement.selectFirst("div.CaptionComments");
                        if (usernameP != null)
                            usernameP.remove();
                        if (commentP != null)
                            commentP.remove();
                        caption = captionElement.text();
                    }
                    if (imgSrc != null) {
                        post = new Post(username, instaUrl.urlType, shortCode, caption, mediaFiles, InstagramUtils.getMediaTypesString(mediaFiles), null, avatarUrl, false, account);
                    }
                }
            }
        } catch (Exception e) {
            // A page marked EmbedBrokenMedia is treated as unavailable, CODE_3002; any other
            // failure is CODE_3004. Both call onLoginFallback, log the exception message with the
            // login state, and send the body to the error report.
            int errorCode;
            if (bodyString.contains("EmbedBrokenMedia")) {
                errorCode = DownloadError.CODE_3002;
                onErrorMessage(context.getString(R.string.message_page_not_available_not_logged_in), errorCode);
                onLoginFallback(targetUrl, false);
            } else {
                errorCode = DownloadError.CODE_3004;
                onErrorMessage(context.getString(R.string.message_parse_error_or_unexpected_response_not_logged_in), errorCode);
                onLoginFallback(targetUrl, false);
            }
            reportError(context, new DownloadError(DownloadError.CODE_1, errorCode, e, e.getMessage()));
            final Bundle b = new Bundle();
            b.putString(context.getString(R.string.event_key_reason), (InstagramUtils.isLoggedIn(context) ? "logged_in_true" : "logged_in_false") + " " + (e.getMessage() != null ? e.getMessage() : "null"));
            analytics.logEvent(context.getString(R.string.event_parse_failed), b);
            reportErrorToFirestore(bodyString, response);
        }
        return post;
    }

    /**
     * Handles the reply to the post, TV or reel request made in fetchMedia. Failed statuses go to
     * handleErrorResponse. A reply that landed on a login page is CODE_30041 when the request had
     * no auth headers and the URL is not private. Otherwise the body is read once and dispatched
     * by content subtype.
     */
    class PageResponseCallback implements Callback {
        final boolean withAuthHeaders;

        /**
         * withAuthHeaders is the instaUrl.isLoggedIn value from fetchMedia, meaning the request
         * carried authentication headers.
         */
        PageResponseCallback(boolean withAuthHeaders) {
            this.withAuthHeaders = withAuthHeaders;
        }

        @Override
        public void onFailure(@NotNull Call call, @NotNull IOException e) {
            handleNetworkFailure(e);
        }

        @Override
        public void onResponse(@NotNull Call call, @NotNull Response response) {
            if (!response.isSuccessful()) {
                handleErrorResponse(response);
            } else {
                // OkHttp's response carries the final request after any redirects, so this is the
                // URL actually reached, not the one requested.
                final String urlString = response.request().url().toString();
                // check if the request was redirected to a login page
                if (InstagramUtils.isLoginUrl(urlString) && !withAuthHeaders && !instaUrl.isPrivate) {
                    onErrorMessage(context.getString(R.string.message_parse_error_or_unexpected_response_not_logged_in), DownloadError.CODE_30041);
                    analytics.logEvent(context.getString(R.string.event_login_required), null);
                    onLoginFallback(targetUrl, false);
                    reportError(context, new DownloadError(DownloadError.CODE_1, DownloadError.CODE_30041, null, null));
                } else {
                    String bodyString = null;
                    try {
                        // A response body can be read only once, so it is kept in bodyString
                        // before the subtype checks.
                        bodyString = response.body().string();
                        if (response.body().contentType().subtype().equalsIgnoreCase("json")) {
                            onPostParsed(parseJsonPost(bodyString, response));
                        } else if (response.body().contentType().subtype().equalsIgnoreCase("html")) {
                            if (!withAuthHeaders) {
                                Post post = parseHtmlPage(bodyString, response);
                                onPostParsed(post);
                                return;
                            } else {
                                String errorCheck = response.request().url().toString();
                                if (InstagramUtils.isLoginUrl(errorCheck)) {
                                    int errorType = DownloadError.CODE_3007;
                                    onErrorMessage(context.getString(R.string.message_unexpected_response_logged_in), errorType);
                                    reportError(context, new DownloadError(DownloadError.CODE_1, errorType, null, null));
                                } else if (InstagramUtils.isChallengeUrl(errorCheck)) {
                                    int errorType = DownloadError.CODE_3008;
                                    onErrorMessage(context.getString(R.string.message_unexpected_response_logged_in), errorType);
                                    reportError(context, new DownloadError(DownloadError.CODE_1, errorType, null, null));
                                } else {
                                    int errorType = DownloadError.CODE_3009;
                                    onErrorMessage(context.getString(R.string.message_unexpected_response_logged_in), errorType);
                                    reportError(context, new DownloadError(DownloadError.CODE_1, errorType, null, null));
                                }
                                // onPageUnavailable runs after whichever of the three reports was
                                // made.
                                onPageUnavailable(targetUrl, false);
                            }
                        } else {
                            // unexpected content from page
                            handleUnexpectedContent(response.body().contentType().subtype());
                        }
                    } catch (IOException e) {
                        handleNetworkFailure(e);
                    }
                }
            }
        }
    }

    /**
     * Hook called with targetUrl when a page is judged unavailable; the body here is empty.
     */
    public void onPageUnavailable(String targetUrl, boolean b) {
    }

    /**
     * Hook receiving each error site's message and code; the body here is empty, so the shown
     * toast text comes only from getErrorMessage in reportError.
     */
    public void onErrorMessage(String message, int errorCode){

    }

    /**
     * Recognises three JSON shapes. graphql with shortcode_media goes to parseGraphqlPost, and
     * items goes to parseItemsJson. graphql without shortcode_media, a title-and-description
     * object, or any other object is reported as CODE_30053 or CODE_30054 and returns null. A
     * JSONException, including one thrown inside either parser, is swallowed and null returned;
     * startDownloads then reports CODE_3006 because nothing was reported here.
     */
    private Post parseJsonPost(String json, Response response) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (!jsonObject.isNull("graphql")) {
                if (!jsonObject.getJSONObject("graphql").isNull("shortcode_media")) {
                    return parseGraphqlPost(json);
                } else {
                    if (InstagramUtils.isLoggedIn(context)) {
                        onErrorMessage(context.getString(R.string.message_parse_error_logged_in), DownloadError.CODE_30053);
                    } else {
                        onErrorMessage(context.getString(R.string.message_parse_error_or_unexpected_response_not_logged_in), DownloadError.CODE_30053);
                        onLoginFallback(targetUrl, false);
                    }
                    Iterator<String> keys = jsonObject.getJSONObject("graphql").keys();
                    // Only the first key of graphql goes into the new-JSON event, or an empty
                    // string when graphql has no keys.
                    String firstKey = keys.hasNext() ? keys.next() : "";
                    final Bundle b = new Bundle();
                    b.putString(context.getString(R.string.event_key_type), (InstagramUtils.isLoggedIn(context) ? "logged_in_true" : "logged_in_false") + " graphql " + firstKey);
                    analytics.logEvent(context.getString(R.string.event_new_json_detected), b);
                    reportErrorToFirestore(json, response);
                    reportError(context, new DownloadError(DownloadError.CODE_1, DownloadError.CODE_30053, null, null));
                    return null;
                }
            } else if (!jsonObject.isNull("items")) {
                Post result = parseItemsJson(json);
                analytics.logEvent(context.getString(R.string.event_new_json_parsed), null);
                return result;
            } else {
                // A title and description pair is read as a message object rather than media; it
                // is reported as CODE_30053 with a login fallback.
                if (!jsonObject.isNull("title") && !jsonObject.isNull("description")) {
                    String title = jsonObject.getString("title");
                    String description = jsonObject.getString("description");
                    onErrorMessage(context.getString(R.string.message_unexpected_response_logged_in), DownloadError.CODE_30053);
                    onLoginFallback(targetUrl, false);
                    reportError(context, new DownloadError(DownloadError.CODE_1, DownloadError.CODE_30053, null, null));
                    return null;
                } else {
                    if (InstagramUtils.isLoggedIn(context)) {
                        onErrorMessage(context.getString(R.string.message_parse_error_logged_in), DownloadError.CODE_30054);
                    } else {
                        // A logged-out user gets the login fallback but no onErrorMessage; the
                        // error is still reported below.
                        onLoginFallback(targetUrl, false);
                    }
                    Iterator<String> keys = jsonObject.keys();
                    // An object with no keys is logged as "{}".
                    String firstKey = keys.hasNext() ? keys.next() : "{}";
                    final Bundle b = new Bundle();
                    b.putString(context.getString(R.string.event_key_type), (InstagramUtils.isLoggedIn(context) ? "logged_in_true" : "logged_in_false") + " " + firstKey);
                    analytics.logEvent(context.getString(R.string.event_new_json_detected), b);
                    reportErrorToFirestore(json, response);
                    reportError(context, new DownloadError(DownloadError.CODE_1, DownloadError.CODE_30054, null, null));
                }
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Reads a graphql shortcode_media object: time, first caption edge, shortcode and owner.
     * GraphVideo adds video_url when is_video is true, GraphImage adds display_url, and
     * GraphSidecar adds one file per child of either type. Any other typename leaves the list
     * empty, and startDownloads then creates no tasks. A missing required key throws JSONException
     * up to parseJsonPost.
     */
    private Post parseGraphqlPost(String json) throws JSONException {
        String username;
        String displayName;
        String avatarUrl;
        String uid;
        boolean isPrivate;
        String caption = null;
        String takenTime;
        String shortCode;
        ArrayList<MediaFile> mediaFiles = new ArrayList<>();
        JSONObject root = new JSONObject(json);
        JSONObject media = root.getJSONObject("graphql")
                .getJSONObject("shortcode_media");
        takenTime = media.getString("taken_at_timestamp");
        JSONArray captionArray = media.getJSONObject("edge_media_to_caption").getJSONArray("edges");
        if (captionArray.length() > 0) {
            caption = captionArray.getJSONObject(0).getJSONObject("node").getString("text");
        }
        shortCode = media.getString("shortcode");
        JSONObject owner = media.getJSONObject("owner");
        avatarUrl = owner.getString("profile_pic_url");
        uid = owner.getString("id");
        username = owner.getString("username");
        // full_name may be null or absent; displayName is then null.
        displayName = (!owner.isNull("full_name")) ? owner.getString("full_name") : null;
        isPrivate = owner.getBoolean("is_private");
        Account userData = new Account(username, displayName, uid);
        String type = media.getString("__typename");
        if (type.equals("GraphVideo")) {
            boolean isVideo = media.getBoolean("is_video");
            if (isVideo) {
                String videoUrl = media.getString("video_url");
                mediaFiles.add(new MediaFile(videoUrl, "video/mp4"));
            }
        } else if (type.equals("GraphImage")) {
            String imageUrl = media.getString("display_url");
            mediaFiles.add(new MediaFile(imageUrl, "image/jpeg"));
        } else if (type.equals("GraphSidecar")) {
            JSONObject sidecarObj = media.getJSONObject("edge_sidecar_to_children");
            JSONArray edgesArray = sidecarObj.getJSONArray("edges");
            for (int j = 0; j < edgesArray.length(); j++) {
                JSONObject nodeObject = edgesArray.getJSONObject(j).getJSONObject("node");
                if (nodeObject.getString("__typename").equals("GraphVideo")) {
                    String videoUrl = nodeObject.getString("video_url");
                    mediaFiles.add(new MediaFile(videoUrl, "video/mp4"));
                } else if (nodeObject.getString("__typename").equals("GraphImage")) {
                    String imageUrl = nodeObject.getString("display_url");
                    mediaFiles.add(new MediaFile(imageUrl, "image/jpeg"));
                }
            }
        }
        return new Post(username, pageType, shortCode, caption, mediaFiles, InstagramUtils.getMediaTypesString(mediaFiles), takenTime, avatarUrl, isPrivate, userData);
    }

    /**
     * Reads the first entry of items. A caption is taken only when the caption object and its text
     * are both present. carousel_media, when present, replaces the item's own media type: each
     * child of media_type 1 adds its first image candidate, 2 its first video version, and other
     * types are skipped, so children typed 1, 2 and 8 yield two files.
     */
    private Post parseItemsJson(String bodyString) throws JSONException {
        String username;
        String displayName;
        String avatarUrl;
        String uid;
        boolean isPrivate;
        String caption = null;
        String takenTime;
        String shortCode;
        ArrayList<MediaFile> mediaFiles = new ArrayList<>();
        JSONObject rootObject = new JSONObject(bodyString);
        JSONArray itemArray = rootObject.getJSONArray("items");
        final JSONObject media = itemArray.getJSONObject(0);
        final JSONObject userObject = media.getJSONObject("user");
        uid = String.valueOf(userObject.getLong("pk"));
        username = userObject.getString("username");
        displayName = userObject.getString("full_name");
        avatarUrl = userObject.getString("profile_pic_url");
        isPrivate = userObject.getBoolean("is_private");
        final Account userData = new Account(username, displayName, uid);
        shortCode = media.getString("code");
        final int itemType = media.getInt("media_type");
        takenTime = media.getString("taken_at");
        if (media.isNull("caption") || media.getJSONObject("caption").isNull("text")) {
            caption = null;
        } else
            caption = media.getJSONObject("caption").getString("text");
        if (!media.isNull("carousel_media")) {
            JSONArray sidecars = media.getJSONArray("carousel_media");
            for (int j = 0; j < sidecars.length(); j++) {
                JSONObject node = sidecars.getJSONObject(j);
                final int type = node.getInt("media_type");
                if (type == 1) {
                    String imageUrl = node.getJSONObject("image_versions2")
                            .getJSONArray("candidates")
                            .getJSONObject(0)
                            .getString("url");
                    mediaFiles.add(new MediaFile(imageUrl, "image/jpeg"));
                } else if (type == 2) {
                    String videoUrl = node
                            .getJSONArray("video_versions")
                            .getJSONObject(0)
                            .getString("url");
                    mediaFiles.add(new MediaFile(videoUrl, "video/mp4"));
                }
            }
        } else {
            if (itemType == 1) {
                String imageUrl = media.getJSONObject("image_versions2")
                        .getJSONArray("candidates")
                        .getJSONObject(0)
                        .getString("url");
                mediaFiles.add(new MediaFile(imageUrl, "image/jpeg"));
            } else if (itemType == 2) {
                String videoUrl = media.getJSONArray("video_versions")
                        .getJSONObject(0)
                        .getString("url");
                mediaFiles.add(new MediaFile(videoUrl, "video/mp4"));
            }
        }
        return new Post(username, pageType, shortCode, caption, mediaFiles, InstagramUtils.getMediaTypesString(mediaFiles), takenTime, avatarUrl, isPrivate, userData);
    }

    /**
     * Reports CODE_3010 with the reply's content subtype, for example html, as the detail, then
     * passes the text for the current login state to onErrorMessage.
     */
    public void handleUnexpectedContent(String contentType) {
        reportError(context, new DownloadError(DownloadError.CODE_1, DownloadError.CODE_3010, null, contentType));
        if (InstagramUtils.isLoggedIn(context)) {
            onErrorMessage(context.getString(R.string.message_unexpected_response_logged_in), DownloadError.CODE_3010);
        } else {
            onErrorMessage(context.getString(R.string.message_parse_error_or_unexpected_response_not_logged_in), DownloadError.CODE_3010);
        }
    }

    /**
     * Opens BrowserActivity on the login page, or on the home page below Android 6.0, with the
     * post URL and source as extras and flags asking it to download after login. With
     * exitImmediately set, a toast first tells the user to log in.
     */
    private void openLoginBrowser(String url, boolean exitImmediately) {
        if (exitImmediately) {
            if (source.equals(context.getString(R.string.source_quick_repost))) {
                showOnMainThread(context.getString(R.string.message_should_log_in_to_repost));
            } else {
                showOnMainThread(context.getString(R.string.message_should_log_in_to_download));
            }
        }
        Intent intent = new Intent(context, BrowserActivity.class);
        Intent newIntent = intent.putExtra("url", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getString(R.string.instagram_login_url) : context.getString(R.string.instagram_home_canonical_url));
        newIntent.putExtra("postUrl", url).putExtra("source", context.getString(R.string.source_login_required)).putExtra("download_source", source).putExtra("login_mode", true).putExtra("shouldDownload", true);
        // A service is not an activity context, so the intent needs FLAG_ACTIVITY_NEW_TASK; the
        // URL is also removed from the service, because the browser takes it over from here.
        if (context instanceof DownloadService) {
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((DownloadService) context).removeUrl(targetUrl);
        }
        context.startActivity(newIntent);
    }

    /**
     * Reached only from Android 8.0 on; the service receives the raw url and the source as extras.
     */
    private void startDownloadService() {
        final Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("source", source);
        context.startForegroundService(intent);
    }

    public void startDownloads(Post post) {
        // A null post means parsing failed or found nothing. It is reported as CODE_3006, unless
        // the parser has already reported its own error.
        if (post == null) {
            if (!errorReported)
                reportError(context, new DownloadError(DownloadError.CODE_1, DownloadError.CODE_3006, null, null));
            return;
        }
        List<MediaFile> mediaFiles = post.getFiles();
        int count = mediaFiles.size();
        // DownloadingActivity learns the file count first, as message 10 with the count in arg1.
        if (context instanceof DownloadingActivity) {
            final Message message = Message.obtain();
            message.what = 10;
            message.arg1 = count;
            ((DownloadingActivity) context).handler.sendMessage(message);
        }
        boolean isQuickRepost = source.equals(context.getString(R.string.download_source_quick_repost));
        boolean isDontKeepMode = isQuickRepost && AppPreferencesManager.isDontKeepEnabled(context);
        String summaryTitle = context.getString(R.string.notification_summary_title, InstagramUtils.getMediaCountText(mediaFiles), post.getUsername());
        // Tasks are appended in file order with their index, and each gets its own listener for
        // the same post.
        for (int i = 0; i < count; i++) {
            downloadItems.add(new DownloadTask(context, post, mediaFiles.get(i), i, isDontKeepMode, new DownloadItemListenerImpl(post)));
        }
        // Starts the tasks from a new thread, one after another in index order, so the caller
        // returns at once.
        Thread thread = new Thread(new PendingItemsRunnable(count));
        thread.start();
        // Separately requests the account's cached data; when it is ready the selected account is
        // updated on the main looper.
        DownloadTask.downloadIfMissing(context, post.getUsername(), post.getLocation(), new AccountUpdateListener(this, post));
    }

    /**
     * Calls start on the first count tasks of downloadItems, one after another, on the thread
     * created in startDownloads.
     */
    class PendingItemsRunnable implements Runnable {
        final int count;

        PendingItemsRunnable(int count) {
            this.count = count;
        }

        @Override
        public void run() {
            for (int i = 0; i < count; i++) {
                downloadItems.get(i).start();
            }
        }
    }

    /**
     * onSuccess always calls completeDownload, which returns until every item is counted.
     */
    class DownloadItemListenerImpl implements DownloadTask.DownloadCallback {
        final Post post;

        DownloadItemListenerImpl(Post post) {
            this.post = post;
        }

        @Override
        public void onFailure(final DownloadError downloadError) {
            // Only the first failure is handled. CODE_1003 marks the result handled without
            // calling completeDownload, so later failures are ignored and no failure report
            // follows.
            if (!resultHandled) {
                if (downloadError.errorCode != DownloadError.CODE_1003)
                    completeDownload(post, context, downloadError);
                resultHandled = true;
            }
        }

        @Override
        public void onProgressUpdate(int percent, int requestId) {
            // do nothing
        }

        @Override
        public void onSuccess() {
            // Every success recounts all statuses; only the call that sees every file done gets
            // past the pending check.
            completeDownload(post, context, null);
        }
    }

    /**
     * Receives the result of downloadIfMissing; a failure is ignored.
     */
    class AccountUpdateListener implements DownloadTask.CacheCallback {
        final Post post;

        AccountUpdateListener(PostDownloader postDownloader, Post post) {
            this.post = post;
        }

        @Override
        public void onFailed() {
            // do nothing
        }

        @Override
        public void onFileReady() {
            // The account update is posted to the main looper rather than run on the calling
            // thread.
            new Handler(Looper.getMainLooper()).post(new AccountUpdateRunnable());
        }

        class AccountUpdateRunnable implements Runnable {

            @Override
            public void run() {
                // Marks the account as existing before publishing it as the selected account.
                post.account.exists = 1;
                AppLiveData.getSelectedAccount().setValue(post.account);
            }
        }
    }

    /**
     * Sends a failed reply to Firestore when the user allows error reports. The document holds an
     * id, the locale, the success and failure counts, times, the target and final request URLs,
     * the status, the login state, privacy for post types and the raw body. Without a signed-in
     * user the id is two underscores followed by the current milliseconds. Any exception is
     * recorded in Crashlytics.
     */
    private void reportErrorToFirestore(String report, Response response) {
        if (AppPreferencesManager.isSendErrorReport(context)) {
            try {
                final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                final HashMap<String, Object> errorReport = new HashMap<>();
                final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                String uid = "__" + System.currentTimeMillis();
                if (firebaseAuth.getCurrentUser() != null)
                    uid = firebaseAuth.getCurrentUser().getUid();
                errorReport.put(context.getString(R.string.field_name_uid), uid);
                errorReport.put(context.getString(R.string.field_name_locale), Locale.getDefault().toString());
                errorReport.put(context.getString(R.string.event_key_complete_count), AppPreferencesManager.getDownloadCompleteCount(context));
                errorReport.put(context.getString(R.string.event_key_failed_count), AppPreferencesManager.getDownloadFailedCount(context));
                errorReport.put(context.getString(R.string.field_name_time), DateTimeUtils.getCurrentTimeString());
                errorReport.put(context.getString(R.string.event_key_first_open), DateTimeUtils.formatTimestamp(AppPreferencesManager.getFirstOpen(context)));
                errorReport.put(context.getString(R.string.field_name_version), "214 (1.0.6)");
                errorReport.put(context.getString(R.string.field_name_url), targetUrl);
                errorReport.put(context.getString(R.string.field_name_status_code), response.code());
                errorReport.put(context.getString(R.string.field_name_request_url), response.request().url().toString());
                errorReport.put(context.getString(R.string.field_name_logged_in), InstagramUtils.isLoggedIn(context));
                // Private status is only meaningful for posts, TV and reels; the other types never
                // read instaUrl.isPrivate.
                if (pageType.equals(InstaUrl.TYPE_POST) || pageType.equals(InstaUrl.TYPE_TV) || pageType.equals(InstaUrl.TYPE_REEL))
                    errorReport.put(context.getString(R.string.field_name_is_private), instaUrl.isPrivate);
                errorReport.put(context.getString(R.string.field_name_content), report);
                // The write is asynchronous; both listeners attached here have empty bodies, so
                // its outcome is not acted on.
                firestore.collection("error_report_2").document("version").collection("214 (1.0.6)")
                        .add(errorReport).addOnSuccessListener(new SaveSuccessListener(this)).addOnFailureListener(new SaveFailureListener(this));
            } catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Listener for a completed write; its body is empty.
     */
    class SaveSuccessListener implements OnSuccessListener<DocumentReference> {
        SaveSuccessListener(PostDownloader postDownloader) {
        }
        @Override
        public void onSuccess(DocumentReference documentReference) {
        }
    }

    /**
     * Listener for a failed write; its body is empty.
     */
    class SaveFailureListener implements OnFailureListener {
        SaveFailureListener(PostDownloader postDownloader) {
        }
        @Override
        public void onFailure(@NonNull Exception e) {
        }
    }
}
