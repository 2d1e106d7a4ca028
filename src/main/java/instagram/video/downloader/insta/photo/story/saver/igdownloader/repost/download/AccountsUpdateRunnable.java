/*
 * Publishes a captured accounts list to the app-wide accounts LiveData when run, so the account
 * fragments' observers receive it.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;

import java.util.ArrayList;

public final class AccountsUpdateRunnable implements Runnable {
    public final ArrayList<Account> accounts;

    public AccountsUpdateRunnable(ArrayList<Account> accounts) {
        this.accounts = accounts;
    }

    @Override
    public final void run() {
        // LiveData.setValue throws unless it is called on the main thread, so this Runnable has to
        // run there. The list is passed on by reference.
        AppLiveData.getAccounts().setValue(accounts);
    }
}
