package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;

public class PermissionHelper {
    /**
     * The storage set requested below Android 13. From API 33 the callers request READ_MEDIA_VIDEO
     * and READ_MEDIA_IMAGES instead.
     */
    public static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns true when the permission is missing, which is when the callers request it. From API
     * 33 WRITE_EXTERNAL_STORAGE is never granted, so it is checked against the media permissions
     * the callers request there.
     */
    public static boolean isPermissionMissing(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= 33 && permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shown after a denial. The positive button runs the caller's listener, which asks again; the
     * negative button opens the app's page in the system settings, where a permission denied for
     * good can still be turned on.
     */
    public static void showPermissionDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {
        new MaterialAlertDialogBuilder(activity)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.button_text_try_again), listener)
                .setNegativeButton(activity.getString(R.string.title_settings), new SettingsClickListener(activity))
                .show();
    }

    /**
     * Explains why the permission is needed. The positive button runs the caller's listener, which
     * asks again; cancel only closes the dialog.
     */
    public static void showPermissionRationaleDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {
        new MaterialAlertDialogBuilder(activity)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.button_text_try_again), listener)
                .setNegativeButton(activity.getString(R.string.button_text_cancel), null)
                .show();
    }

    static class SettingsClickListener implements DialogInterface.OnClickListener {
        private final Activity activity;

        SettingsClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
