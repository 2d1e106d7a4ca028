package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

/**
 * Reports the saved avatar to the callback on whichever thread executes this.
 */
public final class SettingActionRunnable implements Runnable {
    public final SettingContainerFragment.AccountUpdateCallback callback;

    public SettingActionRunnable(SettingContainerFragment.AccountUpdateCallback accountUpdateCallback) {
        this.callback = accountUpdateCallback;
    }

    @Override
    public final void run() {
        this.callback.onAvatarSaved();
    }
}
