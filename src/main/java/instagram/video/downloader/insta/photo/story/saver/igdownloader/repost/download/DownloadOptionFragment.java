/*
 * Shows a bottom sheet of actions for one downloaded photo or video: share, repost, copy caption,
 * delete, open the post or its account, and, inside the media player, playback speed and autoplay
 * switches. The media reaches the sheet through the newInstance arguments. onCreate reads a
 * MediaItem on Android 10 and later or a File on older versions, and parses its name into parts
 * whose first three entries serve as account name, post type and shortcode. onCreateView hides the
 * rows that do not fit the parsed name or the host activity, starts a background caption lookup
 * and attaches the click and switch listeners. Results go back to the host through the optional
 * DownloadOptionListener, whose onShown and onDismiss calls bracket both the sheet and the later
 * delete confirmation dialog.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppDatabase;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.InstaUrl;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ShareIntents;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.AccountDownloadsActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MediaPlayerActivity;

import java.io.File;

public class DownloadOptionFragment extends BottomSheetDialogFragment {

    /**
     * Captured once in onCreate; the delete dialog, the profile intent and the caption query use
     * this field instead of asking getContext() at that moment.
     */
    public Context context;
    /**
     * Set only on Android 10 and later, while file is set only on older versions, so each branch
     * below reads just the field that the same version check filled.
     */
    public MediaItem mediaItem;
    public File file;
    /**
     * Parsed download name, possibly null, in which case every post and account row is hidden.
     * Index 0 is used as the account name, 1 as the post type and 2 as the shortcode.
     */
    public String[] parts;
    /**
     * Written on the main thread by CaptionResultRunnable after the database query finishes; it
     * stays null until then, and also when no stored post or caption matches.
     */
    public String caption;
    /**
     * Optional host callback set through setListener; most calls check it for null before use.
     */
    public DownloadOptionListener listener;
    /**
     * Source label from the arguments, logged to analytics and forwarded to the share and open
     * helpers.
     */
    public String source;

    /**
     * Stores all inputs in the argument bundle so a recreated fragment gets them back; both the
     * media item and the file are stored, and onCreate picks one by Android version.
     */
    public static DownloadOptionFragment newInstance(@NonNull File file, @NonNull MediaItem mediaItem,
                                                     @NonNull String source) {
        DownloadOptionFragment downloadDialog = new DownloadOptionFragment();
        Bundle args = new Bundle();
        args.putParcelable("gallery", mediaItem);
        args.putSerializable("file", file);
        args.putString("source", source);
        downloadDialog.setArguments(args);
        return downloadDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        context = getContext();
        super.onCreate(savedInstanceState);
        // getting media item or file from arguments
        if (getArguments() != null) {
            // The name to parse is the MediaStore item's title on Android 10 and later and the
            // file name otherwise; whatever parseDownloadedFileName returns, null included,
            // decides the row visibility in onCreateView.
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                mediaItem = getArguments().getParcelable("gallery");
                parts = InstagramUtils.parseDownloadedFileName(mediaItem.title);
            } else {
                file = (File) getArguments().getSerializable("file");
                parts = InstagramUtils.parseDownloadedFileName(file.getName());
            }
            source = getArguments().getString("source");
            return;
        }
        // Without arguments there is no media to act on, so the host activity is closed rather
        // than showing an empty sheet.
        getActivity().finish();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_options, container, false);

        // Log source of the options dialog
        Bundle bundle = new Bundle();
        // The analytics event carries the source, so opens from different screens can be told
        // apart.
        bundle.putString(getString(R.string.event_key_source), source);
        FirebaseAnalytics.getInstance(getActivity()).logEvent(
                getString(R.string.event_download_options), bundle);

        // Notify listener options dialog is showing
        if (listener != null) listener.onShown();

        // Load caption of post
        loadPostCaption();

        // Get views
        View layoutShare = view.findViewById(R.id.layoutShare);
        View layoutSendDownloadLink = view.findViewById(R.id.layoutSendDownloadLink);
        View layoutRepost = view.findViewById(R.id.layoutRepost);
        View layoutCopyCaption = view.findViewById(R.id.layoutCopyCaption);
        View layoutDelete = view.findViewById(R.id.layoutDelete);
        View layoutViewPost = view.findViewById(R.id.layoutViewPost);
        View layoutOpenInBrowser = view.findViewById(R.id.layoutOpenInBrowser);
        View layoutViewAccountProfile = view.findViewById(R.id.layoutViewAccountProfile);
        ImageView ivProfilePic = view.findViewById(R.id.ivProfilePic);
        TextView tvViewUserProfile = view.findViewById(R.id.tvViewUserProfile);
        TextView tvViewPost = view.findViewById(R.id.tvViewPost);
        View layoutSlowMotion = view.findViewById(R.id.layoutSlowMotion);
        View layoutFastMotion = view.findViewById(R.id.layoutFastMotion);
        View layoutAutoplay = view.findViewById(R.id.layoutAutoplay);
        SwitchMaterial switchFastMotion = view.findViewById(R.id.switchFastMotion);
        SwitchMaterial switchAutoplay = view.findViewById(R.id.switchAutoplay);
        SwitchMaterial switchSlowMotion = view.findViewById(R.id.switchSlowMotion);

        // Set text for view profile and view post menu
        if (parts != null) {
            // The profile row shows the account name formatted into the string resource; the post
            // row starts with the generic title and is replaced below for stories, highlights,
            // IGTV and reels.
            String tvViewUserProfileText = getActivity()
                    .getString(R.string.menu_title_view_account_profile, parts[0]);
            tvViewUserProfile.setText(tvViewUserProfileText);
            String tvViewPostText = context.getString(R.string.title_view_post);
            String postType = parts[1];
            // Stories also lose the send-download-link row, whatever their shortcode length.
            if (postType.equals(InstaUrl.TYPE_STORY)) {
                layoutSendDownloadLink.setVisibility(View.GONE);
                tvViewPostText = context.getString(R.string.title_view_story);
            } else if (postType.equals(InstaUrl.TYPE_HIGHLIGHT)) {
                tvViewPostText = context.getString(R.string.title_view_story_highlights);
            } else if (postType.equals(InstaUrl.TYPE_TV)) {
                tvViewPostText = context.getString(R.string.title_watch_igtv);
            } else if (postType.equals(InstaUrl.TYPE_REEL)) {
                tvViewPostText = context.getString(R.string.title_watch_reels);
            }
            tvViewPost.setText(tvViewPostText);

            // Hide send download link for posts, IGTV and reels with long shortcodes
            if (postType.equals(InstaUrl.TYPE_POST)
                    || postType.equals(InstaUrl.TYPE_TV)
                    || postType.equals(InstaUrl.TYPE_REEL)) {
                // Only posts, IGTV and reels are length-checked. A shortcode of 31 or more
                // characters hides the send-download-link row, while an 11-character one leaves it
                // visible.
                if (parts[2].length() > 30)
                    layoutSendDownloadLink.setVisibility(View.GONE);
            }

            // Set profile pic
            File picFile = new File(MediaFileUtils
                    .getProfilePicsDir(context), parts[0]);
            // The profile picture is looked up as a file named after the account in the profile
            // pictures directory; when no such file exists the generic account icon is shown
            // instead.
            if (picFile.exists()) {
                // The corner radius comes from a dimension resource, and dontAnimate skips Glide's
                // fade so the picture appears at once.
                RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                        .load(picFile)
                        .transform(new RoundedCorners(getActivity()
                                .getResources()
                                .getDimensionPixelSize(R.dimen.profile_pic_corner_radius)))
                        .dontAnimate();
                requestBuilder.listener(new GlideListener());
                requestBuilder.into(ivProfilePic);
            } else ivProfilePic.setImageResource(R.drawable.ic_account);
        } else {
            // Without parsed parts there is no account or shortcode, so every row that needs one
            // is hidden; share and delete stay available.
            layoutViewPost.setVisibility(View.GONE);
            layoutOpenInBrowser.setVisibility(View.GONE);
            layoutViewAccountProfile.setVisibility(View.GONE);
            layoutSendDownloadLink.setVisibility(View.GONE);
            layoutRepost.setVisibility(View.GONE);
            layoutCopyCaption.setVisibility(View.GONE);
        }

        // Get file type
        String mimeType;
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            // On Android 10 and later, the item's mimeType field is used.
            mimeType = mediaItem.mimeType;
        } else {
            // Older versions derive the MIME type from the file name; it is used only to tell
            // images from videos inside the media player.
            mimeType = MediaFileUtils.getMimeType(file.getName());
        }
        // Playback rows are hidden in the main and account screens. A host of any other class that
        // is not MediaPlayerActivity leaves every row as the layout defines it.
        if (getActivity() instanceof MainActivity
                || getActivity() instanceof AccountDownloadsActivity) {
            // Hide slow/fast motion and autoplay features
            layoutSlowMotion.setVisibility(View.GONE);
            layoutFastMotion.setVisibility(View.GONE);
            layoutAutoplay.setVisibility(View.GONE);
        } else if (getActivity() instanceof MediaPlayerActivity) {
            // Get parent activity
            MediaPlayerActivity activity = (MediaPlayerActivity) getActivity();

            // Get autoplay status of playback
            boolean autoplayEnabled = activity.autoPlayEnabled;
            // The switch is set before its change listener is attached further down, so this
            // initial sync neither reports an autoplay change to the host nor schedules a dismiss.
            switchAutoplay.setChecked(autoplayEnabled);

            // Hide other features
            layoutShare.setVisibility(View.GONE);
            layoutSendDownloadLink.setVisibility(View.GONE);
            layoutRepost.setVisibility(View.GONE);
            layoutViewPost.setVisibility(View.GONE);
            layoutOpenInBrowser.setVisibility(View.GONE);
            layoutViewAccountProfile.setVisibility(View.GONE);

            // Prefix test on the MIME type: an "image/..." type hides the speed rows, a
            // "video/..." type shows them, and any other type leaves them as laid out.
            if (mimeType.startsWith("i")) {
                // Hide slow and fast motion
                layoutSlowMotion.setVisibility(View.GONE);
                layoutFastMotion.setVisibility(View.GONE);
            } else if (mimeType.startsWith("v")) {
                // Show slow and fast motion
                layoutSlowMotion.setVisibility(View.VISIBLE);
                layoutFastMotion.setVisibility(View.VISIBLE);

                // Display the play speed
                int playbackSpeed = activity.playbackSpeed;
                // Speed codes match those sent to onPlaybackSpeedChanged: 1 is slow, 2 is fast,
                // and any other value, such as 0, is normal with both switches off. These calls
                // also run before the change listeners exist, so they fire no callbacks.
                if (playbackSpeed == 1) {
                    switchSlowMotion.setChecked(true);
                    switchFastMotion.setChecked(false);
                } else if (playbackSpeed == 2) {
                    switchSlowMotion.setChecked(false);
                    switchFastMotion.setChecked(true);
                } else {
                    switchSlowMotion.setChecked(false);
                    switchFastMotion.setChecked(false);
                }
            }
        }

        // Apply click listeners
        layoutShare.setOnClickListener(new ShareClickListener());
        layoutRepost.setOnClickListener(new RepostClickListener());
        layoutCopyCaption.setOnClickListener(new CopyCaptionClickListener());
        layoutDelete.setOnClickListener(new ShowDeleteClickListener());
        layoutViewPost.setOnClickListener(new ViewPostClickListener());
        layoutOpenInBrowser.setOnClickListener(new OpenInBrowserClickListener());
        layoutViewAccountProfile.setOnClickListener(new ViewProfileClickListener());
        // Each row listener receives the switch that belongs to its row.
        layoutSlowMotion.setOnClickListener(new SlowMotionClickListener(switchSlowMotion));
        layoutFastMotion.setOnClickListener(new FastMotionClickListener(switchFastMotion));
        layoutAutoplay.setOnClickListener(new AutoplayClickListener(switchAutoplay));

        // Set listeners on switches to detect toggling
        switchSlowMotion.setOnCheckedChangeListener(new SlowMotionCheckedListener(switchFastMotion));
        // The slow and fast listeners each hold the other switch, so turning one on can turn the
        // other off.
        switchFastMotion.setOnCheckedChangeListener(new FastMotionCheckedListener(switchSlowMotion));
        switchAutoplay.setOnCheckedChangeListener(new AutoplayCheckedListener());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The base dialog is a BottomSheetDialog, which BottomSheetShowListener casts to when the
        // show listener added next runs.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Expand bottom sheet dialog on show
        dialog.setOnShowListener(new BottomSheetShowListener());

        return dialog;
    }

    /**
     * Must be called before the view is created for onShown to reach the host, since onCreateView
     * sends it only once.
     */
    public void setListener(DownloadOptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Also runs when an action row calls dismiss(), so the host gets one onDismiss for the
        // onShown sent in onCreateView.
        super.onDismiss(dialog);

        // Notify listener
        if (listener != null) listener.onDismiss();
    }

    /**
     * Host callbacks. onShown and onDismiss arrive in pairs, once for the sheet and once more for
     * the delete dialog; speed values are 0 for normal, 1 for slow and 2 for fast; the delete
     * result is the boolean returned by the delete helper.
     */
    public interface DownloadOptionListener {

        void onShown();

        void onDeleteResult(boolean success);

        void onPlaybackSpeedChanged(int speed);

        void onAutoplayChanged(boolean isAutoplay);

        void onDismiss();
    }

    /**
     * Keeps the database query off the main thread. Because caption is filled in later, an
     * immediate copy-caption tap can still see null.
     */
    private void loadPostCaption() {
        // Open database in background thread
        AppDatabase.databaseExecutor.execute(new CaptionLoaderRunnable());
    }

    /**
     * Runs after the sheet has already been dismissed, so it sends onShown again and
     * DismissListener sends the matching onDismiss when this dialog closes. The caller passes a
     * media item on Android 10 and later and a file otherwise, matching the check in
     * ConfirmDeleteListener.
     */
    public void showDeleteConfirmation(final MediaItem mediaItem, final File file,
                                       final Activity activity) {
        // Notify listener options dialog is showing
        if (listener != null) listener.onShown();
        // Show delete confirmation dialog
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(getString(R.string.dialog_title_delete_file))
                .setMessage(getString(R.string.dialog_message_delete_file))
                .setPositiveButton(getString(R.string.dialog_button_ok),
                        new ConfirmDeleteListener(mediaItem, activity, file))
                .setNegativeButton(getString(R.string.dialog_button_cancel),
                        new CancelClickListener())
                .setOnDismissListener(new DismissListener())
                .create();
        dialog.show();

        // AlertDialog buttons can be fetched only once the dialog is shown, so this step must
        // follow show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
    }

    /**
     * Like every action row here, it dismisses the sheet first, so the host receives onDismiss
     * before the action starts.
     */
    class ShareClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismiss();
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                // Android 10 and later shares the content URI with its MIME type; older versions
                // share the file itself.
                ShareIntents.startChooserForResult(mediaItem.uri, mediaItem.mimeType, source, getActivity());
            } else {
                ShareIntents.shareFileForResult(file, source, getActivity());
            }
        }
    }

    class RepostClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismiss();
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                // Both version branches pass null for the two middle arguments.
                ShareIntents.shareToInstagramHandler(mediaItem.uri, mediaItem.mimeType, null, null, source, getActivity());
            } else {
                ShareIntents.shareFileWithCaption(file, null, null, source, getActivity());
            }
        }
    }

    class CopyCaptionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismiss();
            // caption may still be null here if the lookup has not finished or found nothing;
            // parts[0] supplies the account name.
            InstagramUtils.copyCaption(caption, parts[0], source, getActivity());
        }
    }

    class ShowDeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismiss();
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                showDeleteConfirmation(mediaItem, null, getActivity());
            } else {
                showDeleteConfirmation(null, file, getActivity());
            }
        }
    }

    class ViewPostClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismiss();
            // The whole parsed array is handed over rather than a ready address.
            InstagramUtils.openPost(parts, source, getActivity());
        }
    }

    class OpenInBrowserClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismiss();
            // The browser address is built from the parsed parts; the source label here is the
            // fixed download-options string, not the source field.
            InstagramUtils.openInBrowser(InstagramUtils.getPostUrl(parts, context),
                    getString(R.string.source_download_options), getActivity());
        }
    }

    class ViewProfileClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismiss();
            // Opens the account screen for parts[0], building the Account with 1 as its second
            // argument.
            Intent intent = new Intent(context, AccountDownloadsActivity.class)
                    .putExtra("account", new Account(parts[0], 1))
                    .putExtra("source", getString(R.string.source_download_options));
            getActivity().startActivity(intent);
        }
    }

    class SlowMotionCheckedListener implements CompoundButton.OnCheckedChangeListener {

        final SwitchMaterial switchFastMotion;

        SlowMotionCheckedListener(SwitchMaterial switchMaterial) {
            switchFastMotion = switchMaterial;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Notify listener of dialog changes
            if (listener != null) {
                // Turning slow on sends 1 and clears fast. That clear re-enters
                // FastMotionCheckedListener with false; since slow is checked, it sends no 0 but
                // posts its own dismiss. Turning slow off sends 0 only when fast is also off. With
                // no listener set, nothing happens, not even the delayed dismiss.
                if (isChecked) {
                    listener.onPlaybackSpeedChanged(1);
                    if (switchFastMotion.isChecked()) switchFastMotion.setChecked(false);
                } else if (!switchFastMotion.isChecked())
                    listener.onPlaybackSpeedChanged(0);
                // Dismiss dialog after small delay
                buttonView.postDelayed(new DismissRunnable(), 200L);
            }
        }

        /**
         * Posted on the switch view, so it runs on the main thread 200 ms after the toggle.
         */
        class DismissRunnable implements Runnable {

            @Override
            public void run() {
                dismiss();
            }
        }
    }

    class FastMotionCheckedListener implements CompoundButton.OnCheckedChangeListener {

        final SwitchMaterial switchSlowMotion;

        FastMotionCheckedListener(SwitchMaterial switchMaterial) {
            switchSlowMotion = switchMaterial;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Notify listener of dialog changes
            if (listener != null) {
                // Mirror of the slow-motion logic: turning fast on sends 2 and clears slow, and
                // turning fast off sends 0 only when slow is also off.
                if (isChecked) {
                    listener.onPlaybackSpeedChanged(2);
                    if (switchSlowMotion.isChecked()) switchSlowMotion.setChecked(false);
                } else if (!switchSlowMotion.isChecked())
                    listener.onPlaybackSpeedChanged(0);
                // Dismiss dialog after small delay
                buttonView.postDelayed(new DismissRunnable(), 200);
            }
        }

        class DismissRunnable implements Runnable {

            @Override
            public void run() {
                dismiss();
            }
        }
    }

    class AutoplayCheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Notify listener of dialog changes
            if (listener != null) {
                // Forwards the new state unchanged, then closes the sheet after the same 200 ms
                // delay as the speed switches.
                if (isChecked) listener.onAutoplayChanged(true);
                else listener.onAutoplayChanged(false);
                // Dismiss dialog after small delay
                buttonView.postDelayed(new DismissRunnable(), 200);
            }
        }

        class DismissRunnable implements Runnable {

            @Override
            public void run() {
                dismiss();
            }
        }
    }

    class BottomSheetShowListener implements DialogInterface.OnShowListener {

        @Override
        public void onShow(DialogInterface dialog) {
            // Forces the sheet fully open instead of stopping at its peek height;
            // design_bottom_sheet is the frame that the Material bottom sheet dialog uses to hold
            // the content.
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottomSheetDialog
                    .findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Returning false from both callbacks lets Glide update the target as usual, so this listener
     * adds no behavior of its own.
     */
    class GlideListener implements RequestListener<Drawable> {

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(@Nullable Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    }

    class CaptionLoaderRunnable implements Runnable {

        @Override
        public void run() {
            // Without parts there is no shortcode, so no query runs and caption stays null.
            if (parts != null) {
                String shortcode = parts[2];
                // Get database instance. The context kept in onCreate stays set after the sheet
                // is dismissed, unlike getContext().
                Context appContext = context.getApplicationContext();
                AppDatabase db = AppDatabase.getInstance(appContext);
                // Load caption
                Post post = db.postDao().getPostByShortcode(shortcode);
                // Move UI changes to main thread
                Handler mainThread = new Handler(Looper.getMainLooper());
                // Posting the result to the main looper keeps writes to caption on the same thread
                // that the click listeners read it from.
                mainThread.post(new CaptionResultRunnable(post));
            }
        }

        class CaptionResultRunnable implements Runnable {

            final Post post;

            CaptionResultRunnable(Post post) {
                this.post = post;
            }

            @Override
            public void run() {
                // Both a missing post and a post without a caption leave caption null.
                if (post != null && post.caption != null) caption = post.caption;
                else caption = null;
            }
        }
    }

    /**
     * The dialog still closes after this click, and DismissListener then reports it to the host.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Do nothing
        }
    }

    class ConfirmDeleteListener implements DialogInterface.OnClickListener {

        final Activity activity;
        final MediaItem mediaItem;
        final File file;

        ConfirmDeleteListener(MediaItem mediaItem, Activity activity, File file) {
            this.activity = activity;
            this.mediaItem = mediaItem;
            this.file = file;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            boolean success;
            // Delete file
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                // Android 10 and later deletes through the item's content URI and title, older
                // versions delete the file directly; either way the boolean result goes to the
                // host.
                success = MediaFileUtils.deleteMediaUri(mediaItem.uri, mediaItem.title, activity);
            } else {
                success = MediaFileUtils.deleteFile(file, activity);
            }
            // Notify listener of delete result
            listener.onDeleteResult(success);
        }
    }

    class DismissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Notify listener
            if (listener != null) listener.onDismiss();
        }
    }
}
