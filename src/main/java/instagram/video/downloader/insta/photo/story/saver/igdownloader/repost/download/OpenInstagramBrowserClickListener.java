/*
 * Forwards clicks to HomeFragment.openInstagramBrowser, passing the clicked view, and holds a
 * reference to the fragment for as long as it lives.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.view.View;

public final class OpenInstagramBrowserClickListener implements View.OnClickListener {
    public final HomeFragment fragment;

    public OpenInstagramBrowserClickListener(HomeFragment homeFragment) {
        this.fragment = homeFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.openInstagramBrowser(view);
    }
}
