/*
 * Turns an Instagram link into a download and shows the saved media in a three-column grid, as the
 * home screen fragment. The link can be typed, pasted or found in the clipboard, and downloads
 * start through PostDownloader only once storage or media permission is held. When permission is
 * missing, the request code chosen (1003, 1004 or 1009) tells onRequestPermissionsResult which
 * download to start after the grant, and every one of them reads the shared sourceUrl field. The
 * grid is fed by AppLiveData observers: MediaItem lists on Android 10 and later, File lists before
 * that. A MediaStore content observer asks MediaFileUtils to refresh when images or videos change.
 * onResume posts a runnable that checks the clipboard and attaches a banner ad, and a premium flag
 * gates the in-place download switch and hides the ad container.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.BaseApplication;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.AccountTrayAdapter;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.DownloadsAdapter;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ClipboardUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PostDownloader;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ReorderCallback;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PermissionHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PurchaseChecker;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.widget.GridSpacingItemDecoration;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.widget.DelayedProgressBar;

import java.io.File;
import java.util.ArrayList;

/**
 * Must be hosted by MainActivity, because onCreateView and the permission handler cast
 * getActivity() to it to reach its billing client and its dynamic-link handling.
 */
public class HomeFragment extends Fragment {

    /**
     * Text box for the link. Every change to it, including setText from the clipboard check and
     * the clear button, goes through UrlTextWatcher and updates the clear button.
     */
    public EditText urlInput;
    /**
     * Built in onCreateView over downloadItems or savedFiles, depending on the Android version.
     * refreshDownloadList hands it the current list again because the observers replace the list
     * objects.
     */
    private DownloadsAdapter downloadsAdapter;
    private AccountTrayAdapter accountsAdapter;

    private View downloadButton;
    private View visitButton;
    private ImageView clearButton;

    /**
     * Sample-post card. It is visible only when demoVisible is true and the current downloads list
     * is empty (see setDemoState and refreshDownloadList).
     */
    public View demoDownloadsLayout;

    public RecyclerView downloadsRecyclerView;

    public Context context;
    /**
     * Taken from MainActivity in onCreateView and passed to PurchaseChecker each time the in-place
     * switch changes.
     */
    public BillingClient billingClient;

    public SwitchMaterial inSituDownloadSwitch;
    private View inSituDownloadLayout;
    private View inBrowserDownloadLayout;
    /**
     * Read from preferences in onCreateView and onResume, and overwritten by the purchase check in
     * InSituCheckedListener. onResume uses it to show or hide the ad container.
     */
    public boolean premiumUser;

    /**
     * Last link chosen for download, set by the clipboard check, the download button or the demo
     * card. The permission result handlers download whatever it holds when the grant arrives, so
     * any assignment before then changes what gets downloaded.
     */
    public String sourceUrl;
    /**
     * Replaced only by setDemoState, and only with a non-empty value. DemoDownloadClickListener
     * downloads it directly, or copies it into sourceUrl before asking for permission.
     */
    public String demoUrl;
    private ViewGroup rootView;
    public ViewGroup adContainer;

    public DelayedProgressBar progressBar;
    public AppBarLayout appBarLayout;

    /**
     * Created and registered in each onCreateView, and unregistered in onDestroyView, so one
     * instance is active per view.
     */
    private ContentObserver mediaObserver;

    public FirebaseAnalytics analytics;


    /**
     * Used only before Android 10. It starts empty, and FilesObserver then replaces the reference
     * with each list AppLiveData publishes.
     */
    public ArrayList<File> savedFiles = new ArrayList<>();
    /**
     * Used only on Android 10 and later. It starts empty, and DownloadItemsObserver then replaces
     * the reference with each published list.
     */
    public ArrayList<MediaItem> downloadItems = new ArrayList<>();

    /**
     * Text of the input just before each edit, captured in UrlTextWatcher.beforeTextChanged.
     */
    public String previousUrlText;
    /**
     * When false, the next ResumeRunnable skips the clipboard check once and then resets it to
     * true.
     */
    public boolean updateOnResume = true;
    /**
     * Whether the demo card may be shown. It is stored by setDemoState and read by
     * refreshDownloadList.
     */
    public boolean demoVisible = false;


