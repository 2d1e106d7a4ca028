/*
 * Carries a merged, sorted account list from FileAccountsLoadRunnable on the database executor to
 * the main thread, where run hands it to the loader's applyAccounts.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui;

import java.util.ArrayList;

public final class FileAccountsApplyRunnable implements Runnable {
    public final AccountsAdapter.FileAccountsLoadRunnable loader;
    public final ArrayList accounts;

    public FileAccountsApplyRunnable(AccountsAdapter.FileAccountsLoadRunnable loader, ArrayList accounts) {
        this.loader = loader;
        this.accounts = accounts;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.loader.applyAccounts(this.accounts);
    }
}
