/*
 * A click listener that toggles a captured Material switch, so taps on a separate view change its
 * state.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.view.View;

import com.google.android.material.switchmaterial.SwitchMaterial;

public final class FastMotionClickListener implements View.OnClickListener {
    public final SwitchMaterial switchView;

    public FastMotionClickListener(SwitchMaterial switchMaterial) {
        this.switchView = switchMaterial;
    }

    @Override
    public final void onClick(View v) {
        // Flips the current checked state. A change listener registered on the switch fires,
        // because setChecked changes the state.
        this.switchView.setChecked(!this.switchView.isChecked());
    }
}
