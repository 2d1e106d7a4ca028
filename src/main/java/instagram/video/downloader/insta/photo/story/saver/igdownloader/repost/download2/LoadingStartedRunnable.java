package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;

/**
 * Stateless, so one shared instance is reused. Running it sets the AppLiveData loading state to 11.
 */
public final class LoadingStartedRunnable implements Runnable {
    private LoadingStartedRunnable() {
    }

    @Override
    public final void run() {
        AppLiveData.getLoadingState().setValue(11);
    }

    public static final LoadingStartedRunnable instance;

    static {
        instance = new LoadingStartedRunnable();
    }
}
