/*
 * Shows a dialog for one saved account's downloads: video, photo and total counts, a favorite
 * toggle, the profile picture, a popup menu of profile actions, and a child
 * DownloadContainerFragment that holds the list. newInstance puts the account into the arguments,
 * onCreate reads it back, and onCreateView then builds the views, so the account must be set
 * before any view work. The counts come from AppLiveData observers tied to the activity's
 * lifecycle. Database reads and writes run on AppDatabase.databaseExecutor and return their
 * results to the main thread through a main-looper Handler.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppDatabase;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AccountUpdater;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.dao.AccountDao;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ClipboardUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NetworkClient;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ShareIntents;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class AccountDownloadsDialogFragment extends DialogFragment {
    /**
     * Holds the child list fragment, either the one restored by the system and caught in
     * onAttachFragment or the one created in onCreateView, so only one is ever added.
     */
    private DownloadContainerFragment containerFragment;
    /**
     * Captured in onCreate and used by background runnables and Glide, where getActivity() may
     * already be null.
     */
    public Context context;
    public Account account;
    public String username;
    private ViewGroup adContainer;

    public AccountDownloadsDialogFragment() {
    }

    /**
     * The account travels as a Parcelable under the "account" key, which lets the system rebuild
     * the dialog with its no-argument constructor and still find the account in onCreate.
     */
    public static AccountDownloadsDialogFragment newInstance(Account account) {
        AccountDownloadsDialogFragment fragment = new AccountDownloadsDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("account", account);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        // Only the first DownloadContainerFragment child is kept. After the dialog is recreated,
        // the restored child is caught here, so onCreateView skips adding a second one.
        if (containerFragment == null && childFragment instanceof DownloadContainerFragment) {
            containerFragment = (DownloadContainerFragment) childFragment;
        } else {
            super.onAttachFragment(childFragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getContext();
        super.onCreate(savedInstanceState);
        // Without arguments there is no account to show, so the whole host activity is finished
        // instead.
        if (getArguments() != null) {
            account = getArguments().getParcelable("account");
            username = account.username;
        } else {
            getActivity().finish();
        }
        // STYLE_NO_TITLE drops the dialog's title bar, and the custom style supplies the rest of
        // the dialog's look.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.UserDownloadsDialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_downloads, container, false);
        view.findViewById(R.id.layoutViewProfileInBrowser).setOnClickListener(new ViewProfileClickListener());
        view.findViewById(R.id.ivNavigateUp).setOnClickListener(new NavigateUpClickListener());
        ImageView ivFavorites = view.findViewById(R.id.ivFavorite);
        TextView tvPostsCount = view.findViewById(R.id.tvCountDownloads);
        TextView tvVideosCount = view.findViewById(R.id.tvCountVideos);
        TextView tvPhotosCount = view.findViewById(R.id.tvCountPhotos);
        // From Android 10 on, the counts come from the media-item list. Before that, they come
        // from the file list. Both observers filter by the username and then split the results
        // into videos and photos.
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            AppLiveData.getPosts().observe(getActivity(), new VideoPhotoCountObserver(tvVideosCount, tvPhotosCount, tvPostsCount));
        } else {
            AppLiveData.getFiles().observe(getActivity(), new FileCountObserver(tvVideosCount, tvPhotosCount, tvPostsCount));
        }
        // The favorite star's initial state needs a database query, so it runs on the executor and
        // is applied to the view later.
        AppDatabase.databaseExecutor.execute(new FavoriteStateRunnable(ivFavorites));
        // The profile picture is stored as a file named exactly after the username, with no
        // extension, inside the profile-pictures directory.
        File profilePicFile = new File(MediaFileUtils.getProfilePicsDir(context), username);
        ivFavorites.setOnClickListener(new FavoriteClickListener(ivFavorites));

        ImageView ivProfilePic = view.findViewById(R.id.ivProfilePic);
        TextView tvUsername = view.findViewById(R.id.tvUsername);
        tvUsername.setText(username);
        ImageView ivMore = view.findViewById(R.id.ivMore);
        ivMore.setOnClickListener(new MoreClickListener(ivMore, ivProfilePic));

        // A saved picture is loaded at once with rounded corners. Otherwise a placeholder icon is
        // shown, and an observer on the selected account loads the file when that LiveData
        // changes.
        if (profilePicFile.exists()) {
            RequestBuilder<Drawable> builder = Glide.with(context)
                    .load(profilePicFile)
                    .transform(new RoundedCorners(getActivity().getResources().getDimensionPixelSize(R.dimen.profile_pic_corner_radius)))
                    .dontAnimate();
            builder.listener(new GlideRequestListener());
            builder.into(ivProfilePic);
        } else {
            ivProfilePic.setImageResource(R.drawable.ic_account);
            AppLiveData.getSelectedAccount().observe(getActivity(), new ProfilePicObserver(ivProfilePic));
        }

        // Add container fragment
        if (containerFragment == null) {
            // Only added when no child was restored, so recreation does not stack two list
            // fragments in the container.
            containerFragment = DownloadContainerFragment.newInstance(account);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.user_downloads_container, containerFragment);
            transaction.commit();
            // Clipping to the outline makes the child list respect the container's background
            // shape.
            view.findViewById(R.id.user_downloads_container).setClipToOutline(true);
        }

        adContainer = view.findViewById(R.id.adContainerView);
        // The initial visibility is read from preferences now, and the observer below re-applies
        // it each time AppLiveData.getVisible() changes.
        setAdsVisible(AppPreferencesManager.isShowBannerAd(getActivity()));
        AppLiveData.getVisible().observe(getActivity(), new PreferencesObserver());
        return view;
    }

    public void setAdsVisible(boolean visible) {
    }

    class ViewProfileClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Opens the profile URL, built from the username_url string with the username, and
            // then logs a profile-view analytics event.
            InstagramUtils.openInBrowser(getActivity().getString(R.string.username_url, username), getActivity().getString(R.string.source_account_downloads), getActivity());
            FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_view_account_profile), null);
        }
    }

    class NavigateUpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Finishes the whole host activity, not just this dialog.
            getActivity().finish();
        }
    }

    /**
     * Counts the media items on Android 10 and later. Any item whose mimeType starts with "v" is a
     * video and everything else is a photo, so for "video/mp4", "image/jpeg" and "image/png" the
     * counts are 1 video, 2 photos and 3 in total.
     */
    class VideoPhotoCountObserver implements Observer<ArrayList<MediaItem>> {
        final TextView videosCountText;
        final TextView photosCountText;
        final TextView totalCountText;

        VideoPhotoCountObserver(TextView videos, TextView photos, TextView total) {
            videosCountText = videos;
            photosCountText = photos;
            totalCountText = total;
        }

        @Override
        public void onChanged(ArrayList<MediaItem> posts) {
            int videoCount = 0;
            int photoCount = 0;
            // Only the items that filterMediaByPrefix keeps for this username are counted. An
            // empty result sets all three counts to 0.
            ArrayList<MediaItem> filtered = MediaFileUtils.filterMediaByPrefix(posts, username);
            for (MediaItem post : filtered) {
                if (post.mimeType.startsWith("v")) {
                    videoCount++;
                } else {
                    photoCount++;
                }
            }
            videosCountText.setText(String.valueOf(videoCount));
            photosCountText.setText(String.valueOf(photoCount));
            totalCountText.setText(String.valueOf(videoCount + photoCount));
        }
    }

    /**
     * Counts files before Android 10. Names ending in ".mp4" are videos and any other name is a
     * photo, so "a.mp4", "b.jpg" and "c.png" give 1 video, 2 photos and 3 in total.
     */
    class FileCountObserver implements Observer<ArrayList<File>> {
        final TextView videosCountText;
        final TextView photosCountText;
        final TextView totalCountText;

        FileCountObserver(TextView videos, TextView photos, TextView total) {
            videosCountText = videos;
            photosCountText = photos;
            totalCountText = total;
        }

        @Override
        public void onChanged(ArrayList<File> files) {
            int videoCount = 0;
            int photoCount = 0;
            ArrayList<File> accountFiles = MediaFileUtils.filterFilesByPrefix(files, username);
            for (File file : accountFiles) {
                if (file.getName().endsWith(".mp4")) {
                    videoCount++;
                } else {
                    photoCount++;
                }
            }
            videosCountText.setText(String.valueOf(videoCount));
            photosCountText.setText(String.valueOf(photoCount));
            totalCountText.setText(String.valueOf(videoCount + photoCount));
        }
    }

    /**
     * Reads the visible accounts off the main thread, so the favorite star can show whether this
     * account is among them.
     */
    class FavoriteStateRunnable implements Runnable {
        final ImageView imageView;

        FavoriteStateRunnable(ImageView view) {
            imageView = view;
        }

        @Override
        public void run() {
            // The visible-accounts query runs on this executor thread, and its result is posted to
            // the main looper, where views may be touched. It uses the context kept in onCreate,
            // since getActivity() is null once the dialog is detached.
            new Handler(Looper.getMainLooper()).post(new FavoriteSelectionRunnable(this, imageView,
                    (ArrayList<Account>) AppDatabase.getInstance(context.getApplicationContext()).accountDao().getVisibleAccounts()));
        }

        /**
         * The star is selected when the visible list contains this dialog's account, as decided by
         * Account.equals.
         */
        public void updateSelection(ImageView view, ArrayList<Account> accounts) {
            view.setSelected(accounts.contains(account));
        }
    }

    class FavoriteClickListener implements View.OnClickListener {
        final ImageView imageView;

        FavoriteClickListener(ImageView view) {
            imageView = view;
        }

        @Override
        public void onClick(View view) {
            // The star flips at once, before the database work finishes, and a toast confirms the
            // change.
            if (imageView.isSelected()) {
                imageView.setSelected(false);
                Toast.makeText(getActivity(), getString(R.string.message_account_removed, username), Toast.LENGTH_LONG).show();
                // Removal runs on the executor because it reads and writes the account table.
                AppDatabase.databaseExecutor.execute(new RemoveAccountRunnable());
            } else {
                imageView.setSelected(true);
                Toast.makeText(getActivity(), getString(R.string.message_account_added, username), Toast.LENGTH_LONG).show();
                // Adding goes through AccountUpdater.upsertAccount with this account's username
                // and two true flags.
                AccountUpdater.upsertAccount(context, account.username, true, true);
            }
        }

        class RemoveAccountRunnable implements Runnable {
            @Override
            public void run() {
                // Does nothing once the dialog is detached, because the database is reached
                // through the activity's application context.
                if (getActivity() != null) {
                    AccountDao dao = AppDatabase.getInstance(getActivity().getApplicationContext()).accountDao();
                    // When exists equals 2, the row is deleted. Any other value keeps the row but
                    // hides it and resets its order to 0.
                    if (account.exists == 2) {
                        dao.deleteAccount(account);
                    } else {
                        account.visible = false;
                        account.order = 0L;
                        dao.updateAccount(account);
                    }
                    // The new visible list is read on this thread and then handed to the main
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new AccountsUpdateRunnable((ArrayList<Account>) dao.getVisibleAccounts()));
                }
            }
        }
    }

    class MoreClickListener implements View.OnClickListener {
        final ImageView anchorView;
        final ImageView profilePicView;

        MoreClickListener(ImageView anchor, ImageView profilePic) {
            anchorView = anchor;
            profilePicView = profilePic;
        }

        @Override
        public void onClick(View view) {
            // The file is checked again on every tap, so the menu reflects a delete done by an
            // earlier redownload.
            File profilePicFile = new File(MediaFileUtils.getProfilePicsDir(getActivity()), username);
            PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView, Gravity.END);
            popupMenu.inflate(R.menu.menu_account_downloads);
            // Shows the third menu item only when the saved profile picture file exists.
            popupMenu.getMenu().getItem(2).setVisible(profilePicFile.exists());
            popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(profilePicFile));
            popupMenu.show();
        }

        class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
            final File profilePicFile;

            MenuItemClickListener(File picFile) {
                profilePicFile = picFile;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Handled items return true. Any other id returns false, so the popup does not
                // consume the click.
                int itemId = item.getItemId();
                if (itemId == R.id.action_copy_profile_url) {
                    ClipboardUtils.copyToClipboard(getActivity(), getActivity().getString(R.string.username_url, username));
                    Toast.makeText(context, getString(R.string.message_profile_url_copied), Toast.LENGTH_SHORT).show();
                    return true;
                } else if (itemId == R.id.action_share_profile_url) {
                    ShareIntents.shareTextChooser(getActivity().getString(R.string.username_url, username), getActivity());
                    return true;
                } else if (itemId == R.id.action_view_profile_in_app) {
                    InstagramUtils.openAccountProfile(username, getString(R.string.source_account_downloads), getActivity());
                    return true;
                } else if (itemId == R.id.action_redownload_profile_pic) {
                    Toast.makeText(context, context.getString(R.string.message_downloading_profile_photo), Toast.LENGTH_SHORT).show();
                    // The network cache is cleared and the old file deleted before the fetch. The
                    // placeholder is shown only if the delete succeeded.
                    NetworkClient.clearCache(getActivity());
                    boolean deleted = profilePicFile.delete();
                    if (deleted) {
                        profilePicView.setImageResource(R.drawable.ic_account);
                    }
                    InstagramUtils.fetchUserInfo(username, getActivity(), true, new AccountSaveCallback());
                    // Registers another observer on the selected account, so the refreshed picture
                    // loads when that LiveData changes.
                    AppLiveData.getSelectedAccount().observe(getActivity(), new ProfilePicObserver(profilePicView));
                    return true;
                } else if (itemId == R.id.action_save_to_gallery) {
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        ContentResolver resolver = getActivity().getContentResolver();
                        ContentValues values = new ContentValues();
                        // The MediaStore row is named after the username with ".jpg" and placed
                        // under Pictures/Profile Photo. DATE_MODIFIED is in seconds, hence the
                        // division by 1000.
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, username + ".jpg");
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Profile Photo");
                        // When insert returns null, nothing is written and no toast is shown.
                        Uri contentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (contentUri != null) {
                            // Mode "rwt" truncates the new entry before the saved picture is
                            // copied into it in full.
                            try (BufferedSink sink = Okio.buffer(Okio.sink(resolver.openOutputStream(contentUri, "rwt")));
                                 Source source = Okio.source(profilePicFile)) {
                                sink.writeAll(source);
                                sink.close();
                                Toast.makeText(getActivity(), getActivity().getString(R.string.message_saved_to_gallery), Toast.LENGTH_LONG).show();
                            } catch (IOException e) {
                            }
                        }
                    } else {
                        // Before Android 10 the copy is written straight into the public
                        // Pictures/Profile Photo directory, made here on the first save. As
                        // above, an IOException skips the scan and the toast.
                        File destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/Profile Photo", username + ".jpg");
                        destFile.getParentFile().mkdirs();
                        try (BufferedSink sink = Okio.buffer(Okio.sink(destFile));
                             Source source = Okio.source(profilePicFile)) {
                            sink.writeAll(source);
                            sink.close();
                            MediaFileUtils.scanMediaFile(destFile, getActivity());
                            Toast.makeText(getActivity(), getActivity().getString(R.string.message_saved_to_gallery), Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
                return false;
            }

            /**
             * Receives the fetched account and saves it off the main thread. Success and error
             * need no action here.
             */
            class AccountSaveCallback implements InstagramUtils.UserInfoListener {
                @Override
                public void onAccountLoaded(Account account) {
                    AppDatabase.databaseExecutor.execute(new AddAccountRunnable(account));
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }

                class AddAccountRunnable implements Runnable {
                    /**
                     * This is the freshly fetched account, which hides the dialog's own account
                     * field inside this class.
                     */
                    final Account account;

                    AddAccountRunnable(Account account) {
                        this.account = account;
                    }

                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            AccountDao dao = AppDatabase.getInstance(getActivity().getApplicationContext()).accountDao();
                            Account existingAccount = dao.findByUsername(account.username);
                            // An existing row keeps its order and visible flag and gets the new
                            // name, id, exists value and the current time. A new row starts with
                            // order 0 and is not visible.
                            if (existingAccount != null) {
                                dao.updateAccount(new Account(account.username, account.fullname, account.igid, account.exists, System.currentTimeMillis(), existingAccount.order, existingAccount.visible));
                            } else {
                                dao.insertAccount(new Account(account.username, account.fullname, account.igid, account.exists, System.currentTimeMillis(), 0L, false));
                            }
                            // The visible list is pushed to the main thread only when the fetched
                            // account has exists equal to 2.
                            if (account.exists == 2) {
                                new Handler(Looper.getMainLooper()).post(new AccountsUpdateRunnable((ArrayList<Account>) dao.getVisibleAccounts()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both callbacks return false, so Glide still handles setting the image or the failure itself.
     */
    class GlideRequestListener implements RequestListener<Drawable> {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    }

    class ProfilePicObserver implements Observer<Account> {
        final ImageView profilePicView;

        ProfilePicObserver(ImageView imageView) {
            profilePicView = imageView;
        }

        @Override
        public void onChanged(Account account) {
            // Empty or null usernames are ignored, as are updates after the dialog is detached.
            if (account.username != null && !account.username.isEmpty() && getActivity() != null) {
                // The path uses this dialog's username rather than the emitted account's, so any
                // change to the selected account reloads this dialog's picture.
                RequestBuilder<Drawable> builder = Glide.with(context)
                        .load(new File(MediaFileUtils.getProfilePicsDir(getActivity()), username))
                        .transform(new RoundedCorners(getActivity().getResources().getDimensionPixelSize(R.dimen.profile_pic_corner_radius)))
                        .dontAnimate();
                builder.into(profilePicView);
            }
        }
    }

    /**
     * The emitted value is ignored. Each change re-reads the banner-ad preference.
     */
    class PreferencesObserver implements Observer<Boolean> {
        @Override
        public void onChanged(Boolean preferences) {
            if (getActivity() != null) {
                setAdsVisible(AppPreferencesManager.isShowBannerAd(getActivity()));
            }
        }
    }
}
