/*
 * Captures an account-update callback together with a loaded Account and, when run, passes that
 * account to the callback to store and show it.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;

public final class AccountLoadedRunnable implements Runnable {
    public final SettingContainerFragment.AccountUpdateCallback callback;
    public final Account account;

    public AccountLoadedRunnable(SettingContainerFragment.AccountUpdateCallback accountUpdateCallback, Account account) {
        this.callback = accountUpdateCallback;
        this.account = account;
    }

    @Override
    public final void run() {
        // Hands over the same Account reference given to the constructor, since no copy is made,
        // so changes to that object before run are seen by the callback.
        this.callback.storeAndShowAccount(this.account);
    }
}
