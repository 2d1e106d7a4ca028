/*
 * Shows one account's downloads, passed as the parcelable "account" extra, in a dialog fragment
 * placed in the container. The "source" extra picks the enter and exit animations. For the media
 * player and congrats sources, it also decides whether media is loaded first. When the relevant
 * AppLiveData value is still null, the activity either requests permissions under code 1002 or
 * calls MediaFileUtils.handleRefresh directly. onRequestPermissionsResult refreshes on a grant or
 * shows a rationale whose button asks again.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.AccountDownloadsDialogFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.UpgradeClickListener;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PermissionHelper;

public class AccountDownloadsActivity extends BaseActivity {

    /**
     * Holds the activity itself for calls that need a Context.
     */
    private Context context = this;

    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Stays empty until onCreate reads the extra. For example, when the account extra is missing,
     * finish sees "" and takes the none/right_out animation.
     */
    String source = "";
    private UpgradeClickListener upgradeClickListener;

    /**
     * The exit animation mirrors the enter one chosen in onCreate. The media player source slides
     * back with left_in, and every other source keeps the screen below still while this one leaves
     * with right_out.
     */
    @Override
    public void finish() {
        super.finish();
        if (source.equals(getString(R.string.source_media_player))) {
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else {
            overridePendingTransition(R.anim.none, R.anim.right_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(getString(R.string.event_account_downloads_activity), null);


        // Without an account there is nothing to show, so the activity finishes at once and none
        // of the setup below runs.
        if (getIntent() != null && getIntent().hasExtra("account")) {
            Account account = getIntent().getParcelableExtra("account");
            // The fragment is built on every run, but it is added below only on a fresh start.
            AccountDownloadsDialogFragment fragment = AccountDownloadsDialogFragment.newInstance(account);
            source = getIntent().getStringExtra("source");
            if (source.equals(getString(R.string.source_media_player))) {
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else {
                overridePendingTransition(R.anim.right_in, R.anim.none);
            }
            setContentView(R.layout.activity_account_downloads);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Only these two sources load media here; other sources go straight to showing the
            // fragment.
            if (source.equals(getString(R.string.source_media_player)) || source.equals(getString(R.string.source_congrats))) {
                // On Android 10 and later the files list is checked, and before that the posts
                // list. A non-null value means it is already loaded, so nothing is requested.
                if (AppFeedbackHelper.isAndroid10OrLater()) {
                    if (AppLiveData.getFiles().getValue() == null) {
                        // The answer to this request arrives in onRequestPermissionsResult under
                        // code 1002, which then refreshes or shows the rationale.
                        if (PermissionHelper.isPermissionMissing(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Android 13+ asks for the media video and image permissions; older
                            // versions ask for the storage set.
                            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                    ? new String[]{android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_IMAGES}
                                    : PermissionHelper.STORAGE_PERMISSIONS;
                            ActivityCompat.requestPermissions(this, permissions, 1002);
                        } else {
                            // The permission is already held, so the media list is refreshed
                            // directly with the same true flag used after a grant.
                            MediaFileUtils.handleRefresh(this, true);
                        }
                    }
                } else {
                    // Same flow as the branch above, keyed on the posts list instead of the files
                    // list.
                    if (AppLiveData.getPosts().getValue() == null) {
                        if (PermissionHelper.isPermissionMissing(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                    ? new String[]{android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_IMAGES}
                                    : PermissionHelper.STORAGE_PERMISSIONS;
                            ActivityCompat.requestPermissions(this, permissions, 1002);
                        } else {
                            MediaFileUtils.handleRefresh(this, true);
                        }
                    }
                }
            }

            // After a recreation the fragment manager restores the fragment itself.
            if (savedInstanceState == null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.container, fragment);
                ft.commit();
            }

            // The listener is built with this activity and removed in onDestroy, so it is not left
            // registered after the activity is destroyed.
            FirebaseInAppMessaging inAppMessaging = FirebaseInAppMessaging.getInstance();
            upgradeClickListener = new UpgradeClickListener(this);
            inAppMessaging.addClickListener(upgradeClickListener);

        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FirebaseInAppMessaging.getInstance().removeClickListener(upgradeClickListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1002 is handled, and an empty result array does nothing.
        switch (requestCode) {
            case 1002:
                // Only the first permission's result decides; on Android 13 and later, that is
                // READ_MEDIA_VIDEO.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MediaFileUtils.handleRefresh(this, true);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    PermissionHelper.showPermissionRationaleDialog(this,
                            getString(R.string.message_turn_on_storage_permission_to_download_videos_photos),
                            new PermissionRationaleClickListener());
                }
                break;
        }
    }

    /**
     * The rationale button asks again with the same version-dependent set under code 1002, so a
     * second denial brings the rationale back. It also logs the button press.
     */
    class PermissionRationaleClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? new String[]{android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_IMAGES}
                    : PermissionHelper.STORAGE_PERMISSIONS;
            ActivityCompat.requestPermissions(AccountDownloadsActivity.this, permissions, 1002);
            firebaseAnalytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
        }
    }
}
