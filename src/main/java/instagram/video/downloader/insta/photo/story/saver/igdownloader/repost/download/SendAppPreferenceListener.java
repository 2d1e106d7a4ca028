/*
 * Delegates a preference click to PreferenceFragment.sendApp. The returned boolean reports whether
 * the click was handled, with true meaning handled.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import androidx.preference.Preference;

public final class SendAppPreferenceListener implements Preference.OnPreferenceClickListener {
    public final PreferenceFragment fragment;

    public SendAppPreferenceListener(PreferenceFragment preferenceFragment) {
        this.fragment = preferenceFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference it) {
        return this.fragment.sendApp(it);
    }
}
