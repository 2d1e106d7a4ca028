/*
 * Sends a preference click to PreferenceFragment.openPrivacyPolicy and returns its result.
 * Returning true tells the preference framework the click was consumed.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import androidx.preference.Preference;

public final class PrivacyPolicyPreferenceListener implements Preference.OnPreferenceClickListener {
    public final PreferenceFragment fragment;

    public PrivacyPolicyPreferenceListener(PreferenceFragment preferenceFragment) {
        this.fragment = preferenceFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference it) {
        return this.fragment.openPrivacyPolicy(it);
    }
}
