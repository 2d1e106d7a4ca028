package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.view.View;

/**
 * Forwards clicks to onBottomClick of the given controls listener, which must be non-null.
 */
public final class MediaPlayerFirstClickListener implements View.OnClickListener {
    public final MediaPlayerActivity.MediaAdapter.PhotoViewHolder listener;

    public MediaPlayerFirstClickListener(MediaPlayerActivity.MediaAdapter.PhotoViewHolder photoViewHolder) {
        this.listener = photoViewHolder;
    }

    @Override
    public final void onClick(View view) {
        listener.onBottomClick(view);
    }
}
