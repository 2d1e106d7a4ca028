package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Defers the favorite-state update of the view to whichever thread runs this. It holds the view
 * and the list of visible accounts until then.
 */
public final class FavoriteSelectionRunnable implements Runnable {
    public final AccountDownloadsDialogFragment.FavoriteStateRunnable callback;
    public final ImageView imageView;
    public final ArrayList accounts;

    public FavoriteSelectionRunnable(AccountDownloadsDialogFragment.FavoriteStateRunnable callback, ImageView imageView, ArrayList accounts) {
        this.callback = callback;
        this.imageView = imageView;
        this.accounts = accounts;
    }

    @Override
    public final void run() {
        callback.updateSelection(imageView, accounts);
    }
}
