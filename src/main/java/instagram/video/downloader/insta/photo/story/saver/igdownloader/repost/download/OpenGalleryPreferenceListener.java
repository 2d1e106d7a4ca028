/*
 * Routes a preference click to PreferenceFragment.openGallery. That method's boolean becomes the
 * click result, and true marks the click as handled.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import androidx.preference.Preference;

public final class OpenGalleryPreferenceListener implements Preference.OnPreferenceClickListener {
    public final PreferenceFragment fragment;

    public OpenGalleryPreferenceListener(PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return this.fragment.openGallery(preference);
    }
}
