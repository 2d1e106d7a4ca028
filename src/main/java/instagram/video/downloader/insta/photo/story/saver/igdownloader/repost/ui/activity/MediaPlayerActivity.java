/*
 * Shows a list of photos and videos in a vertical ViewPager2, one page per item, with video
 * playback, a slide timer for photos, fading controls and share, repost, caption and delete
 * actions. On Android 10 and later every path reads MediaItem entries from posts; earlier versions
 * read File entries from files, and each branch is chosen by
 * AppFeedbackHelper.isAndroid10OrLater(). handleIntent fills the list from the launching intent,
 * which can be a post from a notification, a list handed over through BaseApplication, a single
 * file or a data uri; onCreate then builds the pager and MediaAdapter. Every page holder registers
 * a MediaPageListener in pageCallbacks, and PageChangeListener and the activity lifecycle send
 * each event to all of them, so every callback first checks that the event concerns its own
 * adapter position. State shared by all holders, such as controlsVisible, autoPlayEnabled,
 * playbackSpeed and initialPlayPending, lives on the activity.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppDatabase;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.BaseApplication;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.InstaUrl;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaFile;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.CaptionFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.DownloadOptionFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.BitmapUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.UpgradeClickListener;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ShareIntents;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.UiStyleHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PermissionHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.widget.CustomPhotoView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaPlayerActivity extends BaseActivity {
    public Context context = this;
    /**
     * Items shown on Android 10 and later, indexed by adapter position. handleIntent fills it,
     * removePost shrinks it, and getItemCount, getItemViewType and onBindViewHolder read it
     * directly, so any change must be followed by an adapter notification.
     */
    public ArrayList<MediaItem> posts = new ArrayList<>();
    /**
     * Items shown before Android 10, with the same indexing as posts. For a data uri launch it
     * first holds only the opened file, and InsertItemsRunnable later replaces it with the whole
     * scanned folder.
     */
    public ArrayList<File> files = new ArrayList<>();
    /**
     * Index the pager opens on. A nonzero value also lets onViewAttachedToWindow start the opening
     * item's video or slide timer once, guarded by initialPlayPending.
     */
    public int startPosition = 0;
    /**
     * Both bounds are -1 until a start index is known; onPageSelected widens the range as pages
     * are visited, and onDestroy logs its size only when neither bound is -1.
     */
    public int minVisitedPosition = -1;
    public int maxVisitedPosition = -1;
    /**
     * Tag read from the source extra, or set to the intent filter tag for a data uri, and compared
     * with string resources to choose the load branch, the open and close transitions and what
     * back navigation does. Stays empty when the first intent has neither.
     */
    public String source = "";
    /**
     * Read only by isExternalSource: a congrats launch whose download_source equals the browser
     * tag is not treated as external.
     */
    private String downloadSource = "";
    /**
     * True while the toolbar and page controls are shown. toggleControls flips it, and the page
     * callbacks copy it onto a newly selected page's views so they match the current state.
     */
    public boolean controlsVisible = true;
    /**
     * Speed level shared by every video holder: 1 plays at 0.5x, 2 at 1.5x, any other value uses
     * the player's default. Each holder's setPlaybackSpeed writes it, so a level picked on one
     * video carries over to the next one selected.
     */
    public int playbackSpeed = 0;
    /**
     * Cleared once the opening item has been started on attach or selected while bound, so later
     * attaches of that item do not auto-start it again.
     */
    public boolean initialPlayPending = true;
    /**
     * Page selected before the current one. -2 means no page has been selected yet, so the first
     * onPageSelected sends no onPageReset.
     */
    public int lastPosition = -2;
    /**
     * Loaded from preferences in onCreate. When true, a photo's 10-second timer and a looping
     * video's end both advance to the next page. Caption fragments turn it off while they are open
     * and back on at dismiss.
     */
    public boolean autoPlayEnabled;
    /**
     * Item and position of a photo whose delete on Android 10 and later did not complete in the
     * option dialog; onActivityResult removes that entry when request 2001 or 2002 returns
     * RESULT_OK.
     */
    public MediaItem pendingPost;
    public int pendingPosition;
    public MediaAdapter adapter;
    public ViewPager2 viewPager;
    public View viewPostRoot;
    public Toolbar toolbar;
    public TextView viewPostText;
    /**
     * True from the start to the end of a fade run through HideViewListener or ShowViewListener;
     * toggleControls ignores taps while it is set.
     */
    boolean animating = false;
    /**
     * Keyed by holder, with one entry put by each holder constructor. Every pager and lifecycle
     * event is sent to all entries, and each callback compares positions to decide whether it
     * applies.
     */
    HashMap<ViewHolder, MediaPageListener> pageCallbacks = new HashMap<>();
    /**
     * Item at the pager's current page, one of these two for the running Android version;
     * updateCurrentMedia keeps it in step with the pager, and ViewPostClickListener and
     * onPageSelected read it.
     */
    private File currentFile;
    private MediaItem currentPost;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    private FirebaseAnalytics analytics;
    private ImageView navigateUpButton;
    private UpgradeClickListener upgradeClickListener;

    /**
     * Fills posts or files from the intent and sets the start index and the current item. refresh
     * true comes from onNewIntent, where the adapter already exists, so the old list is cleared
     * first and the adapter is notified. Returns true only from the empty hand-over branch and the
     * no-input branch, both after finish(), and onCreate then skips building the layout.
     */
    private boolean handleIntent(Intent intent, boolean refresh) {
        Post post;
        // Only the list this Android version reads is cleared; the other one is never filled on
        // this version.
        if (refresh) {
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                posts.clear();
            } else {
                files.clear();
            }
        }
        if (intent.hasExtra("download_source")) {
            downloadSource = intent.getStringExtra("download_source");
        }
        if (intent.hasExtra("source")) {
            source = intent.getStringExtra("source");
            // Notification and congrats launches carry a whole Post in the post extra. A
            // notification launch also cancels its notification, whose id comes in the nid extra,
            // defaulting to 0.
            if (source.equals(getString(R.string.source_notification)) || source.equals(getString(R.string.source_congrats))) {
                if (source.equals(getString(R.string.source_notification))) {
                    NotificationManagerCompat.from(this).cancel(intent.getIntExtra("nid", 0));
                }
                post = intent.getParcelableExtra("post");
                // Android 10 and later wrap each MediaFile's uri, file name and MIME type in a
                // MediaItem; earlier versions show each MediaFile's thumbnailFile. Either way the
                // pager opens on the first file.
                if (AppFeedbackHelper.isAndroid10OrLater()) {
                    for (MediaFile mediaFile : post.getFiles()) {
                        posts.add(new MediaItem(mediaFile.uri, mediaFile.file.getName(), mediaFile.mimeType, 0L, 0L, null));
                    }
                    startPosition = 0;
                    setCurrentPost(posts.get(startPosition));
                    // On first launch onCreate creates the adapter only after this returns, so the
                    // adapter is notified only when refreshing.
                    if (!refresh) return false;
                    adapter.notifyDataSetChanged();
                    return false;
                }
                for (MediaFile mediaFile : post.getFiles()) {
                    files.add(mediaFile.thumbnailFile);
                }
                startPosition = 0;
                setCurrentFile(files.get(startPosition));
                if (!refresh) return false;
                adapter.notifyDataSetChanged();
                return false;
            } else if (source.equals(getString(R.string.source_directory_picker))) {
                return false;
            } else {
                // Any other source hands its list over through BaseApplication: playerMediaItems
                // or playerFiles is copied and then emptied. The position extra picks the opening
                // item and seeds both bounds of the visited range.
                int position = intent.getIntExtra("position", 0);
                startPosition = position;
                minVisitedPosition = position;
                maxVisitedPosition = position;
                intent.getIntExtra("fileListType", 0);
                intent.getStringExtra("username");
                if (AppFeedbackHelper.isAndroid10OrLater()) {
                    posts.addAll(((BaseApplication) getApplication()).playerMediaItems);
                    ((BaseApplication) getApplication()).playerMediaItems.clear();
                } else {
                    files.addAll(((BaseApplication) getApplication()).playerFiles);
                    ((BaseApplication) getApplication()).playerFiles.clear();
                }
                // Nothing was handed over, so there is no page to show; finishing here and
                // returning true stops onCreate before it builds the layout.
                if ((AppFeedbackHelper.isAndroid10OrLater() ? posts : files).isEmpty()) {
                    finish();
                    return true;
                }
                if (AppFeedbackHelper.isAndroid10OrLater()) {
                    setCurrentPost(posts.get(startPosition));
                } else {
                    setCurrentFile(files.get(startPosition));
                }
                // A running player shows the new list from the opening position.
                if (refresh) {
                    adapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(startPosition, false);
                }
                intent.getIntExtra("sortOption", 0);
                return false;
            }
        } else if (source.equals(getString(R.string.source_browser))) {
            return false;
        } else if (intent.hasExtra("file")) {
            File file = (File) intent.getSerializableExtra("file");
            files.add(file);
            setCurrentFile(file);
            return false;
        } else if (intent.getData() != null) {
            source = getString(R.string.source_intent_filter);
            Uri uri = intent.getData();
            String path = uri.getPath();
            if (uri.getScheme() == null) {
                Toast.makeText(context, getString(R.string.message_couldnt_access_file), Toast.LENGTH_LONG).show();
                finish();
                return false;
            } else if (uri.getScheme().equals("content")) {
                path = MediaFileUtils.getFilePathFromUri(uri, context);
            }
            if (path == null) {
                Toast.makeText(context, getString(R.string.message_couldnt_access_file), Toast.LENGTH_LONG).show();
                finish();
                return false;
            }
            // The opened file is shown alone first; before Android 10 FolderScanTask later fills in its siblings
            // around it.
            File file = new File(path);
            setCurrentFile(file);
            startPosition = 0;
            files.add(file);
            // Android 10 and later read posts: the opened file goes there with the uri it came with.
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                posts.add(new MediaItem(uri, file.getName(), MediaFileUtils.getMimeType(file.getName()), 0L, 0L, null));
                setCurrentPost(posts.get(0));
            }
            // The resolved path must exist; otherwise a toast is shown and MainActivity is brought
            // to the front with CLEAR_TOP and SINGLE_TOP.
            if (!getCurrentFile().exists()) {
                Toast.makeText(context, getString(R.string.message_file_does_not_exist), Toast.LENGTH_LONG).show();
                finish();
                startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                return false;
            }
            if (refresh) {
                adapter.notifyDataSetChanged();
            }
            // The folder scan runs off the UI thread, and its results are applied on the UI
            // thread. It fills files, which only versions before Android 10 read.
            if (!AppFeedbackHelper.isAndroid10OrLater()) new Thread(new FolderScanTask()).start();
            return false;
        } else {
            finish();
            return true;
        }
    }

    /**
     * Fades a view to transparent after the toolbar hide delay. useAlphaOnly true leaves it
     * VISIBLE at alpha 0, so it still receives clicks, which the play button relies on; otherwise
     * HideViewListener makes it INVISIBLE at the end. A null view, as for the other page type's
     * controls, is skipped.
     */
    private void animateHideView(View view, boolean useAlphaOnly) {
        if (view != null) {
            view.animate()
                    .setDuration(getResources().getInteger(R.integer.duration_hide_control_view))
                    .setStartDelay(getResources().getInteger(R.integer.delay_hide_toolbar))
                    .alpha(0.0f)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new HideViewListener(useAlphaOnly, view))
                    .start();
        }
    }

    /**
     * Uses the toolbar's own duration resource, and ToolbarHideListener sets INVISIBLE at the end.
     * It does not touch animating; only the view listeners do.
     */
    private void animateHideToolbar() {
        toolbar.animate()
                .setDuration(getResources().getInteger(R.integer.duration_hide_toolbar))
                .setStartDelay(getResources().getInteger(R.integer.delay_hide_toolbar))
                .alpha(0.0f)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new ToolbarHideListener())
                .start();
    }

    private void setCurrentFile(File file) {
        this.currentFile = file;
    }

    private void setCurrentPost(MediaItem mediaItem) {
        this.currentPost = mediaItem;
    }

    /**
     * Decides whether leaving the player goes back to MainActivity (true) or returns a result to
     * the caller (false). True for the notification and intent filter tags, and for congrats
     * unless download_source was the browser tag; for example source congrats with download_source
     * browser gives false.
     */
    public boolean isExternalSource() {
        return !source.isEmpty() &&
                (source.equals(getString(R.string.source_notification)) ||
                        (source.equals(getString(R.string.source_congrats)) && !downloadSource.equals(getString(R.string.source_browser))) ||
                        source.equals(getString(R.string.source_intent_filter)));
    }

    /**
     * Fades a view in. invalidateOnStart true makes the listener post a redraw when the view is
     * shown; the time bar uses this so it draws its current position.
     */
    private void animateShowView(View view, boolean invalidateOnStart) {
        if (view != null) {
            view.animate()
                    .setDuration(getResources().getInteger(R.integer.duration_hide_control_view))
                    .setStartDelay(getResources().getInteger(R.integer.delay_show_toolbar))
                    .alpha(1.0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new ShowViewListener(view, invalidateOnStart))
                    .start();
        }
    }

    /**
     * The toolbar is made VISIBLE before the fade starts, since ToolbarHideListener left it
     * INVISIBLE and an invisible view would not show its rising alpha.
     */
    private void animateShowToolbar() {
        toolbar.setVisibility(View.VISIBLE);
        toolbar.animate()
                .setDuration(getResources().getInteger(R.integer.duration_hide_toolbar))
                .setStartDelay(getResources().getInteger(R.integer.delay_show_toolbar))
                .alpha(1.0f)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new ToolbarShowListener())
                .start();
    }

    /**
     * Shows or hides the toolbar, the system UI and the current page's controls. videoTap true
     * is the video tap path and acts only on a video page. False is the photo path and acts only
     * on a photo page. Any other holder, including null for an unbound page, leaves the state
     * unchanged.
     */
    public void toggleControls(boolean videoTap) {
        if (!animating) {
            MediaAdapter.PhotoViewHolder photoHolder = null;
            MediaAdapter.VideoViewHolder videoHolder = null;
            View bottomLayout = null;
            DefaultTimeBar timeBar = null;
            ImageButton playButton = null;
            View photoBottomLayout = null;
            View playerControlView = null;
            // The holder for the current item may be null when that page is not bound yet; neither
            // instanceof check then matches, so the method returns with nothing changed.
            ViewHolder holder = findViewHolderAt(viewPager.getCurrentItem());
            if (videoTap) {
                if (!(holder instanceof MediaAdapter.VideoViewHolder)) {
                    return;
                }
                videoHolder = (MediaAdapter.VideoViewHolder) holder;
                bottomLayout = videoHolder.bottomLayout;
                timeBar = videoHolder.timeBar;
                playButton = videoHolder.playButton;
            } else if (!(holder instanceof MediaAdapter.PhotoViewHolder)) {
                return;
            } else {
                photoHolder = (MediaAdapter.PhotoViewHolder) holder;
                photoBottomLayout = photoHolder.bottomLayout;
                playerControlView = photoHolder.playerControls;
            }
            // Hide path: every hide call runs, and the null views of the other page type are
            // skipped inside animateHideView. The play button is faded with useAlphaOnly, so it
            // stays clickable while hidden.
            if (controlsVisible) {
                animateHideToolbar();
                animateHideView(bottomLayout, false);
                animateHideView(timeBar, false);
                animateHideView(playButton, true);
                animateHideView(photoBottomLayout, false);
                animateHideView(playerControlView, false);
                UiStyleHelper.hideSystemUi(getWindow().getDecorView());
                controlsVisible = false;
                return;
            }
            // Show path: the play button is not faded back in; its alpha is set by
            // PlayButtonClickListener and by page selection, which puts it back to 0.
            animateShowToolbar();
            animateShowView(bottomLayout, false);
            animateShowView(timeBar, true);
            animateShowView(photoBottomLayout, false);
            animateShowView(playerControlView, false);
            UiStyleHelper.applyStableLayout(getWindow().getDecorView());
            controlsVisible = true;
        }
    }

    /**
     * Copies the item at the pager's current index into currentPost or currentFile. The list must
     * not be empty, so callers check that first.
     */
    public void updateCurrentMedia() {
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            setCurrentPost(posts.get(viewPager.getCurrentItem()));
        } else {
            setCurrentFile(files.get(viewPager.getCurrentItem()));
        }
    }

    /**
     * The current file is refreshed by a posted runnable rather than at once, so it reads the
     * pager's index after this removal has been dispatched to the adapter.
     */
    private void notifyFileRemoved(int position) {
        adapter.notifyItemRemoved(position);
        viewPager.post(new CurrentFileRefreshRunnable());
    }

    private void notifyPostRemoved(int position) {
        adapter.notifyItemRemoved(position);
        viewPager.post(new CurrentPostRefreshRunnable());
    }

    @Override
    public void finish() {
        super.finish();
        if (source.equals(getString(R.string.source_notification)) || source.equals(getString(R.string.source_congrats)) || source.equals(getString(R.string.source_intent_filter))) {
            overridePendingTransition(R.anim.media_close_enter, R.anim.media_close_exit);
        } else {
            overridePendingTransition(R.anim.none, R.anim.right_out);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 2001 && AppFeedbackHelper.isAndroid10OrLater() && pendingPost != null) {
                removePost(pendingPost, pendingPosition);
            }
            if (requestCode == 2002) {
                MediaFileUtils.retryPendingDelete(this);
                if (AppFeedbackHelper.isAndroid10OrLater() && pendingPost != null) {
                    removePost(pendingPost, pendingPosition);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if (isExternalSource()) {
            startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        } else {
            setResult(RESULT_OK, new Intent().putExtra("position", viewPager.getCurrentItem()).putExtra("source", source));
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        // When the activity is recreated from saved state, MainActivity is started with CLEAR_TOP
        // and SINGLE_TOP; otherwise a missing write-storage permission shows a toast and does the
        // same. The layout below is built in both cases.
        boolean fromSavedInstance = savedInstanceState != null;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout is built only when handleIntent did not finish the activity.
        if (!handleIntent(getIntent(), false)) {
            if (source.equals(getString(R.string.source_notification)) ||
                    source.equals(getString(R.string.source_congrats)) ||
                    source.equals(getString(R.string.source_intent_filter))) {
                overridePendingTransition(R.anim.media_open_enter, R.anim.media_open_exit);
            } else {
                overridePendingTransition(R.anim.right_in, R.anim.none);
            }
            if (fromSavedInstance) {
                startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else if (PermissionHelper.isPermissionMissing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(context, getString(R.string.message_no_storage_permission), Toast.LENGTH_LONG).show();
                startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            UiStyleHelper.applyStableLayout(getWindow().getDecorView());
            setContentView(R.layout.activity_media_player);
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("source", source);
            analytics.logEvent(getString(R.string.event_media_player_activity), analyticsBundle);
            toolbar = findViewById(R.id.toolbar);
            UiStyleHelper.applyToolbarTopMargin(this, toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setTitle(null);
            navigateUpButton = findViewById(R.id.ivNavigateUp);
            navigateUpButton.setOnClickListener(new NavigateUpClickListener());
            viewPostRoot = findViewById(R.id.layoutViewPostRoot);
            viewPostText = findViewById(R.id.tvViewPost);
            viewPostRoot.setOnClickListener(new ViewPostClickListener());
            viewPager = findViewById(R.id.viewPager2);
            // One page on each side stays bound, so a neighbour's player and slide timer already
            // exist before it is swiped in.
            viewPager.setOffscreenPageLimit(1);
            viewPager.setPageTransformer(new MarginPageTransformer(getResources().getDimensionPixelSize(R.dimen.photo_view_pager_margin)));
            // Registered before the adapter is set, so the page change made by setCurrentItem
            // below is reported to it.
            pageChangeCallback = new PageChangeListener();
            viewPager.registerOnPageChangeCallback(pageChangeCallback);
            adapter = new MediaAdapter();
            // Pages are swiped up and down rather than sideways.
            viewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
            viewPager.setAdapter(adapter);
            // Jumps to the opening item without a scroll animation.
            viewPager.setCurrentItem(startPosition, false);
            autoPlayEnabled = AppPreferencesManager.isAutoplay(context);
            upgradeClickListener = new UpgradeClickListener(this);
            // Removed again in onDestroy, matching this registration.
            FirebaseInAppMessaging.getInstance().addClickListener(upgradeClickListener);
        }
    }

    @Override
    public void onDestroy() {
        // Logs how many distinct positions lie between the lowest and highest page visited. For
        // example min 3 and max 7 log "5", while min 0 and max 150 log ">100".
        if (!source.isEmpty() && minVisitedPosition != -1 && maxVisitedPosition != -1) {
            // Log range of posts viewed in this session
            int range = maxVisitedPosition - minVisitedPosition + 1;
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.event_key_view_range), range > 100 ? ">100" : String.valueOf(range));
            analytics.logEvent(getString(R.string.event_media_player_activity_exit), bundle);
        }
        // Detach page callbacks
        if (viewPager != null && pageChangeCallback != null) {
            viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        // Emulate page destroy event for page callbacks
        for (MediaPageListener pageCallback : pageCallbacks.values()) {
            pageCallback.onPageDestroy();
        }
        // Release the adapter's blur script and RenderScript context
        if (adapter != null) {
            adapter.blurScript.destroy();
            adapter.renderScript.destroy();
        }
        // Clear pending items
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            ((BaseApplication) getApplication()).playerMediaItems.clear();
        } else {
            ((BaseApplication) getApplication()).playerFiles.clear();
        }
        FirebaseInAppMessaging.getInstance().removeClickListener(upgradeClickListener);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Intents without extras are ignored; any other intent refills the list through
        // handleIntent with refresh true, and its return value is not used here.
        if (intent != null) {
            if (intent.getExtras() != null) {
                handleIntent(intent, true);
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        // Sent to every holder; only the one at the current page pauses its timer or player.
        super.onPause();
        // Emulate host pause event for page callbacks
        for (MediaPageListener pageCallback : pageCallbacks.values()) {
            pageCallback.onHostPause();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        // Sent to every holder; only the one at the current page resumes.
        super.onResume();
        // Emulate host resume event for page callbacks
        for (MediaPageListener pageCallback : pageCallbacks.values()) {
            pageCallback.onHostResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Holder constructors call this; putting the same holder twice replaces its earlier callback.
     */
    public void registerPageCallback(ViewHolder holder, MediaPageListener callback) {
        pageCallbacks.put(holder, callback);
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public MediaItem getCurrentPost() {
        return currentPost;
    }

    /**
     * ViewPager2's first child is its internal RecyclerView. Returns null when the position is not
     * bound to a holder.
     */
    public ViewHolder findViewHolderAt(int position) {
        return ((RecyclerView) viewPager.getChildAt(0)).findViewHolderForAdapterPosition(position);
    }

    /**
     * Removes the entry at position, then notifies the adapter and refreshes the current file on a
     * later frame.
     */
    public void onFileDeleted(File file, int position) {
        // Update current file list
        files.remove(position);
        // Notify data set to update adapter
        notifyFileRemoved(position);
    }

    /**
     * Removes the entry at position, then notifies the adapter and refreshes the current post on a
     * later frame.
     */
    public void removePost(MediaItem post, int position) {
        // Update current post list
        posts.remove(position);
        // Notify data set to update adapter
        notifyPostRemoved(position);
    }

    /**
     * Events the activity sends to every page holder at once. Implementations compare the given
     * position, or the pager's current item, with their own adapter position before acting.
     * onPageReset names the page being left and onPageSelected the page arriving.
     */
    public interface MediaPageListener {
        void onPageReset(int position);

        void onPageScrollStarted();

        void onPageDestroy();

        void onPageScrollSettled();

        void onHostPause();

        void onHostResume();

        void onPageSelected(int position);
    }

    /**
     * One adapter over posts or files, producing photo or video holders by item type. Its
     * RenderScript context and blur script are shared by every holder for background blurs and are
     * destroyed in the activity's onDestroy.
     */
    public class MediaAdapter extends RecyclerView.Adapter {
        RenderScript renderScript;
        ScriptIntrinsicBlur blurScript;

        public MediaAdapter() {
            renderScript = RenderScript.create(context);
            blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        }

        /**
         * Builds a progressive source for one uri, with a user agent made from the app name.
         */
        private MediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(context, Util.getUserAgent(context, getString(R.string.app_name))))
                    .createMediaSource(uri);
        }

        /**
         * parts non-null means the file name parsed: parts[0] is shown as the username and names
         * the profile picture file, and parts[2] is the key for the caption lookup. An unparsed
         * name is shown as it is, with the profile picture, arrow and caption hidden and the
         * repost button still shown.
         */
        private void bindProfileAndCaption(String fileName, View profilePicLayout, ImageView sendToFriendsButton, ImageView repostButton, TextView usernameView, TextView captionView, ImageView captionIcon, ImageView profilePic, ImageView rightArrow) {
            String[] parts = InstagramUtils.parseDownloadedFileName(fileName);
            // The caption preference sets the first visibility; CaptionApplyRunnable may hide the
            // views again when no caption is stored.
            if (AppPreferencesManager.isShowCaption(context)) {
                captionView.setVisibility(View.VISIBLE);
                captionIcon.setVisibility(View.VISIBLE);
            } else {
                captionView.setVisibility(View.INVISIBLE);
                captionIcon.setVisibility(View.INVISIBLE);
            }
            if (parts != null) {
                profilePicLayout.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                repostButton.setVisibility(View.VISIBLE);
                usernameView.setText(parts[0]);
                // Only a visible caption view starts the database lookup, which runs on
                // AppDatabase.databaseExecutor and applies its result on the UI thread.
                if (captionView.getVisibility() == View.VISIBLE) {
                    AppDatabase.databaseExecutor.execute(new CaptionLoadTask(parts, captionView, captionIcon));
                }
                // The profile picture is the file named after the username in the profile pics
                // directory; without that file the default account icon is shown.
                File profilePicFile = new File(MediaFileUtils.getProfilePicsDir(context), parts[0]);
                if (profilePicFile.exists()) {
                    // Glide rejects loads started for a destroyed activity, so the load is skipped
                    // once the activity is destroyed or finishing.
                    if (!((Activity) context).isDestroyed() && !((Activity) context).isFinishing()) {
                        Glide.with(context).load(profilePicFile).transform(new RoundedCorners(getResources().getDimensionPixelSize(R.dimen.profile_pic_corner_radius))).dontAnimate().listener(new NoOpGlideListener(MediaAdapter.this)).into(profilePic);
                    }
                } else {
                    profilePic.setImageResource(R.drawable.ic_account);
                }
            } else {
                profilePicLayout.setVisibility(View.GONE);
                repostButton.setVisibility(View.VISIBLE);
                usernameView.setText(fileName);
                captionView.setVisibility(View.INVISIBLE);
                captionIcon.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the list the running Android version reads.
            return AppFeedbackHelper.isAndroid10OrLater() ? posts.size() : files.size();
        }

        @Override
        public int getItemViewType(int position) {
            String mimeType;
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                mimeType = posts.get(position).mimeType;
            } else {
                File file = files.get(position);
                mimeType = MediaFileUtils.getMimeType(file.getName());
            }
            if (mimeType.startsWith("i")) {
                return 1;
            } else if (mimeType.startsWith("v")) {
                return 2;
            } else {
                return super.getItemViewType(position);
            }
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            File file = null;
            MediaItem mediaItem = null;
            String filename = "";
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                mediaItem = posts.get(position);
            } else {
                file = files.get(position);
            }
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                filename = mediaItem.title;
            } else {
                filename = file.getName();
            }
            String[] parts = InstagramUtils.parseDownloadedFileName(filename);
            // Android 10 and later items carry their own uri; older ones use a file uri built from
            // the File.
            Uri uri = AppFeedbackHelper.isAndroid10OrLater() ? mediaItem.uri : Uri.fromFile(file);
            if (holder instanceof PhotoViewHolder) {
                PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
                if (AppFeedbackHelper.isAndroid10OrLater()) {
                    photoHolder.post = mediaItem;
                } else {
                    photoHolder.file = file;
                }
                photoHolder.parts = parts;
                bindProfileAndCaption(filename, photoHolder.profilePicLayout, photoHolder.sendButton, photoHolder.repostButton, photoHolder.usernameView, photoHolder.captionView, photoHolder.viewCaptionButton, photoHolder.profilePic, photoHolder.rightArrow);
                // The error layout is hidden on every bind, and PhotoLoadListener shows it again
                // if the load fails.
                photoHolder.errorLayout.setVisibility(View.GONE);
                try {
                    // The background is cleared before the load, so a recycled holder does not
                    // keep the previous item's blur.
                    photoHolder.backgroundImage.setImageResource(R.color.transparent);
                    Glide.with(context).load(uri).listener(new PhotoLoadListener(photoHolder)).into(photoHolder.photoView);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder videoHolder = (VideoViewHolder) holder;
                if (AppFeedbackHelper.isAndroid10OrLater()) {
                    videoHolder.post = mediaItem;
                } else {
                    videoHolder.file = file;
                }
                videoHolder.parts = parts;
                bindProfileAndCaption(filename, videoHolder.profilePicLayout, videoHolder.sendButton, videoHolder.repostButton, videoHolder.usernameView, videoHolder.captionView, videoHolder.viewCaptionButton, videoHolder.profilePic, videoHolder.rightArrow);
                // A rebound video holder gets its only source replaced and its saved position and
                // window reset, so the new item starts from the beginning with play-when-ready on.
                videoHolder.mediaSource.clear();
                videoHolder.mediaSource.addMediaSource(createMediaSource(uri));
                videoHolder.playWhenReadyState = true;
                videoHolder.playbackPosition = C.TIME_UNSET;
                videoHolder.windowIndex = 0;
                videoHolder.playButton.setVisibility(View.VISIBLE);
                videoHolder.playButton.setAlpha(0.0f);
                // A player exists only between attach and detach; a holder bound without one
                // builds it now from the fresh source.
                if (videoHolder.player == null) {
                    videoHolder.preparePlayer();
                }
                videoHolder.backgroundImage.setImageResource(R.color.transparent);
                // Glide decodes a still from the video uri, and BlurTarget blurs it into the
                // background behind the player.
                Glide.with(context).load(uri).into(new BlurTarget(videoHolder));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_viewer, parent, false));
            }
            if (viewType == 2) {
                return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_player, parent, false));
            }
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_viewer, parent, false));
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder videoHolder = (VideoViewHolder) holder;
                if (videoHolder.player == null) {
                    videoHolder.preparePlayer();
                }
                // Start playback once for the item the player was opened at
                if (startPosition != 0 &&
                        videoHolder.getAdapterPosition() == startPosition &&
                        initialPlayPending) {
                    videoHolder.player.setPlayWhenReady(true);
                    initialPlayPending = false;
                }
            } else if (holder instanceof PhotoViewHolder) {
                PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
                // Start the slide timer once for the item the player was opened at
                if (startPosition != 0 &&
                        photoHolder.getAdapterPosition() == startPosition &&
                        initialPlayPending) {
                    // With autoplay on the opening photo starts its 10-second timer; with it off
                    // the timer is cancelled and the bar set to 0.
                    if (autoPlayEnabled) {
                        photoHolder.progressAnimator.start();
                    } else {
                        photoHolder.progressAnimator.cancel();
                        photoHolder.progressBar.setPosition(0);
                    }
                    initialPlayPending = false;
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder videoHolder = (VideoViewHolder) holder;
                if (videoHolder.player != null) {
                    videoHolder.releasePlayer();
                }
            }
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);
        }

        final MediaPlayerActivity getActivity() {
            return MediaPlayerActivity.this;
        }

        /**
         * Takes the decoded frame and blurs it into the video holder's background. A
         * BitmapDrawable gives its bitmap and a GifDrawable its first frame; any other drawable
         * leaves the transparent background set at bind.
         */
        class BlurTarget extends CustomTarget<Drawable> {
            final VideoViewHolder videoHolder;

            BlurTarget(VideoViewHolder videoViewHolder) {
                this.videoHolder = videoViewHolder;
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                Bitmap bitmap = null;
                if (resource instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) resource).getBitmap();
                } else if (resource instanceof GifDrawable) {
                    bitmap = ((GifDrawable) resource).getFirstFrame();
                } else {
                    return;
                }
                BitmapUtils.blurIntoView(bitmap, this.videoHolder.backgroundImage, renderScript, blurScript);
            }
        }

        /**
         * Runs on the database executor: looks up the stored post by parts[2] and hands it to
         * CaptionApplyRunnable on the UI thread, which touches the views captured at bind time.
         */
        class CaptionLoadTask implements Runnable {
            final String[] captionParts;
            final TextView captionView;
            final ImageView captionIcon;

            CaptionLoadTask(String[] captionParts, TextView captionView, ImageView captionIcon) {
                this.captionParts = captionParts;
                this.captionView = captionView;
                this.captionIcon = captionIcon;
            }

            @Override
            public void run() {
                runOnUiThread(new CaptionApplyRunnable(AppDatabase.getInstance(getApplicationContext()).postDao().getPostByShortcode(this.captionParts[2])));
            }

            class CaptionApplyRunnable implements Runnable {
                final Post post;

                CaptionApplyRunnable(Post post) {
                    this.post = post;
                }

                @Override
                public void run() {
                    // No stored post, or one without a caption, hides both caption views.
                    if (this.post == null || this.post.caption == null) {
                        captionView.setVisibility(View.INVISIBLE);
                        captionIcon.setVisibility(View.INVISIBLE);
                        return;
                    }
                    captionView.setText(this.post.caption);
                    captionView.setVisibility(View.VISIBLE);
                    captionIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Returns false from both hooks, so Glide goes on with its normal handling of the result
         * or the failure.
         */
        class NoOpGlideListener implements RequestListener<Drawable> {
            NoOpGlideListener(MediaAdapter mediaAdapter) {
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }

        /**
         * Page for a still image. Its progress bar and progressAnimator form a 10-second slide
         * timer: the animator moves the bar, scrubbing the bar pauses and seeks the animator, and
         * the animator's natural end advances the pager when autoplay is on.
         */
        public class PhotoViewHolder extends ViewHolder {
            View bottomLayout;
            View playerControls;
            View profileLayout;
            View profilePicLayout;
            ImageView profilePic;
            ImageView sendButton;
            ImageView repostButton;
            TextView usernameView;
            public TextView captionView;
            public ImageView viewCaptionButton;
            ImageView rightArrow;
            ImageView moreButton;
            ImageView shareButton;
            public DefaultTimeBar progressBar;
            public ValueAnimator progressAnimator;
            CustomPhotoView photoView;
            RelativeLayout errorLayout;
            ImageView backgroundImage;
            View photoViewRoot;
            /**
             * Item bound last; only the field for the running Android version is set, and the
             * action listeners read that one.
             */
            File file;
            MediaItem post;
            /**
             * Null when the file name did not parse; the account and caption listeners then do
             * nothing, and share actions pass null for username and caption.
             */
            String[] parts = null;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                this.bottomLayout = itemView.findViewById(R.id.bottomLayout);
                this.playerControls = itemView.findViewById(R.id.photoPlayerControlView);
                UiStyleHelper.applyBottomMargin(context, bottomLayout);
                UiStyleHelper.applyBottomMargin(context, playerControls);
                this.profileLayout = itemView.findViewById(R.id.layoutProfile);
                this.profilePicLayout = itemView.findViewById(R.id.layoutProfilePic);
                this.profilePic = itemView.findViewById(R.id.ivProfilePic);
                this.sendButton = itemView.findViewById(R.id.ivSendToFriends);
                this.repostButton = itemView.findViewById(R.id.ivRepost);
                this.usernameView = itemView.findViewById(R.id.tvUsername);
                this.rightArrow = itemView.findViewById(R.id.ivRightArrow);
                this.captionView = itemView.findViewById(R.id.tvCaption);
                this.viewCaptionButton = itemView.findViewById(R.id.ivViewCaption);
                this.moreButton = itemView.findViewById(R.id.ivMore);
                this.shareButton = itemView.findViewById(R.id.ivShare);
                this.progressBar = itemView.findViewById(R.id.exo_progress_photoViewer);
                // The bar's duration equals the animator's 10000 ms, so bar positions and animator
                // play times use the same milliseconds.
                progressBar.setDuration(10000L);
                this.photoView = itemView.findViewById(R.id.photoView);
                this.photoViewRoot = itemView.findViewById(R.id.photoViewRoot);
                this.backgroundImage = itemView.findViewById(R.id.ivBgContainer);
                this.errorLayout = itemView.findViewById(R.id.errorLayout);
                profileLayout.setOnClickListener(new OpenAccountClickListener(MediaAdapter.this));
                CaptionClickListener captionClickListener = new CaptionClickListener(MediaAdapter.this);
                captionView.setOnClickListener(captionClickListener);
                viewCaptionButton.setOnClickListener(captionClickListener);
                sendButton.setOnClickListener(new SendToFriendsClickListener(MediaAdapter.this));
                repostButton.setOnClickListener(new RepostClickListener(MediaAdapter.this));
                shareButton.setOnClickListener(new ShareClickListener(MediaAdapter.this));
                moreButton.setOnClickListener(new MoreClickListener(MediaAdapter.this));
                // The values 1 and 2 only carry the timing: ProgressUpdateListener reads
                // getAnimatedFraction, not the animated value.
                progressAnimator = ValueAnimator.ofInt(1, 2);
                progressAnimator.setDuration(10000L);
                progressAnimator.setInterpolator(new LinearInterpolator());
                progressAnimator.addUpdateListener(new ProgressUpdateListener(MediaAdapter.this));
                progressBar.addListener(new ProgressScrubListener(MediaAdapter.this));
                /* Set animation to trigger page-swipe upon completion */
                progressAnimator.addListener(new AutoAdvanceListener(MediaAdapter.this));
                photoView.setValueAnimator(progressAnimator);
                photoView.setMaximumScale(3.0f);
                photoView.setMediumScale(2.0f);
                photoView.setZoomTransitionDuration(300);
                photoView.setOnClickListener(new PhotoClickListener(this));
                errorLayout.setOnClickListener(new ErrorLayoutClickListener(this));
                errorLayout.setVisibility(View.GONE);
                // Lets this holder receive pager and lifecycle events through PhotoPageCallback.
                registerPageCallback(this, new PhotoPageCallback(MediaAdapter.this));
            }

            /**
             * A tap on the photo or on the error layout toggles the photo page's controls.
             */
            public void onPhotoClick(View view) {
                toggleControls(false);
            }

            public void onErrorLayoutClick(View view) {
                toggleControls(false);
            }

            /**
             * Opens the account's downloads for the username in parts[0]; an unparsed name does
             * nothing.
             */
            class OpenAccountClickListener implements OnClickListener {
                OpenAccountClickListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onClick(View view) {
                    if (parts != null) {
                        context.startActivity(new Intent(context, AccountDownloadsActivity.class).
                                putExtra("account", new Account(parts[0], 1)).putExtra("source", getString(R.string.source_media_player)));
                    }
                }
            }

            /**
             * While the caption fragment is open autoPlayEnabled is false, so the timer's end does
             * not advance the page. disablePlay records whether autoplay was on, so dismissing
             * turns it back on only in that case.
             */
            class CaptionClickListener implements OnClickListener {
                CaptionClickListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onClick(View view) {
                    if (parts != null) {
                        boolean disablePlay = autoPlayEnabled;
                        if (disablePlay) {
                            autoPlayEnabled = false;
                        }
                        CaptionFragment fragment = CaptionFragment.newInstance(captionView.getText().toString(),
                                parts[0], false);
                        fragment.setBackground(backgroundImage.getDrawable());
                        fragment.setDismissListener(new CaptionDismissListener(disablePlay));
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.media_open_enter, R.anim.media_open_exit, R.anim.media_close_enter, R.anim.media_close_exit);
                        // Added to R.id.root with a back stack entry, so onBackPressed pops the
                        // fragment before it leaves the player.
                        fragmentTransaction.add(R.id.root, fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }

                class CaptionDismissListener implements CaptionFragment.CaptionDismissListener {
                    final boolean disablePlay;

                    CaptionDismissListener(boolean disablePlay) {
                        this.disablePlay = disablePlay;
                    }

                    @Override
                    public void onDismiss() {
                        if (this.disablePlay) {
                            autoPlayEnabled = true;
                        }
                    }
                }
            }

            /**
             * Username and caption are passed only when the name parsed. Before Android 10 the
             * caption argument is null and the File is shared.
             */
            class SendToFriendsClickListener implements OnClickListener {
                SendToFriendsClickListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onClick(View view) {
                    String captionText;
                    String usernameText = parts == null ? null : parts[0];
                    captionText = parts == null ? null : captionView.getText().toString();
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        ShareIntents.shareToDirect(post.uri, post.mimeType, usernameText, captionText, getString(R.string.source_media_player), MediaPlayerActivity.this);
                    } else {
                        ShareIntents.shareFileToDirect(file, usernameText, null, getString(R.string.source_media_player), MediaPlayerActivity.this);
                    }
                }
            }

            /**
             * Android 10 and later pass the item's uri and MIME type; earlier versions pass the
             * File together with the username and caption text.
             */
            class RepostClickListener implements OnClickListener {
                RepostClickListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onClick(View view) {
                    String captionText = null, username = parts == null ? null : parts[0];
                    captionText = parts == null ? null : captionView.getText().toString();
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        ShareIntents.shareToInstagramHandler(post.uri, post.mimeType, username, captionText, getString(R.string.source_media_player), MediaPlayerActivity.this);
                    } else {
                        ShareIntents.shareFileWithCaption(file, username, captionText, getString(R.string.source_media_player), MediaPlayerActivity.this);
                    }
                }
            }

            class ShareClickListener implements OnClickListener {
                ShareClickListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onClick(View view) {
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        ShareIntents.startChooserForResult(post.uri, post.mimeType, getString(R.string.source_media_player), MediaPlayerActivity.this);
                    } else {
                        ShareIntents.shareFileForResult(file, getString(R.string.source_media_player), MediaPlayerActivity.this);
                    }
                }
            }

            /**
             * Shows the option dialog for this photo, tagged with the current time in milliseconds
             * so each showing gets its own fragment tag.
             */
            class MoreClickListener implements OnClickListener {
                MoreClickListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onClick(View view) {
                    DownloadOptionFragment fragment = DownloadOptionFragment.newInstance(file, post, getString(R.string.source_media_player));
                    fragment.setListener(new OptionDialogCallback());
                    fragment.showNow(getSupportFragmentManager(), String.valueOf(System.currentTimeMillis()));
                }

                /**
                 * The slide timer pauses while the dialog is shown and resumes at dismiss only if
                 * it is still paused. A speed change has no effect on a photo.
                 */
                class OptionDialogCallback implements DownloadOptionFragment.DownloadOptionListener {
                    OptionDialogCallback() {
                    }

                    @Override
                    public void onPlaybackSpeedChanged(int speedLevel) {
                    }

                    @Override
                    public void onShown() {
                        progressAnimator.pause();
                    }

                    @Override
                    public void onDismiss() {
                        if (progressAnimator.isPaused()) {
                            progressAnimator.resume();
                        }
                    }

                    @Override
                    public void onAutoplayChanged(boolean autoplay) {
                        autoPlayEnabled = autoplay;
                        AppPreferencesManager.setAutoplay(context, autoplay);
                        AppLiveData.getAutoplay().setValue(autoplay);
                        if (autoplay) {
                            progressBar.setPosition(0);
                            progressAnimator.start();
                            return;
                        }
                        progressAnimator.cancel();
                        progressBar.setPosition(0);
                    }

                    @Override
                    public void onDeleteResult(boolean deleted) {
                        if (deleted) {
                            if (AppFeedbackHelper.isAndroid10OrLater()) {
                                removePost(post, getAdapterPosition());
                                return;
                            }
                            onFileDeleted(file, getAdapterPosition());
                        } else if (AppFeedbackHelper.isAndroid10OrLater()) {
                            pendingPost = post;
                            pendingPosition = getAdapterPosition();
                        }
                    }
                }
            }

            class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
                ProgressUpdateListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Maps the fraction to milliseconds on the 10-second bar: a fraction of 0.25
                    // puts the bar at 2500.
                    progressBar.setPosition((long) (valueAnimator.getAnimatedFraction() * 10000.0f));
                }
            }

            class ProgressScrubListener implements TimeBar.OnScrubListener {
                ProgressScrubListener(MediaAdapter mediaAdapter) {
                }

                /**
                 * Any scrub movement pauses the timer so the bar stays where the finger is.
                 */
                @Override
                public void onScrubStart(TimeBar timeBar, long position) {
                    if (!progressAnimator.isPaused()) {
                        progressAnimator.pause();
                    }
                }

                @Override
                public void onScrubMove(TimeBar timeBar, long position) {
                    if (!progressAnimator.isPaused()) {
                        progressAnimator.pause();
                    }
                }

                @Override
                public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                    // Resumes and seeks the animator to the released position in milliseconds:
                    // releasing at 4000 runs the remaining 6 seconds from 40 percent.
                    progressAnimator.resume();
                    progressAnimator.setCurrentPlayTime(position);
                }
            }

            /**
             * cancelled tells a cancel apart from a natural end, because Animator calls
             * onAnimationEnd after onAnimationCancel; without the flag every cancel would advance
             * the page. A natural end moves one page forward, with a scroll animation, only if a
             * next item exists and autoplay is on.
             */
            class AutoAdvanceListener implements Animator.AnimatorListener {
                boolean cancelled = false;

                AutoAdvanceListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!cancelled && viewPager.getCurrentItem() + 1 < (AppFeedbackHelper.isAndroid10OrLater() ?
                            posts : files).size()) {
                        if (autoPlayEnabled) {
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                        }
                    }
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    cancelled = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    this.cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }

            /**
             * Keeps the slide timer in step with the pager: paused when a drag starts on this
             * page, resumed or started when scrolling settles on it or it is selected, and
             * cancelled with the bar at 0 when the pager leaves it.
             */
            class PhotoPageCallback implements MediaPageListener {
                PhotoPageCallback(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onPageScrollStarted() {
                    // Only the page being dragged away from pauses; other bound pages ignore the
                    // event.
                    if (viewPager.getCurrentItem() == getAdapterPosition()) {
                        if (getAdapter().getActivity().autoPlayEnabled) {
                            progressAnimator.pause();
                        }
                    }
                }

                @Override
                public void onPageScrollSettled() {
                    if (viewPager.getCurrentItem() == getAdapterPosition()) {
                        final MediaPlayerActivity activity = getAdapter().getActivity();
                        if (activity.autoPlayEnabled) {
                            if (progressAnimator.isPaused()) {
                                progressAnimator.resume();
                            } else if (!progressAnimator.isStarted()) {
                                progressAnimator.start();
                            }
                        }
                    }
                }

                @Override
                public void onPageReset(int position) {
                    // Whether autoplay is on or off, leaving this page cancels its timer and puts
                    // the bar back to 0.
                    if (position == getAdapterPosition()) {
                        final MediaPlayerActivity activity = getAdapter().getActivity();
                        if (activity.autoPlayEnabled) {
                            progressAnimator.cancel();
                            progressBar.setPosition(0);
                        } else {
                            progressAnimator.cancel();
                            progressBar.setPosition(0);
                        }
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    if (position == getAdapterPosition()) {
                        final MediaPlayerActivity activity = getAdapter().getActivity();
                        if (activity.autoPlayEnabled) {
                            if (progressAnimator.isPaused()) {
                                progressAnimator.resume();
                            } else if (!progressAnimator.isStarted()) {
                                progressAnimator.start();
                            }
                        } else {
                            progressAnimator.cancel();
                            progressBar.setPosition(0);
                        }
                        // A page selected while controls are hidden must match that state, because
                        // toggleControls only faded the views of the page that was current then.
                        if (controlsVisible) {
                            bottomLayout.setAlpha(1.0f);
                            playerControls.setAlpha(1.0f);
                            bottomLayout.setVisibility(View.VISIBLE);
                            playerControls.setVisibility(View.VISIBLE);
                        } else {
                            bottomLayout.setAlpha(0.0f);
                            playerControls.setAlpha(0.0f);
                            bottomLayout.setVisibility(View.INVISIBLE);
                            playerControls.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onHostPause() {
                    // The timer pauses with the activity only when autoplay is on; with it off the
                    // timer is not running.
                    if (viewPager.getCurrentItem() == getAdapterPosition()) {
                        final MediaPlayerActivity activity = getAdapter().getActivity();
                        if (activity.autoPlayEnabled) {
                            progressAnimator.pause();
                        }
                    }
                }

                @Override
                public void onHostResume() {
                    if (viewPager.getCurrentItem() == getAdapterPosition()) {
                        final MediaPlayerActivity activity = getAdapter().getActivity();
                        if (activity.autoPlayEnabled) {
                            if (progressAnimator.isPaused()) {
                                progressAnimator.resume();
                            } else if (!progressAnimator.isStarted()) {
                                progressAnimator.start();
                            }
                        }
                    }
                }

                @Override
                public void onPageDestroy() {
                }
            }

            final MediaAdapter getAdapter() {
                return MediaAdapter.this;
            }
        }

        /**
         * Handles the result of the photo load in onBindViewHolder.
         */
        class PhotoLoadListener implements RequestListener<Drawable> {
            final PhotoViewHolder photoHolder;

            PhotoLoadListener(PhotoViewHolder photoViewHolder) {
                this.photoHolder = photoViewHolder;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Shows the third child of the photo view's parent FrameLayout; any exception from
                // these casts or the index lookup is ignored.
                try {
                    ((FrameLayout) ((DrawableImageViewTarget) target).getView().getParent()).getChildAt(2).setVisibility(View.VISIBLE);
                } catch (Exception e2) {
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                Bitmap bitmap;
                if (resource instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) resource).getBitmap();
                } else {
                    if (resource instanceof GifDrawable) {
                        ((GifDrawable) resource).getFirstFrame();
                    }
                    return false;
                }
                // Blur background image
                BitmapUtils.blurIntoView(bitmap, photoHolder.backgroundImage, renderScript, blurScript);
                return false;
            }
        }

        /**
         * Page for a video with its own SimpleExoPlayer, built by preparePlayer on bind or attach
         * and released on detach or page destroy. playbackPosition, windowIndex and
         * playWhenReadyState carry state from one release to the next prepare, and from a scroll
         * or host pause to the matching resume.
         */
        public class VideoViewHolder extends ViewHolder {
            /**
             * Holds one source after each bind, so window index 0 is always the bound item.
             */
            ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();
            long playbackPosition = C.TIME_UNSET;
            int windowIndex = 0;
            boolean playWhenReadyState = true;
            String[] parts = null;
            /**
             * Set when a long press paused playback; the next ACTION_UP resumes it and clears the
             * flag.
             */
            boolean resumeAfterLongPress = false;
            File file;
            MediaItem post;
            View bottomLayout;
            View profileLayout;
            View profilePicLayout;
            ImageView profilePic;
            ImageView sendButton;
            ImageView repostButton;
            TextView usernameView;
            ImageView rightArrow;
            public TextView captionView;
            ImageView viewCaptionButton;
            ImageView moreButton;
            ImageView shareButton;
            ImageView backgroundImage;
            PlayerView playerView;
            PlayerControlView playerControlView;
            ImageButton playButton;
            View timeBarLayout;
            DefaultTimeBar timeBar;
            SimpleExoPlayer player;
            Player.EventListener playerListener;

            public VideoViewHolder(View itemView) {
                super(itemView);
                bottomLayout = itemView.findViewById(R.id.bottomLayout);
                UiStyleHelper.applyBottomMargin(context, bottomLayout);
                profileLayout = itemView.findViewById(R.id.layoutProfile);
                profilePicLayout = itemView.findViewById(R.id.layoutProfilePic);
                profilePic = itemView.findViewById(R.id.ivProfilePic);
                sendButton = itemView.findViewById(R.id.ivSendToFriends);
                repostButton = itemView.findViewById(R.id.ivRepost);
                usernameView = itemView.findViewById(R.id.tvUsername);
                rightArrow = itemView.findViewById(R.id.ivRightArrow);
                captionView = itemView.findViewById(R.id.tvCaption);
                viewCaptionButton = itemView.findViewById(R.id.ivViewCaption);
                moreButton = itemView.findViewById(R.id.ivMore);
                shareButton = itemView.findViewById(R.id.ivShare);
                backgroundImage = itemView.findViewById(R.id.ivBgContainer);
                profileLayout.setOnClickListener(new OpenAccountClickListener(MediaAdapter.this));
                CaptionClickListener captionClickListener = new CaptionClickListener(MediaAdapter.this);
                captionView.setOnClickListener(captionClickListener);
                viewCaptionButton.setOnClickListener(captionClickListener);
                sendButton.setOnClickListener(new SendToFriendsClickListener(MediaAdapter.this));
                repostButton.setOnClickListener(new RepostClickListener(MediaAdapter.this));
                shareButton.setOnClickListener(new ShareClickListener(MediaAdapter.this));
                moreButton.setOnClickListener(new MoreClickListener(MediaAdapter.this));
                playerView = itemView.findViewById(R.id.playerView);
                playerView.setFastForwardIncrementMs(5000);
                playerView.setRewindIncrementMs(5000);
                playerView.setKeepContentOnPlayerReset(true);
                // A timeout of 0 keeps the controller from hiding by itself; with touch-hiding and
                // auto-show off, its visibility follows toggleControls instead.
                playerView.setControllerShowTimeoutMs(0);
                playerView.setControllerHideOnTouch(false);
                playerView.setControllerAutoShow(false);
                VideoGestureListener videoGestureListener = new VideoGestureListener(MediaAdapter.this);
                GestureDetectorCompat videoDetector = new GestureDetectorCompat(context, videoGestureListener);
                // Every touch goes through the gesture detector for long press and single tap.
                playerView.setOnTouchListener(new VideoTouchListener(MediaAdapter.this, videoDetector));
                playerView.requestFocus();
                playerControlView = itemView.findViewById(R.id.playerControlView);
                playerControlView.setShowTimeoutMs(0);
                playButton = itemView.findViewById(R.id.btnPlay);
                playButton.setVisibility(View.VISIBLE);
                playButton.setAlpha(0.0f);
                playButton.setOnClickListener(new PlayButtonClickListener(MediaAdapter.this));
                timeBarLayout = playerControlView.findViewById(R.id.layoutTimeBar);
                UiStyleHelper.applyBottomMargin(context, timeBarLayout);
                timeBar = playerControlView.findViewById(R.id.exo_progress);
                // Created once per holder and added to or removed from each new player.
                playerListener = new PlayerEventListener(MediaAdapter.this);
                registerPageCallback(this, new VideoPageCallback(MediaAdapter.this));
            }

            /**
             * Builds a new player, attaches it to both views, restores the saved window and
             * position, loops the single item and applies the shared speed. A position of
             * C.TIME_UNSET starts at the default position. The true flag passed with the audio
             * attributes makes the player handle audio focus, and prepare with resetPosition false
             * keeps the seek made just before.
             */
            public void preparePlayer() {
                player = new SimpleExoPlayer.Builder(context).build();
                playerView.setPlayer(player);
                playerControlView.setPlayer(player);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.CONTENT_TYPE_MOVIE).build();
                player.setAudioAttributes(audioAttributes, true);
                player.seekTo(this.windowIndex, this.playbackPosition);
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
                setPlaybackSpeed(playbackSpeed);
                player.addListener(playerListener);
                player.prepare(mediaSource, false, false);
            }

            /**
             * Saves position and window before release, so the next preparePlayer resumes there; a
             * null player afterwards marks the holder as having none.
             */
            public void releasePlayer() {
                if (player != null) {
                    this.playbackPosition = player.getCurrentPosition();
                    this.windowIndex = player.getCurrentWindowIndex();
                    player.removeListener(playerListener);
                    player.release();
                    this.player = null;
                }
            }

            /**
             * Writes the shared level and applies it. Example: level 2 plays at 1.5x, level 0 or
             * any unknown level passes null for the default parameters. A player must exist when
             * this is called.
             */
            public void setPlaybackSpeed(int speedLevel) {
                playbackSpeed = speedLevel;
                if (speedLevel == 1) {
                    player.setPlaybackParameters(new PlaybackParameters(0.5f));
                } else if (speedLevel == 2) {
                    player.setPlaybackParameters(new PlaybackParameters(1.5f));
                } else {
                    player.setPlaybackParameters(null);
                }
            }

            /**
             * Opens the account's downloads for the username in parts[0]; an unparsed name does
             * nothing.
             */
            class OpenAccountClickListener implements OnClickListener {
                OpenAccountClickListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onClick(View view) {
                    if (parts != null) {
                        context.startActivity(new Intent(context, AccountDownloadsActivity.class).
                                putExtra("account", new Account(parts[0], 1)).putExtra("source", getString(R.string.source_media_player)));
                    }
                }
            }

            /**
             * Same pattern as the photo holder: autoplay is off while the caption fragment is
             * open, so the loop's end does not advance the page, and it is turned back on at
             * dismiss only if it was on before.
             */
            class CaptionClickListener implements OnClickListener {
                CaptionClickListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onClick(View view) {
                    if (parts != null) {
                        boolean disablePlay = autoPlayEnabled;
                        if (disablePlay) {
                            autoPlayEnabled = false;
                        }
                        CaptionFragment fragment = CaptionFragment.newInstance(captionView.getText().toString(),
                                parts[0], true);
                        fragment.setDismissListener(new CaptionDismissListener(disablePlay));
                        fragment.setBackground(backgroundImage.getDrawable());
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.media_open_enter, R.anim.media_open_exit, R.anim.media_close_enter, R.anim.media_close_exit);
                        // Added to R.id.root with a back stack entry, so onBackPressed pops the
                        // fragment first.
                        fragmentTransaction.add(R.id.root, fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }

                class CaptionDismissListener implements CaptionFragment.CaptionDismissListener {
                    final boolean disablePlay;

                    CaptionDismissListener(boolean disablePlay) {
                        this.disablePlay = disablePlay;
                    }

                    @Override
                    public void onDismiss() {
                        if (this.disablePlay) {
                            autoPlayEnabled = true;
                        }
                    }
                }
            }

            class SendToFriendsClickListener implements OnClickListener {
                SendToFriendsClickListener(MediaAdapter mediaAdapter) {
                }

                /**
                 * Username and caption are passed only when the name parsed; before Android 10 the
                 * caption argument is null and the File is shared.
                 */
                @Override
                public void onClick(View view) {
                    String usernameText = parts == null ? null : parts[0];
                    String captionText = parts == null ? null : captionView.getText().toString();
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        ShareIntents.shareToDirect(post.uri, post.mimeType, usernameText, captionText, getString(R.string.source_media_player), MediaPlayerActivity.this);
                    } else {
                        ShareIntents.shareFileToDirect(file, usernameText, null, getString(R.string.source_media_player), MediaPlayerActivity.this);
                    }
                }
            }

            class RepostClickListener implements OnClickListener {
                RepostClickListener(MediaAdapter mediaAdapter) {
                }

                /**
                 * Before Android 10 only the username goes with the File; Android 10 and later
                 * also pass the caption text with the uri and MIME type.
                 */
                @Override
                public void onClick(View view) {
                    String usernameText = parts == null ? null : parts[0];
                    String captionText = parts == null ? null : captionView.getText().toString();
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        ShareIntents.shareToInstagramHandler(post.uri, post.mimeType, usernameText, captionText, getString(R.string.source_media_player), MediaPlayerActivity.this);
                    } else {
                        ShareIntents.shareFileWithCaption(file, usernameText, null, getString(R.string.source_media_player), MediaPlayerActivity.this);
                    }
                }
            }

            class ShareClickListener implements OnClickListener {
                ShareClickListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onClick(View view) {
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        ShareIntents.startChooserForResult(post.uri, post.mimeType, getString(R.string.source_media_player), MediaPlayerActivity.this);
                    } else {
                        ShareIntents.shareFileForResult(file, getString(R.string.source_media_player), MediaPlayerActivity.this);
                    }
                }
            }

            class MoreClickListener implements OnClickListener {
                MoreClickListener(MediaAdapter mediaAdapter) {
                }

                /**
                 * Shows the option dialog for this video, tagged with the current time in
                 * milliseconds so each showing gets its own fragment tag.
                 */
                @Override
                public void onClick(View view) {
                    DownloadOptionFragment fragment = DownloadOptionFragment.newInstance(file, post, getString(R.string.source_media_player));
                    fragment.setListener(new OptionDialogCallback());
                    fragment.showNow(getSupportFragmentManager(), String.valueOf(System.currentTimeMillis()));
                }

                class OptionDialogCallback implements DownloadOptionFragment.DownloadOptionListener {
                    OptionDialogCallback() {
                    }

                    @Override
                    public void onShown() {
                        playWhenReadyState = player.getPlayWhenReady();
                        player.setPlayWhenReady(false);
                    }

                    @Override
                    public void onAutoplayChanged(boolean autoplay) {
                        // Saves the choice to preferences and to AppLiveData; the next loop end
                        // reads the activity-wide flag to decide whether to advance.
                        autoPlayEnabled = autoplay;
                        AppPreferencesManager.setAutoplay(context, autoplay);
                        AppLiveData.getAutoplay().setValue(autoplay);
                    }

                    @Override
                    public void onDeleteResult(boolean deleted) {
                        if (deleted) {
                            if (AppFeedbackHelper.isAndroid10OrLater()) {
                                removePost(post, getAdapterPosition());
                            } else {
                                onFileDeleted(file, getAdapterPosition());
                            }
                        }
                    }

                    @Override
                    public void onDismiss() {
                        if (player != null) {
                            player.setPlayWhenReady(playWhenReadyState);
                        }
                    }

                    @Override
                    public void onPlaybackSpeedChanged(int speedLevel) {
                        setPlaybackSpeed(speedLevel);
                    }
                }
            }

            /**
             * Every event goes to the gesture detector first. Events other than ACTION_UP return
             * false, so PlayerView's own touch handling still runs; ACTION_UP is consumed and
             * resumes playback if a long press paused it. Example: press and hold pauses through
             * onLongPress, and lifting the finger plays again.
             */
            class VideoTouchListener implements View.OnTouchListener {
                final GestureDetectorCompat gestureDetector;

                VideoTouchListener(MediaAdapter mediaAdapter, GestureDetectorCompat gestureDetectorCompat) {
                    this.gestureDetector = gestureDetectorCompat;
                }

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    gestureDetector.onTouchEvent(motionEvent);
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (!player.getPlayWhenReady() && resumeAfterLongPress) {
                        player.setPlayWhenReady(true);
                        resumeAfterLongPress = false;
                    }
                    return true;
                }
            }

            class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
                VideoGestureListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {
                    super.onLongPress(motionEvent);
                    // Only a playing video is paused, and only then is the resume flag set, so
                    // lifting after a long press on a paused video leaves it paused.
                    if (player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                        resumeAfterLongPress = true;
                    }
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                    // A single tap that is not part of a double tap toggles the video page's
                    // controls.
                    toggleControls(true);
                    return true;
                }
            }

            class PlayButtonClickListener implements OnClickListener {
                PlayButtonClickListener(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onClick(View view) {
                    if (!controlsVisible) {
                        player.setPlayWhenReady(!player.getPlayWhenReady());
                        return;
                    }
                    if (player.getPlayWhenReady()) {
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setAlpha(1.0f);
                        player.setPlayWhenReady(false);
                    } else {
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setAlpha(0.0f);
                        player.setPlayWhenReady(true);
                    }
                }
            }

            class PlayerEventListener implements Player.EventListener {
                PlayerEventListener(MediaAdapter mediaAdapter) {
                }

                /**
                 * The video loops (REPEAT_MODE_ONE), so its end is the automatic transition back
                 * to its start. Advances only with autoplay on and a next item present, pausing
                 * this player first. The window check ignores reports for another window.
                 */
                public void onPositionDiscontinuity(int reason) {
                    if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                        if (windowIndex == player.getCurrentWindowIndex()) {
                            final MediaPlayerActivity activity = getAdapter().getActivity();
                            if (activity.autoPlayEnabled) {
                                // The player is paused even when there is no next item, so with
                                // autoplay on the last video stops after one play instead of
                                // looping.
                                player.setPlayWhenReady(false);
                                if (viewPager.getCurrentItem() + 1 < (AppFeedbackHelper.isAndroid10OrLater() ?
                                        posts : files).size()) {
                                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                }
                            }
                        }
                    }
                }

                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                public void onPlaybackStateChanged(int state) {
                }

                public void onShuffleModeChanged(boolean shuffleModeEnabled) {
                }

                public void onSeekProcessed() {
                }

                public void onTimelineChanged(Timeline timeline, int reason) {
                }

                public void onLoadingChanged(boolean isLoading) {
                }

                public void onPlayerStateChanged(boolean playWhenReady, int state) {
                }

                public void onIsPlayingChanged(boolean isPlaying) {
                }

                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }
            }

            /**
             * Drag start and host pause save play-when-ready and pause; settle and host resume
             * restore the saved value. Leaving the page pauses and rewinds to 0, and selecting it
             * applies the shared speed, plays and matches the controls' visibility.
             */
            class VideoPageCallback implements MediaPageListener {
                VideoPageCallback(MediaAdapter mediaAdapter) {
                }

                @Override
                public void onPageScrollStarted() {
                    if (viewPager.getCurrentItem() == getAdapterPosition()) {
                        if (player != null) {
                            playWhenReadyState = player.getPlayWhenReady();
                            player.setPlayWhenReady(false);
                        }
                    }
                }

                @Override
                public void onPageScrollSettled() {
                    if (viewPager.getCurrentItem() == getAdapterPosition()) {
                        if (player != null) {
                            player.setPlayWhenReady(playWhenReadyState);
                        }
                    }
                }

                @Override
                public void onPageReset(int position) {
                    if (position == getAdapterPosition()) {
                        if (player != null) {
                            player.setPlayWhenReady(false);
                            player.seekTo(0);
                        }
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    if (position == getAdapterPosition()) {
                        if (player != null) {
                            // Reapplies the shared speed, which another video's dialog may have
                            // changed since this player was built.
                            setPlaybackSpeed(playbackSpeed);
                            playWhenReadyState = true;
                            player.setPlayWhenReady(true);
                            playButton.setVisibility(View.VISIBLE);
                            playButton.setAlpha(0.0f);
                        }
                        // The time bar is redrawn when shown so it draws the player's current
                        // position.
                        if (controlsVisible) {
                            bottomLayout.setAlpha(1.0f);
                            bottomLayout.setVisibility(View.VISIBLE);
                            timeBar.setAlpha(1.0f);
                            timeBar.setVisibility(View.VISIBLE);
                            timeBar.postInvalidate();
                        } else {
                            bottomLayout.setAlpha(0.0f);
                            bottomLayout.setVisibility(View.INVISIBLE);
                            timeBar.setAlpha(0.0f);
                            timeBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onHostPause() {
                    if (viewPager.getCurrentItem() == getAdapterPosition()) {
                        if (player != null) {
                            playWhenReadyState = player.getPlayWhenReady();
                            player.setPlayWhenReady(false);
                        }
                    }
                }

                @Override
                public void onHostResume() {
                    if (viewPager.getCurrentItem() == getAdapterPosition()) {
                        if (player != null) {
                            player.setPlayWhenReady(playWhenReadyState);
                        }
                    }
                }

                @Override
                public void onPageDestroy() {
                    // Sent for every holder at activity destroy; releasePlayer does nothing when
                    // no player exists.
                    releasePlayer();
                }
            }

            final MediaAdapter getAdapter() {
                return MediaAdapter.this;
            }

        }

    }

    /**
     * Replaces files with every image or video in the opened file's folder, in the order
     * MediaFileUtils.sortFilesByDate gives, and points the pager at the opened file. Scans on a
     * background thread; files and the adapter are updated in InsertItemsRunnable on the UI
     * thread. A file with no parent folder leaves the list as it is.
     */
    class FolderScanTask implements Runnable {
        FolderScanTask() {
        }

        @Override
        public void run() {
            // A file with no parent folder has nothing to scan, so the list stays as it is.
            if (getCurrentFile().getParentFile() != null) {
                ArrayList<File> files = MediaFileUtils.listFilesFiltered(getCurrentFile().getParentFile(), new MediaFileFilter(this));
                MediaFileUtils.sortFilesByDate(files);
                int startIndex = files.indexOf(getCurrentFile());
                // The visited range restarts at the opened file's index in the scanned order,
                // since positions from before the scan refer to the one-item list.
                minVisitedPosition = startIndex;
                maxVisitedPosition = startIndex;
                runOnUiThread(new InsertItemsRunnable(files, startIndex));
            }
        }

        /**
         * Accepts entries that are not directories and whose name matches MediaFileUtils' image or
         * video pattern.
         */
        class MediaFileFilter implements FilenameFilter {
            MediaFileFilter(FolderScanTask folderScanTask) {
            }

            @Override
            public boolean accept(File file, String filename) {
                File pathname = new File(file, filename);
                return !pathname.isDirectory() && (MediaFileUtils.imagePattern.matcher(filename).matches() || MediaFileUtils.videoPattern.matcher(filename).matches());
            }
        }

        class InsertItemsRunnable implements Runnable {
            final ArrayList<File> scanned;
            final int index;

            InsertItemsRunnable(ArrayList<File> scanned, int position) {
                this.scanned = scanned;
                this.index = position;
            }

            @Override
            public void run() {
                // The adapter already shows the opened file as its only item. The scan places it
                // at index, so the items before and after it are reported as inserted around it,
                // and the pager then moves to index so the opened file stays on screen. Example: 5
                // files with the opened one at index 2 give 2 items inserted at 0 and 2 at 3.
                files.clear();
                files.addAll(scanned);
                adapter.notifyItemRangeInserted(0, this.index);
                adapter.notifyItemRangeInserted(this.index + 1, (files.size() - this.index) - 1);
                viewPager.setCurrentItem(this.index, false);
            }
        }
    }

    /**
     * Sets animating while a view fades out, and at the end makes the view INVISIBLE unless
     * useAlphaOnly is set.
     */
    class HideViewListener implements Animator.AnimatorListener {
        final boolean useAlphaOnly;
        final View view;

        HideViewListener(boolean useAlphaOnly, View view) {
            this.useAlphaOnly = useAlphaOnly;
            this.view = view;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            MediaPlayerActivity.this.animating = false;
            if (!useAlphaOnly) {
                this.view.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationStart(Animator animator) {
            MediaPlayerActivity.this.animating = true;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }

    /**
     * Hides the toolbar once its fade-out ends.
     */
    class ToolbarHideListener implements Animator.AnimatorListener {
        ToolbarHideListener() {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            toolbar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }

    /**
     * Sets animating during a fade-in and makes the view VISIBLE at the start, before its alpha
     * rises; invalidateOnStart also posts a redraw.
     */
    class ShowViewListener implements Animator.AnimatorListener {
        final View view;
        final boolean invalidateOnStart;


        ShowViewListener(View view, boolean invalidateOnStart) {
            this.view = view;
            this.invalidateOnStart = invalidateOnStart;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            MediaPlayerActivity.this.animating = false;
        }

        @Override
        public void onAnimationStart(Animator animator) {
            MediaPlayerActivity.this.animating = true;
            this.view.setVisibility(View.VISIBLE);
            if (this.invalidateOnStart) {
                this.view.postInvalidate();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }

    /**
     * Makes the toolbar VISIBLE as its fade-in starts.
     */
    class ToolbarShowListener implements Animator.AnimatorListener {
        ToolbarShowListener() {
        }

        @Override
        public void onAnimationStart(Animator animator) {
            toolbar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }

    /**
     * Refreshes the current file unless the list is now empty, where updateCurrentMedia would have
     * no entry to read.
     */
    class CurrentFileRefreshRunnable implements Runnable {
        CurrentFileRefreshRunnable() {
        }

        @Override
        public void run() {
            if (files.isEmpty()) {
            } else {
                updateCurrentMedia();
            }
        }
    }

    /**
     * Refreshes the current post unless the list is now empty, where updateCurrentMedia would have
     * no entry to read.
     */
    class CurrentPostRefreshRunnable implements Runnable {
        CurrentPostRefreshRunnable() {
        }

        @Override
        public void run() {
            if (posts.isEmpty()) {
            } else {
                updateCurrentMedia();
            }
        }
    }

    /**
     * Same exits as onBackPressed, without the fragment back stack check: external sources bring
     * MainActivity to the front, all others return position and source as a result, and finish()
     * runs in both cases.
     */
    class NavigateUpClickListener implements OnClickListener {
        NavigateUpClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (isExternalSource()) {
                startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else {
                setResult(RESULT_OK, new Intent().putExtra("position", viewPager.getCurrentItem()).putExtra("source", source));
            }
            finish();
        }
    }

    /**
     * Opens the current item's post page in a browser and logs the view post event when its name
     * parses; otherwise does nothing. Nothing happens when no current item is set.
     */
    class ViewPostClickListener implements OnClickListener {
        ViewPostClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                if ((getCurrentPost() == null)) {
                    return;
                }
            } else if (getCurrentFile() == null) {
                return;
            }
            String filename = AppFeedbackHelper.isAndroid10OrLater() ? getCurrentPost().title : getCurrentFile().getName();
            String[] parts = InstagramUtils.parseDownloadedFileName(filename);
            if (parts != null) {
                String postUrl = InstagramUtils.getPostUrl(parts, context);
                InstagramUtils.openInBrowser(postUrl, getString(R.string.source_media_player), MediaPlayerActivity.this);

                // Log view post event
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                analytics.logEvent(context.getString(R.string.event_view_post), null);
            }
        }
    }

    /**
     * Turns pager events into MediaPageListener calls: dragging sends onPageScrollStarted, idle
     * sends onPageScrollSettled, and a selection sends onPageSelected for the new page and
     * onPageReset for the previous one.
     */
    class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        PageChangeListener() {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            // The settling state sends nothing; only the drag start and the final idle matter to
            // the callbacks.
            if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                for (MediaPageListener callback : pageCallbacks.values()) {
                    callback.onPageScrollStarted();
                }
            } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                for (MediaPageListener callback : pageCallbacks.values()) {
                    callback.onPageScrollSettled();
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // With an empty list there is no item to read, so selection events are ignored.
            if (!(AppFeedbackHelper.isAndroid10OrLater() ? posts : files).isEmpty()) {
                updateCurrentMedia();
                // Widens the visited range: from min 4 and max 6, selecting 2 makes min 2, and
                // selecting 9 makes max 9.
                if (position <= minVisitedPosition) {
                    minVisitedPosition = position;
                }
                if (position >= maxVisitedPosition) {
                    maxVisitedPosition = position;
                }
                String filename = AppFeedbackHelper.isAndroid10OrLater() ? getCurrentPost().title : getCurrentFile().getName();
                String[] parts = InstagramUtils.parseDownloadedFileName(filename);
                if (parts != null) {
                    viewPostRoot.setVisibility(View.VISIBLE);
                    String title = context.getString(R.string.title_view_post);
                    // parts[1] chooses the link label: story, highlight, TV and reel types get
                    // their own titles, and any other type keeps the view post title.
                    String type = parts[1];
                    if (type.equals(InstaUrl.TYPE_STORY)) {
                        title = context.getString(R.string.title_view_story);
                    } else if (type.equals(InstaUrl.TYPE_HIGHLIGHT)) {
                        title = context.getString(R.string.title_view_story_highlights);
                    } else if (type.equals(InstaUrl.TYPE_TV)) {
                        title = context.getString(R.string.title_watch_igtv);
                    } else if (type.equals(InstaUrl.TYPE_REEL)) {
                        title = context.getString(R.string.title_watch_reels);
                    }
                    viewPostText.setText(title);
                } else {
                    viewPostRoot.setVisibility(View.GONE);
                }
                ViewHolder holder = findViewHolderAt(position);


                // Callbacks get onPageSelected whether or not the page is bound yet. A bound
                // opening page clears initialPlayPending here; an unbound one keeps it set, so
                // onViewAttachedToWindow can still start it when it attaches.
                if (holder != null) {
                    for (MediaPageListener callback : pageCallbacks.values()) {
                        callback.onPageSelected(position);
                    }
                    if (startPosition != 0 &&
                            position == startPosition &&
                            initialPlayPending) {
                        initialPlayPending = false;
                    }
                } else {
                    for (MediaPageListener callback : pageCallbacks.values()) {
                        callback.onPageSelected(position);
                    }
                    if (startPosition != 0 &&
                            position == startPosition &&
                            initialPlayPending) {
                        initialPlayPending = true;
                    }
                }
                // Only a real change of page sends onPageReset, naming the page left: moving from
                // 3 to 4 resets 3, while the first selection, with lastPosition at -2, resets
                // nothing.
                if (position != lastPosition &&
                        lastPosition != -2) {
                    for (MediaPageListener callback : pageCallbacks.values()) {
                        callback.onPageReset(lastPosition);
                    }
                }
                lastPosition = position;
            }
        }
    }
}
