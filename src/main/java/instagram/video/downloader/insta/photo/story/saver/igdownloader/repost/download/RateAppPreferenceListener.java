/*
 * A settings preference click listener that hands the click to the fragment's rateApp.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import androidx.preference.Preference;

/**
 * The fragment's boolean decides whether the click counts as handled.
 */
public final class RateAppPreferenceListener implements Preference.OnPreferenceClickListener {
    public final PreferenceFragment fragment;

    public RateAppPreferenceListener(PreferenceFragment preferenceFragment) {
        this.fragment = preferenceFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference it) {
        // The fragment's result is passed back unchanged.
        return this.fragment.rateApp(it);
    }
}
