package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppDatabase;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AccountUpdater;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.dao.AccountDao;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ClipboardUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NetworkUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InsetsUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.AccountDownloadsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Index 0 of accounts always holds a null placeholder that is drawn as the Add button, so every
 * real account sits at its list index plus one.
 */
public class AccountTrayAdapter extends RecyclerView.Adapter<AccountTrayAdapter.AccountViewHolder> {

    public FragmentActivity activity;
    public ArrayList<Account> accounts = new ArrayList<>();
    /** We don't require update if we've set accounts from this adapter. */
    public boolean skipNextUpdate = true;

    private RequestListener<Drawable> imageLoadListener = new ImageLoadListener(this);
    private int itemWidth = 0;

    public AccountTrayAdapter(final FragmentActivity activity, boolean isFirstFragment) {
        this.activity = activity;
        // Keeps the placeholder at index 0 before any accounts load, so position 0 is always the
        // Add button.
        accounts.add(0, null); // Add dummy Account for Add button

        AppLiveData.getAccounts().observe(activity, new AccountsObserver());

        AppLiveData.getSelectedAccount().observe(activity, new AccountChangeObserver());

        AppDatabase.databaseExecutor.execute(new LoadAccountsTask(this, activity)); // Load accounts from DB
    }

    class AccountViewHolder extends RecyclerView.ViewHolder {
        ImageView profilePic;
        View colorBg;
        FrameLayout profileFrame;
        TextView usernameText;
        View itemView;

        AccountViewHolder(View itemView) {
            super(itemView);
            // Assign the root of the holder
            this.itemView = itemView;
            profilePic = itemView.findViewById(R.id.ivProfilePic);
            colorBg = itemView.findViewById(R.id.vColorBg);
            profileFrame = itemView.findViewById(R.id.flProfilePic);
            usernameText = itemView.findViewById(R.id.tvUsername);

            ViewGroup.LayoutParams itemParams = this.itemView.getLayoutParams();
            android.view.ViewGroup.LayoutParams frameParams = profileFrame.getLayoutParams();
            android.view.ViewGroup.LayoutParams imgParams = profilePic.getLayoutParams();
            android.view.ViewGroup.LayoutParams colorParams = colorBg.getLayoutParams();

            // Set item size for the item, frame, image, and background
            itemParams.width = getItemWidth();
            // All sizes scale from an 80-unit design; multiplying before dividing avoids
            // truncating to zero. For a width of 200: padding 10, frame 180, image 140.
            int padding = 4 * getItemWidth() / 80;
            this.itemView.setPadding(padding, padding, padding, padding);

            frameParams.width = frameParams.height = 72 * getItemWidth() / 80;

            int imgSize = 56 * getItemWidth() / 80;
            colorParams.height = imgSize;
            colorParams.width = imgSize;
            imgParams.height = imgSize;
            imgParams.width = imgSize;

            this.itemView.setOnClickListener(new AccountClickListener());
        }

        class AccountClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Open a dialog to enter username if this is the Add button
                if (getAdapterPosition() == 0) {
                    // Position 0 is the placeholder, so it opens the add dialog instead of a
                    // profile.
                    showAddAccountDialog(activity);
                }

