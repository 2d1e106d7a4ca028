/*
 * Turns a pasted Instagram link into a classified request. The link is first normalised by
 * InstagramUtils, and then the path after the host decides the type. For posts, TV and reels it
 * picks an endpoint: the media-info URL when the user is logged in, and the embed URL otherwise.
 * Stories, highlights and unrecognised paths get an empty downloadUrl. The private flag comes from
 * the shortcode-length check.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity;

import android.content.Context;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;

public class InstaUrl {                                                     // https://www.instagram.com/p/[...]/?...
    /**
     * These are the stored type labels, not the matched prefixes. A story is detected by "stories"
     * but labelled "story", and a highlight is detected by "s/".
     */
    public static String TYPE_HIGHLIGHT = "highlight";
    public static String TYPE_POST = "p";
    public static String TYPE_REEL = "reel";
    public static String TYPE_STORY = "story";
    public static String TYPE_TV = "tv";
    public String downloadUrl;
    public boolean isLoggedIn;
    public boolean isPrivate;
    public String fullUrl;
    public String urlType;

    /**
     * Only parse calls this. The object keeps fullUrl, downloadUrl, the type and the two flags.
     */
    private InstaUrl(String url, String fullUrl, String downloadUrl, String input, String type, boolean isPrivate, boolean isLoggedIn) {
        this.fullUrl = fullUrl;
        this.downloadUrl = downloadUrl;
        this.urlType = type;
        this.isPrivate = isPrivate;
        this.isLoggedIn = isLoggedIn;
    }

    public static InstaUrl parse(String url, Context context) {
        String downloadUrl;
        String urlType;

        String newUrl = InstagramUtils.getFormattedUrl(url, context);
        String input = newUrl.substring(26, newUrl.length());      // path after https://www.instagram.com/
        boolean isPrivate = InstagramUtils.hasLongShortcode(newUrl);
        boolean isLoggedIn = InstagramUtils.isLoggedIn(context);

        // The check is a one-letter prefix, so any path beginning with "p" is classified as a
        // post. Branch order decides which type wins when prefixes overlap.
        if (input.startsWith("p")) {
            urlType = TYPE_POST;

            // The same logged-in choice repeats for TV and reels: the media-info endpoint when
            // logged in, the embed endpoint otherwise.
            if (isLoggedIn) {
                downloadUrl = InstagramUtils.getMediaInfoUrl(newUrl, context);

            } else {
                downloadUrl = InstagramUtils.getEmbedUrl(newUrl, context);
            }
        } else if (input.startsWith("tv")) {
            urlType = TYPE_TV;

            if (isLoggedIn) {
                downloadUrl = InstagramUtils.getMediaInfoUrl(newUrl, context);

            } else {
                downloadUrl = InstagramUtils.getEmbedUrl(newUrl, context);
            }
        } else if (input.startsWith("reel")) {
            urlType = TYPE_REEL;

            if (isLoggedIn) {
                downloadUrl = InstagramUtils.getMediaInfoUrl(newUrl, context);

            } else {
                downloadUrl = InstagramUtils.getEmbedUrl(newUrl, context);
            }
        } else if (input.startsWith("stories")) {
            urlType = TYPE_STORY;
            // No endpoint is chosen for stories here; downloadUrl is left as an empty string.
            downloadUrl = "";

        } else if (input.startsWith("s/")) {           // for highlight
            urlType = TYPE_HIGHLIGHT;
            downloadUrl = "";

        } else {
            // For unrecognised paths both fields are empty strings rather than null. Callers can
            // therefore test urlType for emptiness.
            downloadUrl = "";
            urlType = "";
        }

        return new InstaUrl(url, newUrl, downloadUrl, input, urlType, isPrivate, isLoggedIn);
    }
}
