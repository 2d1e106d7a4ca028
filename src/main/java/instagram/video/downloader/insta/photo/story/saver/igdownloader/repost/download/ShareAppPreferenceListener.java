/*
 * Delegates a preference click to PreferenceFragment.shareApp and returns its boolean, where true
 * tells the preference that the click was handled.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import androidx.preference.Preference;

public final class ShareAppPreferenceListener implements Preference.OnPreferenceClickListener {
    public final PreferenceFragment fragment;

    public ShareAppPreferenceListener(PreferenceFragment preferenceFragment) {
        this.fragment = preferenceFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference it) {
        return this.fragment.shareApp(it);
    }
}
