/*
 * Hands accounts read from the database to the accounts LiveData; LoadAccountsTask posts it to the
 * main looper.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;

import java.util.ArrayList;

public final class SetAccountsRunnable implements Runnable {
        public final ArrayList<Account> accounts;
        public SetAccountsRunnable(final ArrayList<Account> accounts) {
            this.accounts = accounts;
        }

        @Override
        public final void run() {
            // LiveData's setValue must run on the main thread; AccountsObserver then rebuilds the
            // tray, putting the placeholder back at index 0.
            AppLiveData.getAccounts().setValue(accounts);
        }
    }
