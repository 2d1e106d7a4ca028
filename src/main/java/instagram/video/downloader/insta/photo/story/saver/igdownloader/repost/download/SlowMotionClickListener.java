/*
 * A click listener that toggles a captured Material switch, so tapping a neighbouring view changes
 * the switch.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.view.View;

import com.google.android.material.switchmaterial.SwitchMaterial;

public final class SlowMotionClickListener implements View.OnClickListener {
    public final SwitchMaterial switchView;

    public SlowMotionClickListener(SwitchMaterial switchMaterial) {
        this.switchView = switchMaterial;
    }

    @Override
    public final void onClick(View v) {
        // Negates the current checked state. Through setChecked, any change listener set on the
        // switch is notified of the new state.
        this.switchView.setChecked(!this.switchView.isChecked());
    }
}
