/*
 * Picks one branch by intent extra. For "share", "repost" and "send", the "post" Parcelable is
 * handed to ShareIntents, and then the notification in "nid" is dismissed. A shared text link is
 * extracted and downloaded through PostDownloader, or it is parked in sourceUrl while storage
 * permission is requested with code 1003. sourceUrl also acts as the flag that keeps the activity
 * alive, because onCreate finishes only when it is null. Later, onRequestPermissionsResult, the
 * denial dialog and the onStop/onRestart pair start the download once the permission is granted.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaFile;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PostDownloader;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ShareIntents;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PermissionHelper;

/**
 * Invisible entry point for notification actions ("share", "repost", "cancel", "send") and for
 * links shared into the app as a text/plain ACTION_SEND. Every path ends by finishing the
 * activity; a link that waits for the storage permission keeps it for the request's answer
 * (and, after a denial, for the permission dialog).
 */
public class ShareActivity extends AppCompatActivity {

    /**
     * Public so the inner PermissionRequestClickListener can log its event.
     */
    public FirebaseAnalytics analytics;
    private Context context = this;
    /**
     * Set only just before a permission request. Once non-null it keeps the activity open past
     * onCreate and supplies the URL to downloads started later.
     */
    private String sourceUrl;
    /**
     * Holds what PermissionHelper.isPermissionMissing returned for WRITE_EXTERNAL_STORAGE at the
     * last onStop. onRestart compares it with the current result.
     */
    private boolean permissionWasMissing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getString(R.string.event_share_activity), null);

        // The window code below still runs, and with sourceUrl null it finishes again.
        if (getIntent() == null) {
            finishActivity();
        } else if (getIntent().hasExtra("share")) {
            Post post = getIntent().getParcelableExtra("post");

            // single item post or single story item
            if (post.files.size() == 1) {
                MediaFile mediaFile = post.files.get(0);
                // On Android 10 and later the stored content URI is shared. Earlier versions wrap
                // thumbnailFile in a FileProvider URI whose authority is the package name plus
                // ".fileprovider", which must match the provider the app declares.
                ShareIntents.startChooserForResult(
                        (AppFeedbackHelper.isAndroid10OrLater()) ?
                                mediaFile.uri :
                                FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mediaFile.thumbnailFile),
                        mediaFile.mimeType, getString(R.string.source_notification), this);
            } else if (post.files.size() > 1) { // multi-image/video post or story item with multiple media
                ShareIntents.shareAllPostMedia(post, getString(R.string.source_notification), this);
            }

            // The notification is dismissed only when an id came with the intent. A post with zero
            // files skips both share calls and reaches only this step.
            if (getIntent().hasExtra("nid"))
                NotificationManagerCompat.from(this).cancel(getIntent().getIntExtra("nid", 0));

        } else if (getIntent().hasExtra("repost")) {
            // The whole post goes to routeShare, which decides how it is shared.
            ShareIntents.routeShare((Post) getIntent().getParcelableExtra("post"), getString(R.string.source_notification), this);

            if (getIntent().hasExtra("nid"))
                NotificationManagerCompat.from(this).cancel(getIntent().getIntExtra("nid", 0));

        } else if (getIntent().hasExtra("cancel")) {

            // This branch only dismisses the notification and shares nothing.
            if (getIntent().hasExtra("nid"))
                NotificationManagerCompat.from(this).cancel(getIntent().getIntExtra("nid", 0));

        } else if (getIntent().hasExtra("send")) {
            Post post = getIntent().getParcelableExtra("post");
            // Only the first file is sent, so the post's file list must not be empty.
            MediaFile mediaFile = post.getFiles().get(0);

            // Unlike the chooser path, this also passes the post's username and caption.
            ShareIntents.shareToDirect(
                    (AppFeedbackHelper.isAndroid10OrLater()) ?
                            mediaFile.uri :
                            FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mediaFile.thumbnailFile),
                    mediaFile.mimeType, post.username, post.caption, getString(R.string.source_notification), this);

            if (getIntent().hasExtra("nid"))
                NotificationManagerCompat.from(this).cancel(getIntent().getIntExtra("nid", 0));

        } else if (getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_SEND)
                && getIntent().getType() != null) { // if app receives share intent

            if (getIntent().getType().equals("text/plain")) {
                // A null result means the text held no usable link, and the activity just
                // finishes.
                String url = InstagramUtils.extractInstagramUrl(getIntent().getStringExtra(Intent.EXTRA_TEXT), context, true);

                if (url == null) {
                    finishActivity();
                } else if (PermissionHelper.isPermissionMissing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Setting sourceUrl before the request keeps the activity alive to receive the
                    // answer.
                    sourceUrl = url;
                    // API 33 and later ask for the two media read permissions, and older versions
                    // ask for STORAGE_PERMISSIONS. Code 1003 is what onRequestPermissionsResult
                    // matches.
                    ActivityCompat.requestPermissions(this,
                            Build.VERSION.SDK_INT >= 33
                                    ? new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"}
                                    : PermissionHelper.STORAGE_PERMISSIONS, 1003);
                    Toast.makeText(context, getString(R.string.message_turn_on_storage_permission_to_download_videos_photos), Toast.LENGTH_LONG).show();
                } else {
                    new PostDownloader(url, this, getString(R.string.download_source_share), true).start();
                }
            } else {
                // Any shared MIME type other than text/plain gets this toast and ends the
                // activity.
                Toast.makeText(context, getString(R.string.message_invalid_content), Toast.LENGTH_LONG).show();
                finishActivity();
            }
        }

        // shrink activity size
        Window window = getWindow();
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.height = 1;
        layoutParams.width = 1;
        window.setAttributes(layoutParams);

        // A pending permission request keeps the activity: Android answers it to this activity.
        if (sourceUrl == null) {
            finishActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1003) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new PostDownloader(sourceUrl, this, getString(R.string.download_source_share), true).start();
                // The activity finishes only after the download has been handed its context.
                finishActivity();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // A denial does not finish the activity. It stays under the dialog, whose button
                // asks again through the listener below.
                PermissionHelper.showPermissionDialog(this, getString(R.string.message_turn_on_storage_permission_to_download_videos_photos), new PermissionRequestClickListener());
            }
        }
    }

    @Override
    public void onRestart() {
        // Starts the download only when the permission was missing at the last onStop and is
        // present now, for example after the user grants it elsewhere and returns. It finishes the
        // activity in every case.
        super.onRestart();

        // if permission was previously denied and find out later on that it was allowed
        if (!PermissionHelper.isPermissionMissing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && permissionWasMissing) {
            new PostDownloader(sourceUrl, this, getString(R.string.download_source_share), true).start();
            // Clearing the flag stops a later restart from starting the same download twice.
            permissionWasMissing = false;
        }

        finishActivity();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Recorded on every stop so that onRestart can tell whether the permission state changed
        // while the activity was away.
        permissionWasMissing = PermissionHelper.isPermissionMissing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void finishActivity() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Repeats the request from onCreate with the same code 1003, so the answer returns to
     * onRequestPermissionsResult. It also logs the button press.
     */
    class PermissionRequestClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            ActivityCompat.requestPermissions(ShareActivity.this,
                    Build.VERSION.SDK_INT >= 33
                            ? new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"}
                            : PermissionHelper.STORAGE_PERMISSIONS, 1003);
            analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
        }
    }
}
