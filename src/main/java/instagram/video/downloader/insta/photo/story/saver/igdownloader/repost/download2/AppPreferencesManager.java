package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;

import java.io.File;

/**
 * Static accessors over the default SharedPreferences, with keys taken from string resources.
 * Missing keys read as 0 for int and long and "" for strings unless a getter supplies its own
 * default. Setters commit synchronously and return whether the write succeeded.
 */
public class AppPreferencesManager {
    /**
     * Retrieves the number of times ads were hidden from the user.
     *
     * @param context application's context
     * @return number of ads hidden
     */
    public static int getAdsHiddenCount(Context context) {
        return getIntPref(context, R.string.key_ads_hidden_count);
    }

    /**
     * Gets whether media items should play automatically.
     *
     * @param context application's context
     * @return whether media items should autoplay
     */
    public static boolean isAutoplay(Context context) {
        // Autoplay is on when never set.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_autoplay), true);
    }

    public static String getCopiedLink(Context context) {
        return getStringPref(context, R.string.key_copied_link);
    }

    /**
     * Gets whether to automatically download copied links. Stores false when not set yet.
     */
    public static boolean isCopyAutoDownload(Context context) {
        // On first call the key is written as false, so later calls find it and only read. The
        // returned value is false either way until it is changed.
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains(context.getString(R.string.key_copy_auto_download)))
            setCopyAutoDownload(context, false);
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_copy_auto_download), false);
    }

    /**
     * Gets whether the caption is copied when sharing a post with several files.
     */
    public static boolean isCopyCaptionEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_copy_caption), false);
    }

    public static long getCopyTime(Context context) {
        return getLongPref(context, R.string.key_copy_time);
    }

    public static String getDefaultPremiumPlan(Context context) {
        // Falls back to "w" when no plan has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.key_default_premium_plan), "w");
    }

    public static String getDemoPostUrl(Context context) {
        return getStringPref(context, R.string.key_demo_post_url);
    }

    /**
     * Gets whether quick reposts leave the downloaded files out of storage.
     */
    public static boolean isDontKeepEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_dont_keep), false);
    }

    public static int getDownloadCompleteCount(Context context) {
        return getIntPref(context, R.string.key_download_complete_count);
    }

    public static int getDownloadFailedCount(Context context) {
        return getIntPref(context, R.string.key_download_failed_count);
    }

    public static String getDownloadPath(Context context) {
        // The path comes from MediaFileUtils, not from preferences. mkdir creates only the last
        // directory, and the path is returned whether or not creation succeeded.
        String path = MediaFileUtils.getDownloadPath();
        File pathDir = new File(path);
        if (!pathDir.exists())
            pathDir.mkdir();
        return path;
    }

    public static long getFirstOpen(Context context) {
        // 0 means no first-open time has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.key_first_open), 0);
    }

    /**
     * Gets whether in-situ download is enabled. Stores false when not set yet.
     */
    public static boolean isInSituDownload(Context context) {
        // Same first-call behaviour as isCopyAutoDownload: the key is written as false once, then
        // only read.
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains(context.getString(R.string.key_in_situ_download)))
            setInSituDownload(context, false);
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_in_situ_download), false);
    }

    /**
     * Counters read through here start at 0 when never written.
     */
    private static int getIntPref(Context context, int key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(key), 0);
    }

    public static int getLaunchCount(Context context) {
        return getIntPref(context, R.string.key_launch_count);
    }

    private static long getLongPref(Context context, int key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(key), 0);
    }

    /**
     * Gets app's purchase status.
     *
     * @param context application's context
     * @return purchase status of user
     */
    public static boolean isPs(Context context) {
        // Not purchased when unset.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_ps), false);
    }

    public static boolean isFeatureDisabled(Context context) {
        return false;
    }

    /**
     * Gets whether quick repost is enabled.
     */
    public static boolean isQuickRepost(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_quick_repost), false);
    }

    /**
     * Gets last recorded time of asking for app being rated.
     *
     * @param context application's context
     * @return epoch time
     */
    public static long getRateTime(Context context) {
        // 0 until a rate prompt time has been stored.
        return getLongPref(context, R.string.key_rate_time);
    }

    /**
     * Gets app rate type.
     *
     * @param context application's context
     * @return rate type
     */
    public static int getRateType(Context context) {
        return getIntPref(context, R.string.key_rate_type);
    }

    public static String getRepostAccount(Context context) {
        return getStringPref(context, R.string.key_repost_account);
    }

    public static String getRepostAccount2(Context context) {
        return getStringPref(context, R.string.key_repost_account_2);
    }

    /**
     * Gets whether reposting multiple items is enabled.
     */
    public static boolean isRepostMultiple(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_repost_multiple), false);
    }

    /**
     * Gets link for sending the app, built from the share app URL and the send parameters.
     *
     * @param context application's context
     * @return link for sending the app
     */
    public static String getSendAppUrl(Context context) {
        // A stored share URL replaces only the base. The send parameters always come from
        // resources and are appended to it. getShareAppUrl uses the same base with different
        // parameters.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.key_share_app_url), context.getString(R.string.share_app_base_url)) +
                context.getString(R.string.send_app_url_params);
    }

    /**
     * Gets whether to send report when an error happens.
     */
    public static boolean isSendErrorReport(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_send_error_report), false);
    }

    /**
     * Gets link to be opened when user sharing application to friends.
     *
     * @param context application's context
     * @return link to be opened
     */
    public static String getShareAppUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.key_share_app_url), context.getString(R.string.share_app_base_url)) +
                context.getString(R.string.share_app_url_params);
    }

    /**
     * Gets whether banner ad should be shown.
     */
    public static boolean isShowBannerAd(Context context) {
        // Shown by default until explicitly turned off.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_show_banner_ad), true);
    }

    /**
     * Gets whether caption of the post should be displayed.
     */
    public static boolean isShowCaption(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_show_caption), true);
    }

    /**
     * Gets whether to show example media.
     */
    public static boolean isShowDemoDownloads(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_show_demo_downloads), false);
    }

    /**
     * Gets whether the informative dialog should be shown to the user.
     *
     * @param context application's context
     * @return visibility state
     */
    public static boolean isShowInfoDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_show_info_dialog), true);
    }

    public static boolean isShowLp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_show_lp), false);
    }

    /**
     * Gets whether the download complete notification should be shown to the user.
     */
    public static boolean isShowNotification(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_show_notification), true);
    }

    /**
     * Gets the number of times snackbar was shown to the user.
     *
     * @param context application's context
     * @return number snackbar was shown
     */
    public static int getSnackbarCount(Context context) {
        return getIntPref(context, R.string.key_snackbar_count);
    }

    private static String getStringPref(Context context, int key) {
        // Empty string when missing. Callers such as the settings fragment treat "" as "not set".
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(key), "");
    }

    /**
     * Gets the 1st user agent.
     *
     * @param context application's context
     * @return user agent
     */
    public static String getUserAgent1(Context context) {
        // Falls back to the resource user agent until a non-empty value is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.key_ua_1), context.getString(R.string.chrome_windows_7_user_agent));
    }

    /**
     * Gets the 2nd user agent.
     *
     * @param context application's context
     * @return user agent
     */
    public static String getUserAgent2(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.key_ua_2), context.getString(R.string.ig_iphone_user_agent));
    }

    public static String getUsername(Context context) {
        return getStringPref(context, R.string.key_username);
    }

    public static boolean isViewedInBrowserDownloadTips(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_viewed_in_browser_download_tips), false);
    }

    public static boolean setAdsHiddenCount(Context context, int count) {
        return setIntPref(context, R.string.key_ads_hidden_count, count);
    }

    public static boolean setAutoplay(Context context, boolean autoplay) {
        return setBooleanPref(context, R.string.key_autoplay, autoplay);
    }

    private static boolean setBooleanPref(Context context, int key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(key), value);
        // commit blocks until written and reports success, unlike apply, which returns nothing.
        return editor.commit();
    }

    public static boolean setCopiedLink(Context context, String copiedLink) {
        return setStringPref(context, R.string.key_copied_link, copiedLink);
    }

    public static boolean setCopyAutoDownload(Context context, boolean autoDownload) {
        return setBooleanPref(context, R.string.key_copy_auto_download, autoDownload);
    }

    public static boolean setCopyTime(Context context, long time) {
        return setLongPref(context, R.string.key_copy_time, time);
    }

    /**
     * Sets default premium plan of the user.
     *
     * @param context application's context
     * @param plan    premium plan
     * @return status of setting user's preference
     */
    public static boolean setDefaultPremiumPlan(Context context, String plan) {
        return setStringPref(context, R.string.key_default_premium_plan, plan);
    }

    public static boolean setDemoPostUrl(Context context, String demoPostUrl) {
        return setStringPref(context, R.string.key_demo_post_url, demoPostUrl);
    }

    public static boolean setDownloadCompleteCount(Context context, int downloadCount) {
        return setIntPref(context, R.string.key_download_complete_count, downloadCount);
    }

    public static boolean setDownloadFailedCount(Context context, int downloadCount) {
        return setIntPref(context, R.string.key_download_failed_count, downloadCount);
    }

    public static boolean setFirstOpen(Context context, long firstOpen) {
        return setLongPref(context, R.string.key_first_open, firstOpen);
    }

    public static boolean setInSituDownload(Context context, boolean inSitu) {
        return setBooleanPref(context, R.string.key_in_situ_download, inSitu);
    }

    private static boolean setIntPref(Context context, int key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(context.getString(key), value);
        return editor.commit();
    }

    public static boolean setLaunchCount(Context context, int count) {
        return setIntPref(context, R.string.key_launch_count, count);
    }

    private static boolean setLongPref(Context context, int key, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(context.getString(key), value);
        return editor.commit();
    }

    /**
     * Sets app's purchase status.
     *
     * @param context application's context
     * @return status of setting user's preference
     */
    public static boolean checkPurchaseStatus(Context context, boolean purchased) {
        // Writes the same key isPs reads.
        return setBooleanPref(context, R.string.key_ps, purchased);
    }

    public static boolean setQuickRepost(Context context, boolean quickRepost) {
        return setBooleanPref(context, R.string.key_quick_repost, quickRepost);
    }

    /**
     * Sets last time app asked user for rating.
     *
     * @param context  application's context
     * @param epochTime epoch time
     * @return status of setting last rate time
     */
    public static boolean setRateTime(Context context, long epochTime) {
        return setLongPref(context, R.string.key_rate_time, epochTime);
    }

    /**
     * Sets app rate type.
     *
     * @param context  application's context
     * @param rateType rate type
     * @return status of setting rate type
     */
    public static boolean setRateType(Context context, int rateType) {
        return setIntPref(context, R.string.key_rate_type, rateType);
    }

    /**
     * Simply sets repost account value.
     *
     * @param context application's context
     * @param username repost account username
     */
    public static boolean setRepostAccount(Context context, String username) {
        return setStringPref(context, R.string.key_repost_account, username);
    }

    public static boolean setRepostAccount2(Context context, String username) {
        return setStringPref(context, R.string.key_repost_account_2, username);
    }

    public static boolean setRepostMultiple(Context context, boolean multiple) {
        return setBooleanPref(context, R.string.key_repost_multiple, multiple);
    }

    public static boolean setSendErrorReport(Context context, boolean enable) {
        return setBooleanPref(context, R.string.key_send_error_report, enable);
    }

    /**
     * Sets share app url. Empty values are ignored.
     *
     * @param context application's context
     * @param url     share app url
     */
    public static boolean setShareAppUrl(Context context, String url) {
        // Empty values are rejected so the resource base URL stays in effect. A null url throws
        // NullPointerException here.
        if (url.isEmpty())
            return false;
        return setStringPref(context, R.string.key_share_app_url, url);
    }

    public static boolean setShowBannerAd(Context context, boolean show) {
        return setBooleanPref(context, R.string.key_show_banner_ad, show);
    }

    public static boolean setShowDemoDownloads(Context context, boolean showDemo) {
        return setBooleanPref(context, R.string.key_show_demo_downloads, showDemo);
    }

    public static boolean setShowHomeBannerAd(Context context, boolean show) {
        return setBooleanPref(context, R.string.key_show_home_banner_ad, show);
    }

    /**
     * Sets whether the informative dialog should be shown to the user.
     *
     * @param context application's context
     * @param show    whether the informative dialog should be shown
     */
    public static boolean setShowInfoDialog(Context context, boolean show) {
        return setBooleanPref(context, R.string.key_show_info_dialog, show);
    }

    public static boolean setShowLp(Context context, boolean show) {
        return setBooleanPref(context, R.string.key_show_lp, show);
    }

    public static boolean setShowNativeAd(Context context, boolean show) {
        return setBooleanPref(context, R.string.key_show_native_ad, show);
    }

    /**
     * Sets whether the download complete notification should be shown to the user.
     *
     * @param context application's context
     * @param show    whether the download complete notification should be shown
     */
    public static boolean setShowNotification(Context context, boolean show) {
        return setBooleanPref(context, R.string.key_show_notification, show);
    }

    public static boolean setShowOneTimeProducts(Context context, boolean show) {
        return setBooleanPref(context, R.string.key_show_one_time_products, show);
    }

    public static boolean setShowTrialInfo(Context context, boolean show) {
        return setBooleanPref(context, R.string.key_show_trial_info, show);
    }

    public static boolean setSnackbarCount(Context context, int count) {
        return setIntPref(context, R.string.key_snackbar_count, count);
    }

    private static boolean setStringPref(Context context, int key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(key), value);
        return editor.commit();
    }

    /**
     * Sets the 1st user agent. Empty values are ignored.
     *
     * @param context   application's context
     * @param userAgent user agent
     * @return status of setting preferred user agent
     */
    public static boolean setUserAgent1(Context context, String userAgent) {
        // Empty values are rejected so the resource default agent stays in effect. A null value
        // throws NullPointerException.
        if (userAgent.isEmpty())
            return false;
        return setStringPref(context, R.string.key_ua_1, userAgent);
    }

    /**
     * Sets the 2nd user agent. Empty values are ignored.
     *
     * @param context   application's context
     * @param userAgent user agent
     * @return status of setting preferred user agent
     */
    public static boolean setUserAgent2(Context context, String userAgent) {
        // Same rule as setUserAgent1: empty values are rejected and the default stays in effect.
        if (userAgent.isEmpty())
            return false;
        return setStringPref(context, R.string.key_ua_2, userAgent);
    }

    public static boolean setUsername(Context context, String username) {
        // Passing "" clears the name; logout does this.
        return setStringPref(context, R.string.key_username, username);
    }

    public static boolean setViewedInBrowserDownloadTips(Context context, boolean viewed) {
        return setBooleanPref(context, R.string.key_viewed_in_browser_download_tips, viewed);
    }
}
