/*
 * A click listener that flips a captured Material switch, so a tap on another view can toggle it.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.view.View;

import com.google.android.material.switchmaterial.SwitchMaterial;

public final class AutoplayClickListener implements View.OnClickListener {
    public final SwitchMaterial switchView;

    public AutoplayClickListener(SwitchMaterial switchMaterial) {
        this.switchView = switchMaterial;
    }

    @Override
    public final void onClick(View v) {
        // Inverts the current checked state. setChecked fires the switch's own change listener, if
        // one is set, whenever the state changes.
        this.switchView.setChecked(!this.switchView.isChecked());
    }
}
