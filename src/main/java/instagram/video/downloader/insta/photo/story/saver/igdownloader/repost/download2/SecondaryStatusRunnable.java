package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;

/**
 * Stateless shared instance. Running it sets the AppLiveData loading state to 11, the same value
 * PrimaryStatusRunnable sets.
 */
public final class SecondaryStatusRunnable implements Runnable {
    private SecondaryStatusRunnable() {
    }

    @Override
    public final void run() {
        AppLiveData.getLoadingState().setValue(11);
    }

    public static final SecondaryStatusRunnable instance;

    static {
        SecondaryStatusRunnable runnable = new SecondaryStatusRunnable();
        instance = runnable;
    }
}
