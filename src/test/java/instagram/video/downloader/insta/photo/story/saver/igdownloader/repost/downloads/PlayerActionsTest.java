/*
 * Opens a saved photo with a stored caption in MediaPlayerActivity and works through the actions
 * on its page. The caption screen must show the full caption with only the mention linked, open
 * the mentioned profile in the Instagram app, and copy either the caption or its hashtags. The
 * profile row opens the owner's downloads. Send, Repost and Share each start an intent carrying
 * the photo's image collection uri.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads;

import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.openFromHome;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.save;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.storePost;
import static instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.downloads.SavedDownloads.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.TestHost;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.CaptionFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaFile;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.AccountDownloadsActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MediaPlayerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerActionsTest {
    /**
     * Holds one mention and a repeated #beach; the copied hashtags expect each tag once, in
     * first-seen order.
     */
    static final String CAPTION = "Sunny day with @bob_x #beach #sun #beach";

    /**
     * Reads the text of the first item of the primary clip, where the copy actions put their text.
     */
    static String clipboard(Context context) {
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void captionProfileSendRepostAndShare() throws Exception {
        Application app = TestHost.setUp();
        MediaFile photo = save(app, "anna", "p", "CapPost1", 1, false, 1_700_000_000L);
        // Stores the caption for the same post so the player can read it from the database.
        storePost(app, "anna", "p", "CapPost1", CAPTION);
        // This is the photo's image collection uri, and the Send, Repost and Share intents must
        // all carry this one.
        Uri shown = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(photo.uri));
        MediaPlayerActivity player = openFromHome(1, 0).get();
        View page = player.findViewHolderAt(0).itemView;
        TextView captionLine = page.findViewById(R.id.tvCaption);
        // The caption arrives after the page is bound, so the test waits for it.
        until("the caption from the database", () -> CAPTION.equals(captionLine.getText().toString()));
        assertEquals("anna", ((TextView) page.findViewById(R.id.tvUsername)).getText().toString());

        // Caption: the full caption, mentions linked, copy caption and copy hashtags.
        captionLine.performClick();
        until("the caption screen", () -> player.getSupportFragmentManager().findFragmentById(R.id.root) instanceof CaptionFragment
                && player.getSupportFragmentManager().findFragmentById(R.id.root).getView() != null);
        View captionScreen = player.getSupportFragmentManager().findFragmentById(R.id.root).getView();
        TextView full = captionScreen.findViewById(R.id.tvCaption);
        assertEquals(CAPTION, full.getText().toString());
        Spanned spans = (Spanned) full.getText();
        // Looks for links inside the six characters of @bob_x.
        ClickableSpan[] mention = spans.getSpans(CAPTION.indexOf("@bob_x"), CAPTION.indexOf("@bob_x") + 6, ClickableSpan.class);
        assertEquals(1, mention.length);
        // The link ends right after @bob_x and does not run on into the following text.
        assertEquals(CAPTION.indexOf("@bob_x") + 6, spans.getSpanEnd(mention[0]));
        // Clicking the link opens the profile url aimed at the Instagram app package.
        mention[0].onClick(full);
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("https://www.instagram.com/bob_x/"), profile.getData());
        assertEquals("com.instagram.android", profile.getPackage());
        captionScreen.findViewById(R.id.ivCopyCaption).performClick();
        // The copied caption is prefixed with a repost line naming the owner, anna.
        assertEquals("#Repost\n///@anna: " + CAPTION, clipboard(app));
        captionScreen.findViewById(R.id.ivCopyHashtags).performClick();
        assertEquals("#beach #sun", clipboard(app));
        // Back closes only the caption screen, and the player stays open.
        player.onBackPressed();
        until("the caption screen closed", () -> player.getSupportFragmentManager().findFragmentById(R.id.root) == null);
        assertTrue(!player.isFinishing());

        // The profile row opens the owner's downloads.
        page.findViewById(R.id.layoutProfile).performClick();
        // The owner travels as a parcelable Account, and the source extra names the player.
        Intent account = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountDownloadsActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("anna", ((Account) account.getParcelableExtra("account")).username);
        assertEquals("media_player", account.getStringExtra("source"));

        // Send (Instagram Direct), Repost (Instagram with the caption on the clipboard) and Share (chooser).
        page.findViewById(R.id.ivSendToFriends).performClick();
        // Send targets the Instagram Direct share activity with the photo and its jpeg type.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.direct.share.handler.DirectExternalMediaShareActivity", send.getComponent().getClassName());
        assertEquals(shown, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", send.getType());
        page.findViewById(R.id.ivRepost).performClick();
        Intent repost = shadowOf(app).getNextStartedActivity();
        assertEquals("com.instagram.share.handleractivity.ShareHandlerActivity", repost.getComponent().getClassName());
        assertEquals(shown, repost.getParcelableExtra(Intent.EXTRA_STREAM));
        // Repost puts the same prefixed caption on the clipboard as Copy caption does.
        assertEquals("#Repost\n///@anna: " + CAPTION, clipboard(app));
        page.findViewById(R.id.ivShare).performClick();
        // Share starts the chooser for a result from the player, so the test reads it from the
        // player's shadow and not the app's.
        Intent chooser = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(shown, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
