/*
 * Carries a merged, sorted account list from AccountsLoadRunnable on the database executor to the
 * main thread, where run hands it to the loader's applyAccounts.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui;

import java.util.ArrayList;

public final class AccountsApplyRunnable implements Runnable {
    public final AccountsAdapter.AccountsLoadRunnable loader;
    public final ArrayList accounts;

    public AccountsApplyRunnable(AccountsAdapter.AccountsLoadRunnable loader, ArrayList accounts) {
        this.loader = loader;
        this.accounts = accounts;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.loader.applyAccounts(this.accounts);
    }
}
