/*
 * Reports user actions to Firebase Analytics and copies Firebase Remote Config values into
 * AppPreferencesManager. Every event name, parameter key and config key is read from string
 * resources through the given Context. Each log method builds a Bundle with the action's source
 * under the shared source key and a type value. The three repost, send and share methods fetch the
 * Analytics instance from the Context on each call. applyRemoteConfig overwrites a fixed set of
 * stored preferences from the config.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;

public class AnalyticsHelper {
  /**
   * The caller supplies the Analytics instance. The type goes under the ig-type key, where the
   * other three log methods use the plain type key, so reports should not merge these parameters.
   */
  public static void logDownloadEvent(
      FirebaseAnalytics analytics, String method, String type, Context context) {
    Bundle bundle = new Bundle();
    bundle.putString(context.getString(R.string.event_key_source), method);
    bundle.putString(context.getString(R.string.event_key_ig_type), type);
    analytics.logEvent(context.getString(R.string.event_download), bundle);
  }

  /**
   * Differs from logSendEvent and logShareEvent only in the event name resource.
   */
  public static void logRepostEvent(String method, String type, Context context) {
    Bundle bundle = new Bundle();
    bundle.putString(context.getString(R.string.event_key_source), method);
    bundle.putString(context.getString(R.string.event_key_type), type);
    FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_repost), bundle);
  }

  public static void logSendEvent(String method, String type, Context context) {
    Bundle bundle = new Bundle();
    bundle.putString(context.getString(R.string.event_key_source), method);
    bundle.putString(context.getString(R.string.event_key_type), type);
    FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_send), bundle);
  }

  public static void logShareEvent(String method, String type, Context context) {
    Bundle bundle = new Bundle();
    bundle.putString(context.getString(R.string.event_key_source), method);
    bundle.putString(context.getString(R.string.event_key_type), type);
    FirebaseAnalytics.getInstance(context)
            .logEvent(context.getString(R.string.event_share_file), bundle);
  }

  /**
   * Each setting is copied from whatever value Remote Config reports, including its default when a
   * key is unset. A call therefore replaces every stored value here, except the two user agents.
   */
  public static void applyRemoteConfig(Context context, FirebaseRemoteConfig remoteConfig) {
    AppPreferencesManager.setDefaultPremiumPlan(context, remoteConfig.getString(
            context.getString(R.string.key_default_premium_plan)));
    AppPreferencesManager.setShowDemoDownloads(context, remoteConfig.getBoolean(context.getString(R.string.key_show_demo_downloads)));
    AppPreferencesManager.setDemoPostUrl(context, remoteConfig.getString(context.getString(R.string.key_demo_post_url)));
    AppPreferencesManager.setRepostAccount(context, remoteConfig.getString(context.getString(R.string.key_repost_account)));
    AppPreferencesManager.setRepostAccount2(context, remoteConfig.getString(context.getString(R.string.key_repost_account_2)));
    AppPreferencesManager.setShowLp(
            context, remoteConfig.getBoolean(context.getString(R.string.key_show_lifetime_premium)));
    AppPreferencesManager.setShowTrialInfo(context, remoteConfig.getBoolean(context.getString(R.string.key_show_trial_info)));
    AppPreferencesManager.setShowNativeAd(context, remoteConfig.getBoolean(context.getString(R.string.key_show_native_ad)));
    AppPreferencesManager.setShowBannerAd(context, remoteConfig.getBoolean(context.getString(R.string.key_show_banner_ad)));
    AppPreferencesManager.setShowHomeBannerAd(context,
            remoteConfig.getBoolean(context.getString(R.string.key_show_home_banner_ad)));
    AppPreferencesManager.setShowOneTimeProducts(context,
            remoteConfig.getBoolean(context.getString(R.string.key_show_one_time_products)));

    // Both user agents are read before either is stored. Each one is written only when it is
    // non-null and non-empty, so a previously stored agent survives a blank or unset remote key.
    String ua1 = remoteConfig.getString(context.getString(R.string.key_ua_1));
    String ua2 = remoteConfig.getString(context.getString(R.string.key_ua_2));
    if (ua1 != null && !ua1.isEmpty()) {
      AppPreferencesManager.setUserAgent1(context, ua1);
    }
    if (ua2 != null && !ua2.isEmpty()) {
      AppPreferencesManager.setUserAgent2(context, ua2);
    }
    // Unlike the user agents, these last two settings are written unconditionally, just like the
    // earlier ones.
    AppPreferencesManager.setSendErrorReport(context, remoteConfig.getBoolean(context.getString(R.string.key_send_error_report)));
    AppPreferencesManager.setShareAppUrl(context, remoteConfig.getString(context.getString(R.string.key_share_app_url)));
  }
}
