/*
 * Shows a completion screen for one downloaded post, with its media and actions to share, repost
 * or open it. onCreate reads the post and download source from the fragment arguments and keeps
 * only the post's first media file. onCreateView shows that file either in a looping ExoPlayer
 * view, when its name ends in "mp4", or as a Glide image. It then wires inner listener classes
 * that all read the shared post, file, files, caption and downloadSource fields. The player is
 * created in onResume and released in onPause below API 24, or in onStop from API 24, with its
 * position kept in fields so a new player resumes where the old one stopped.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaFile;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ShareIntents;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.AccountDownloadsActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MediaPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class CongratsFragment extends Fragment {
    /**
     * Captured from getContext() in onCreate, and used later by onCreateView and the listeners for
     * Glide, intents, strings and analytics.
     */
    public Context context;
    public Post post;
    /**
     * Replaced by the "download_source" argument in onCreate. ViewMoreListener and
     * MediaClickListener compare it with the browser source string to choose how to navigate.
     */
    public String downloadSource = "";
    private ImageView photoView;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * onCreate adds at most one entry, the post's first media file. Its size decides the share
     * label and which branch ShareFilesClickListener takes.
     */
    public ArrayList<File> files = new ArrayList<>();
    /**
     * The single file shown, played and shared. It is set to files.get(0) in onCreate.
     */
    public File file = null;
    public FirebaseAnalytics analytics;
    public String caption;
    /**
     * Set once in onCreate from the file name. Every player step in onPause, onResume and onStop
     * runs only when it is true.
     */
    private boolean isVideo = false;
    private final ArrayList<Uri> selected = new ArrayList<>();
    private final ArrayList<Uri> notSelected = new ArrayList<>();

    /**
     * Receives the video source in onCreateView. Each player built by initPlayer is prepared with
     * this same instance, so a recreated player plays the same video.
     */
    private ConcatenatingMediaSource concatenatingSource = new ConcatenatingMediaSource();
    private boolean playWhenReady = true;
    /**
     * Start values for the first player: window 0 and C.TIME_UNSET, which makes seekTo start at
     * the default position. releasePlayer later overwrites them with the real position.
     */
    private long playbackPosition = C.TIME_UNSET;
    private int currentWindow = 0;

    public CongratsFragment() { }

    /**
     * Builds a player, binds it to playerView, restores the saved window, position and
     * play-when-ready flag, and then prepares it with concatenatingSource. The seek comes before
     * prepare, so playback starts at the saved spot.
     */
    private void initPlayer() {
        player = new SimpleExoPlayer.Builder(getContext()).build();
        playerView.setPlayer(player);
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setUsage(C.USAGE_MEDIA);
        builder.setContentType(C.CONTENT_TYPE_MOVIE);
        // Passing true lets the player request and give up audio focus itself.
        player.setAudioAttributes(builder.build(), true);
        player.setPlayWhenReady(playWhenReady);
        // REPEAT_MODE_ONE loops the single video without end.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.seekTo(currentWindow, playbackPosition);
        player.prepare(concatenatingSource);
    }

    /**
     * The "post" and "download_source" keys must match the ones read back in onCreate.
     */
    public static CongratsFragment newInstance(Post post, String downloadSource) {
        CongratsFragment fragment = new CongratsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", post);
        bundle.putString("download_source", downloadSource);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Saves the position and window before releasing, so the next initPlayer can seek back to
     * them. Setting player to null tells onResume to build a new one.
     */
    private void releasePlayer() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            player.release();
            player = null;
        }
    }

    /**
     * The host context is read before super.onCreate, and the whole setup depends on the arguments
     * alone.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        context = getContext();
        super.onCreate(savedInstanceState);
        // Nothing here is written to saved state, so on recreation the host activity is finished
        // instead of rebuilding the screen.
        if (savedInstanceState != null) {
            if (getActivity() != null) getActivity().finish();
            return;
        }
        if (getArguments() != null) {
            post = getArguments().getParcelable("post");
            downloadSource = getArguments().getString("download_source");
            // Only the first media file of the post is taken
            Iterator<MediaFile> iterator = post.files.iterator();
            if (iterator.hasNext()) {
                files.add(iterator.next().file);
            }
            // The file is checked for null and the screen is closed when it is null.
            file = files.get(0);
            if (file == null) {
                getActivity().finish();
                return;
            }
            String filename = file.getName();
            // Video detection uses only the name suffix. For example, "clip.mp4" gives true and
            // "photo.jpg" gives false.
            isVideo = filename.endsWith("mp4");
            caption = post.caption;
        } else {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_congrats, container, false);
        // Logs a screen-shown event with no parameters.
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getString(R.string.event_congrats_fragment), null);

        photoView = view.findViewById(R.id.ivPhotoView);
        // Clips the card's children to the outline of its background, so its rounded shape also
        // cuts off the content.
        view.findViewById(R.id.userCard).setClipToOutline(true);
        View mediaContainer = view.findViewById(R.id.mediaContainer);
        View ivFullScreen = view.findViewById(R.id.ivFullScreen);
        View ivCopyCaption = view.findViewById(R.id.ivCopyCaption);
        TextView tvCaption = view.findViewById(R.id.tvCaption);
        View layoutProfile = view.findViewById(R.id.layoutProfile);
        View layoutSendToFriends = view.findViewById(R.id.layoutSendToFriends);
        View layoutRepost = view.findViewById(R.id.layoutRepost);
        View layoutShare = view.findViewById(R.id.layoutShare);
        View layoutViewMore = view.findViewById(R.id.layoutViewMore);
        TextView tvShare = view.findViewById(R.id.tvShare);
        Button btnShareApp = view.findViewById(R.id.btnShareApp);
        playerView = view.findViewById(R.id.playerView);

        // Zoom mode fills the view and crops any overflow. Keeping content on reset leaves the
        // last frame visible while the player is released and rebuilt.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        playerView.setKeepContentOnPlayerReset(true);

        if (files.isEmpty()) getActivity().finish();
        if (isVideo) {
            photoView.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            // Only the media source is added here. The player is created and prepared later by
            // initPlayer in onResume.
            concatenatingSource.addMediaSource(new ProgressiveMediaSource
                    .Factory(new DefaultDataSourceFactory(context,
                    Util.getUserAgent(context, getString(R.string.app_name))))
                    .createMediaSource(Uri.fromFile(file)));
        } else {
            photoView.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
            // Images are center-cropped into photoView with a cross-fade.
            Glide.with(this).load(file)
                    .centerCrop().transition(DrawableTransitionOptions.withCrossFade()).into(photoView);
        }
        // A null or empty caption hides both the caption text and its copy button.
        if (caption == null || caption.isEmpty()) {
            tvCaption.setVisibility(View.GONE);
            ivCopyCaption.setVisibility(View.GONE);
        } else {
            tvCaption.setVisibility(View.VISIBLE);
            tvCaption.setText(caption);
        }
        final ImageView ivProfilePic = view.findViewById(R.id.ivProfilePic);
        ((TextView) view.findViewById(R.id.tvUsername)).setText(post.username);

        // The profile picture is a file named after the username in the profile-pics directory. It
        // gets rounded corners sized from a dimension resource and no load animation.
        Glide.with(context)
                .load(new File(MediaFileUtils.getProfilePicsDir(context), post.username))
                .transform(new RoundedCorners(getActivity().getResources()
                        .getDimensionPixelSize(R.dimen.profile_pic_corner_radius))).dontAnimate()
                .into(ivProfilePic);

        layoutProfile.setOnClickListener(new ProfileClickListener());
        ivCopyCaption.setOnClickListener(new CopyCaptionListener());
        // One listener instance serves both the media area and the full-screen icon.
        MediaClickListener mediaClickListener = new MediaClickListener();
        mediaContainer.setOnClickListener(mediaClickListener);
        ivFullScreen.setOnClickListener(mediaClickListener);
        layoutViewMore.setOnClickListener(new ViewMoreListener());

        // Observes with the activity as lifecycle owner, so the observer lives as long as the
        // activity, not this view.
        AppLiveData.getSelectedAccount().observe(getActivity(), new AccountChangedObserver(ivProfilePic));

        // Shows "share all" only when more than one file is held.
        if (files.size() > 1) {
            tvShare.setText(R.string.notification_share_all);
        } else {
            tvShare.setText(R.string.notification_share);
        }

        layoutRepost.setOnClickListener(new ShareClickListener());
        layoutShare.setOnClickListener(new ShareFilesClickListener());
        btnShareApp.setOnClickListener(new ShareAppClickListener());
        layoutSendToFriends.setOnClickListener(new SendToFriendsListener());

        // The done icon starts invisible and is shown and animated after 300 ms. The cast requires
        // its drawable to implement Animatable.
        final ImageView doneView = view.findViewById(R.id.ivDone);
        doneView.setVisibility(View.INVISIBLE);
        doneView.postDelayed(new AnimateRunnable(doneView, (Animatable) doneView.getDrawable()), 300);

        // The rating prompt check runs 3000 ms after the view is created.
        view.postDelayed(new FeedbackRunnable(), 3000);

        btnShareApp.setVisibility(View.VISIBLE);

        // The status bar is tinted from API 23, and the navigation bar only from API 27.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.congratsBackground));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getActivity().getWindow().setNavigationBarColor(ContextCompat.getColor(getActivity(), R.color.congratsBackground));
        }

        return view;
    }

    /**
     * Stores the current play-when-ready flag and pauses playback. Below API 24 the player is also
     * released here, while from API 24 release waits for onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isVideo) {
            if (player != null) {
                playWhenReady = player.getPlayWhenReady();
                player.setPlayWhenReady(false);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    releasePlayer();
                }
            }
        }
    }

    /**
     * Builds a player if none exists, then applies the flag saved in onPause. Playback resumes
     * only if it was playing when paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isVideo) {
            if (player == null) {
                initPlayer();
            }
            if (player != null) {
                player.setPlayWhenReady(playWhenReady);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * From API 24 the player is released here. Below API 24 onPause has already done it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (isVideo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                releasePlayer();
            }
        }
    }

    /**
     * Sends the file to a direct message through ShareIntents, with the post's username, caption
     * and the congrats source tag.
     */
    class SendToFriendsListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            ShareIntents.shareFileToDirect(file,
                    post.username,
                    post.caption,
                    getString(R.string.source_congrats),
                    getActivity());
        }
    }

    /**
     * Opens a text chooser with the share URL from AppPreferencesManager and logs a share-app
     * event keyed with the congrats source.
     */
    class ShareAppClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ShareIntents.shareTextChooser(AppPreferencesManager.getShareAppUrl(context), context);
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.event_key_source),
                    getString(R.string.source_congrats));
            analytics.logEvent(getString(R.string.event_share_app), bundle);
        }
    }
    /**
     * With one file it starts a single-file share through the activity for a result. Otherwise it
     * opens a chooser for all files.
     */
    class ShareFilesClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (files.size() == 1) {
                ShareIntents.shareFileForResult(file,
                        getString(R.string.source_congrats),
                        getActivity());
            } else {
                ShareIntents.shareFilesChooser(files, getString(R.string.source_congrats), context);
            }
        }
    }

    /**
     * Logs the event and opens MainActivity. When the source is not the browser, CLEAR_TOP with
     * SINGLE_TOP reuses an existing MainActivity and removes the activities above it. The host
     * activity is finished in both cases.
     */
    class ViewMoreListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            analytics.logEvent(getString(R.string.event_view_more), null);
            if (downloadSource.equals(getString(R.string.source_browser))) {
                getActivity().startActivity(new Intent(context, MainActivity.class));
            } else {
                getActivity().startActivity(new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            getActivity().finish();
        }
    }

    /**
     * Opens MediaPlayerActivity with the file, post and both source tags. When the download did
     * not come from the browser, it also starts MainActivity and finishes the host activity.
     */
    class MediaClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            analytics.logEvent(getString(R.string.event_open_media_player), null);
            Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
            intent.putExtra("file", file)
                    .putExtra("download_source", downloadSource)
                    .putExtra("source", context.getString(R.string.source_congrats));
            intent.putExtra("post", post);
            getActivity().startActivity(intent);
            if (!downloadSource.equals(getString(R.string.source_browser))) {
                getActivity().startActivity(new Intent(context, MainActivity.class));
                getActivity().finish();
            }
        }
    }

    /**
     * Hands the whole post to ShareIntents.routeShare for reposting.
     */
    class ShareClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            ShareIntents.routeShare(post, getString(R.string.source_congrats), getActivity());
        }
    }

    /**
     * Reloads the profile picture whenever the selected account changes.
     */
    class AccountChangedObserver implements Observer<Account> {

        final ImageView imageView;

        AccountChangedObserver(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onChanged(Account account) {
            // The update is skipped once the fragment is detached, since Glide and the resources
            // need the activity.
            if (getActivity() == null) return;
            // The account value passed in is not read; the image is always the post's username
            // file.
            Glide.with(getActivity())
                    .load(new File(MediaFileUtils.getProfilePicsDir(getActivity()), post.username))
                    .transform(new RoundedCorners(getActivity().getResources()
                            .getDimensionPixelSize(R.dimen.profile_pic_corner_radius)))
                    .dontAnimate()
                    .into(imageView);
        }
    }

    /**
     * Copies the caption through InstagramUtils, tagged with the post's username and the congrats
     * source.
     */
    class CopyCaptionListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            InstagramUtils.copyCaption(caption, post.username, getString(R.string.source_congrats), getActivity());
        }
    }

    /**
     * Checks that the fragment is still attached, because the runnable fires 3 s after view
     * creation and may outlive the screen.
     */
    class FeedbackRunnable implements Runnable {

        @Override
        public void run() {
            if (getActivity() != null) {
                AppFeedbackHelper.showRateAppIfNeeded(getActivity(), getString(R.string.source_congrats));
            }
        }
    }

    /**
     * Opens the downloads screen for the post's author, built as new Account(username, 1), with
     * the congrats source tag.
     */
    class ProfileClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            getActivity().startActivity(new Intent(context, AccountDownloadsActivity.class)
                    .putExtra("account", new Account(post.username, 1))
                    .putExtra("source", getString(R.string.source_congrats)));
        }
    }

    /**
     * Holds the done icon and its drawable so the delayed post can reveal and start it.
     */
    class AnimateRunnable implements Runnable {
        final Animatable animatable;
        final ImageView doneView;

        AnimateRunnable(ImageView doneView, Animatable animatable) {
            this.doneView = doneView;
            this.animatable = animatable;
        }

        @Override
        public void run() {
            // The view is made visible first so the animation is seen from its first frame.
            doneView.setVisibility(View.VISIBLE);
            animatable.start();
        }
    }
}
