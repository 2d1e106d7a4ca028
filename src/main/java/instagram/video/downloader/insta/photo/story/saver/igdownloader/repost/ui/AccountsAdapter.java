/*
 * Shows a list of accounts in a RecyclerView, built by merging accounts stored in the database
 * with usernames parsed from downloaded media. The constructor subscribes to AppLiveData. Post or
 * file changes (which one depends on AppFeedbackHelper.isAndroid10OrLater()) and account-list
 * changes each queue a load on AppDatabase.databaseExecutor. That load merges and sorts the
 * accounts, then posts the result back to the main looper through AccountsApplyRunnable or
 * FileAccountsApplyRunnable into setAccounts. Tapping a row opens AccountDownloadsActivity.
 * Toggling the favorite heart upserts the account, or hides or deletes it, and republishes the
 * visible accounts, which starts another merge through AccountsObserver.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppDatabase;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AccountUpdater;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.dao.AccountDao;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.AccountDownloadsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountViewHolder> {

    /**
     * Serves as the lifecycle owner for the observers and as the context for the database, Glide,
     * strings and toasts; it is also used to start activities.
     */
    public FragmentActivity activity;

    /**
     * Backing list for the rows; setAccounts replaces its content in place rather than swapping
     * the reference.
     */
    public ArrayList<Account> accounts = new ArrayList<>();

    /**
     * Reruns the merge with the new account list, so the loader skips its own database query.
     * Nothing happens while the current posts or files value is still null; the later posts or
     * files update then runs the merge with accounts read from the database.
     */
    class AccountsObserver implements Observer<ArrayList<Account>> {
        AccountsObserver() {
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(ArrayList<Account> accounts) {
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                if (AppLiveData.getPosts().getValue() != null) {
                    AccountsAdapter.this.refreshAccounts(AppLiveData.getPosts().getValue(), accounts);
                }
            } else if (AppLiveData.getFiles().getValue() != null) {
                AccountsAdapter.this.refreshAccountsFromFiles(AppLiveData.getFiles().getValue(), accounts);
            }
        }
    }

    /**
     * Rebinds every row when the selected account changes; the list itself is not reloaded.
     */
    class AccountChangeObserver implements Observer<Account> {
        AccountChangeObserver() {
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Account account) {
            AccountsAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Runs on AppDatabase.databaseExecutor. accounts may be null, in which case the visible
     * accounts are read from the database; posts is the current media item list.
     */
    class AccountsLoadRunnable implements Runnable {
        final ArrayList accounts;
        final ArrayList posts;

        AccountsLoadRunnable(ArrayList accounts, ArrayList posts) {
            this.accounts = accounts;
            this.posts = posts;
        }

        @Override // java.lang.Runnable
        public void run() {
            AccountDao accountDao = AppDatabase.getInstance(AccountsAdapter.this.activity.getApplicationContext()).accountDao();
            ArrayList knownAccounts = this.accounts;
            if (knownAccounts == null) {
                knownAccounts = (ArrayList) accountDao.getVisibleAccounts();
            }
            // Usernames are the part of the saved name before the first '~'
            HashSet namedAccounts = new HashSet();
            Iterator it = this.posts.iterator();
            while (it.hasNext()) {
                MediaItem mediaItem = (MediaItem) it.next();
                String title = mediaItem.title;
                // For a title "alice~1.jpg", indexOf is 5 and the username is "alice". A title
                // starting with '~' gives 0, and one without '~' gives -1; both are skipped, so no
                // empty username is added.
                int indexOf = title.indexOf("~");
                if (indexOf > 0) {
                    namedAccounts.add(new Account(title.substring(0, indexOf)));
                }
            }
            // The HashSet merges both sources, so an account found in the database and in the
            // media appears once, as far as Account's equals and hashCode treat the two as equal.
            // The set loses order, hence the sort that follows.
            HashSet mergedSet = new HashSet();
            mergedSet.addAll(knownAccounts);
            mergedSet.addAll(namedAccounts);
            ArrayList mergedList = new ArrayList(mergedSet);
            MediaFileUtils.sortAccountsByUsername(mergedList);
            // The result goes back to the main looper because setAccounts changes the adapter's
            // list and notifies the RecyclerView, which has to happen on the UI thread.
            new Handler(Looper.getMainLooper()).post(new AccountsApplyRunnable(this, mergedList));
        }

        /**
         * Called on the main thread by AccountsApplyRunnable.
         */
        public void applyAccounts(ArrayList accounts) {
            AccountsAdapter.this.setAccounts(accounts);
        }
    }

    /**
     * account and avatarFile are set in onBindViewHolder and read by the favorite listener, so
     * they refer to the row last bound to this holder.
     */
    class AccountViewHolder extends RecyclerView.ViewHolder {
        Account account;
        File avatarFile;

        View colorBackground;
        FrameLayout container;

        ImageView imageView;
        ImageView like;
        View root;
        TextView tvUsername;

        AccountViewHolder(View view) {
            super(view);
            this.root = view;
            this.imageView = view.findViewById(R.id.ivProfilePic);
            this.colorBackground = view.findViewById(R.id.vColorBg);
            this.container = view.findViewById(R.id.flProfilePic);
            this.tvUsername = view.findViewById(R.id.tvUsername);
            this.like = view.findViewById(R.id.ivFavorite);
            this.root.setOnClickListener(new AccountOpenListener());
            this.like.setOnClickListener(new FavoriteClickListener());
        }

        class AccountOpenListener implements View.OnClickListener {
            AccountOpenListener() {
            }

            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Passes the Account at the holder's current adapter position, looked up in the
                // adapter list, together with the accounts source string.
                AccountsAdapter.this.activity.startActivity(new Intent(AccountsAdapter.this.activity, AccountDownloadsActivity.class).putExtra("account", getAdapter().accounts.get(AccountViewHolder.this.getAdapterPosition())).putExtra("source", AccountsAdapter.this.activity.getString(R.string.source_accounts)));
            }
        }

        class FavoriteClickListener implements View.OnClickListener {
            FavoriteClickListener() {
            }

            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // The heart's selected state mirrors account.visible as set in onBindViewHolder.
                // Unselecting deletes the saved avatar file and hides or deletes the account off
                // the main thread; the toast shows before that database work finishes.
                if (AccountViewHolder.this.like.isSelected()) {
                    AccountViewHolder.this.like.setSelected(false);
                    Toast.makeText(AccountsAdapter.this.activity, AccountsAdapter.this.activity.getString(R.string.message_account_removed, AccountViewHolder.this.account.username), Toast.LENGTH_LONG).show();
                    AccountViewHolder.this.avatarFile.delete();
                    AppDatabase.databaseExecutor.execute(new RemoveAccountRunnable());
                    return;
                }
                // Selecting marks the in-memory account visible at once and leaves the database
                // write to AccountUpdater.upsertAccount.
                AccountViewHolder.this.like.setSelected(true);
                Toast.makeText(AccountsAdapter.this.activity, AccountsAdapter.this.activity.getString(R.string.message_account_added, AccountViewHolder.this.account.username), Toast.LENGTH_LONG).show();
                AccountUpdater.upsertAccount(AccountsAdapter.this.activity, AccountViewHolder.this.account.username, true, true);
                AccountViewHolder.this.account.visible = true;
            }

            class RemoveAccountRunnable implements Runnable {
                // Taken at the tap: the holder may be bound to another row before this runs.
                final Account account = AccountViewHolder.this.account;

                RemoveAccountRunnable() {
                }

                @Override // java.lang.Runnable
                public void run() {
                    // Skips all database work when the activity reference is null.
                    if (AccountsAdapter.this.activity != null) {
                        AccountDao accountDao = AppDatabase.getInstance(AccountsAdapter.this.activity.getApplicationContext()).accountDao();
                        // An account whose exists field equals 2 is removed from the database; any
                        // other is kept but hidden, with its order reset to 0.
                        if (account.exists == 2) {
                            accountDao.deleteAccount(account);
                        } else {
                            account.visible = false;
                            account.order = 0L;
                            accountDao.updateAccount(account);
                        }
                        // The fresh visible list is read on this executor thread and published on
                        // the main looper, since LiveData.setValue must be called on the main
                        // thread. Setting it fires AccountsObserver, which reruns the merge and
                        // refreshes the rows.
                        new Handler(Looper.getMainLooper()).post(new AccountsRefreshRunnable((ArrayList) accountDao.getVisibleAccounts()));
                    }
                }

                class AccountsRefreshRunnable implements Runnable {
                    final ArrayList accounts;

                    AccountsRefreshRunnable(ArrayList accounts) {
                        this.accounts = accounts;
                    }

                    @Override // java.lang.Runnable
                    public void run() {
                        AppLiveData.getAccounts().setValue(this.accounts);
                    }
                }
            }
        }

        /**
         * Lets nested listeners reach the enclosing adapter.
         */
        final AccountsAdapter getAdapter() {
            return AccountsAdapter.this;
        }
    }

    /**
     * Observed instead of posts when isAndroid10OrLater() is false; passing null accounts makes
     * the loader query the visible accounts itself.
     */
    class FilesObserver implements Observer<ArrayList<File>> {
        FilesObserver() {
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(ArrayList<File> files) {
            AccountsAdapter.this.refreshAccountsFromFiles(files, null);
        }
    }

    /**
     * Performs the same merge as AccountsLoadRunnable, but takes usernames from downloaded file
     * names instead of media item titles and posts the result through FileAccountsApplyRunnable.
     */
    class FileAccountsLoadRunnable implements Runnable {
        final ArrayList accounts;
        final ArrayList files;

        FileAccountsLoadRunnable(ArrayList accounts, ArrayList files) {
            this.accounts = accounts;
            this.files = files;
        }

        public void applyAccounts(ArrayList accounts) {
            AccountsAdapter.this.setAccounts(accounts);
        }

        @Override // java.lang.Runnable
        public void run() {
            AccountDao accountDao = AppDatabase.getInstance(AccountsAdapter.this.activity.getApplicationContext()).accountDao();
            ArrayList knownAccounts = this.accounts;
            if (knownAccounts == null) {
                knownAccounts = (ArrayList) accountDao.getVisibleAccounts();
            }
            // Usernames are the part of the file name before the first '~'
            HashSet namedAccounts = new HashSet();
            Iterator it = this.files.iterator();
            while (it.hasNext()) {
                File file = (File) it.next();
                String name = file.getName();
                // A file named "bob~2.mp4" yields "bob"; names without '~', or beginning with it,
                // are skipped.
                int indexOf = name.indexOf("~");
                if (indexOf > 0) {
                    namedAccounts.add(new Account(name.substring(0, indexOf)));
                }
            }
            HashSet mergedSet = new HashSet();
            mergedSet.addAll(knownAccounts);
            mergedSet.addAll(namedAccounts);
            ArrayList mergedList = new ArrayList(mergedSet);
            MediaFileUtils.sortAccountsByUsername(mergedList);
            new Handler(Looper.getMainLooper()).post(new FileAccountsApplyRunnable(this, mergedList));
        }
    }

    /**
     * Fires on each new media item list and merges it with accounts queried fresh from the
     * database.
     */
    class PostsObserver implements Observer<ArrayList<MediaItem>> {
        PostsObserver() {
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(ArrayList<MediaItem> posts) {
            AccountsAdapter.this.refreshAccounts(posts, null);
        }
    }

    /**
     * The observers are bound to the activity's lifecycle. Only one of posts or files is observed,
     * chosen by AppFeedbackHelper.isAndroid10OrLater().
     */
    public AccountsAdapter(FragmentActivity fragmentActivity, boolean isFirstFragment) {
        this.activity = fragmentActivity;
        AppLiveData.getSelectedAccount().observe(fragmentActivity, new AccountChangeObserver());
        AppLiveData.getAccounts().observe(fragmentActivity, new AccountsObserver());
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            AppLiveData.getPosts().observe(fragmentActivity, new PostsObserver());
        } else {
            AppLiveData.getFiles().observe(fragmentActivity, new FilesObserver());
        }
    }

    /**
     * Both refresh methods only queue work and return at once, and the list updates later on the
     * main thread. A null accounts argument means the loader reads the visible accounts from the
     * database.
     */
    public void refreshAccounts(ArrayList<MediaItem> posts, ArrayList<Account> accounts) {
        AppDatabase.databaseExecutor.execute(new AccountsLoadRunnable(accounts, posts));
    }

    public void refreshAccountsFromFiles(ArrayList<File> files, ArrayList<Account> accounts) {
        AppDatabase.databaseExecutor.execute(new FileAccountsLoadRunnable(accounts, files));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.accounts.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(AccountViewHolder accountViewHolder, int i) {
        accountViewHolder.account = this.accounts.get(i);
        Account account = accountViewHolder.account;
        accountViewHolder.tvUsername.setText(account.username);
        // The avatar is looked up by username in the profile picture directory. If no file exists,
        // the default account icon is set, which also replaces any image left from a recycled row.
        accountViewHolder.avatarFile = new File(MediaFileUtils.getProfilePicsDir(this.activity), account.username);
        if (accountViewHolder.avatarFile.exists()) {
            Glide.with(this.activity).load(accountViewHolder.avatarFile).transform(new RoundedCorners(this.activity.getResources().getDimensionPixelSize(R.dimen.profile_pic_corner_radius))).dontAnimate().into(accountViewHolder.imageView);
        } else {
            accountViewHolder.imageView.setImageResource(R.drawable.ic_account);
        }
        accountViewHolder.like.setSelected(account.visible);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public AccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new AccountViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.item_account_all, viewGroup, false));
    }

    /**
     * Copies into the existing list instead of keeping the caller's reference, then redraws every
     * row.
     */
    public void setAccounts(ArrayList<Account> accounts) {
        this.accounts.clear();
        this.accounts.addAll(accounts);
        notifyDataSetChanged();
    }
}