                // Go to profile page if this is a regular account being clicked
                else if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    /* Ensure the adapter position is valid.
                     * @see androidx.recyclerview.widget.RecyclerView.ViewHolder#mPosition
                     * */
                    activity.startActivity(new Intent(activity, AccountDownloadsActivity.class)
                            .putExtra("account", accounts.get(getAdapterPosition()))
                            .putExtra("source", activity.getString(R.string.source_accounts)));
                }
                }
            }
        }

    /**
     * Opens a dialog to enter a new username or profile link. If it's not already added, this will
     * add it to the front of accounts and dispatch a notification.
     * If the clipboard holds an Instagram profile link of an account not yet added, it is pasted
     * into the input box.
     * */
    public void showAddAccountDialog(final Context ctx) {
                // Create and show dialog
                View v =  LayoutInflater.from(ctx).inflate(R.layout.dialog_add_account, null);
                EditText etAddAccount = v.findViewById(R.id.etAddAccount);

                // Group 1 captures a username of 1 to 30 letters, digits, dots or underscores.
                // Scheme, www and host are case-insensitive, and an optional trailing slash or
                // query is allowed. Example: "instagram.com/some.user?igsh=x" gives "some.user".
                final Pattern urlPattern = Pattern.compile("^(?i:https://|http://)?(?i:www\\.)?" +
                        "(?i:instagram\\.com)/([a-zA-Z0-9._]{1,30})(?:/|/\\?|\\?.*?)?$");

                AlertDialog dialog = new MaterialAlertDialogBuilder(ctx)
                        .setTitle(ctx.getString(R.string.dialog_title_add_account))
                        .setPositiveButton(ctx.getString(R.string.dialog_button_ok), new AddAccountClickListener(etAddAccount, ctx, urlPattern))
                        .setNegativeButton(ctx.getString(R.string.dialog_button_cancel), new CancelClickListener())
                        .create();

                dialog.setView(v);
                dialog.show();
                // Dialog buttons exist only after show(), so these calls must come after it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);

                // Show soft keyboard after some delay
                {
                    // Delayed so the dialog is on screen before focus and the keyboard are
                    // requested.
                    etAddAccount.postDelayed(new FocusInputRunnable(etAddAccount, ctx),
                            ctx.getResources().getInteger(R.integer.show_soft_input_delay));
                }

                // Paste clipboard if it's a valid IG profile link
                {
                    // Runs on the UI thread after the dialog opens; it only fills the box and
                    // never submits.
                    etAddAccount.postDelayed(new ClipboardPasteRunnable(ctx, urlPattern, etAddAccount), 600);
                }
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, final int position) {
        // Position 0 is the placeholder and has no account to read.
        if (position == 0) {
            holder.usernameText.setText(activity.getString(R.string.item_username_add_account));
            holder.profilePic.setImageResource(R.drawable.ic_add_account);

        } else {
            String username = accounts.get(position).username;
            holder.usernameText.setText(username);

            // Profile pictures are stored under the username as the file name; if there is no
            // file, the default icon is shown.
            File profilePic = new File(MediaFileUtils.getProfilePicsDir(activity), username);
            if (profilePic.exists()) {
                Glide
                        .with(activity).load(profilePic)
                        .transform(new RoundedCorners(activity
                                .getResources()
                                .getDimensionPixelSize(R.dimen.profile_pic_corner_radius)))
                        .dontAnimate()
                        .listener(imageLoadListener)
                        .into(holder.profilePic);
            } else {
                holder.profilePic.setImageResource(R.drawable.ic_account);
            }
        }
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AccountViewHolder(LayoutInflater.from(activity)
                .inflate(R.layout.item_account_favorite, parent, false));
    }

    /**
     * Move from one position to another with the array.
     */
    public void moveAccount(int fromPosition, int toPosition) {
        // Rearranges only the in-memory list; the new order is saved separately by saveAccountOrder.
        // Both positions must be at least 1, or the placeholder gets moved. Example: [null,A,B,C]
        // with moveAccount(1,3) gives [null,B,C,A].
        Account tempAccount = accounts.get(fromPosition); // Save the moved element

        // Cascade shift elements up or down depending on the direction
        int direction = fromPosition < toPosition ? 1 : -1;
        for (int i = fromPosition; i != toPosition; i += direction) {
            accounts.set(i, accounts.get(i + direction));
        }

        accounts.set(toPosition, tempAccount);

        // Visually commit the change
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Saves a new order value for the account now at position, off the main thread.
     */
    public void saveAccountOrder(int position) {
        AppDatabase.databaseExecutor.execute(new AccountReorderTask(position));
    }

    /**
     * Sets {@link #accounts} from the given ArrayList and dispatches a set change notification.
     * Use this to modify the {@link #accounts} instead of assigning to it.
     * @param accounts ArrayList containing accounts
     * */
    public void setAccounts(ArrayList<Account> accounts) {
        // Copies the given list rather than keeping it, then puts the placeholder back at index 0.
        this.accounts.clear();
        this.accounts.addAll(accounts);
        this.accounts.add(0, null); // Add dummy account for add button
        notifyDataSetChanged();
    }

    /**
     * Loads accounts from the database and publishes them to {@link AppLiveData#getAccounts()}.
     * The observer on {@link AppLiveData#getAccounts()} then updates {@link #accounts}.
     * */
    class LoadAccountsTask implements Runnable {
        final FragmentActivity activity;

        LoadAccountsTask(AccountTrayAdapter accountTrayAdapter, final FragmentActivity fragmentActivity) {
            activity = fragmentActivity;
        }

        @Override
        public void run() {
            // Retrieve data from database on a worker database thread
            AppDatabase db = AppDatabase.getInstance(activity.getApplicationContext());

            // The cast holds only if the DAO returns an ArrayList; any other List type throws
            // ClassCastException here.
            final ArrayList<Account> accounts = (ArrayList<Account>) db.accountDao().getVisibleAccounts();

            // Notify activity on the main thread
            new Handler(Looper.getMainLooper()).post(new SetAccountsRunnable(accounts));
        }
    }

    class AccountsObserver implements Observer<ArrayList<Account>> {
        @Override
        public void onChanged(final ArrayList<Account> accounts) {
            // Skipped once when the adapter published its own change, so the list it already shows
            // is not rebuilt and redrawn.
            if (skipNextUpdate) {
                setAccounts(accounts);
            }

            skipNextUpdate = true;
        }
    }

    /**
     * Every row is rebound because there is no record of which rows show the selected account.
     */
    class AccountChangeObserver implements Observer<Account> {
        @Override
        public void onChanged(final Account account) {
            // Refresh the view when the selected account changes
            notifyDataSetChanged();
        }
    }

    /**
     * Image load listener that leaves Glide's default handling in place.
     * */
    class ImageLoadListener implements RequestListener<Drawable> {
        ImageLoadListener(AccountTrayAdapter accountTrayAdapter) {
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Returning false lets Glide put the result or error drawable into the view itself.
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    }

    /**
     * Computes a new order value for the account at {@code position} from its neighbours, saves it
     * in the database and then publishes {@link #accounts} in the AppLiveData.
     * */
     class AccountReorderTask implements Runnable {
        final int position;
        // The tray as it was at the drop, copied on the main thread: later drags and refreshes
        // change the adapter's list while this task waits for the database thread.
        final ArrayList<Account> accounts = new ArrayList<>(AccountTrayAdapter.this.accounts);

        AccountReorderTask(final int fromPosition) {
            position = fromPosition;
        }

        /**
         * @param endIndex end index (exclusive) of the accounts to publish, starting from
         *                 position 1 because a dummy account is at position 0.
         * */
        public void publishAccounts(final int endIndex) {
            // subList is a view of accounts, so it is copied. This keeps observers from sharing
            // this task's list, and index 0 is skipped to leave out the placeholder.
            AppLiveData.getAccounts().setValue(new ArrayList<Account>(accounts.subList(1, endIndex)));
        }

        @Override
        public void run() {
            AppDatabase db = AppDatabase.getInstance(activity.getApplicationContext());
            AccountDao accountDao  = db.accountDao();


            // size includes the placeholder, so the last real account is at size - 1.
            int size = accounts.size();
            Account selectedAccount = accounts.get(position);
            // Orders run in descending order from top to bottom, so the top account gets a value
            // 2^20 above the one after it.
            if (position == 1) { // Moved to top; place above the next account
                selectedAccount.order = accounts.get(position + 1).order + 1024 * 1024;
            }

            else if (position == size - 1) { // Moved to bottom; place below the previous account
                // The bottom account gets a value 2^20 below the one before it.
                selectedAccount.order = accounts.get(position - 1).order - 1024 * 1024;
            }

            else { // Calculate average
                // Here before is greater than after, because values decrease down the list.
                long before = accounts.get(position - 1).order;
                long after = accounts.get(position + 1).order;

                long average = (before + after) / 2;

                // Reassign order value of all elements and recalculate the new order value
                // if the average equals the order of the next account.
                if (average == after) {
                    for (int i = 1; i < size; ++i) {
                        // Renumbers with a 2^20 gap and 0 at the bottom. With size 4: 2097152,
                        // 1048576, 0.
                        accounts.get(i).order = 1024 * 1024 * (size - 1 - i);
                    }

                    List<Account> visibleAccounts = accounts.subList(1, size);
                    MediaFileUtils.saveAccountsInBatches(accountDao, new ArrayList<>(visibleAccounts));

                    // After renumbering, this midpoint equals the value the loop just gave the
                    // selected account.
                    selectedAccount.order = (accounts.get(position + 1).order + accounts.get(position - 1).order) / 2;
                } else {
                    selectedAccount.order = average;
                }
            }

            // Update the dragged account with the new order value in the database
            accountDao.updateAccount(selectedAccount);

            // Publishes every real account, indices 1 to size - 1, from the main thread.
            new Handler(Looper.getMainLooper()).post(new PublishAccountsRunnable(this, size));
        }
    }

    /**
     * Listens for clicks on the Cancel button of AlertDialog.
     * */
    class CancelClickListener implements DialogInterface.OnClickListener {
        CancelClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    }

    /**
     * Listens for clicks on the OK button of AlertDialog.
     * */
    class AddAccountClickListener implements DialogInterface.OnClickListener {
        final EditText etAddAccount;
        final Context ctx;
        final Pattern urlPattern;

        AddAccountClickListener(EditText etAddAccount, Context ctx, Pattern urlPattern) {
            this.etAddAccount = etAddAccount;
            this.ctx = ctx;
            this.urlPattern = urlPattern;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Input is lowercased, so stored usernames are lowercase; the clipboard check depends
            // on this.
            String username = etAddAccount.getText().toString().trim().toLowerCase();

            if (!username.isEmpty()) {
                String typeOfSource; // for GA

                // A plain username is tried before the profile-link pattern.
                if (InstagramUtils.isValidUsername(username)) {
                    typeOfSource = ctx.getString(R.string.source_username);
                } else {
                    Matcher urlMatcher = urlPattern.matcher(username);
                    if (urlMatcher.find()) {
                        typeOfSource = ctx.getString(R.string.source_profile_url);
                        username = urlMatcher.group(1);
                    } else {
                        Toast.makeText(ctx, ctx.getString(R.string.message_invalid_username_or_profile_url),
                                Toast.LENGTH_LONG).show();
                        // Leaves typeOfSource unset only on this path, which returns, so the
                        // analytics event below always has a value.
                        return;
                    }
                }

                // Looked up with a fresh Account holding only the username. The null placeholder
                // at index 0 never matches a non-null probe.
                int usernameIndex = accounts.indexOf(new Account(username));

                // Saved in both branches, whether the account is new or already listed.
                AccountUpdater.upsertAccount(ctx, username, false, true);

                // If the account doesn't exist, add it to the front
                if (usernameIndex == -1) {
                    Toast.makeText(ctx, ctx.getString(R.string.message_account_added,
                            username), Toast.LENGTH_SHORT).show();
                    // Index 1 is the first place after the Add button.
                    accounts.add(1, new Account(username));
                    notifyItemInserted(1);

                    /* Dispatch a LiveData notification without reading the database */
                    skipNextUpdate = false;
                    // The copy leaves out the placeholder, as the observer's setAccounts adds it
                    // back.
                    AppLiveData.getAccounts().setValue(new ArrayList<Account>(accounts.subList(1, accounts.size())));
                } else { // The account already exists; move it to the front
                    Toast.makeText(ctx, ctx.getString(R.string.message_account_already_exists),
                            Toast.LENGTH_SHORT).show();
                    // Removal and insertion are notified separately so the row animates to the
                    // top. skipNextUpdate stays true here, so the observer also rebuilds the list
                    // from this value.
                    Account existingAccount = accounts.remove(usernameIndex);
                    notifyItemRemoved(usernameIndex);
                    accounts.add(1, existingAccount);
                    notifyItemInserted(1);

                    AppLiveData.getAccounts().setValue(new ArrayList<Account>(accounts.subList(1, accounts.size())));
                }

                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(ctx);

                /* Download profile pics of the user if not present */
                File dpExists = new File(MediaFileUtils.getProfilePicsDir(activity), username);

                // The download is attempted only when no picture file exists for this username;
                // offline, only a message is shown.
                if (!dpExists.exists()) {
                    Toast.makeText(ctx, ctx.getString(R.string.message_downloading_profile_photo),
                            Toast.LENGTH_SHORT).show();
                    /* Get user information and then download profile picture. */
                    if (NetworkUtils.isNetworkAvailable(ctx)) {
                        InstagramUtils.fetchUserInfo(username, activity, true,
                                new ProfilePicCallback(analytics));
                    } else {
                        Toast.makeText(ctx, ctx.getString(R.string.message_no_network_connection),
                                Toast.LENGTH_LONG).show();
                    }
                }

                // Log event to Firebase with source type
                Bundle eventBundle = new Bundle();
                eventBundle.putString(ctx.getString(R.string.event_key_type), typeOfSource);
                analytics.logEvent(ctx.getString(R.string.event_add_account), eventBundle);
            }
        }

        class ProfilePicCallback implements InstagramUtils.UserInfoListener {
            final FirebaseAnalytics analytics;

            ProfilePicCallback(FirebaseAnalytics analytics) {
                this.analytics = analytics;
            }

            @Override
            public void onAccountLoaded(Account newAccount) {
                // The in-memory entry gets only the exists flag; its order and position stay
                // unchanged.
                AccountUpdater.saveAccount(activity, newAccount);

                int index = accounts.indexOf(newAccount);
                if (index != -1 && index < accounts.size()) {
                    accounts.get(index).exists = newAccount.exists;
                }
            }

            @Override
            public void onSuccess() {
                // Guards the string lookups, as this callback arrives after the dialog has closed.
                if (ctx != null) {
                    Bundle eventBundle = new Bundle();
                    eventBundle.putString(ctx.getString(R.string.event_key_source),
                            ctx.getString(R.string.source_username));
                    analytics.logEvent(ctx.getString(R.string.event_profile_pic_downloaded),
                            eventBundle);
                }
            }

            @Override
            public void onError() {}
        }
    }

    /**
     * Focuses and shows the soft keyboard on the {@code editText}.
     * */
    class FocusInputRunnable implements Runnable {
        final EditText editText;
        final Context ctx;

        FocusInputRunnable(EditText editText, Context ctx) {
            this.editText = editText;
            this.ctx = ctx;
        }

        @Override
        public void run() {
            // A view that is not focusable rejects requestFocus, so focusability is set first.
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }

    class ClipboardPasteRunnable implements Runnable {
        final Context context;
        final Pattern urlPattern;
        final EditText input;

        ClipboardPasteRunnable(Context context, Pattern urlPattern, EditText input) {
            this.context = context;
            this.urlPattern = urlPattern;
            this.input = input;

        }

        @Override
        public void run() {
            if (context != null) {
                String clipboardText = ClipboardUtils.getClipboardText(context);
                if (clipboardText != null) {
                    Matcher urlMatcher = urlPattern.matcher(clipboardText);

                    // Paste only if account doesn't already exist
                    if (urlMatcher.find() && !accounts.contains(new Account(urlMatcher.group(1).toLowerCase()))) {
                        input.setText(clipboardText);
                        input.selectAll();
                    }
                }
            }
        }
    }

    /**
     * Returns the Width of an item in the RecyclerView. Uses the value cached in {@link #itemWidth} if
     * available, else updates the value and returns it.
     * */
    public int getItemWidth() {
        // Zero means not yet computed. Five items fit across the screen minus the padding on both
        // sides, capped at the maximum picture size. Example: a 1080 screen with 20 padding gives
        // (1080 - 40) / 5 = 208.
        if (itemWidth == 0) {
            itemWidth = Math
                .min((InsetsUtils.getScreenWidth(activity.getApplicationContext()) - 2
                                * activity.getResources().getDimensionPixelSize(R.dimen.accounts_tray_padding_horizontal))
                            / 5, activity.getResources().getDimensionPixelSize(R.dimen.profile_pic_max_size));
        }

        return itemWidth;
    }
}
