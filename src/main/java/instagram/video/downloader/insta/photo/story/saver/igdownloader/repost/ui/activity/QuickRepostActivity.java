/*
 * Takes a link shared into the app as plain text, or a url passed again with a retry extra, and
 * starts a quick-repost download without showing a screen. If permission is missing it asks for
 * it. If AppPreferencesManager.isPs is true it downloads at once. Otherwise it connects a billing
 * client and runs PurchaseChecker: a result of 1 starts the download, and anything else opens
 * UpgradeActivity. onCreate shrinks the window and finishes the activity on every path, so the
 * billing callbacks and the download run after it has finished.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PostDownloader;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PermissionHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PurchaseChecker;

import java.util.List;

public class QuickRepostActivity extends AppCompatActivity {

   private FirebaseAnalytics firebaseAnalytics;
   /**
    * Stays null unless a url is found, and null makes onCreate finish without downloading.
    */
   private String url = null;



   public Context context = this;

   public void startDownload() {
      new PostDownloader(url,
              this,
              getString(R.string.download_source_quick_repost),
              true).start();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      overridePendingTransition(0, 0);
      firebaseAnalytics = FirebaseAnalytics.getInstance(context);
      firebaseAnalytics.logEvent(getString(R.string.event_quick_repost_activity), null);
      // Accepted inputs are a SEND intent with a MIME type, or any intent that carries retry.
      // Anything else finishes straight away.
      if ((getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.SEND") && getIntent().getType() != null) || getIntent().hasExtra("retry")) {


         if (getIntent().hasExtra("retry")) {
            // A retry uses the url extra as it is, without the extraction applied to shared text.
            url = getIntent().getStringExtra("url");
         } else if (getIntent().getType().equals("text/plain")) {
            String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            url = InstagramUtils.extractInstagramUrl(sharedText, context, true);
         } else {
            // For any type other than text/plain the url stays null, so the null check below
            // finishes a second time.
            Toast.makeText(context, getString(R.string.message_invalid_content), Toast.LENGTH_LONG).show();
            finishWithoutAnimation();
         }

         if (url == null)
            finishWithoutAnimation();
         else if (PermissionHelper.isPermissionMissing(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    new String[]{android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_IMAGES}
                    : new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // The request uses code 1003, and a toast explains why. No download starts on this
            // path.
            ActivityCompat.requestPermissions(QuickRepostActivity.this, permissions, 1003);
            Toast.makeText(context, getString(R.string.message_turn_on_storage_permission_to_download_videos_photos), Toast.LENGTH_LONG).show();
         } else if (AppPreferencesManager.isPs(context)) {
            startDownload();
         } else {
            // The connection is asynchronous, and BillingSetupListener chooses between downloading
            // and upgrading once setup finishes.
            BillingClient.Builder builder = BillingClient.newBuilder(QuickRepostActivity.this);
            builder.setListener(new PurchasesUpdateListener());
            builder.enablePendingPurchases();
            BillingClient billingClient = builder.build();
            billingClient.startConnection(new BillingSetupListener(billingClient));
         }
      } else {
         finishWithoutAnimation();
      }
      // Shrink the window to a single invisible pixel in the top-left corner
      Window window = getWindow();
      window.setGravity(Gravity.TOP | Gravity.LEFT);
      WindowManager.LayoutParams layoutParams = window.getAttributes();
      layoutParams.x = 0;
      layoutParams.y = 0;
      layoutParams.height = 1;
      layoutParams.width = 1;
      window.setAttributes(layoutParams);
      // This is reached on every path, so even a started download or billing check ends the
      // activity here.
      finishWithoutAnimation();
   }

   /**
    * Passing 0, 0 to overridePendingTransition right after finish stops any exit animation from
    * playing.
    */
   public void finishWithoutAnimation() {
      finish();
      overridePendingTransition(0, 0);
   }

   /**
    * The billing builder requires a listener, and purchase updates are not acted on here.
    */
   class PurchasesUpdateListener implements PurchasesUpdatedListener {

      @Override
      public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

      }
   }

   class BillingSetupListener implements BillingClientStateListener {
      final BillingClient client;

      BillingSetupListener(BillingClient c) {
         client = c;
      }

      @Override
      public void onBillingSetupFinished(BillingResult r) {
         // Only an OK setup result goes on. Any other code, or a later disconnect, starts nothing.
         if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // checkPurchases blocks this callback's thread until both queries answer. Any result
            // but 1 opens UpgradeActivity with this screen's source instead of downloading.
            if (PurchaseChecker.checkPurchases(client, context) != 1) {
               context.startActivity(new Intent(context, UpgradeActivity.class)
                       .putExtra("source", getString(R.string.upgrade_source_quick_repost_activity)));
            } else {
               // checkPurchases has already stored true, and this call stores it again before the
               // download starts.
               AppPreferencesManager.checkPurchaseStatus(QuickRepostActivity.this, true);
               startDownload();
            }
         }
      }

      @Override
      public void onBillingServiceDisconnected() {
      }
   }
}
