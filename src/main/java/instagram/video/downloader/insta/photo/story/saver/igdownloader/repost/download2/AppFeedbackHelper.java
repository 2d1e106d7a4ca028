/*
 * Static helpers that open external links, collect device details, send user text to Firestore
 * collections and run the in-app rating flow. The rating dialog's four outcomes each log one
 * analytics event and store a rate type (1 rate now, 2 remind later, 3 no thanks, 4 cancelled)
 * plus a timestamp through AppPreferencesManager. showRateAppIfNeeded reads that type back, and
 * only type 1 stops the external rate dialog. Choosing no thanks opens the feedback dialog with id
 * 3. Its send button posts the trimmed text, the getDeviceInfo string, a time string and a user id
 * as one new Firestore document.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.UpgradeActivity;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rate.rateus.RateDialogLauncher;

public class AppFeedbackHelper {
    /**
     * Builds one comma-separated key=value string from the build fields and default-locale fields,
     * after a fixed version prefix. Country and language names are rendered in US English, so
     * stored reports read the same whatever the device language is; for example "...,
     * country=Germany, language=German, ...".
     */
    public static String getDeviceInfo(Context context) {
        String version = ", android_version=" + Build.VERSION.RELEASE;
        String sdk = ", android_sdk=" + Build.VERSION.SDK_INT;
        String country = ", country=" + Locale.getDefault().getDisplayCountry(Locale.US);
        String language = ", language=" + Locale.getDefault().getDisplayLanguage(Locale.US);
        String model = ", device_model=" + Build.MODEL;
        String brand = ", device_brand=" + Build.BRAND;
        String manufacturer = ", device_manufacturer=" + Build.MANUFACTURER;
        String deviceCode = ", device_name=" + Build.DEVICE;
        return "version=214(1.0.6)" + version + sdk + country + language + model + brand + manufacturer + deviceCode;
    }

    public static void openPlayStore(Context context, String packageName) {
        try {
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            openLink(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openLink(Context context, String url) {
        try {
            Intent openLink;

            if (url.startsWith("intent://")) {
                openLink = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else if (url.startsWith("android-intent://") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                openLink = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
            } else {
                openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            try {
                context.startActivity(openLink);
            } catch (ActivityNotFoundException e) {
                if (!url.startsWith("intent://instagram.com")) {
                    return;
                }
                String webDownloader = url.replace("intent://instagram.com", "intent://www.instagram.com");
                Intent downloadWeb = Intent.parseUri(webDownloader, Intent.URI_INTENT_SCHEME);
                context.startActivity(downloadWeb);
            }

        } catch (ActivityNotFoundException | URISyntaxException e) {
        }

    }

    /**
     * Q is API level 29.
     */
    public static boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }


    /**
     * Writes a document with the url and the current time string to the private-link collection.
     * Both attached listeners have empty bodies, so the write's outcome is never acted on, and the
     * method returns before the write completes.
     */
    public static void savePrivateLink(String url, Context context) {
        Map<String, Object> instagramLink = new HashMap<>();
        instagramLink.put(context.getString(R.string.field_name_url), url);
        instagramLink.put(context.getString(R.string.field_name_time), DateTimeUtils.getCurrentTimeString());
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseFirestore.collection(context.getString(R.string.collection_name_private_link))
                .add(instagramLink)
                .addOnSuccessListener(new PrivateLinkSuccessListener())
                .addOnFailureListener(new PrivateLinkFailureListener());
    }

    public static String getZeroValue() {
        return String.valueOf(0);
    }

    /**
     * Decides from the stored download counts whether the rate prompt is due. With no failures,
     * four or more completed downloads are needed: 3 gives false and 4 gives true. With failures
     * but no successes it is always false. Otherwise the failed share must be at most 20 percent:
     * 8 done and 2 failed gives 2/10 = 0.2, which is true, while 7 and 2 gives 2/9, about 0.22,
     * which is false. Holding the counts as floats keeps the ratio from integer division.
     */
    public static boolean shouldShowRatePrompt(Context context) {
        float positiveItemCount = AppPreferencesManager.getDownloadCompleteCount(context);
        float negativeItemCount = AppPreferencesManager.getDownloadFailedCount(context);
        if (negativeItemCount == 0) {
            return positiveItemCount >= 4;
        } else if (positiveItemCount == 0) {
            return false;
        } else {
            float negativeRatio = negativeItemCount / (positiveItemCount + negativeItemCount);

            return negativeRatio <= 0.2f;
        }
    }

    /**
     * Does nothing unless the layout manager is a LinearLayoutManager. When the target is more
     * than 12 rows away from the visible range, it first jumps to 12 rows short of the target, so
     * the animation covers only about a dozen rows. For example, with the first visible row at 40
     * and a target of 10, it jumps to 22 and then smooth-scrolls to 10.
     */
    public static void scrollToPositionSmoothly(RecyclerView view, int position) {
        if (!(view.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager layoutManager = ((LinearLayoutManager) view.getLayoutManager());
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (position < first) {
            if ((first - position) > 12) {
                view.scrollToPosition(position + 12);
            }
        } else if (position > first) {
            if ((position - last) > 12) {
                view.scrollToPosition(position - 12);
            }
        }
        // Opens a vertical non-touch nested scroll so nested-scrolling parents are told about the
        // programmatic scroll, unless one is already open.
        if (!view.hasNestedScrollingParent(ViewCompat.TYPE_NON_TOUCH)) {
            view.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_NON_TOUCH);
        }
        view.smoothScrollToPosition(position);
    }

    /**
     * Starts UpgradeActivity with the caller's tag as the "source" extra only when NetworkUtils
     * reports a connection. When offline, it shows a long toast instead and starts nothing.
     */
    public static void openUpgrade(String source, Activity activity) {
        boolean connected = NetworkUtils.isNetworkAvailable(activity);
        if (connected) {
            Intent intent = new Intent(activity, UpgradeActivity.class).putExtra("source", source);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, activity.getString(R.string.message_no_network_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps id to a dialog title and the Firestore collection the text is sent to: 0 general
     * feedback, 1 issues, 2 feature ideas, 3 rating feedback, 4 failed downloads, 5 browser
     * feedback. Ids 3 to 5 reuse the send-feedback title, and only id 3 sets a hint. Any other id
     * leaves both the title and the collection empty.
     */
    public static void showFeedbackDialog(Context context, int id) {
        final String title;
        final String collectionPath;
        String hint = "";
        if (id == 0) {
            title = context.getString(R.string.title_send_feedback);
            collectionPath = context.getString(R.string.collection_name_feedback);
        } else if (id == 1) {
            title = context.getString(R.string.title_report_issues);
            collectionPath = context.getString(R.string.collection_name_issues);
        } else if (id == 2) {
            title = context.getString(R.string.title_suggest_new_features);
            collectionPath = context.getString(R.string.collection_name_new_features);
        } else if (id == 3) {
            title = context.getString(R.string.title_send_feedback);
            collectionPath = context.getString(R.string.collection_name_rate_app);
            hint = context.getString(R.string.hint_rating_reason);
        } else if (id == 4) {
            title = context.getString(R.string.title_send_feedback);
            collectionPath = context.getString(R.string.collection_name_download_failed);
        } else if (id == 5) {
            title = context.getString(R.string.title_send_feedback);
            collectionPath = context.getString(R.string.collection_name_feedback_browser);
        } else {
            title = "";
            collectionPath = "";
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_send_feedback, null);
        EditText input = dialogView.findViewById(R.id.etSendFeedback);
        input.setHint(hint);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(null)
                .setPositiveButton(context.getString(R.string.send_feedback_positiveButtonText), new FeedbackSendClickListener(context, input, collectionPath))
                .setNegativeButton(context.getString(R.string.send_feedback_negativeButtonText), new DismissClickListener());
        AlertDialog dialog = builder.create();
        dialog.setView(dialogView);
        dialog.show();
        // The getButton calls come only after show, because the dialog builds its button views
        // when it is first shown. setAllCaps(false) keeps the labels in their resource casing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
        // Focus, the keyboard and the send-button gate wait for the delay held in the
        // show_soft_input_delay integer resource, so they run after the dialog is already on
        // screen.
        input.postDelayed(new ShowKeyboardRunnable(input, context, dialog), context.getResources().getInteger(R.integer.show_soft_input_delay));
    }

    /**
     * Builds the rate dialog with three buttons plus a cancel listener. All four listeners share
     * one Bundle and one analytics instance. Each writes the click and source keys into that
     * shared bundle before logging the rate-app event, so a second outcome overwrites the same
     * keys rather than adding new ones.
     */
    public static void showRateAppDialog(Context context, String source) {
        LayoutInflater factory = LayoutInflater.from(context);
        View dialogView = factory.inflate(R.layout.dialog_rate_app, null);
        final Bundle bundle = new Bundle();
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.title_rate_app))
                .setMessage(null)
                .setPositiveButton(context.getString(R.string.dialog_rate_app_positive_button),
                        new RateNowClickListener(context, bundle, source, analytics))
                .setNegativeButton(context.getString(R.string.dialog_rate_app_negative_button),
                        new NoThanksClickListener(context, bundle, source, analytics))
                .setNeutralButton(context.getString(R.string.dialog_rate_app_neutral_button),
                        new RemindLaterClickListener(bundle, context, source, analytics))
                .setOnCancelListener(new RateCancelListener(bundle, context, source, analytics));
        AlertDialog dialog = builder.create();
        dialog.setView(dialogView);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
    }

    /**
     * Only a stored rate type of 1, set by the rate now button, stops the external rate dialog;
     * any other stored value lets it show again. The context must be an Activity, or the cast
     * throws ClassCastException.
     */
    public static void showRateAppIfNeeded(Context context, String source) {
        int neverShow = AppPreferencesManager.getRateType(context);
        AppPreferencesManager.getRateTime(context);


        if (neverShow != 1) {
            RateDialogLauncher.showRateDialog((Activity) context, false);
        }
    }

    /**
     * Positive button: opens this app's store listing, logs the click, then stores rate type 1
     * with the current time. From then on, showRateAppIfNeeded skips the dialog.
     */
    static class RateNowClickListener implements DialogInterface.OnClickListener {

        final Context context;
        final Bundle bundle;
        final String source;
        final FirebaseAnalytics analytics;

        RateNowClickListener(Context context, Bundle bundle, String source, FirebaseAnalytics analytics) {
            this.context = context;
            this.bundle = bundle;
            this.source = source;
            this.analytics = analytics;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            openPlayStore(context, context.getPackageName());
            bundle.putString(context.getString(R.string.event_key_click), context.getString(R.string.source_dialog_click_rate_it_now));
            bundle.putString(context.getString(R.string.event_key_source), source);
            analytics.logEvent(context.getString(R.string.event_rate_app), bundle);
            AppPreferencesManager.setRateType(context, 1);
            AppPreferencesManager.setRateTime(context, System.currentTimeMillis());
        }
    }

    /**
     * Negative button: opens the feedback dialog in rating mode (id 3) with its reason hint, logs
     * the click, and stores rate type 3 with the time.
     */
    static class NoThanksClickListener implements DialogInterface.OnClickListener {

        final Context context;
        final Bundle bundle;
        final String source;
        final FirebaseAnalytics analytics;

        NoThanksClickListener(Context context, Bundle bundle, String source, FirebaseAnalytics analytics) {
            this.context = context;
            this.bundle = bundle;
            this.source = source;
            this.analytics = analytics;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            showFeedbackDialog(context, 3);
            bundle.putString(context.getString(R.string.event_key_click), context.getString(R.string.source_dialog_click_no_thanks));
            bundle.putString(context.getString(R.string.event_key_source), source);
            analytics.logEvent(context.getString(R.string.event_rate_app), bundle);
            AppPreferencesManager.setRateType(context, 3);
            AppPreferencesManager.setRateTime(context, System.currentTimeMillis());
        }
    }

    /**
     * Neutral button: only logs the click and stores rate type 2 with the time; it opens nothing.
     */
    static class RemindLaterClickListener implements DialogInterface.OnClickListener {

        final Bundle bundle;
        final Context context;
        final String source;
        final FirebaseAnalytics analytics;

        RemindLaterClickListener(Bundle bundle, Context context, String source, FirebaseAnalytics analytics) {
            this.bundle = bundle;
            this.context = context;
            this.source = source;
            this.analytics = analytics;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            bundle.putString(context.getString(R.string.event_key_click), context.getString(R.string.source_dialog_click_remind_me_later));
            bundle.putString(context.getString(R.string.event_key_source), source);
            analytics.logEvent(context.getString(R.string.event_rate_app), bundle);
            AppPreferencesManager.setRateType(context, 2);
            AppPreferencesManager.setRateTime(context, System.currentTimeMillis());
        }
    }

    /**
     * Runs when the dialog is cancelled instead of answered by a button, such as by the back key
     * or a touch outside it. It logs that and stores rate type 4 with the time.
     */
    static class RateCancelListener implements DialogInterface.OnCancelListener {

        final Bundle bundle;
        final Context context;
        final String source;
        final FirebaseAnalytics analytics;

        RateCancelListener(Bundle bundle, Context context, String source, FirebaseAnalytics analytics) {
            this.bundle = bundle;
            this.context = context;
            this.source = source;
            this.analytics = analytics;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            bundle.putString(context.getString(R.string.event_key_click), context.getString(R.string.source_dialog_click_cancel));
            bundle.putString(context.getString(R.string.event_key_source), source);
            analytics.logEvent(context.getString(R.string.event_rate_app), bundle);
            AppPreferencesManager.setRateType(context, 4);
            AppPreferencesManager.setRateTime(context, System.currentTimeMillis());
        }
    }

    /**
     * Positive button of the feedback dialog. It puts the trimmed text, the getDeviceInfo string,
     * the time string and a user id into one map and adds it as a new document in the collection
     * chosen by showFeedbackDialog. The result toasts appear only once the asynchronous write
     * finishes.
     */
    static class FeedbackSendClickListener implements DialogInterface.OnClickListener {
        final Context context;
        final EditText input;
        final String collectionName;

        FeedbackSendClickListener(Context context, EditText input, String collectionName) {
            this.context = context;
            this.input = input;
            this.collectionName = collectionName;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The sending toast shows before the write starts, so the user sees it even when the
            // write later fails.
            Toast.makeText(context, context.getString(R.string.message_feedback_sending), Toast.LENGTH_SHORT).show();

            String inputString = input.getText().toString().trim();

            Map<String, Object> feedback = new HashMap<>();
            feedback.put(context.getString(R.string.field_name_content), inputString);
            feedback.put(context.getString(R.string.field_name_device), getDeviceInfo(context));
            feedback.put(context.getString(R.string.field_name_time), DateTimeUtils.getCurrentTimeString());

            FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

            // Signed-out users get a timestamp-based id instead of a uid
            String anonymousId = "__" + System.currentTimeMillis();
            String id = firebaseAuth.getCurrentUser() != null ? firebaseAuth.getCurrentUser().getUid() : anonymousId;
            feedback.put("uid", id);
            firebaseFirestore.collection(collectionName)
                    .add(feedback)
                    .addOnSuccessListener(new FeedbackSuccessListener(firebaseAnalytics))
                    .addOnFailureListener(new FeedbackFailureListener());

        }

        /**
         * Declared as an inner class so it can reach the enclosing listener's context for the
         * failure toast.
         */
        class FeedbackFailureListener implements OnFailureListener {

            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(context, context.getString(R.string.message_feedback_failed), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * When the document is stored, shows the sent toast and logs the send-feedback event with
         * no parameters.
         */
        class FeedbackSuccessListener implements OnSuccessListener<DocumentReference> {

            final FirebaseAnalytics analytics;

            FeedbackSuccessListener(FirebaseAnalytics analytics) {
                this.analytics = analytics;
            }

            @Override
            public void onSuccess(DocumentReference documentReference) {

                Toast.makeText(context, context.getString(R.string.message_feedback_sent), Toast.LENGTH_LONG).show();
                analytics.logEvent(context.getString(R.string.event_send_feedback), null);
            }
        }
    }

    /**
     * Empty handlers: a private-link write's success or failure has no effect.
     */
    static class PrivateLinkSuccessListener implements OnSuccessListener<DocumentReference> {

        @Override
        public void onSuccess(DocumentReference documentReference) {

        }
    }

    static class PrivateLinkFailureListener implements OnFailureListener {

        @Override
        public void onFailure(@NonNull Exception e) {

        }
    }

    /**
     * Negative-button handler with no action of its own; the dialog still closes, since an
     * AlertDialog dismisses itself after a button click.
     */
    static class DismissClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            //do nothing
        }
    }

    /**
     * Posted by showFeedbackDialog after the delay. It focuses the input, asks the input method
     * manager to show the keyboard for it, then disables the send button and attaches a watcher
     * that decides when to enable it again.
     */
    static class ShowKeyboardRunnable implements Runnable {

        final EditText input;
        final Context context;
        final AlertDialog dialog;

        ShowKeyboardRunnable(EditText input, Context context, AlertDialog dialog) {
            this.input = input;
            this.context = context;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, 0);
            final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Starts disabled because the field holds no text yet; the watcher only reacts to
            // later edits.
            okButton.setEnabled(false);
            input.addTextChangedListener(new SendButtonTextWatcher(okButton));
        }

        /**
         * Checks the trimmed text after each edit. The send button is enabled only for 1 to 511
         * characters, so whitespace alone (which trims to 0) or a 512-character message keeps it
         * disabled.
         */
        class SendButtonTextWatcher implements TextWatcher {
            final Button sendButton;

            SendButtonTextWatcher(Button okButton) {
                this.sendButton = okButton;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (sendButton != null) {
                    String inputString = input.getText().toString().trim();
                    if (inputString.length() < 512 && inputString.length() > 0)
                        sendButton.setEnabled(true);
                    else
                        sendButton.setEnabled(false);
                }
            }

        }
    }
}
