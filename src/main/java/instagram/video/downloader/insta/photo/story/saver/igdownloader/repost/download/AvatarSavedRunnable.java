/*
 * Wraps the account-update callback so that, when run, it tells the callback the avatar was saved.
 * Whoever posts it chooses the thread and timing.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

public final class AvatarSavedRunnable implements Runnable {
    public final SettingContainerFragment.AccountUpdateCallback callback;

    public AvatarSavedRunnable(SettingContainerFragment.AccountUpdateCallback accountUpdateCallback) {
        this.callback = accountUpdateCallback;
    }

    @Override
    public final void run() {
        this.callback.onAvatarSaved();
    }
}
