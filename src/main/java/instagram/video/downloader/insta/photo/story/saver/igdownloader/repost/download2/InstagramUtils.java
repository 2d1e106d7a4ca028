/*
 * Recognises, normalises and takes apart Instagram links (posts, reels, TV, user stories, /s/
 * share links, highlights) with the regexes below and with plain string splitting, and builds
 * page, request and deep-link URLs from string resources. It also formats captions, hashtags and
 * media counts for display and for the clipboard. Login state comes from the WebView cookie store:
 * isLoggedIn, getLoginCookies and getUserId all read it through getInstagramCookies. fetchUserInfo
 * and fetchUserInfoByUid enqueue OkHttp requests. Their callbacks parse the JSON reply, fetch the
 * profile picture through DownloadTask and report to a UserInfoListener. Toasts and dialogs from
 * those callbacks are posted to the main looper.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaFile;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.InstaUrl;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstagramUtils {
   /**
    * Optional scheme and www, then the host, an optional username segment of up to 30 characters,
    * then p, tv or reel and a shortcode of 1 to 45 characters, with anything after a following
    * slash. Group 1 is the type and group 2 the shortcode, so "instagram.com/name/reel/AbC_1/?x=y"
    * gives "reel" and "AbC_1".
    */
   public static final Pattern postPattern = Pattern.compile("^(?i:https://|http://)?(?i:www\\.)?(?i:instagram\\.com)(?:/[a-zA-Z0-9._]{1,30})?/((?i)p|tv|reel)/([a-zA-Z0-9_\\-]{1,45})(?:/|/.*?)?$");
   /**
    * The lookahead rejects "highlights" as the username, so highlight links never pass as user
    * stories. Group 1 is the username and group 2 the numeric story id; a trailing path or query
    * is allowed.
    */
   public static final Pattern storyPattern = Pattern.compile("^(?i:https://|http://)?(?i:www\\.)?(?i:instagram\\.com)/(?i:stories)/(?!highlights\\b)([a-zA-Z0-9._]{1,30})/([0-9]{1,45})(?:/|/.*?|\\?.*?)?$");
   /**
    * Matches only /s/ share links whose query has story_media_id; the literal "?" after the key
    * means a share link without a query fails here. Group 1 is the key and group 2 the
    * digits-and-underscores media id.
    */
   private static final Pattern storyMediaIdPattern = Pattern.compile("^(?i:https://|http://)?(?i:www\\.)?(?i:instagram\\.com)/(?i:s)/([a-zA-Z0-9]{1,60})/?\\?.*story_media_id=([0-9_]{1,45})&?.*");
   /**
    * Numeric highlight id with an optional trailing slash; under matches(), nothing may follow it.
    */
   public static final Pattern highlightsPattern = Pattern.compile("^(?i:https://|http://)?(?i:www\\.)?(?i:instagram\\.com)/(?i:stories/highlights)/([0-9]{1,45})/?");
   /**
    * Either @ with username characters, or # with 1 to 30 characters that are neither ASCII
    * punctuation nor whitespace, so letters outside ASCII count as hashtag text.
    */
   private static final Pattern mentionPattern = Pattern.compile("(@[a-zA-Z0-9._]{1,30}|#[^!\"#$%&'()*+,-.\\\\/:;<=>?@\\[\\]^`{|}~\\s]{1,30})");

   /**
    * parts uses the [username, type, id] layout that parseDownloadedFileName returns. Story links
    * need only the username. A type matching none of the constants yields an empty string. A
    * non-numeric highlight id must contain an underscore: "abc_123" becomes key "abc" and story
    * media id "123".
    */
   public static String getPostUrl(String[] parts, Context context) {
      String username = parts[0];
      String type = parts[1];
      String id = parts[2];
      if (type.equals(InstaUrl.TYPE_POST)) {
         return context.getString(R.string.p_url, id);
      }
      if (type.equals(InstaUrl.TYPE_TV)) {
         return context.getString(R.string.tv_url, id);
      }
      if (type.equals(InstaUrl.TYPE_REEL)) {
         return context.getString(R.string.reel_url, id);
      }
      if (type.equals(InstaUrl.TYPE_STORY)) {
         return context.getString(R.string.stories_username_url, username);
      }
      if (!type.equals(InstaUrl.TYPE_HIGHLIGHT)) {
         return "";
      }
      if (TextUtils.isDigitsOnly(id)) {
         return context.getString(R.string.highlights_media_id_url, id);
      }
      return context.getString(R.string.highlights_key_story_media_id_url, id.split("_", 2)[0], id.split("_", 2)[1]);
   }

   /**
    * A null caption is treated as empty. The repost credit line is added only when a repost
    * account is stored.
    */
   public static String buildRepostCaption(String username, String caption, Context context) {
      if (caption == null) {
         caption = "";
      }

      AppPreferencesManager.getRepostAccount2(context).isEmpty();
      // With no stored account, username "a" and caption "hi" give "#Repost\n///@a: hi". With
      // stored account "b" they give "#Repost @b\n///@a: hi".
      String repostUsername = AppPreferencesManager.getRepostAccount(context);
      String result = repostUsername.isEmpty()
            ? "#Repost\n///@" + username + ": " + caption
            : "#Repost @" + repostUsername + "\n///@" + username + ": " + caption;
      return result;
   }

   // Decodes a base64-alphabet shortcode into its numeric media id.
   public static String shortcodeToMediaId(String shortcode) {
      // Reads the shortcode right to left, adding each character's index in the 64-character
      // alphabet times 64 raised to its position. "B" gives 1 and "BA" gives 1*64+0 = 64. A
      // character outside the alphabet adds -1 times its multiplier, and because the sum is a
      // long, results beyond Long.MAX_VALUE wrap.
      long mediaId = 0L;
      long multiplier = 1L;

      for (int i = shortcode.length() - 1; i >= 0; --i) {
         mediaId += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".indexOf(shortcode.charAt(i)) * multiplier;
         multiplier *= 64L;
      }

      return String.valueOf(mediaId);
   }

   /**
    * Copies the repost-formatted caption, confirms with a short toast and logs the copy event
    * tagged with the caller's source.
    */
   public static void copyCaption(String caption, String username, String source, Activity activity) {
      ClipboardUtils.copyToClipboard(activity, buildRepostCaption(username, caption, activity));
      Toast.makeText(activity, activity.getString(R.string.message_caption_copied), Toast.LENGTH_SHORT).show();
      Bundle bundle = new Bundle();
      bundle.putString(activity.getString(R.string.event_key_source), source);
      FirebaseAnalytics.getInstance(activity).logEvent(activity.getString(R.string.event_copy_caption), bundle);
   }

   public static void copyHashtags(String text, String source, Activity activity) {
      // Uses the same hashtag character class as mentionPattern's # branch.
      Matcher matcher = Pattern.compile("(#[^!\"#$%&'()*+,-.\\\\/:;<=>?@\\[\\]^`{|}~\\s]{1,30})").matcher(text);
      ArrayList<String> hashtags = new ArrayList<>();

      while (matcher.find()) {
         // Drops repeats but keeps first-seen order, so "#a #b #a" yields "#a #b".
         if (!hashtags.contains(matcher.group(1))) {
            hashtags.add(matcher.group(1));
         }
      }

      // With no hashtag, only a long toast is shown; nothing is copied and no event is logged.
      if (hashtags.isEmpty()) {
         Toast.makeText(activity, activity.getString(R.string.message_no_hashtags_found), Toast.LENGTH_LONG).show();
      } else {
         StringBuilder builder = new StringBuilder();

         for (String hashtag : hashtags) {
            builder.append(hashtag);
            builder.append(" ");
         }

         // Removes the space appended after the last tag; the list is known non-empty here.
         builder.deleteCharAt(builder.length() - 1);
         ClipboardUtils.copyToClipboard(activity, builder.toString());
         Toast.makeText(activity, activity.getString(R.string.message_hashtags_copied), Toast.LENGTH_SHORT).show();
         Bundle bundle = new Bundle();
         bundle.putString(activity.getString(R.string.event_key_source), source);
         FirebaseAnalytics.getInstance(activity).logEvent(activity.getString(R.string.event_copy_hashtags), bundle);
      }

   }

   /**
    * The request is sent only when the login cookies are present. Otherwise, when showError is
    * set, the login dialog appears after two seconds through a Handler bound to the calling
    * thread's looper, so the caller needs a looper thread such as the main thread. Not logged in
    * and showError false means nothing happens and the listener is never called.
    */
   public static void fetchUserInfo(String username, Activity activity, boolean showError, InstagramUtils.UserInfoListener listener) {
      new File(MediaFileUtils.getProfilePicsDir(activity), username);
      if (isLoggedIn(activity)) {
         NetworkClient.getOrCreateClient(activity).newCall(NetworkClient.buildAuthenticatedRequest(activity.getString(R.string.username_info_json_url, username), activity)).enqueue(new InstagramUtils.ProfileInfoCallback(activity, username, listener, showError));
      } else if (showError) {
         (new Handler()).postDelayed(new InstagramUtils.LoginDialogRunnable(activity, username), 2000L);
      }

   }

   /**
    * A null uid returns without calling the listener. Otherwise UidInfoCallback handles the reply
    * on OkHttp's callback thread.
    */
   public static void fetchUserInfoByUid(String uid, Context context, InstagramUtils.UserInfoListener listener) {
      if (uid != null) {
         NetworkClient.getOrCreateClient(context).newCall(NetworkClient.buildAuthenticatedRequest(context.getString(R.string.uid_info_url, uid), context)).enqueue(new InstagramUtils.UidInfoCallback(listener, context));
      }
   }

   /**
    * Counts videos and photos by MediaFile.isVideo and pluralises each count. Two photos and one
    * video give "2 photos and 1 video".
    */
   public static String getMediaCountText(List<MediaFile> files) {
      int photoCount = 0;
      int videoCount = 0;
      for (MediaFile file : files) {
         if (file.isVideo) {
            videoCount++;
            continue;
         }
         photoCount++;
      }
      String photos;
      if (photoCount == 1) {
         photos = photoCount + " photo";
      } else {
         photos = photoCount + " photos";
      }
      String videos;
      if (videoCount == 1) {
         videos = videoCount + " video";
      } else {
         videos = videoCount + " videos";
      }
      if (photoCount != 0 && videoCount != 0) {
         return photos + " and " + videos;
      }
      if (photoCount != 0 && videoCount == 0) {
         return photos;
      }
      if (photoCount == 0 && videoCount != 0) {
         return videos;
      }
      // Reached only for an empty list.
      return null;
   }

   // One character per file: "0" for a video, "1" for a photo.
   public static String getMediaTypesString(List<MediaFile> files) {
      StringBuilder builder = new StringBuilder();
      for (MediaFile file : files) {
         if (file.isVideo) {
            builder.append("0");
            continue;
         }
         builder.append("1");
      }
      return builder.toString();
   }

   /**
    * Three photos and one video give "3p1v". A count of zero omits its part, so an empty list
    * gives "".
    */
   public static String getMediaCountShort(List<MediaFile> files) {
      int photoCount = 0;
      int videoCount = 0;
      for (MediaFile file : files) {
         if (file.isVideo) {
            videoCount++;
            continue;
         }
         photoCount++;
      }
      return (photoCount >= 1 ? photoCount + "p" : "") + (videoCount >= 1 ? videoCount + "v" : "");
   }

   /**
    * Returns the first whitespace-separated word whose host is instagram.com or one subdomain of
    * it. If none matches, the whole trimmed text is tested, so a bare link still passes and other
    * text gives null.
    */
   public static String findDomainUrl(String text) {
      if (text == null) {
         return null;
      }
      String result = text.trim();
      for (String word : result.split("\n|\\s")) {
         if (isInstagramHost(word)) {
            result = word;
            break;
         }
      }
      if (isInstagramHost(result)) {
         return result;
      }
      return null;
   }

   /**
    * Tries post, then user-story, then share-link patterns and rewrites the first match into its
    * canonical resource form. Input matching none comes back unchanged.
    */
   public static String getFormattedUrl(String url, Context context) {
      Matcher postMatcher = postPattern.matcher(url);
      if (postMatcher.find()) {
         return context.getString(R.string.p_tv_reel_url, postMatcher.group(1), postMatcher.group(2));
      } else {
         Matcher storyMatcher = storyPattern.matcher(url);
         if (storyMatcher.find()) {
            return context.getString(R.string.username_media_id_url, storyMatcher.group(1), storyMatcher.group(2));
         } else {
            Matcher storyMediaIdMatcher = storyMediaIdPattern.matcher(url);
            if (!storyMediaIdMatcher.find()) {
               return url;
            } else {
               return context.getString(R.string.highlights_key_story_media_id_url, storyMediaIdMatcher.group(1), storyMediaIdMatcher.group(2));
            }
         }
      }
   }

   /**
    * Appends the embed path directly, so the url must already end with '/'.
    */
   public static String getEmbedUrl(String url, Context context) {
      return url + "embed/captioned/";
   }

   /**
    * The url must contain "/s/". ".../s/abc123?story_media_id=1_2" yields "abc123", dropping the
    * query and any later path.
    */
   public static String getStoryKey(String url) {
      return url.split("/s/")[1].split("\\?")[0].split("/")[0];
   }

   /**
    * CookieManager.getInstance can throw when no WebView is available. In that case a toast is
    * shown if the message mentions WebView, the exception is recorded, and null is returned, which
    * callers read as logged out.
    */
   private static String getInstagramCookies(Context context) {
      try {
         return CookieManager.getInstance().getCookie("https://www.instagram.com/");
      } catch (Exception e) {
         if (e.getMessage() != null && (e.getMessage().contains("WebView") || e.getMessage().contains("webview")))
         {
            Toast.makeText(context, context.getString(R.string.message_no_webview_installed),
                           Toast.LENGTH_LONG).show();
         }

         FirebaseCrashlytics.getInstance().recordException(e);
         return null;
      }
   }

   /**
    * Both the ds_user_id and sessionid cookie names must appear, the same test isLoggedIn applies.
    */
   public static String getLoginCookies(Context context) {
      String cookies = getInstagramCookies(context);
      if (cookies != null && cookies.contains("ds_user_id") && cookies.contains("sessionid")) {
         return cookies;
      }
      return null;
   }

   /**
    * Explicit launcher intent for the app's main tab activity; openInstagram falls back to it when
    * the package manager returns no launch intent.
    */
   private static Intent buildInstagramLaunchIntentForPackage() {
      Intent intent = new Intent("android.intent.action.MAIN");
      intent.addCategory("android.intent.category.LAUNCHER");
      intent.setPackage("com.instagram.android");
      // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity context.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setClassName("com.instagram.android", "com.instagram.android.activity.MainTabActivity");
      return intent;
   }

   /**
    * Shortcodes longer than 28 characters lose their last 28 before decoding. Lengths 29 to 38 are
    * also passed to savePrivateLink. A 40-character shortcode decodes only its first 12
    * characters. hasLongShortcode applies the same threshold.
    */
   public static String getMediaInfoUrl(String url, Context context) {
      String shortcode = extractShortcode(url);
      if (shortcode.length() > 28) {
         if (shortcode.length() < 39) {
            AppFeedbackHelper.savePrivateLink(url, context);
         }

         shortcode = shortcode.substring(0, shortcode.length() - 28);
      }

      return context.getString(R.string.media_id_media_info_url, shortcodeToMediaId(shortcode));
   }

   /**
    * Takes the text between "ds_user_id=" and the next ";". "a=1; ds_user_id=42; sessionid=x"
    * gives "42".
    */
   public static String getUserId(Context context) {
      String cookies = getInstagramCookies(context);
      if (cookies != null && cookies.contains("ds_user_id")) {
         return cookies.split("ds_user_id=")[1].split(";")[0];
      } else {
         return null;
      }
   }

   public static String extractShortcode(String url) {
      if (url.startsWith("https://www.instagram.com/p/")) {
         return url.split("https://www.instagram.com/p/")[1].split("/")[0];
      }
      if (url.startsWith("https://www.instagram.com/tv/")) {
         return url.split("https://www.instagram.com/tv/")[1].split("/")[0];
      }
      return url.startsWith("https://www.instagram.com/reel/")
            ? url.split("https://www.instagram.com/reel/")[1].split("/")[0] : "";
   }

   /**
    * Accepts only the host followed by one name path and an optional slash; anything else returns
    * null.
    */
   public static String getProfileUsername(String url) {
      Matcher matcher = Pattern.compile("^(?i:https://|http://)?(?i:www\\.)?(?i:instagram\\.com)/([a-zA-Z0-9._]{1,30})+/?$")
            .matcher(url);
      if (matcher.find()) {
         return matcher.group(1);
      }
      return null;
   }

   /**
    * "/stories/name/123/" yields "123"; the url must contain "/stories/" followed by two segments.
    */
   public static String getStoryMediaId(String url) {
      return url.split("/stories/")[1].split("/")[1].split("/")[0];
   }

   /**
    * "...story_media_id=1_2&x=y" yields "1_2"; the parameter must be present.
    */
   public static String getStoryMediaIdFromQuery(String url) {
      return url.split("story_media_id=")[1].split("&")[0];
   }

   /**
    * For "1_2" this returns "1", the part before the first underscore.
    */
   public static String getStoryMediaIdPrefix(String url) {
      return getStoryMediaIdFromQuery(url).split("_")[0];
   }

   /**
    * The segment directly after "/stories/", which storyPattern captures as the username.
    */
   public static String getStoryUsername(String url) {
      return url.split("/stories/")[1].split("/")[0];
   }

   /**
    * Expects "user~type~id~index", an optional " (n)" copy suffix and a jpg, webp or mp4
    * extension. "name~reel~AbC~1 (2).mp4" yields ["name", "reel", "AbC"]; the index is dropped. A
    * non-match returns null.
    */
   public static String[] parseDownloadedFileName(String fileName) {
      String[] parts = new String[3];
      try {
         Matcher matcher = Pattern.compile("^([a-zA-Z0-9._]{1,30})~(p|tv|reel|story|highlight)~([a-zA-Z0-9_\\-]{1,100})~(\\d{1,2})( \\(\\d+\\))*?.*?\\.(?i:jpg|webp|mp4)$").matcher(fileName);
         if (!matcher.find()) {
            return null;
         } else {
            parts[0] = matcher.group(1);
            parts[1] = matcher.group(2);
            parts[2] = matcher.group(3);
            return parts;
         }
      } catch (Exception e) {
         FirebaseCrashlytics.getInstance().recordException(e);
         return null;
      }
   }

   /**
    * Null text returns null with no toast. Blank text and text without a recognised link each get
    * a toast whose wording depends on shared, that is, whether the text came from a share or a
    * paste. It shows toasts, so it runs on a thread that can show them.
    */
   public static String extractInstagramUrl(String text, Context context, boolean shared) {
      if (text == null) {
         return null;
      }
      String trimmed = text.trim();
      if (trimmed.isEmpty()) {
         if (!shared) {
            Toast.makeText(context, context.getString(R.string.message_paste_a_valid_instagram_link), Toast.LENGTH_LONG).show();
         } else {
            Toast.makeText(context, context.getString(R.string.message_share_a_valid_instagram_link), Toast.LENGTH_LONG).show();
         }
         return null;
      }
      String url = findValidInstagramUrl(trimmed);
      if (url != null) {
         return url;
      }
      // A /s/ share link without story_media_id gets its own message instead of the generic one.
      if (isHighlightsShareUrl(trimmed)) {
         Toast.makeText(context, context.getString(R.string.message_share_or_copy_a_individual_highlight_url), Toast.LENGTH_LONG)
               .show();
      } else if (!shared) {
         Toast.makeText(context, context.getString(R.string.message_not_contain_a_valid_instagram_link), Toast.LENGTH_LONG).show();
      } else {
         Toast.makeText(context, context.getString(R.string.message_share_not_contain_a_valid_instagram_link), Toast.LENGTH_LONG)
               .show();
      }
      return null;
   }

   /**
    * Same word scan as findDomainUrl, but a word must pass the stricter isValidInstagramUrl.
    */
   public static String findValidInstagramUrl(String text) {
      if (text == null) {
         return null;
      }
      String result = text.trim();
      for (String word : result.split("\n|\\s")) {
         if (isValidInstagramUrl(word)) {
            result = word;
            break;
         }
      }
      if (isValidInstagramUrl(result)) {
         return result;
      }
      return null;
   }

   public static boolean isChallengeUrl(String url) {
      return url.contains("/challenge/");
   }

   /**
    * Posts, user stories and share links carrying story_media_id pass. A bare highlights link does
    * not.
    */
   public static boolean isValidInstagramUrl(String url) {
      return url != null && (isPostUrl(url) || isUserStoryUrl(url) || isStoryUrl(url));
   }

   /**
    * Despite the name, this tests the /s/ share-link form with story_media_id, not /stories/
    * paths.
    */
   public static boolean isStoryUrl(String url) {
      return storyMediaIdPattern.matcher(url).matches();
   }

   // A share link without a story_media_id parameter.
   public static boolean isHighlightsShareUrl(String url) {
      // The lookahead runs before every following character, so story_media_id= may appear nowhere
      // after the key.
      return Pattern.compile("^(?i:https://|http://)?(?i:www\\.)?(?i:instagram\\.com)/(?i:s)/([a-zA-Z0-9]{1,60})/?((?!story_media_id=).)*")
            .matcher(url).matches();
   }

   /**
    * Allows at most one subdomain label, so "m.instagram.com/x" passes and "a.b.instagram.com"
    * fails.
    */
   public static boolean isInstagramHost(String url) {
      return Pattern.compile("^(?i:https://|http://)?(?i:[a-zA-Z0-9\\-]+\\.)?(?i:instagram\\.com)(?:/|/.*?)?$")
            .matcher(url).matches();
   }

   public static boolean isLoggedIn(Context context) {
      String cookies = getInstagramCookies(context);
      return cookies != null && cookies.contains("ds_user_id") && cookies.contains("sessionid");
   }

   public static boolean isLoginUrl(String url) {
      return url.contains("/accounts/login");
   }

   /**
    * 29 is the first length that getMediaInfoUrl trims.
    */
   public static boolean hasLongShortcode(String url) {
      return extractShortcode(url).length() >= 29;
   }

   public static boolean isPostUrl(String url) {
      return postPattern.matcher(url).matches();
   }

   public static boolean isUserStoryUrl(String url) {
      return storyPattern.matcher(url).matches();
   }

   public static boolean isValidUsername(String username) {
      return username.matches("[a-zA-Z0-9._]{1,30}");
   }

   public static boolean isHighlightsUrl(String url) {
      return highlightsPattern.matcher(url).matches();
   }

   /**
    * Opens the in-app browser in normal, non-login mode.
    */
   public static void openInBrowser(String url, String source, Activity activity) {
      activity.startActivity(new Intent(activity, BrowserActivity.class).putExtra("url", url).putExtra("source", source)
            .putExtra("login_mode", false));
   }

   /**
    * Any exception from starting either intent is caught, shown as a toast and logged as an
    * app-not-found event.
    */
   public static void openInstagram(Context context) {
      try {
         Intent launchIntentForPackage = context.getPackageManager()
               .getLaunchIntentForPackage("com.instagram.android");
         context.startActivity(launchIntentForPackage == null ? buildInstagramLaunchIntentForPackage() : launchIntentForPackage);
      } catch (Exception e) {
         Toast.makeText(context, context.getString(R.string.message_instagram_app_not_found), Toast.LENGTH_LONG).show();
         FirebaseAnalytics.getInstance(context)
               .logEvent(context.getString(R.string.event_instagram_app_not_found), null);
      }
   }

   /**
    * The VIEW intent is restricted to the app's package, so without the app it throws
    * ActivityNotFoundException, which is turned into a toast and an event. NEW_TASK lets
    * non-Activity contexts start it.
    */
   private static void openUrlInInstagram(Context context, String url) {
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
      try {
         intent.setPackage("com.instagram.android");
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
         Toast.makeText(context, context.getString(R.string.message_instagram_app_not_found), Toast.LENGTH_LONG).show();
         FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_instagram_app_not_found), null);
      }

   }

   /**
    * The embedded literal, with "0" appended, goes through three rounds of default Base64
    * decoding, and the result is opened as a URL in the app.
    */
   public static void openInstagramWeb(Context context) {
      openUrlInInstagram(context,
            new String(Base64.decode(Base64.decode(Base64.decode("WVZjMWVtUkhSbTVqYlVaMFQyazRkbGt6U214WldGSnNXRE5DZG1NelVUMD"
                  + String.valueOf(0), 0), 0), 0)));
   }

   // Makes @mentions and #hashtags in the text clickable and colored.
   public static void linkifyCaption(String text, TextView textView, Context context) {
      // Spans go onto a copy of the text, each covering exactly the matched @ or # token.
      Matcher matcher = mentionPattern.matcher(text);
      SpannableStringBuilder builder = new SpannableStringBuilder();
      builder.append(text);
      while (matcher.find()) {
         String match = matcher.group(1);
         int start = matcher.start(1);
         int end = matcher.end(1);
         // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge is not covered by the span.
         builder.setSpan(new MentionSpan(match, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         builder.setSpan(new ForegroundColorSpan(Color.parseColor("#F00075")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      textView.setText(builder);
   }

   /**
    * Opens the profile in the app and logs a view event tagged with source.
    */
   public static void openAccountProfile(String username, String source, Context context) {
      openUrlInInstagram(context, context.getString(R.string.username_url, username));
      Bundle bundle = new Bundle();
      bundle.putString(context.getString(R.string.event_key_source), source);
      FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_view_account_profile), bundle);
   }

   /**
    * The hashtag is passed without its leading '#', as MentionSpan strips it.
    */
   public static void openHashtag(String hashtag, String source, Context context) {
      openUrlInInstagram(context, context.getString(R.string.hashtag_url, hashtag));
      Bundle bundle = new Bundle();
      bundle.putString(context.getString(R.string.event_key_source), source);
      FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_view_hashtag), bundle);
   }

   /**
    * If getPostUrl returns "" for an unknown type, the VIEW intent gets an empty URI.
    */
   public static void openPost(String[] parts, String source, Context context) {
      openUrlInInstagram(context, getPostUrl(parts, context));
      Bundle bundle = new Bundle();
      bundle.putString(context.getString(R.string.event_key_source), source);
      FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_view_post), bundle);
   }

   /**
    * Callbacks to the UI. onError and onAccountLoaded are called directly from OkHttp callbacks,
    * which run off the main thread.
    */
   public interface UserInfoListener {
      void onError();

      void onAccountLoaded(Account account);

      void onSuccess();
   }

   /**
    * Posted with a two-second delay, so it checks that the activity still exists before building
    * the dialog.
    */
   static class LoginDialogRunnable implements Runnable {
      private final Activity activity;
      private final String username;

      LoginDialogRunnable(Activity activity, String username) {
         this.activity = activity;
         this.username = username;
      }

      @Override
      public void run() {
         if (activity != null && !activity.isDestroyed()) {
            AlertDialog dialog = new MaterialAlertDialogBuilder(this.activity).setTitle(null)
                  .setMessage(this.activity.getString(R.string.message_no_permission_to_download_user_info_please_log_in))
                  .setPositiveButton(this.activity.getString(R.string.button_text_log_in), new LoginClickListener())
                  .setNegativeButton(this.activity.getString(R.string.button_text_cancel), new CancelClickListener())
                  .setNeutralButton(this.activity.getString(R.string.button_text_check_in_browser), new BrowserClickListener())
                  .create();
            dialog.show();
            // getButton returns the buttons only after show(), so the all-caps change must follow
            // it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
         }
      }

      /**
       * Opens the login page in the in-app browser with login_mode set.
       */
      private class LoginClickListener implements DialogInterface.OnClickListener {
         @Override
         public void onClick(DialogInterface dialogInterface, int which) {
            activity.startActivity((new Intent(activity, BrowserActivity.class)).putExtra("url", activity.getString(R.string.instagram_login_url)).putExtra("login_mode", true).putExtra("source", activity.getString(R.string.source_download_profile_pic)));
         }
      }

      /**
       * Empty because the dialog already closes on any button.
       */
      private class CancelClickListener implements DialogInterface.OnClickListener {
         @Override
         public void onClick(DialogInterface dialogInterface, int which) {
         }
      }

      /**
       * Opens the user's profile page in the in-app browser.
       */
      private class BrowserClickListener implements DialogInterface.OnClickListener {
         @Override
         public void onClick(DialogInterface dialogInterface, int which) {
            activity.startActivity((new Intent(activity, BrowserActivity.class)).putExtra("url", activity.getString(R.string.username_url, username)).putExtra("source", activity.getString(R.string.source_download_profile_pic)));
         }
      }
   }


   /**
    * text keeps its leading @ or #, which decides the target in onClick and is stripped before
    * use.
    */
   static class MentionSpan extends ClickableSpan {
      private final String text;
      private final Context context;

      MentionSpan(String text, Context context) {
         this.text = text;
         this.context = context;
      }

      @Override
      public void onClick(View view) {
         if (this.text.startsWith("@")) {
            InstagramUtils.openAccountProfile(this.text.substring(1), this.context.getString(R.string.source_caption_fragment), this.context);
         } else {
            InstagramUtils.openHashtag(this.text.substring(1), this.context.getString(R.string.source_caption_fragment), this.context);
         }

      }
   }

   static class UidInfoCallback implements Callback {
      private final InstagramUtils.UserInfoListener listener;
      private final Context context;

      UidInfoCallback(InstagramUtils.UserInfoListener listener, Context context) {
         this.listener = listener;
         this.context = context;
      }

      @Override
      public void onResponse(Call call, Response response) {
         // A non-2xx reply is closed and reported as an error.
         if (!response.isSuccessful()) {
            response.close();
            this.listener.onError();
         } else if (response.body().contentType().subtype().equalsIgnoreCase("json")) {
            try {
               // onAccountLoaded is called before the picture is fetched, so a listener may see
               // the account and then either onSuccess or onError.
               JSONObject user = new JSONObject(response.body().string()).getJSONObject("user");
               String username = user.getString("username");
               this.listener.onAccountLoaded(new Account(username));
               String profilePicUrl = null;
               // Picture preference: hd_profile_pic_url_info, then the last entry of
               // hd_profile_pic_versions, then profile_pic_url. An empty versions array leaves the
               // URL null.
               if (!user.isNull("hd_profile_pic_url_info")) {
                  profilePicUrl = user.getJSONObject("hd_profile_pic_url_info").getString("url");
               } else if (!user.isNull("hd_profile_pic_versions")) {
                  JSONArray versions = user.getJSONArray("hd_profile_pic_versions");
                  if (versions.length() != 0) {
                     profilePicUrl = versions.getJSONObject(versions.length() - 1).getString("url");
                  }
               } else {
                  profilePicUrl = user.getString("profile_pic_url");
               }

               // Fetches the picture only if it is not stored yet. The outcome maps to onSuccess
               // or onError through UidLoadListener.
               DownloadTask.downloadIfMissing(this.context, username, profilePicUrl, new InstagramUtils.UidInfoCallback.UidLoadListener());
            } catch (Exception e) {
               this.listener.onError();
            }
         } else {
            // Replies that are not JSON are closed and treated as errors.
            response.close();
            this.listener.onError();
         }

      }

      @Override
      public void onFailure(Call call, IOException e) {
         this.listener.onError();
      }

      private class UidLoadListener implements DownloadTask.CacheCallback {
         @Override
         public void onFailed() {
            listener.onError();
         }

         @Override
         public void onFileReady() {
            listener.onSuccess();
         }
      }
   }

   static class ProfileInfoCallback implements Callback {
      private final Activity activity;
      private final String username;
      private final InstagramUtils.UserInfoListener listener;
      private final boolean showError;

      ProfileInfoCallback(Activity activity, String username, InstagramUtils.UserInfoListener listener, boolean showError) {
         this.activity = activity;
         this.username = username;
         this.listener = listener;
         this.showError = showError;
      }

      @Override
      public void onFailure(Call call, IOException e) {
         // Clears NetworkClient's cache on a network failure.
         NetworkClient.clearCache(activity);
      }

      @Override
      public void onResponse(Call call, Response response) {
         // response.request() is the final request after redirects, so landing on the login page
         // means the session was not accepted.
         if (isLoginUrl(response.request().url().toString())) {
            response.close();
            (new Handler(Looper.getMainLooper())).post(new LoginRequiredRunnable());
         } else {
            String profilePicUrl = null;
            if (response.isSuccessful()) {
               if (response.body().contentType().subtype().equalsIgnoreCase("json")) {
                  try {
                     JSONObject object = new JSONObject(response.body().string());
                     String fullName;
                     String id;
                     // Handles two reply shapes: a top-level "user" object, or "graphql.user" with
                     // different field names.
                     if (!object.isNull("user")) {
                        JSONObject user = object.getJSONObject("user");
                        if (!user.isNull("hd_profile_pic_url_info")) {
                           profilePicUrl = user.getJSONObject("hd_profile_pic_url_info").getString("url");
                        } else if (!user.isNull("hd_profile_pic_versions")) {
                           JSONArray versions = user.getJSONArray("hd_profile_pic_versions");
                           if (versions.length() != 0) {
                              profilePicUrl = versions.getJSONObject(versions.length() - 1).getString("url");
                           }
                           user.getString("full_name");
                           String.valueOf(user.getLong("pk"));
                        } else {
                           profilePicUrl = user.getString("profile_pic_url");
                        }

                        fullName = user.getString("full_name");
                        id = String.valueOf(user.getLong("pk"));
                     } else {
                        // With neither shape, an account holding only the username is reported,
                        // and the download is started with an empty picture URL.
                        if (object.isNull("graphql")) {
                           Account account = new Account(username, "", "", 1);
                           if (listener != null) {
                              listener.onAccountLoaded(account);
                           }
                           DownloadTask.downloadIfMissing(activity, username, "", new AccountLoadListener(account));
                           return;
                        }

                        JSONObject user = object.getJSONObject("graphql").getJSONObject("user");
                        profilePicUrl = user.getString("profile_pic_url_hd");
                        fullName = user.getString("full_name");
                        id = user.getString("id");
                     }

                     // In this path the listener is not given the account directly; it gets
                     // onSuccess once the picture is ready, and the account goes to AppLiveData.
                     Account account = new Account(username, fullName, id, 1);
                     DownloadTask.downloadIfMissing(activity, username, profilePicUrl, new AccountLoadListener(account));
                     return;
                  } catch (Exception e) {
                     // A reply without the expected fields is reported to the listener.
                     if (listener != null) {
                        listener.onError();
                     }
                  }
                  return;
               }

               // A successful reply that is not JSON is closed and the cache cleared, with no
               // listener call.
               response.close();
               NetworkClient.clearCache(activity);
            } else {
               response.close();
               // A 404 still reports an account, flagged with 2 and null fields, before any toast.
               if (listener != null && response.code() == 404) {
                  listener.onAccountLoaded(new Account(username, null, null, 2));
               }

               if (!showError) {
                  return;
               }
               // The runnable reads only code(), which stays available after close.
               new Handler(Looper.getMainLooper()).post(new ErrorToastRunnable(response));
            }
         }
      }

      private class ErrorToastRunnable implements Runnable {
         private final Response response;

         ErrorToastRunnable(Response response) {
            this.response = response;
         }

         @Override
         public void run() {
            // Picks one message in order: no network, 404, logged in but failed, then not logged
            // in. A 429 in the last case is also logged with the login state.
            if (!NetworkUtils.isNetworkAvailable(activity)) {
               Toast.makeText(activity, activity.getString(R.string.message_no_network_connection),
                              Toast.LENGTH_LONG).show();
            }
            else {
               NetworkClient.clearCache(activity);
               if (response.code() == 404) {
                  Toast.makeText(activity, activity.getString(R.string.message_user_not_found),
                                 Toast.LENGTH_LONG).show();
               }
               else {
                  if (InstagramUtils.isLoggedIn(activity)) {
                     Toast.makeText(activity, activity.getString(R.string.message_couldnt_get_user_info),
                                    Toast.LENGTH_LONG).show();
                  }
                  else {
                     if (response.code() == 429) {
                        Bundle bundle = new Bundle();
                        bundle.putString(activity.getString(R.string.event_key_source),
                                         activity.getString(
                                            R.string.event_error_to_many_requests_source_profile_pic));
                        bundle.putString(activity.getString(R.string.event_key_logged_in),
                                         InstagramUtils.isLoggedIn(activity) ?
                                         activity.getString(R.string.event_value_true) :
                                         activity.getString(R.string.event_value_false));
                        FirebaseAnalytics.getInstance(activity).logEvent(
                           activity.getString(R.string.event_error_to_many_requests),
                           bundle);
                     }
                     Toast.makeText(activity,
                                    activity.getString(R.string
                                                          .message_no_permission_to_download_user_info_please_log_in),
                                    Toast.LENGTH_LONG).show();
                  }
                  // Every non-404 error seen while the network is up is recorded with its status
                  // code.
                  FirebaseCrashlytics.getInstance().recordException(new Throwable(response.code() + ""));
               }
            }
         }
      }

      /**
       * onFailed does nothing, so in this path a failed picture download reaches the listener by
       * no callback.
       */
      private class AccountLoadListener implements DownloadTask.CacheCallback {
         private final Account account;

         AccountLoadListener(Account account) {
            this.account = account;
         }

         @Override
         public void onFailed() {
         }

         @Override
         public void onFileReady() {
            // onSuccess is called on whatever thread DownloadTask uses; only the LiveData update
            // is moved to the UI thread, since setValue must run on the main thread.
            if (listener != null) {
               listener.onSuccess();
            }
            activity.runOnUiThread(new AccountStoreRunnable());
         }

         private class AccountStoreRunnable implements Runnable {
            @Override
            public void run() {
               AppLiveData.getSelectedAccount().setValue(account);
            }
         }
      }

      private class LoginRequiredRunnable implements Runnable {
         @Override
         public void run() {
            // Clears the cache and asks the user to log in; this runs on the main looper.
            NetworkClient.clearCache(activity);
            Toast.makeText(activity, activity.getString(R.string.log_in_to_download_profile_photo), Toast.LENGTH_LONG).show();
         }
      }
   }
}
