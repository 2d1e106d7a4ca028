/*
 * Builds the settings screen from R.xml.preferences and connects each entry to an action.
 * onCreatePreferences loads the XML, sets the switch states from AppPreferencesManager, attaches
 * change and click listeners, and subscribes observers to AppLiveData so the switches follow
 * values written elsewhere. Three premium switches ask PurchaseChecker through the host
 * MainActivity's BillingClient. Without a purchase they are flipped back off on a later UI pass
 * and the upgrade flow opens. The rate, privacy, share and send actions also log a
 * FirebaseAnalytics event, and most listeners read the shared context field.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NetworkUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ShareIntents;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PurchaseChecker;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.GalleryActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;

public class PreferenceFragment extends PreferenceFragmentCompat {
    private FirebaseAnalytics analytics;
    /**
     * Assigned in onCreate before super.onCreate runs, with a fallback in onCreatePreferences. The
     * listeners and observers read it and assume it is non-null once preferences exist.
     */
    public Context context;
    private RecyclerView recyclerView;

    /**
     * Starts GalleryActivity with a "source" extra naming the settings screen. Returning true
     * marks the click as handled, so the preference's own default click handling is skipped.
     */
    public boolean openGallery(Preference preference) {
        context.startActivity(new Intent(context, GalleryActivity.class).putExtra("source", getString(R.string.source_settings)));
        return true;
    }

    /**
     * Passes this app's package name to AppFeedbackHelper.openPlayStore and logs the rate event
     * with a "none" click value. It then records rate type 1 and the current time in milliseconds
     * through AppPreferencesManager.
     */
    public boolean rateApp(Preference preference) {
        AppFeedbackHelper.openPlayStore(context, context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.event_key_click), this.context.getString(R.string.click_none));
        bundle.putString(this.context.getString(R.string.event_key_source), getString(R.string.source_settings));
        analytics.logEvent(this.context.getString(R.string.event_rate_app), bundle);
        AppPreferencesManager.setRateType(this.context, 1);
        AppPreferencesManager.setRateTime(this.context, System.currentTimeMillis());
        return true;
    }

    /**
     * Opens the privacy policy link from string resources and logs an event with no parameters.
     */
    public boolean openPrivacyPolicy(Preference preference) {
        AppFeedbackHelper.openLink(this.context, getString(R.string.privacy_policy_link));
        analytics.logEvent(getString(R.string.event_privacy_policy), null);
        return true;
    }

    /**
     * Offers the share URL from AppPreferencesManager through a chooser and logs the share event
     * tagged with the settings source.
     */
    public boolean shareApp(Preference preference) {
        ShareIntents.shareTextChooser(AppPreferencesManager.getShareAppUrl(this.context), this.context);
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.event_key_source), getString(R.string.source_settings));

        this.analytics.logEvent(getString(R.string.event_share_app), bundle);
        return true;
    }

    /**
     * Like shareApp, but takes its URL from getSendAppUrl, hands it to
     * ShareIntents.shareTextToDirect instead of a chooser, and logs a separate send event.
     */
    public boolean sendApp(Preference preference) {
        ShareIntents.shareTextToDirect(AppPreferencesManager.getSendAppUrl(this.context), this.context);
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.event_key_source), getString(R.string.source_settings));
        this.analytics.logEvent(getString(R.string.event_send_app), bundle);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1100 && resultCode == Activity.RESULT_OK && intent != null) {
            intent.hasExtra("path");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The context must be set before super.onCreate, because PreferenceFragmentCompat.onCreate
        // calls onCreatePreferences, and that method reads the context right away.
        this.context = getContext();
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
    }

    @Override
    public RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return super.onCreateAdapter(preferenceScreen);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // If rootKey is non-null, only that sub-screen is inflated. Every findPreference call
        // below then needs its key inside that sub-screen, or it returns null and the next
        // dereference throws.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        if (context == null) {
            context = getContext();
        }
        // The analytics instance is created here, so the click handlers that log events work only
        // after preferences have been created.
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getString(R.string.event_settings_fragment), null);
        // Each key must exist in the XML as a SwitchPreferenceCompat. findPreference casts
        // generically, so a wrong type fails with ClassCastException and a missing key gives null.
        SwitchPreferenceCompat inSituDownloadPreference = findPreference(getString(R.string.key_in_situ_download));
        SwitchPreferenceCompat quickRepostPreference = findPreference(getString(R.string.key_quick_repost));
        SwitchPreferenceCompat repostMultiplePreference = findPreference(getString(R.string.key_repost_multiple));
        // The host must be a MainActivity, otherwise this cast throws. Its BillingClient is shared
        // by all three premium listeners.
        BillingClient billingClient = ((MainActivity) getActivity()).billingClient;
        // The switches are set from AppPreferencesManager rather than from whatever the switch
        // preference itself persisted, so that store is the one read here.
        inSituDownloadPreference.setChecked(AppPreferencesManager.isInSituDownload(context));
        ((SwitchPreferenceCompat) findPreference(getString(R.string.key_copy_auto_download))).setChecked(AppPreferencesManager.isCopyAutoDownload(context));
        inSituDownloadPreference.setOnPreferenceChangeListener(new AutoDownloadChangeListener(billingClient, inSituDownloadPreference));
        findPreference(getString(R.string.key_show_notification)).setOnPreferenceChangeListener(new ShowNotificationChangeListener());
        quickRepostPreference.setOnPreferenceChangeListener(new QuickRepostChangeListener(billingClient, quickRepostPreference));
        repostMultiplePreference.setOnPreferenceChangeListener(new RepostMultipleChangeListener(billingClient, repostMultiplePreference));
        // Each observer is tied to the fragment's lifecycle. When the fragment becomes active, it
        // receives the LiveData's current value if one is set, which re-syncs the switch with
        // stored preferences.
        AppLiveData.getInSituDownload().observe(this, new InSituDownloadObserver(inSituDownloadPreference));
        AppLiveData.getQuickRepost().observe(this, new QuickRepostObserver(quickRepostPreference));
        AppLiveData.getRepostMultiple().observe(this, new RepostMultipleObserver(repostMultiplePreference));
        AppLiveData.getAutoplay().observe(this, new AutoplayObserver(findPreference(getString(R.string.key_autoplay))));
        AppLiveData.getShowCaption().observe(this, new ShowCaptionObserver(findPreference(getString(R.string.key_show_caption))));
        // This observer and the upgrade one below are bound to the fragment's lifecycle too.
        AppLiveData.getProgress().observe(this, new NoOpIntegerObserver());
        findPreference(getString(R.string.key_gallery)).setOnPreferenceClickListener(this::openGallery);
        findPreference(getString(R.string.key_app_version)).setSummaryProvider(new VersionSummaryProvider());
        Preference ratePreference = findPreference(getString(R.string.key_rate_app));
        ratePreference.setOnPreferenceClickListener(this::rateApp);
        // The rate entry appears only when AppFeedbackHelper.shouldShowRatePrompt allows it for
        // the host activity.
        ratePreference.setVisible(AppFeedbackHelper.shouldShowRatePrompt(getActivity()));
        findPreference(getString(R.string.key_privacy_policy)).setOnPreferenceClickListener(this::openPrivacyPolicy);
        findPreference(getString(R.string.key_report_issues)).setOnPreferenceClickListener(new ReportIssuesClickListener());
        findPreference(getString(R.string.key_suggest_new_features)).setOnPreferenceClickListener(new SuggestFeaturesClickListener());
        findPreference(getString(R.string.key_share_app)).setOnPreferenceClickListener(this::shareApp);
        findPreference(getString(R.string.key_send_app)).setOnPreferenceClickListener(this::sendApp);
        Preference upgradePreference = findPreference(getString(R.string.key_upgrade));
        Preference inBrowserDownloadPreference = findPreference(getString(R.string.key_in_browser_download));
        // The upgrade card is hidden while AppPreferencesManager.isPs returns true.
        // UpgradeVisibilityObserver recomputes this whenever AppLiveData.getVisible emits.
        upgradePreference.setVisible(!AppPreferencesManager.isPs(getActivity()));
        upgradePreference.setOnPreferenceClickListener(new UpgradeCardClickListener());
        inBrowserDownloadPreference.setOnPreferenceClickListener(new InBrowserDownloadClickListener());
        AppLiveData.getVisible().observe(this, new UpgradeVisibilityObserver(upgradePreference));
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The RecyclerView is built by the superclass and then restyled. The reference is kept in
        // a field and returned.
        recyclerView = super.onCreateRecyclerView(layoutInflater, viewGroup, bundle);
        // OVER_SCROLL_NEVER turns off the overscroll glow.
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // With both focus flags off, the list itself never takes focus, and focus handling is left
        // to its rows.
        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);
        // The background color is resolved with the parent's context, which is available while the
        // view hierarchy is being built.
        recyclerView.setBackgroundColor(ContextCompat.getColor(viewGroup.getContext(), R.color.colorBarBackground));
        return this.recyclerView;
    }

    // Dividers are always hidden, whatever is requested.
    @Override
    public void setDivider(Drawable drawable) {
        super.setDivider(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void setDividerHeight(int height) {
        // The height is forced to 0 whatever is passed, so no divider gap is reserved between
        // rows.
        super.setDividerHeight(0);
    }

    /**
     * Controls the in-situ download switch. Enabling it requires a purchase, but disabling it is
     * always stored.
     */
    class AutoDownloadChangeListener implements Preference.OnPreferenceChangeListener {
        final BillingClient billingClient;
        final SwitchPreferenceCompat autoDownloadSwitch;

        AutoDownloadChangeListener(BillingClient billingClient, SwitchPreferenceCompat switchPreferenceCompat) {
            this.billingClient = billingClient;
            this.autoDownloadSwitch = switchPreferenceCompat;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean isAutoDownload = (boolean) newValue;
            // A result of 1 from checkPurchases is treated as purchased. In that case the value is
            // both stored and pushed to AppLiveData. InSituDownloadObserver then re-reads the
            // stored value, so the switch shows true after it is turned on.
            if (PurchaseChecker.checkPurchases(this.billingClient, context) == 1) {
                AppPreferencesManager.setInSituDownload(context, isAutoDownload);
                AppLiveData.getInSituDownload().setValue(isAutoDownload);
            } else if (isAutoDownload) {
                // Not purchased: switch back off and offer the upgrade.
                PreferenceFragment.this.getView().post(new ResetAutoDownloadRunnable());
                AppFeedbackHelper.openUpgrade(getString(R.string.upgrade_source_auto_download_settings), (MainActivity) PreferenceFragment.this.getActivity());
            } else {
                // An unpurchased user turning the switch off only stores false. No upgrade prompt
                // opens and AppLiveData is not updated.
                AppPreferencesManager.setInSituDownload(context, isAutoDownload);
            }
            // Always returning true lets the framework apply the user's choice. Any correction
            // comes only from the posted reset.
            return true;
        }

        class ResetAutoDownloadRunnable implements Runnable {
            ResetAutoDownloadRunnable() {

            }

            @Override
            public void run() {
                // Runs on the UI thread after the toggle has been applied. It unchecks the same
                // switch instance that was captured when the listener was created.
                autoDownloadSwitch.setChecked(false);
            }
        }
    }

    class ShowNotificationChangeListener implements Preference.OnPreferenceChangeListener {
        ShowNotificationChangeListener() {
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            AppPreferencesManager.setShowNotification(context, (Boolean) newValue);
            return true;
        }
    }

    /**
     * Unlike the in-situ listener, an unpurchased user hits the reset and upgrade prompt on any
     * change, even when switching off. A purchased change is stored without notifying AppLiveData.
     */
    class QuickRepostChangeListener implements Preference.OnPreferenceChangeListener {
        final BillingClient billingClient;
        final SwitchPreferenceCompat quickRepostSwitch;

        QuickRepostChangeListener(BillingClient billingClient, SwitchPreferenceCompat switchPreferenceCompat) {
            this.billingClient = billingClient;
            this.quickRepostSwitch = switchPreferenceCompat;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean isPurchase = PurchaseChecker.checkPurchases(this.billingClient, context) == 1;
            boolean isQuickRepost = (boolean) newValue;
            if (isPurchase) {
                AppPreferencesManager.setQuickRepost(context, isQuickRepost);
            } else {
                // The reset is posted for the same reason as in AutoDownloadChangeListener.
                // getView must be non-null, which holds while the fragment's view is shown.
                getView().post(new ResetQuickRepostRunnable());
                AppFeedbackHelper.openUpgrade(getString(R.string.upgrade_source_quick_repost_settings), (MainActivity) PreferenceFragment.this.getActivity());
            }
            return true;
        }

        class ResetQuickRepostRunnable implements Runnable {
            ResetQuickRepostRunnable() {

            }

            @Override
            public void run() {
                quickRepostSwitch.setChecked(false);
            }
        }
    }

    /**
     * Uses the same purchase gate as QuickRepostChangeListener, with its own upgrade source string
     * for the repost-multiple setting.
     */
    class RepostMultipleChangeListener implements Preference.OnPreferenceChangeListener {
        final BillingClient billingClient;
        final SwitchPreferenceCompat repostMultipleSwitch;

        RepostMultipleChangeListener(BillingClient billingClient, SwitchPreferenceCompat switchPreferenceCompat) {
            this.billingClient = billingClient;
            this.repostMultipleSwitch = switchPreferenceCompat;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean isPurchase = PurchaseChecker.checkPurchases(this.billingClient, context) == 1;
            boolean isRepostMultiple = (boolean) newValue;
            if (isPurchase) {
                AppPreferencesManager.setRepostMultiple(context, isRepostMultiple);
            } else {
                // Posted so it runs after the framework checks the switch. Otherwise an
                // unpurchased toggle would remain on.
                getView().post(new ResetRepostMultipleRunnable());
                AppFeedbackHelper.openUpgrade(getString(R.string.upgrade_source_repost_multiple_settings), (MainActivity) PreferenceFragment.this.getActivity());
            }
            return true;
        }

        class ResetRepostMultipleRunnable implements Runnable {
            ResetRepostMultipleRunnable() {

            }

            @Override
            public void run() {
                repostMultipleSwitch.setChecked(false);
            }
        }
    }

    /**
     * The emitted Boolean is ignored. The switch always mirrors
     * AppPreferencesManager.isInSituDownload, so whatever LiveData carries, the stored value wins.
     */
    class InSituDownloadObserver implements Observer<Boolean> {
        final SwitchPreferenceCompat inSituSwitch;

        InSituDownloadObserver(SwitchPreferenceCompat switchPreferenceCompat) {
            this.inSituSwitch = switchPreferenceCompat;
        }

        @Override
        public void onChanged(Boolean isLoading) {
            inSituSwitch.setChecked(AppPreferencesManager.isInSituDownload(context));
        }
    }

    /**
     * Re-reads the stored quick-repost value whenever AppLiveData.getQuickRepost emits. The
     * emitted value itself is unused.
     */
    class QuickRepostObserver implements Observer<Boolean> {
        final SwitchPreferenceCompat quickRepostSwitch;

        QuickRepostObserver(SwitchPreferenceCompat switchPreferenceCompat) {
            this.quickRepostSwitch = switchPreferenceCompat;
        }

        @Override
        public void onChanged(Boolean isSaving) {
            quickRepostSwitch.setChecked(AppPreferencesManager.isQuickRepost(context));
        }
    }

    /**
     * Re-reads the stored repost-multiple value whenever AppLiveData.getRepostMultiple emits,
     * ignoring what was emitted.
     */
    class RepostMultipleObserver implements Observer<Boolean> {
        final SwitchPreferenceCompat repostMultipleSwitch;

        RepostMultipleObserver(SwitchPreferenceCompat switchPreferenceCompat) {
            this.repostMultipleSwitch = switchPreferenceCompat;
        }

        @Override
        public void onChanged(Boolean isDownloading) {
            repostMultipleSwitch.setChecked(AppPreferencesManager.isRepostMultiple(context));
        }
    }

    /**
     * The autoplay switch gets no change listener in this class. Here it is updated only from the
     * stored value when AppLiveData.getAutoplay emits.
     */
    class AutoplayObserver implements Observer<Boolean> {
        final SwitchPreferenceCompat autoplaySwitch;

        AutoplayObserver(SwitchPreferenceCompat switchPreferenceCompat) {
            this.autoplaySwitch = switchPreferenceCompat;
        }

        @Override
        public void onChanged(Boolean isRefreshing) {
            this.autoplaySwitch.setChecked(AppPreferencesManager.isAutoplay(context));
        }
    }

    /**
     * Like AutoplayObserver, the show-caption switch is only synced from
     * AppPreferencesManager.isShowCaption when its LiveData emits.
     */
    class ShowCaptionObserver implements Observer<Boolean> {
        final SwitchPreferenceCompat showCaptionSwitch;

        ShowCaptionObserver(SwitchPreferenceCompat switchPreferenceCompat) {
            this.showCaptionSwitch = switchPreferenceCompat;
        }

        @Override
        public void onChanged(Boolean isSelectionMode) {
            this.showCaptionSwitch.setChecked(AppPreferencesManager.isShowCaption(context));
        }
    }

    /**
     * Registered only to observe progress on the fragment's lifecycle; it takes no action on change.
     */
    class NoOpIntegerObserver implements Observer<Integer> {
        NoOpIntegerObserver() {

        }

        @Override
        public void onChanged(Integer progress) {

        }
    }

    /**
     * Supplies the app-version entry's summary as a fixed string, whatever state the preference is
     * in.
     */
    class VersionSummaryProvider implements Preference.SummaryProvider {
        VersionSummaryProvider() {

        }

        @Override
        public CharSequence provideSummary(Preference preference) {
            return "1.0.6";
        }
    }

    class ReportIssuesClickListener implements Preference.OnPreferenceClickListener {
        ReportIssuesClickListener() {
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Checks connectivity before opening the dialog. With no network, a long toast is
            // shown and the click is still reported as handled.
            if (NetworkUtils.isNetworkAvailable(context)) {
                AppFeedbackHelper.showFeedbackDialog(context, 1);
            } else {
                Toast.makeText(context, getString(R.string.message_no_network_connection), Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    /**
     * Behaves like ReportIssuesClickListener, but passes 2 instead of 1 as
     * AppFeedbackHelper.showFeedbackDialog's second argument.
     */
    class SuggestFeaturesClickListener implements Preference.OnPreferenceClickListener {
        SuggestFeaturesClickListener() {
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                AppFeedbackHelper.showFeedbackDialog(context, 2);
            } else {
                Toast.makeText(context, getString(R.string.message_no_network_connection), Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    /**
     * Opens the upgrade flow with the upgrade card's source string. It reads the string through
     * getActivity, so the fragment must still be attached.
     */
    class UpgradeCardClickListener implements Preference.OnPreferenceClickListener {
        UpgradeCardClickListener() {
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            AppFeedbackHelper.openUpgrade(getActivity().getString(R.string.upgrade_source_settings_upgrade_card), (MainActivity) PreferenceFragment.this.getActivity());
            return true;
        }
    }

    class InBrowserDownloadClickListener implements Preference.OnPreferenceClickListener {
        InBrowserDownloadClickListener() {
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Launches BrowserActivity from the host activity, with the "url" extra taken from
            // string resources and a "source" extra naming this settings entry.
            PreferenceFragment.this.getActivity().startActivity(new Intent(context, BrowserActivity.class).putExtra("url", getString(R.string.instagram_home_canonical_url)).putExtra("source", getString(R.string.source_in_browser_download_settings)));
            return true;
        }
    }

    /**
     * Keeps the upgrade card's visibility in step with AppPreferencesManager.isPs, as in
     * onCreatePreferences.
     */
    class UpgradeVisibilityObserver implements Observer<Boolean> {
        final Preference upgradePreference;

        UpgradeVisibilityObserver(Preference preference) {
            this.upgradePreference = preference;
        }

        @Override
        public void onChanged(Boolean visible) {
            // The emitted value is ignored and visibility is recomputed from stored state. For
            // example, if isPs returns true, the card is hidden even when the LiveData emits true.
            this.upgradePreference.setVisible(!AppPreferencesManager.isPs(PreferenceFragment.this.getActivity()));
        }
    }
}
