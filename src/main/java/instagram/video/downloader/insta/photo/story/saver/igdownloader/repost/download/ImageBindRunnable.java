package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Defers the thumbnail load to whichever thread runs this. It holds the view and list until then.
 */
public final class ImageBindRunnable implements Runnable {
    public final AccountDownloadsDialogFragment.FavoriteStateRunnable callback;
    public final ImageView imageView;
    public final ArrayList thumbnails;

    public ImageBindRunnable(AccountDownloadsDialogFragment.FavoriteStateRunnable callback, ImageView imageView, ArrayList thumbnails) {
        this.callback = callback;
        this.imageView = imageView;
        this.thumbnails = thumbnails;
    }

    @Override
    public final void run() {
        callback.updateSelection(imageView, thumbnails);
    }
}
