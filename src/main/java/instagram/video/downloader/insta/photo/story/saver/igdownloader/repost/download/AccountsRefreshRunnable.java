package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;

import java.util.ArrayList;

/**
 * setValue must run on the main thread, so this is meant to be posted there. The list reference is
 * published as it is, without being copied.
 */
public final class AccountsRefreshRunnable implements Runnable {
    public final ArrayList<Account> accounts;

    public AccountsRefreshRunnable(ArrayList<Account> accounts) {
        this.accounts = accounts;
    }

    @Override
    public final void run() {
        AppLiveData.getAccounts().setValue(accounts);
    }
}
