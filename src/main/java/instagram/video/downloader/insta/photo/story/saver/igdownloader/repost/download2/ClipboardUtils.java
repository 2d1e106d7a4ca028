/*
 * Puts plain text on the system clipboard and reads text back from it.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;

public class ClipboardUtils {

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The app name is the clip's label. The new clip replaces whatever clip was there before.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
    }

    /**
     * The text of the first item of the primary clip, or null when the clipboard is empty.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // A missing clip and a clip with no items both give null.
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also turns URI and intent items into text, so clips that hold no text can
        // still give a string.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }
}
