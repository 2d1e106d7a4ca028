/*
 * Packages a call to the account-update callback's failure hook as a Runnable, so whoever posts it
 * decides when, and on which thread, the callback runs.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

public final class AccountFailedRunnable implements Runnable {
    public final SettingContainerFragment.AccountUpdateCallback callback;

    public AccountFailedRunnable(SettingContainerFragment.AccountUpdateCallback accountUpdateCallback) {
        this.callback = accountUpdateCallback;
    }

    @Override
    public final void run() {
        this.callback.onAccountFailed();
    }
}
