/*
 * Shows downloaded media as thumbnails. Each item is either a MediaItem, with uri, mime type and
 * duration, or a plain File, chosen by AppFeedbackHelper.isAndroid10OrLater(). The constructor
 * maps fileListType and source to one view type and one set of Glide options that every row
 * shares. bindItem loads each thumbnail with Glide and shows a video overlay with the duration for
 * video mime types; ErrorLayoutListener reveals an error layout when a load fails. Tapping a row
 * copies the whole list into BaseApplication and opens MediaPlayerActivity at that position.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.BaseApplication;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.DateTimeUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.VideoThumbnailHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MediaPlayerActivity;

import java.io.File;
import java.util.ArrayList;

public class DownloadsAdapter extends RecyclerView.Adapter {

    /**
     * View type ids; onCreateViewHolder maps each one to its own layout.
     */
    private int viewTypeSmall = 1;

    private int viewTypeDefault = 2;

    private int viewTypeStories = 3;

    private int viewTypePosts = 4;

    private int viewTypeReels = 5;

    private int viewTypeIgtv = 6;

    /**
     * The single view type for the whole adapter, set once in the constructor; getItemViewType
     * returns it for every position.
     */
    private int viewType = this.viewTypeDefault;

    /**
     * Glide options shared by all rows: every branch applies a center crop, and stories and IGTV
     * add rounded corners.
     */
    private RequestOptions requestOptions;
    /**
     * Created once in the constructor and attached to every Glide request in bindItem.
     */
    private RequestListener requestListener;
    public FragmentActivity activity;
    public String source;
    /**
     * Only one of files and mediaItems is filled, depending on isAndroid10OrLater(); the other
     * stays an empty list, and every read picks the list by the same check.
     */
    public ArrayList<File> files = new ArrayList<>();

    public ArrayList<MediaItem> mediaItems = new ArrayList<>();

    /**
     * Kept to forward to MediaPlayerActivity; the layout is already fixed in the constructor.
     */
    public int fileListType = 0;
    public Account account = null;
    public Fragment fragment;

    /**
     * Identity mapping: position 5 returns 5.
     */
    public int mapPosition(int i) {
        return i;
    }

    /**
     * fileListType 0 gives the small or default layout depending on the source, 3
     * posts, 4 or 7 stories with rounded corners, 5 reels, 6 IGTV with rounded corners, and any
     * other value the default layout.
     */
    public DownloadsAdapter(Fragment fragment, String source, ArrayList<File> files, ArrayList<MediaItem> mediaItems, int fileListType, Account account) {
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.source = source;
        // Example: fileListType 7 takes the stories branch with story-radius corners, while 2
        // falls through to the default layout with a center crop only.
        if (fileListType != 0) {
            if (fileListType != 4 && fileListType != 7) {
                if (fileListType == 3) {
                    this.viewType = this.viewTypePosts;
                    this.requestOptions = new RequestOptions().transform(new CenterCrop());
                } else if (fileListType == 5) {
                    this.viewType = this.viewTypeReels;
                    this.requestOptions = new RequestOptions().transform(new CenterCrop());
                } else if (fileListType == 6) {
                    this.viewType = this.viewTypeIgtv;
                    this.requestOptions = new RequestOptions().transform(new CenterCrop(), new RoundedCorners(this.activity.getResources().getDimensionPixelSize(R.dimen.view_type_igtv_radius)));
                } else {
                    this.viewType = this.viewTypeDefault;
                    this.requestOptions = new RequestOptions().transform(new CenterCrop());
                }
            } else {
                this.viewType = this.viewTypeStories;
                this.requestOptions = new RequestOptions().transform(new CenterCrop(), new RoundedCorners(this.activity.getResources().getDimensionPixelSize(R.dimen.view_type_story_radius)));
            }
        } else {
            // With list type 0, only the home source gets the default layout; every other source
            // gets the small one. source must not be null here.
            if (!source.equals(this.activity.getString(R.string.source_home))) {
                this.viewType = this.viewTypeSmall;
            } else {
                this.viewType = this.viewTypeDefault;
            }
            this.requestOptions = new RequestOptions().transform(new CenterCrop());
        }
        // Only the list matching the platform check is stored, and the other argument is not kept.
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            this.mediaItems = mediaItems;
        } else {
            this.files = files;
        }
        this.fileListType = fileListType;
        this.account = account;
        // Created once here so every row uses the same listener instance.
        this.requestListener = new ErrorLayoutListener();
    }

    /**
     * One thumbnail row; its listeners are attached once in the constructor and read the current
     * adapter position when they fire.
     */
    class DownloadViewHolder extends RecyclerView.ViewHolder {
        FrameLayout errorLayout;

        ImageView imageView;
        View root;
        TextView tvDuration;
        View videoOverlay;

        /**
         * Returning true consumes the long press, so it does nothing and no click follows it.
         */
        class ItemLongClickListener implements View.OnLongClickListener {
            @Override // android.view.View.OnLongClickListener
            public boolean onLongClick(View view) {
                return true;
            }

            ItemLongClickListener() {
            }
        }

        class ItemClickListener implements View.OnClickListener {
            ItemClickListener() {
            }

            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                Intent intent = new Intent(DownloadsAdapter.this.activity, MediaPlayerActivity.class);
                DownloadsAdapter adapter = getAdapter();
                // The adapter position is sent unchanged as "position", along with source,
                // fileListType, a fixed sortOption of 0 and, when the adapter belongs to one
                // account, its username.
                int adapterPosition = DownloadViewHolder.this.getAdapterPosition();
                adapter.mapPosition(adapterPosition);
                intent.putExtra("position", adapterPosition).putExtra("source", DownloadsAdapter.this.source)
                        .putExtra("fileListType", DownloadsAdapter.this.fileListType).putExtra("sortOption", 0);
                if (DownloadsAdapter.this.account != null) {
                    intent.putExtra("username", DownloadsAdapter.this.account.username);
                }
                // The player reads the item list from the application instead of the intent
                if (AppFeedbackHelper.isAndroid10OrLater()) {
                    ((BaseApplication) DownloadsAdapter.this.activity.getApplication()).playerMediaItems.clear();
                    ((BaseApplication) DownloadsAdapter.this.activity.getApplication()).playerMediaItems.addAll(DownloadsAdapter.this.mediaItems);
                } else {
                    ((BaseApplication) DownloadsAdapter.this.activity.getApplication()).playerFiles.clear();
                    ((BaseApplication) DownloadsAdapter.this.activity.getApplication()).playerFiles.addAll(DownloadsAdapter.this.files);
                }
                // Started from the fragment, so the result for request code 1120 is delivered to
                // that fragment.
                DownloadsAdapter.this.fragment.startActivityForResult(intent, 1120);
            }
        }

        DownloadViewHolder(View view) {
            super(view);
            this.root = view;
            // Clips the row's content to its outline, so the thumbnail follows the shape of the
            // item background.
            view.setClipToOutline(true);
            this.imageView = view.findViewById(R.id.ivImage);
            this.videoOverlay = view.findViewById(R.id.videoDecoratedLayer);
            this.tvDuration = view.findViewById(R.id.tvDuration);
            this.errorLayout = view.findViewById(R.id.errorLayout);
            this.root.setOnClickListener(new ItemClickListener());
            this.root.setOnLongClickListener(new ItemLongClickListener());
        }

        final DownloadsAdapter getAdapter() {
            return DownloadsAdapter.this;
        }
    }

    /**
     * Replaces the list reference without notifying the RecyclerView, so the caller has to trigger
     * a refresh; the list is read only when isAndroid10OrLater() is false.
     */
    public void setFiles(ArrayList<File> files) {
        this.files = files;
    }

    /**
     * Same as setFiles, for the list read when isAndroid10OrLater() is true; no notification is
     * sent.
     */
    public void setMediaItems(ArrayList<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }

    /**
     * Returning false from both callbacks keeps Glide's own handling, so the loaded image or the
     * error state is still applied to the ImageView.
     */
    class ErrorLayoutListener implements RequestListener<Drawable> {
        @Override // com.bumptech.glide.request.RequestListener
        public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }

        ErrorLayoutListener() {
        }

        /**
         * The cast chain expects the target to wrap an ImageView inside a FrameLayout whose third
         * child is the error layout; any mismatch throws, the exception is swallowed, and the
         * error layout stays hidden.
         */
        @Override // com.bumptech.glide.request.RequestListener
        public boolean onLoadFailed(GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Shows the error layout, the third child of the image's parent
            try {
                ((FrameLayout) ((FrameLayout) ((DrawableImageViewTarget) target).getView().getParent()).getChildAt(2)).setVisibility(View.VISIBLE);
            } catch (Exception unused) {
            }
            return false;
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        // Counts the same list that bindItem reads, chosen by the same platform check.
        return AppFeedbackHelper.isAndroid10OrLater() ? this.mediaItems.size() : this.files.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int i) {
        return this.viewType;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem(viewHolder, i);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // An unknown view type falls back to item_downloads, the same layout as the default type.
        if (i == this.viewTypeDefault) {
            return new DownloadViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.item_downloads, viewGroup, false));
        }
        if (i == this.viewTypeSmall) {
            return new DownloadViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.item_downloads_small, viewGroup, false));
        }
        if (i == this.viewTypeStories) {
            return new DownloadViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.item_downloads_stories, viewGroup, false));
        }
        if (i == this.viewTypePosts) {
            return new DownloadViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.item_downloads_posts, viewGroup, false));
        }
        if (i == this.viewTypeReels) {
            return new DownloadViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.item_downloads_reels, viewGroup, false));
        }
        if (i == this.viewTypeIgtv) {
            return new DownloadViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.item_downloads_igtv, viewGroup, false));
        }
        return new DownloadViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.item_downloads, viewGroup, false));
    }

    private void bindItem(RecyclerView.ViewHolder viewHolder, int i) {
        Uri uri;
        String mimeType;
        // The cast holds because onCreateViewHolder creates only DownloadViewHolder instances.
        DownloadViewHolder holder = (DownloadViewHolder) viewHolder;
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            mapPosition(i);
            MediaItem mediaItem = this.mediaItems.get(i);
            uri = mediaItem.uri;
            mimeType = mediaItem.mimeType;
        } else {
            mapPosition(i);
            File file = this.files.get(i);
            // For files, the uri is built from the path and the mime type is derived from the file
            // name.
            uri = Uri.fromFile(file);
            mimeType = MediaFileUtils.getMimeType(file.getName());
        }
        // Hidden first because holders are recycled and the listener may have shown it for an
        // earlier item.
        holder.errorLayout.setVisibility(View.GONE);
        // A mime type starting with "v", such as video/mp4, shows the overlay and a duration; any
        // other type hides the overlay.
        if (mimeType.startsWith("v")) {
            holder.videoOverlay.setVisibility(View.VISIBLE);
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                holder.tvDuration.setText(DateTimeUtils.formatDuration(this.mediaItems.get(i).duration));
            } else {
                // Without a MediaItem, the duration is read from the file's uri through
                // VideoThumbnailHelper on every bind.
                holder.tvDuration.setText(DateTimeUtils.formatDuration(VideoThumbnailHelper.getVideoDuration(uri, this.activity)));
            }
        } else {
            holder.videoOverlay.setVisibility(View.GONE);
        }
        // Loads the uri with the shared options and no animation; the listener shows the error
        // layout if the load fails.
        RequestBuilder<Drawable> builder = Glide.with(this.activity).load(uri).apply(this.requestOptions).dontAnimate();
        builder.listener(this.requestListener);
        builder.into(holder.imageView);
    }
}
