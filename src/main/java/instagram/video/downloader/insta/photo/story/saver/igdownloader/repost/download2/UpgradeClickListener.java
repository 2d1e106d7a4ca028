/*
 * Opens UpgradeActivity, tagged with an in-app-messaging source extra, when a clicked Firebase
 * in-app message action URL ends in "upgrade".
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.UpgradeActivity;

public class UpgradeClickListener implements FirebaseInAppMessagingClickListener {
  private Context context;

  public UpgradeClickListener(Context context) {
    this.context = context;
  }

  @Override
  public void messageClicked(InAppMessage inAppMessage, Action action) {
    String actionUrl = action.getActionUrl();
    // Actions without a URL are ignored.
    if (actionUrl != null) {
      if (actionUrl.endsWith("upgrade")) {
        // When the context is already the upgrade screen, no second copy is started.
        if (!(context instanceof UpgradeActivity)) {
          context.startActivity(new Intent(context, UpgradeActivity.class)
              .putExtra("source", context.getString(R.string.source_in_app_messaging)));
        }
      }
    }
  }
}
