/*
 * Forwards each click to HomeFragment.toggleInSituDownload along with the clicked view, keeping a
 * reference to the fragment for as long as it lives.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.view.View;

public final class InSituToggleClickListener implements View.OnClickListener {
    public final HomeFragment fragment;

    public InSituToggleClickListener(HomeFragment homeFragment) {
        this.fragment = homeFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.toggleInSituDownload(view);
    }
}
