package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import androidx.lifecycle.MutableLiveData;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;

import java.io.File;
import java.util.ArrayList;

/**
 * App-wide LiveData holders shared by the screens. Each starts without a value; setValue must run
 * on the main thread.
 */
public class AppLiveData {
    private static final MutableLiveData<ArrayList<Account>> accounts = new MutableLiveData<>();
    private static final MutableLiveData<Account> selectedAccount = new MutableLiveData<>();
    private static final MutableLiveData<ArrayList<MediaItem>> posts = new MutableLiveData<>();
    private static final MutableLiveData<ArrayList<File>> files = new MutableLiveData<>();
    private static final MutableLiveData<Integer> loadingState = new MutableLiveData<>();
    private static final MutableLiveData<Integer> progress = new MutableLiveData<>();
    private static final MutableLiveData<Boolean> inSituDownload = new MutableLiveData<>();
    private static final MutableLiveData<Boolean> quickRepost = new MutableLiveData<>();
    private static final MutableLiveData<Boolean> repostMultiple = new MutableLiveData<>();
    private static final MutableLiveData<Boolean> autoplay = new MutableLiveData<>();
    private static final MutableLiveData<Boolean> showCaption = new MutableLiveData<>();
    private static final MutableLiveData<Boolean> visible = new MutableLiveData<>();

    /** Visible (favourite) accounts in tray order. */
    public static MutableLiveData<ArrayList<Account>> getAccounts() {
        return accounts;
    }

    public static MutableLiveData<Account> getSelectedAccount() {
        return selectedAccount;
    }

    /** Downloaded media from MediaStore (Android 10 and later). */
    public static MutableLiveData<ArrayList<MediaItem>> getPosts() {
        return posts;
    }

    /** Downloaded files (before Android 10). */
    public static MutableLiveData<ArrayList<File>> getFiles() {
        return files;
    }

    public static MutableLiveData<Integer> getLoadingState() {
        return loadingState;
    }

    public static MutableLiveData<Integer> getProgress() {
        return progress;
    }

    /** In-situ download setting. */
    public static MutableLiveData<Boolean> getInSituDownload() {
        return inSituDownload;
    }

    /** Quick repost setting. */
    public static MutableLiveData<Boolean> getQuickRepost() {
        return quickRepost;
    }

    /** Repost multiple setting. */
    public static MutableLiveData<Boolean> getRepostMultiple() {
        return repostMultiple;
    }

    /** Autoplay setting. */
    public static MutableLiveData<Boolean> getAutoplay() {
        return autoplay;
    }

    /** Show caption setting. */
    public static MutableLiveData<Boolean> getShowCaption() {
        return showCaption;
    }

    /** Set to true when a purchase completes, so screens hide upgrade prompts and ads. */
    public static MutableLiveData<Boolean> getVisible() {
        return visible;
    }
}
