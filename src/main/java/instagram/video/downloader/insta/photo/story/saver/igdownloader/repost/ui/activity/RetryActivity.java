/*
 * Handles an intent with a "retry" extra by logging analytics events, cancelling the notification
 * whose id arrives in "nid", and restarting work for the "url" extra. A quick-repost source opens
 * QuickRepostActivity with a retry flag; any other source starts a PostDownloader directly. The
 * window is shrunk to one pixel and the activity finishes inside onCreate with no transition, so
 * it never appears.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PostDownloader;

public class RetryActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;
    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero enter animation keeps this short-lived activity from flashing on screen.
        overridePendingTransition(0,0);

        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getString(R.string.event_retry_activity), null);

        if (getIntent().hasExtra("retry")) {
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.event_key_source), getString(R.string.download_source_retry_button_notif));
            analytics.logEvent(getString(R.string.event_download_retry), bundle);

            // A missing "nid" defaults to 0, so cancel then targets id 0.
            int nid = getIntent().getIntExtra("nid", 0);
            String sourceUrl = getIntent().getStringExtra("url");
            String source = getIntent().getStringExtra("source");

            NotificationManagerCompat.from(this).cancel(nid);

            // equals is called on source, so the "source" extra has to be present whenever "retry"
            // is.
            if (source.equals(getString(R.string.download_source_quick_repost))) {
                Intent intent = new Intent(this, QuickRepostActivity.class);
                intent.putExtra("retry", true);
                intent.putExtra("url", sourceUrl);
                startActivity(intent);
            } else {
                new PostDownloader(sourceUrl, this, getString(R.string.download_source_retry_button_notif), true).start();
            }

        } else {
            // The code below still runs after this call and finishes the activity a second time.
            finishActivity();
        }

        // shrink size of activity
        Window window = getWindow();
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;
        layoutParams.y = 0;
        // A 1x1 window at the top-left corner keeps anything from being visible while the activity
        // lives.
        layoutParams.height = 1;
        layoutParams.width = 1;
        window.setAttributes(layoutParams);

        finishActivity();
    }

    /**
     * overridePendingTransition right after finish() applies to that finish and suppresses the
     * exit animation.
     */
    public void finishActivity() {
        finish();
        overridePendingTransition(0, 0);
    }
}
