package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.view.View;

/**
 * Forwards clicks to onPhotoClick of the given controls listener, which must be non-null.
 */
public final class MediaPlayerSecondClickListener implements View.OnClickListener {
    public final MediaPlayerActivity.MediaAdapter.PhotoViewHolder listener;

    public MediaPlayerSecondClickListener(MediaPlayerActivity.MediaAdapter.PhotoViewHolder photoViewHolder) {
        this.listener = photoViewHolder;
    }

    @Override
    public final void onClick(View view) {
        listener.onPhotoClick(view);
    }
}
