package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.dao.AccountDao;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.SetAccountsRunnable;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes accounts to the database on {@link AppDatabase#databaseExecutor}. Orders run in
 * descending order from top to bottom, 2^20 apart, as in AccountTrayAdapter.
 */
public class AccountUpdater {

    /**
     * Saves the account as visible or hidden, moves it to the top of the tray and publishes the
     * stored visible accounts to {@link AppLiveData#getAccounts()}, so a tray that published its own
     * list gets the stored orders.
     *
     * @param fetchProfilePic whether the profile picture is fetched when its file is missing (a heart
     *                        off deletes it); false when the caller fetches it itself, as the tray's add
     */
    public static void upsertAccount(Context context, String username, boolean fetchProfilePic, boolean visible) {
        final Context appContext = context.getApplicationContext();
        if (fetchProfilePic && !new File(MediaFileUtils.getProfilePicsDir(context), username).exists()) {
            InstagramUtils.fetchUserInfo(username, (Activity) context, false, null);
        }
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDao dao = AppDatabase.getInstance(appContext).accountDao();
                long order = dao.getMaxOrder() + 1024 * 1024;
                Account account = dao.findByUsername(username);
                if (account != null) {
                    account.visible = visible;
                    account.order = order;
                    account.updated_at = System.currentTimeMillis();
                    dao.updateAccount(account);
                } else {
                    dao.insertAccount(new Account(username, null, null, 0, System.currentTimeMillis(), order, visible));
                }
                publishAccounts(dao);
            }
        });
    }

    /**
     * Stores fetched account info. An existing row keeps its order and visibility; a new row is
     * stored hidden with order 0. The visible list is republished when the account was not found
     * (exists == 2).
     */
    public static void saveAccount(Context context, Account account) {
        final Context appContext = context.getApplicationContext();
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDao dao = AppDatabase.getInstance(appContext).accountDao();
                Account existingAccount = dao.findByUsername(account.username);
                if (existingAccount != null) {
                    dao.updateAccount(new Account(account.username, account.fullname, account.igid, account.exists, System.currentTimeMillis(), existingAccount.order, existingAccount.visible));
                } else {
                    dao.insertAccount(new Account(account.username, account.fullname, account.igid, account.exists, System.currentTimeMillis(), 0L, false));
                }
                if (account.exists == 2) {
                    publishAccounts(dao);
                }
            }
        });
    }

    /**
     * Stores the owner of a downloaded post: an account shown in the tray moves to the top, an
     * account not yet stored is stored with the given visibility, and the visible accounts are
     * published. Other accounts are left alone.
     */
    public static void reorderAccount(Context context, Account account, boolean visible) {
        final Context appContext = context.getApplicationContext();
        AppDatabase.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDao dao = AppDatabase.getInstance(appContext).accountDao();
                Account existingAccount = dao.findByUsername(account.username);
                if (existingAccount == null) {
                    dao.insertAccount(new Account(account.username, account.fullname, account.igid, account.exists, System.currentTimeMillis(), visible ? dao.getMaxOrder() + 1024 * 1024 : 0L, visible));
                } else if (existingAccount.visible) {
                    existingAccount.order = dao.getMaxOrder() + 1024 * 1024;
                    existingAccount.updated_at = System.currentTimeMillis();
                    dao.updateAccount(existingAccount);
                }
                publishAccounts(dao);
            }
        });
    }

    /** Reads the visible accounts and sets them on the main thread. Call on the database executor. */
    static void publishAccounts(AccountDao dao) {
        new Handler(Looper.getMainLooper()).post(new SetAccountsRunnable((ArrayList<Account>) dao.getVisibleAccounts()));
    }
}
