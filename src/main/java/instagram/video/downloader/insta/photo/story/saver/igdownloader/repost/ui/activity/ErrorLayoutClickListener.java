package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.view.View;

/**
 * Forwards clicks on the error layout to onErrorLayoutClick of the given photo page holder,
 * which must be non-null.
 */
public final class ErrorLayoutClickListener implements View.OnClickListener {
    public final MediaPlayerActivity.MediaAdapter.PhotoViewHolder photoHolder;

    public ErrorLayoutClickListener(MediaPlayerActivity.MediaAdapter.PhotoViewHolder photoViewHolder) {
        this.photoHolder = photoViewHolder;
    }

    @Override
    public final void onClick(View view) {
        photoHolder.onErrorLayoutClick(view);
    }
}