    /**
     * Looks up a view inside the inflated layout, so it only works once onCreateView has set
     * rootView. The generic return lets callers assign to any View subtype without a cast; a wrong
     * type fails with ClassCastException at the assignment.
     */
    private <T extends View> T findView(@IdRes int id) {
        return rootView.findViewById(id);
    }

    // Offers (or starts, with auto download on) a download of an Instagram link found in the clipboard
    public void checkAutoDownload() {
        // Without clipboard text nothing happens. The clipboard is read twice: once for the null
        // test and once for the link search.
        if (ClipboardUtils.getClipboardText(context) != null) {
            sourceUrl = InstagramUtils.findValidInstagramUrl(ClipboardUtils.getClipboardText(context));
            // Only text containing a valid Instagram link goes further, and only while the
            // fragment is attached, because the resource and preference reads below need the
            // activity.
            if (sourceUrl != null) {
                int maxSnackBarCount, snackBarCount;
                // Time the stored copied link was first seen. It is read before the !equals branch
                // below can overwrite it, and it is only used when the link matches.
                long snackBarShownTime = AppPreferencesManager.getCopyTime(context);
                if (getActivity() != null) {
                    maxSnackBarCount = getActivity().getResources().getInteger(R.integer.max_snack_bar_count);
                    String formattedUrl = InstagramUtils.getFormattedUrl(sourceUrl, context);
                    // Compares the link in its getFormattedUrl form, the same form setCopiedLink
                    // stores below, so later checks of one copied link take the equals branch.
                    boolean equals = formattedUrl.equals(AppPreferencesManager.getCopiedLink(context));
                    if (equals) {
                        // For a link already seen, the prompt stops once the count reaches the
                        // maximum or 600000 ms (10 minutes) after the link was first copied.
                        // Example with a maximum of 3: successive resumes show the link with
                        // counts 0, 1 and 2, raising it to 3, and the fourth resume returns here.
                        if (AppPreferencesManager.getSnackbarCount(context) >= maxSnackBarCount) {
                            return;
                        }
                        // A stored time of 0 skips the age test, so such a link is limited by the
                        // count alone.
                        if (snackBarShownTime != 0) {
                            if (System.currentTimeMillis() - snackBarShownTime >= 600000) {
                                return;
                            }
                        }
                    }
                    // A new link restarts the window: its time, formatted value and a zero count
                    // are stored, and the checks above apply to it from the next call.
                    if (!equals) {
                        AppPreferencesManager.setCopyTime(context, System.currentTimeMillis());
                        AppPreferencesManager.setCopiedLink(context, formattedUrl);
                        AppPreferencesManager.setSnackbarCount(context, 0);
                    }
                    // With auto download off, the link is offered in a 4000 ms snackbar anchored
                    // to snackbarAnchorView, whose action is SnackBarDownloadListener.
                    if (!AppPreferencesManager.isCopyAutoDownload(getActivity())) {
                        Snackbar snackbar = Snackbar.make(
                                getActivity().findViewById(R.id.container),
                                sourceUrl,
                                4000);
                        snackbar.setAction(
                                getString(R.string.snackbar_action_download),
                                new SnackBarDownloadListener(maxSnackBarCount));
                        snackbar.setAnchorView(findView(R.id.snackbarAnchorView));
                        snackbar.show();
                    } else {
                        // With auto download on, the download starts at once, or after a grant for
                        // code 1009, which onRequestPermissionsResult turns into the same
                        // clipboard auto-download source label.
                        if (PermissionHelper.isPermissionMissing(context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Android 13 and later asks for the video and image media permissions;
                            // earlier versions ask for PermissionHelper.STORAGE_PERMISSIONS.
                            requestPermissions((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                                            PermissionHelper.STORAGE_PERMISSIONS,
                                    1009);
                        } else {
                            if (sourceUrl != null) {
                                new PostDownloader(sourceUrl, getActivity(), getString(R.string.download_source_copy_auto_download), true).start();
                                // Setting the count to the maximum stops any further prompt or
                                // auto download for this link. The increment below is then
                                // skipped, because the count is no longer below the maximum.
                                AppPreferencesManager.setSnackbarCount(context, maxSnackBarCount);
                            }
                        }
                    }
                    // Counts this showing. It only increments while below the maximum, so this
                    // step never pushes the count past it.
                    snackBarCount = AppPreferencesManager.getSnackbarCount(context);
                    if (snackBarCount < maxSnackBarCount) {
                        AppPreferencesManager.setSnackbarCount(context, snackBarCount + 1);
                    }
                    // Puts the link in the input, which also shows the clear button through
                    // UrlTextWatcher.
                    urlInput.setText(sourceUrl);
                }
            }
        }
    }

    /**
     * Flipping the switch fires InSituCheckedListener, so the purchase check and the preference
     * update happen there, not here.
     */
    public void toggleInSituDownload(View view) {
        inSituDownloadSwitch.setChecked(!inSituDownloadSwitch.isChecked());
    }

    /**
     * Opens BrowserActivity at the Instagram home URL from resources, tagged with the in-browser
     * home source string.
     */
    public void openInstagramBrowser(View view) {
        getActivity().startActivity(
                new Intent(context, BrowserActivity.class)
                        .putExtra("url", getString(R.string.instagram_home_canonical_url))
                        .putExtra("source", getString(R.string.source_in_browser_download_home)));
    }

    /**
     * Called from UrlTextWatcher on every edit. The clear button is the only thing kept in step
     * with the text.
     */
    public void onUrlTextChanged(String stringUrl) {
        updateClearButton(stringUrl);
    }

    /**
     * Empty text hides the clear button as GONE, so it takes no space; any other text shows it.
     */
    private void updateClearButton(String url) {
        if (url.isEmpty()) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the list by Android version, the same way the adapter was built in onCreateView, so
     * the emptiness test and the adapter data come from one list.
     */
    public void refreshDownloadList() {
        boolean empty;
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            empty = downloadItems.isEmpty();
        } else {
            empty = savedFiles.isEmpty();
        }
        if (empty) {
            // With nothing saved, the grid is made INVISIBLE rather than GONE, so it keeps its
            // space. The app bar is expanded without animation.
            downloadsRecyclerView.setVisibility(View.INVISIBLE);
            downloadsRecyclerView.scrollToPosition(0);
            appBarLayout.setExpanded(true, false);
            // The demo card appears only for an empty list and only when setDemoState allowed it.
            if (demoVisible) {
                demoDownloadsLayout.setVisibility(View.VISIBLE);
            } else {
                demoDownloadsLayout.setVisibility(View.GONE);
            }
        } else {
            downloadsRecyclerView.setVisibility(View.VISIBLE);
            // Each refresh returns the grid to its first item.
            downloadsRecyclerView.scrollToPosition(0);
            demoDownloadsLayout.setVisibility(View.GONE);
        }

        // The adapter is given the list again because the observers swap in new list objects.
        // notifyDataSetChanged then rebinds every cell.
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            downloadsAdapter.setMediaItems(downloadItems);
        } else {
            downloadsAdapter.setFiles(savedFiles);
        }
        downloadsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are dropped before the request code is looked at.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Results for code 1120 carry the opened item's position and source label. The grid
        // scrolls back only when the source is the home screen's label.
        if (requestCode == 1120) {
            // A missing position extra gives 0, the first item.
            int position = data.getIntExtra("position", 0);
            String scrollTo = data.getStringExtra("source");
            if (scrollTo != null) {
                if (scrollTo.equals(getString(R.string.downloading_source_home))) {
                    // Posted to the grid with a 300 ms delay instead of scrolling here, so the
                    // scroll runs after this callback has returned.
                    downloadsRecyclerView.postDelayed(new ScrollToPositionRunnable(position), 300);
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Cached before super.onCreate. getContext already returns the host, because attachment
        // happens before onCreate.
        context = getContext();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

        analytics = FirebaseAnalytics.getInstance(context);
        // Logs one home-screen event each time the view is created, so recreating the view logs
        // again.
        analytics.logEvent(getActivity().getString(R.string.event_home_fragment), null);

        appBarLayout = findView(R.id.appBarLayout);

        urlInput = findView(R.id.etInput);
        downloadButton = findView(R.id.btnDownload);
        visitButton = findView(R.id.btnVisit);
        clearButton = findView(R.id.ivClear);
        // Hidden at start, because the input begins empty and only UrlTextWatcher shows the button
        // later.
        clearButton.setVisibility(View.GONE);

        progressBar = findView(R.id.progressBar);

        urlInput.addTextChangedListener(new UrlTextWatcher());
        downloadButton.setOnClickListener(new DownloadClickListener());
        visitButton.setOnClickListener(new VisitClickListener());
        clearButton.setOnClickListener(new ClearClickListener());

        downloadsRecyclerView = findView(R.id.rvDownloads);
        // Three columns, with GridSpacingItemDecoration given the same count so the spacing
        // matches the columns.
        downloadsRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        downloadsRecyclerView.addItemDecoration(new GridSpacingItemDecoration(3));

        // Android 10 and later lists MediaItem entries and earlier versions list File entries; the
        // unused list argument is passed as null. refreshDownloadList keeps to the same choice.
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            downloadsAdapter = new DownloadsAdapter(this, getString(R.string.source_home),
                    null, downloadItems, 0, null);
        } else {
            downloadsAdapter = new DownloadsAdapter(this, getString(R.string.source_home),
                    savedFiles, null, 0, null);
        }
        downloadsRecyclerView.setAdapter(downloadsAdapter);

        accountsAdapter = new AccountTrayAdapter(getActivity(), true);
        RecyclerView accountsTray = findView(R.id.rvAccounts);
        accountsTray.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // ItemTouchHelper applies ReorderCallback's drag and swipe rules to the horizontal account
        // tray.
        ItemTouchHelper helper = new ItemTouchHelper(new ReorderCallback(accountsAdapter, getActivity()));
        helper.attachToRecyclerView(accountsTray);
        accountsTray.setAdapter(accountsAdapter);

        demoDownloadsLayout = findView(R.id.layoutDemoDownloads);
        findView(R.id.layoutDownloadDemoPost).setOnClickListener(new DemoDownloadClickListener());

        premiumUser = AppPreferencesManager.isPs(getActivity());
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        billingClient = ((MainActivity) getActivity()).billingClient;

        inSituDownloadSwitch = findView(R.id.inSituDownloadSwitch);
        inSituDownloadLayout = findView(R.id.layoutInSituDownload);
        inBrowserDownloadLayout = findView(R.id.layoutInBrowserDownload);

        // The saved state is applied before the change listener is attached, so restoring it does
        // not run the purchase check or open the upgrade screen.
        inSituDownloadSwitch.setChecked(AppPreferencesManager.isInSituDownload(context));

        inSituDownloadSwitch.setOnCheckedChangeListener(new InSituCheckedListener());
        inSituDownloadLayout.setOnClickListener(new InSituToggleClickListener(this));
        // These observers use this fragment's view as their lifecycle owner, so they are removed
        // with the view and each onCreateView adds one set.
        AppLiveData.getInSituDownload().observe(getViewLifecycleOwner(), new InSituSettingObserver());

        inBrowserDownloadLayout.setOnClickListener(new OpenInstagramBrowserClickListener(this));

        // Loading state 11 shows the progress bar. The list observer registered below, chosen by
        // Android version, hides the bar and refreshes the grid.
        AppLiveData.getLoadingState().observe(getViewLifecycleOwner(), new ProgressStateObserver());
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            AppLiveData.getPosts().observe(getViewLifecycleOwner(), new DownloadItemsObserver());
        } else {
            AppLiveData.getFiles().observe(getViewLifecycleOwner(), new FilesObserver());
        }

        // At startup only WRITE_EXTERNAL_STORAGE is requested, under code 1002. Granting it runs
        // the same refresh and dynamic-link handling as the else branch.
        if (PermissionHelper.isPermissionMissing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1002);
        } else {
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                // With permission already held, the saved media is refreshed and any dynamic link
                // in the activity's launch intent is handled.
                MediaFileUtils.handleRefresh(getActivity(), true);
            } else {
                MediaFileUtils.handleRefresh(getActivity(), true);
            }
            ((MainActivity) getActivity()).handleDynamicLink(getActivity().getIntent());
        }

        // Applied after the list observers are attached. If no list has arrived yet it counts as
        // empty, so the card may show until refreshDownloadList reconsiders it.
        setDemoState(AppPreferencesManager.isShowDemoDownloads(getActivity()), AppPreferencesManager.getDemoPostUrl(getActivity()));

        // Only looked up here. onResume sets its visibility and ResumeRunnable attaches the banner
        // to it.
        adContainer = findView(R.id.adContainerView);

        // One observer watches both the image and video collections, including descendant URIs. It
        // is unregistered in onDestroyView.
        mediaObserver = new MediaStoreObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        getActivity().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each request code names the action waiting on the permission. 1002 only refreshes the saved
     * media and handles a dynamic link; 1003 (download button, demo card), 1004 (snackbar action)
     * and 1009 (clipboard auto download) also download sourceUrl with their own source label. Only
     * the first result is read, so on Android 13 and later, where video and image are asked
     * together, the video grant decides. A denial shows a dialog whose listener asks again under
     * the same code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1002:
                // grantResults is empty when the request is interrupted. The length test keeps
                // grantResults[0] from throwing, and such a result does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        MediaFileUtils.handleRefresh(getActivity(), true);
                    } else {
                        MediaFileUtils.handleRefresh(getActivity(), true);
                    }
                    ((MainActivity) getActivity()).handleDynamicLink(getActivity().getIntent());
                } else {
                    // Only an explicit denial leads to the explanation dialog. Its listener asks
                    // again under 1002.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        PermissionHelper.showPermissionDialog(
                                getActivity(),
                                getString(R.string.message_turn_on_storage_permission_to_download_videos_photos),
                                new StoragePermissionDialogListener());
                    }
                }
                break;
            case 1003:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        MediaFileUtils.handleRefresh(getActivity(), true);
                    } else {
                        MediaFileUtils.handleRefresh(getActivity(), true);
                    }
                    // Downloads whatever sourceUrl holds when the result arrives, which is the
                    // value last set by a download click, a demo post click or a clipboard check.
                    if (sourceUrl != null) {
                        new PostDownloader(sourceUrl, getActivity(), getString(R.string.download_source_main_button), true).start();
                    }
                } else {
                    // A denial here leads to a dialog whose listener asks again under 1003, so a
                    // later grant still downloads sourceUrl.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        PermissionHelper.showPermissionDialog(
                                getActivity(),
                                getString(R.string.message_turn_on_storage_permission_to_download_videos_photos),
                                new MainPermissionDialogListener());
                    }
                }
                break;
            case 1004:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        MediaFileUtils.handleRefresh(getActivity(), true);
                    } else {
                        MediaFileUtils.handleRefresh(getActivity(), true);
                    }
                    // Same flow as 1003, but labelled as a snackbar download.
                    if (sourceUrl != null) {
                        new PostDownloader(sourceUrl, getActivity(), getString(R.string.download_source_snack_bar_button), true).start();
                    }
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        PermissionHelper.showPermissionDialog(
                                getActivity(),
                                getString(R.string.message_turn_on_storage_permission_to_download_videos_photos),
                                new SnackBarPermissionDialogListener());
                    }
                }
                break;
            case 1009:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        MediaFileUtils.handleRefresh(getActivity(), true);
                    } else {
                        MediaFileUtils.handleRefresh(getActivity(), true);
                    }
                    // Labelled as a clipboard auto download, the same source string
                    // checkAutoDownload uses when permission is already held.
                    if (sourceUrl != null) {
                        new PostDownloader(sourceUrl, getActivity(), getString(R.string.download_source_copy_auto_download), true).start();
                    }
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        PermissionHelper.showPermissionDialog(
                                getActivity(),
                                getString(R.string.message_turn_on_storage_permission_to_download_videos_photos),
                                new AutoDownloadPermissionDialogListener());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The clipboard check and the ad attachment are posted to the view's queue and run after
        // onResume returns, not inside it.
        getView().post(new ResumeRunnable());
        // Premium status is read again on each resume, so a change made elsewhere shows up in the
        // ad container on return.
        premiumUser = AppPreferencesManager.isPs(getActivity());
        adContainer.setVisibility(premiumUser ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // If the activity is already gone, nothing is unregistered.
        if (getActivity() != null) {
            if (mediaObserver != null) getActivity().getContentResolver().unregisterContentObserver(mediaObserver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * An empty demoUrl changes nothing and keeps the previous flag and URL; demoUrl must not be
     * null, since isEmpty is called on it. The card shows only for demoVisible true and an empty
     * list. Example: (true, a URL) with one saved item leaves it GONE, and refreshDownloadList
     * shows it once the list becomes empty.
     */
    public void setDemoState(boolean demoVisible, String demoUrl) {
        if (!demoUrl.isEmpty()) {
            this.demoVisible = demoVisible;
            boolean empty;

            if (AppFeedbackHelper.isAndroid10OrLater()) {
                empty = downloadItems.isEmpty();
            } else {
                empty = savedFiles.isEmpty();
            }

            demoDownloadsLayout.setVisibility(demoVisible && empty ? View.VISIBLE : View.GONE);
            this.demoUrl = demoUrl;
        }
    }

    class UrlTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // Runs before onTextChanged for the same edit, so previousUrlText holds the text as it
            // was before that edit.
            previousUrlText = charSequence.toString();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            onUrlTextChanged(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    class ClearClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clearing goes through setText, so the watcher also hides the clear button.
            urlInput.setText("");
        }
    }

    class VisitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String input = urlInput.getText().toString();
            // findDomainUrl decides what can be opened. A null or empty result means there is no
            // usable link, and only a toast is shown.
            String domainUrl = InstagramUtils.findDomainUrl(input);
            if (domainUrl != null && !domainUrl.isEmpty()) {
                InstagramUtils.openInBrowser(domainUrl, getString(R.string.source_visit_button_home), getActivity());
            } else {
                Toast.makeText(context, context.getString(R.string.message_paste_a_valid_instagram_link),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    class DownloadClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String input = urlInput.getText().toString();
            // The input is reduced to an Instagram link by extractInstagramUrl (third argument
            // false). A null result means the click does nothing at all.
            sourceUrl = InstagramUtils.extractInstagramUrl(input, context, false);
            if (sourceUrl != null) {
                if (PermissionHelper.isPermissionMissing(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Missing permission defers the download to the 1003 grant, which reads the
                    // sourceUrl just set.
                    requestPermissions(
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                                    PermissionHelper.STORAGE_PERMISSIONS,
                            1003);
                } else {
                    new PostDownloader(sourceUrl, getActivity(), getString(R.string.download_source_main_button), true).start();
                }
                // Runs whether or not permission was held. If the typed link is the one last
                // copied, its count is set to the maximum so checkAutoDownload stops offering it.
                String formattedUrl = InstagramUtils.getFormattedUrl(sourceUrl, context);
                if (formattedUrl.equals(AppPreferencesManager.getCopiedLink(context))) {
                    AppPreferencesManager.setSnackbarCount(context, getActivity().getResources().getInteger(R.integer.max_snack_bar_count));
                }
            }
        }
    }

    class SnackBarDownloadListener implements View.OnClickListener {
        /**
         * Maximum prompt count handed over by checkAutoDownload, so the click can close out the
         * link without reading resources again.
         */
        final int maxSnackBarCount;

        SnackBarDownloadListener(int maxSnackBarCount) {
            this.maxSnackBarCount = maxSnackBarCount;
        }

        @Override
        public void onClick(View v) {
            // The count goes to the maximum first, so the copied link is not offered again even if
            // permission is then refused.
            AppPreferencesManager.setSnackbarCount(context, maxSnackBarCount);
            if (PermissionHelper.isPermissionMissing(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The 1004 grant downloads sourceUrl with the snackbar source label.
                requestPermissions(
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                                PermissionHelper.STORAGE_PERMISSIONS,
                        1004);
            } else {
                if (sourceUrl != null) {
                    new PostDownloader(sourceUrl, getActivity(), getString(R.string.download_source_snack_bar_button), true).start();
                }
            }
        }
    }

    class InSituCheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Status 1 is the only value treated as premium, and premiumUser is overwritten here
            // as well as in onResume.
            int status = PurchaseChecker.checkPurchases(billingClient, context);
            premiumUser = (status == 1);
            if (premiumUser) {
                // Premium users have the choice stored in both directions.
                AppPreferencesManager.setInSituDownload(context, isChecked);
                // Publishes to getInSituDownload; InSituSettingObserver then reads the stored value back.
                AppLiveData.getInSituDownload().setValue(isChecked);
            } else {
                // A non-premium attempt to turn it on is undone. setChecked(false) fires this
                // listener again with false, which takes the branch below and stores false, and
                // then the upgrade screen opens.
                if (isChecked) {
                    inSituDownloadSwitch.setChecked(false);
                    AppFeedbackHelper.openUpgrade(getString(R.string.upgrade_source_auto_download_home), (MainActivity) getActivity());
                } else {
                    // Turning it off is stored for anyone, but in this branch nothing is published
                    // to AppLiveData.
                    AppPreferencesManager.setInSituDownload(context, isChecked);
                }
            }
        }
    }

    class DemoDownloadClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (PermissionHelper.isPermissionMissing(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The grant (code 1003) downloads sourceUrl, so it must hold the demo post.
                sourceUrl = demoUrl;
                requestPermissions(
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                                PermissionHelper.STORAGE_PERMISSIONS,
                        1003);
            } else {
                if (getActivity() != null) {
                    // A null or empty demo URL does nothing, and a detached fragment does nothing
                    // either.
                    if (demoUrl != null && !demoUrl.isEmpty()) {
                        new PostDownloader(demoUrl, getActivity(), getString(R.string.download_source_demo_post), true).start();
                    }
                }
            }
        }
    }

    class InSituSettingObserver implements Observer<Boolean> {

        @Override
        public void onChanged(Boolean inSitu) {
            // Ignores the published value and reads the stored setting instead. setChecked only
            // fires InSituCheckedListener when the state actually changes, so echoing the switch's
            // own change does not loop.
            inSituDownloadSwitch.setChecked(AppPreferencesManager.isInSituDownload(context));
        }
    }

    class ProgressStateObserver implements Observer<Integer> {

        @Override
        public void onChanged(Integer progress) {
            // Only 11 shows the bar; any other value is ignored here. The list observers hide the
            // bar when data arrives.
            switch (progress) {
                case 11:
                    progressBar.show();
                    break;
            }
        }
    }

    class DownloadItemsObserver implements Observer<ArrayList<MediaItem>> {

        @Override
        public void onChanged(ArrayList<MediaItem> items) {
            // Keeps the published list itself, not a copy, then hides the bar and redraws the
            // grid.
            downloadItems = items;
            progressBar.hide();
            refreshDownloadList();
        }
    }

    class FilesObserver implements Observer<ArrayList<File>> {

        @Override
        public void onChanged(ArrayList<File> files) {
            // Same as DownloadItemsObserver, for the File list used before Android 10.
            savedFiles = files;
            progressBar.hide();
            refreshDownloadList();
        }
    }

    /**
     * Watches the image and video collections. It is constructed with a Handler made on the main
     * thread in onCreateView, so onChange runs there and can request permissions.
     */
    class MediaStoreObserver extends ContentObserver {

        MediaStoreObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Any change under those collections triggers a refresh with false, unlike the true
            // passed at startup and after grants. With permission missing, it asks again under
            // 1002 instead.
            if (PermissionHelper.isPermissionMissing(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                                PermissionHelper.STORAGE_PERMISSIONS,
                        1002);
            } else {
                MediaFileUtils.handleRefresh(getActivity(), false);
            }
        }
    }

    /**
     * Each dialog listener below asks again under the code of the denied request, so a grant
     * resumes the same action. Each also logs the same turn-on-permissions analytics event.
     */
    class StoragePermissionDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            requestPermissions((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                            PermissionHelper.STORAGE_PERMISSIONS,
                    1002);
            analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
        }
    }

    class MainPermissionDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Re-asks under 1003, so the grant still downloads the pending sourceUrl.
            requestPermissions((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                            PermissionHelper.STORAGE_PERMISSIONS,
                    1003);
            analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
        }
    }

    class SnackBarPermissionDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Re-asks under 1004, the snackbar download code.
            requestPermissions((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                            PermissionHelper.STORAGE_PERMISSIONS,
                    1004);
            analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
        }
    }

    class AutoDownloadPermissionDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Re-asks under 1009, the clipboard auto-download code.
            requestPermissions((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} :
                            PermissionHelper.STORAGE_PERMISSIONS,
                    1009);
            analytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
        }
    }

    class ScrollToPositionRunnable implements Runnable {
        final int position;

        ScrollToPositionRunnable(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            // Smooth scroll to the position returned with a 1120 result.
            AppFeedbackHelper.scrollToPositionSmoothly(downloadsRecyclerView, position);
        }
    }

    class ResumeRunnable implements Runnable {

        @Override
        public void run() {
            // Drops the input's focus on each resume.
            if (urlInput.isFocused()) {
                urlInput.clearFocus();
            }
            // The clipboard check runs on every resume unless updateOnResume was set false
            // beforehand, which skips only this one.
            if (updateOnResume) {
                checkAutoDownload();
            }
            updateOnResume = true;
            // Attaches the banner whatever the premium state. The container's visibility, set in
            // onResume, decides whether it is seen.
            if (getActivity() != null) {
                ((BaseApplication) getActivity().getApplication()).attachBannerAd(adContainer);
            }
        }
    }

}
