/*
 * Checks the notifications that DownloadService posts while it downloads in the background for a
 * paid user. Each test adds a purchase to BillingClient, turns on in-situ download on Home, taps
 * Download and runs the service the app started. It then waits with SiteHost.runUntil for a
 * notification with a matching title and acts on it. The three cases are cancelling a progress
 * notification through NotificationService, opening and sharing from a completion notification,
 * and retrying a failed file through RetryActivity. Robolectric only records the activities and
 * services that the notifications start, so each one is built by hand from its recorded intent.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.service.DownloadService;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.service.NotificationService;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MediaPlayerActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.RetryActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.ShareActivity;
import java.io.File;
import java.util.function.Predicate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import standin.SiteServer;

/** The notifications of a download without leaving the app (a paid feature: the billing stand-in holds a purchase). */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Rule public SiteHost host = new SiteHost();
    /**
     * Set by paidUserWithInSituDownload, which every test calls before downloadInService.
     */
    private MainActivity main;

    /** A paid user turns on in-situ download on Home. */
    private void paidUserWithInSituDownload() throws Exception {
        // The purchase is added before MainActivity is built, so that the row tap below turns the
        // switch on instead of opening the upgrade screen as it does in PremiumGateTest.
        BillingClient.addPurchaseForTest(BillingClient.ProductType.INAPP, new Purchase("{\"productId\":\"premium_lifetime\","
                + "\"purchaseToken\":\"token-1\",\"purchaseTime\":1700000000000,\"acknowledged\":true,\"purchaseState\":1}"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the row, not the switch itself, turns in-situ download on.
        main.findViewById(R.id.layoutInSituDownload).performClick();
        assertTrue(((android.widget.CompoundButton) main.findViewById(R.id.inSituDownloadSwitch)).isChecked());
    }

    /** Pastes the link, taps Download and runs the foreground service the app starts, as Android would. */
    private void downloadInService(String link) {
        ((EditText) main.findViewById(R.id.etInput)).setText(link);
        main.findViewById(R.id.btnDownload).performClick();
        runService();
    }

    private void runService() {
        // With in-situ download on, Download starts a service instead of an activity, and that
        // service must be DownloadService.
        Intent service = shadowOf(host.app).getNextStartedService();
        assertNotNull("no service started", service);
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // The recorded intent is turned into a created service that receives one start command,
        // with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Scans every posted notification on each polling round and keeps the last match; the
     * one-element array lets the lambda hand the result out.
     */
    private Notification waitForNotification(String what, Predicate<Notification> test) {
        Notification[] found = new Notification[1];
        SiteHost.runUntil(what, () -> {
            for (Notification n : notifications().getAllNotifications()) if (test.test(n)) found[0] = n;
            return found[0] != null;
        });
        return found[0];
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into the text null, so predicates can call equals
        // on the result without a null check.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Sends the pending intent and returns the activity it started, failing the test if none was
     * started.
     */
    private Intent sendAndTakeStarted(android.app.PendingIntent intent) throws Exception {
        intent.send();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    @Test
    public void progressNotificationShowsThePercentAndItsCancelStopsTheFile() throws Exception {
        SiteServer.putUser(host.site, "erin", 91, "Erin", false, SiteServer.jpeg(8, 8, 0));
        SiteServer.putPost(host.site, "CqProg01", "erin", "slow", 1700000000L, "1.jpg", SiteServer.jpeg(400, 400, 0x808080));
        paidUserWithInSituDownload();
        // From this point the test expects the download to stall part-way until
        // releaseMediaForTest, which is why the percent must lie strictly between 0 and 100.
        SiteServer.holdMediaForTest();
        downloadInService("https://www.instagram.com/p/CqProg01/");

        // The progress notification is titled with the file's display name, in the same
        // username~p~shortcode~file form used in the store.
        Notification progress = waitForNotification("progress notification", n -> title(n).equals("erin~p~CqProg01~1.jpg"));
        int percent = progress.extras.getInt(Notification.EXTRA_PROGRESS);
        assertTrue("progress " + percent, percent > 0 && percent < 100);
        // The text repeats the progress value with a percent sign, so a progress of 37 must read
        // 37%.
        assertEquals(percent + "%", String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(host.app.getString(R.string.notification_cancel), progress.actions[0].title.toString());

        // The cancel action targets a service, so that service is also taken from the shadow and
        // run by hand.
        progress.actions[0].actionIntent.send();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), cancel.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, cancel).create().startCommand(0, 1);
        // Media is released only after the cancel has run, so the download cannot finish first.
        SiteServer.releaseMediaForTest();
        // Passes when no notifications remain or when none of them belongs to one of erin's files.
        SiteHost.runUntil("progress notification removed", () -> notifications().size() == 0
                || notifications().getAllNotifications().stream().noneMatch(n -> title(n).startsWith("erin~")));
        // The cancel intent carries the partial file; cancelling must delete it and leave no
        // Downloads row behind.
        File partial = (File) cancel.getSerializableExtra("file");
        assertFalse(partial.exists());
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void completeNotificationOpensThePlayerAndSendsRepostsShares() throws Exception {
        SiteServer.putUser(host.site, "finn", 92, "Finn", false, SiteServer.jpeg(8, 8, 0));
        SiteServer.putPost(host.site, "CqDone01", "finn", "done #tag", 1700000000L, "1.jpg", SiteServer.jpeg(40, 40, 0x00ff00));
        paidUserWithInSituDownload();
        downloadInService("https://www.instagram.com/p/CqDone01/");

        // The completion title is built from the same format string, filled with a count phrase
        // and the username, here 1 photo and finn.
        String summary = host.app.getString(R.string.notification_summary_title, "1 photo", "finn");
        Notification done = waitForNotification("complete notification", n -> title(n).equals(summary));
        assertEquals(host.app.getString(R.string.notification_download_complete), String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Uri saved;
        // The content URI of the single saved row is what every share action must carry.
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Downloads._ID}, null, null, null)) {
            assertTrue(c.moveToFirst());
            saved = android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0));
        }

        // Tapping the notification body opens MediaPlayerActivity with the Post parcel; building
        // it checks that it does not finish at once.
        Intent player = sendAndTakeStarted(done.contentIntent);
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("CqDone01", ((instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post)
                player.getParcelableExtra("post")).code);
        assertFalse(Robolectric.buildActivity(MediaPlayerActivity.class, player).setup().get().isFinishing());

        assertEquals(host.app.getString(R.string.notification_send), done.actions[0].title.toString());
        // Each action goes to ShareActivity, which then starts the target, so two starts are taken
        // from the shadow in order.
        Robolectric.buildActivity(ShareActivity.class, sendAndTakeStarted(done.actions[0].actionIntent)).setup();
        Intent direct = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.instagram.direct.share.handler.DirectExternalMediaShareActivity", direct.getComponent().getClassName());
        assertEquals(saved, direct.getParcelableExtra(Intent.EXTRA_STREAM));

        assertEquals(host.app.getString(R.string.notification_repost), done.actions[1].title.toString());
        Robolectric.buildActivity(ShareActivity.class, sendAndTakeStarted(done.actions[1].actionIntent)).setup();
        Intent repost = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.instagram.share.handleractivity.ShareHandlerActivity", repost.getComponent().getClassName());
        assertEquals(saved, repost.getParcelableExtra(Intent.EXTRA_STREAM));

        assertEquals(host.app.getString(R.string.notification_share), done.actions[2].title.toString());
        Robolectric.buildActivity(ShareActivity.class, sendAndTakeStarted(done.actions[2].actionIntent)).setup();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        // Share wraps an ACTION_SEND for the saved URI in a system chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(saved, shared.getParcelableExtra(Intent.EXTRA_STREAM));
        // After the share actions, no notification with the completion title remains.
        assertEquals(0, notifications().getAllNotifications().stream().filter(n -> title(n).equals(summary)).count());
    }

    @Test
    public void failedFileGetsARetryNotificationAndRetryDownloadsAgain() throws Exception {
        SiteServer.putUser(host.site, "gus", 93, "Gus", false, SiteServer.jpeg(8, 8, 0));
        SiteServer.putPost(host.site, "CqFail01", "gus", "later", 1700000000L, "1.jpg", SiteServer.jpeg(30, 30, 0x0000ff));
        // Deleting the served file makes the download of 1.jpg fail; its bytes are kept so they
        // can be put back before the retry.
        File media = new File(host.site, "posts/CqFail01/1.jpg");
        byte[] bytes = java.nio.file.Files.readAllBytes(media.toPath());
        media.delete();   // the media host no longer has the file
        paidUserWithInSituDownload();
        downloadInService("https://www.instagram.com/p/CqFail01/");

        // A failure uses the same summary title as a success, so only the text tells them apart;
        // this is why the final wait checks both.
        String failedTitle = host.app.getString(R.string.notification_summary_title, "1 photo", "gus");
        Notification failed = waitForNotification("retry notification", n -> title(n).equals(failedTitle));
        assertEquals(host.app.getString(R.string.notification_desc_download_failed), String.valueOf(failed.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(host.app.getString(R.string.notification_retry), failed.actions[0].title.toString());

        // The file is restored before Retry is tapped, so the second run can succeed.
        java.nio.file.Files.write(media.toPath(), bytes);
        Intent retry = sendAndTakeStarted(failed.actions[0].actionIntent);
        assertEquals(RetryActivity.class.getName(), retry.getComponent().getClassName());
        Robolectric.buildActivity(RetryActivity.class, retry).setup();
        // RetryActivity must remove the failed notification whose id it receives in the nid extra,
        // and then start the service again.
        assertNull(notifications().getNotification(retry.getIntExtra("nid", 0)));
        runService();
        Notification done = waitForNotification("complete notification", n -> title(n).equals(failedTitle)
                && host.app.getString(R.string.notification_download_complete).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
        assertNotNull(done);
    }
}
