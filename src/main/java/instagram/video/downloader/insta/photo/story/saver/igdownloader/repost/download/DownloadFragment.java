/*
 * Shows a grid of downloaded photos and videos, limited by an integer list type and, when an
 * account is given, to that account's downloads. Lists come from shared LiveData: MediaItem
 * entries on Android 10 and later, File entries before that. Each emitted list is filtered on a
 * new background thread, first by username prefix and then by list type. The result is stored in a
 * field, and a main-thread post calls refreshList to rebind the adapter. A loading state of 11
 * shows the progress bar until the next published list hides it, while a media store observer and
 * the 1002 permission flow either trigger a refresh or ask for storage access again.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.InstaUrl;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.DownloadsAdapter;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PermissionHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.widget.GridSpacingItemDecoration;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.widget.DelayedProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Built through newInstance, so the list type and account travel as fragment arguments and are
 * read back in onCreate.
 */
public class DownloadFragment extends Fragment {
    private ContentObserver mContentObserver;
    /**
     * Null means downloads from every account. When set, the lists are narrowed by its username,
     * and the padding, adapter source string and empty-state text all change.
     */
    public Account mAccount;
    private DownloadsAdapter mAdapter;
    /**
     * Taken from getContext in onCreate, then used for analytics, permission checks and the grid
     * layout managers.
     */
    public Context mContext;
    public View mEmptyLayout;
    private TextView mInfoText;
    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * 0 shows everything, 1 videos, 2 photos, and 3 to 7 the kinds TYPE_POST, TYPE_STORY,
     * TYPE_REEL, TYPE_TV and TYPE_HIGHLIGHT. The value also picks the column count and item
     * decoration in onCreateView.
     */
    public int mFileListType = 0;
    /**
     * Only one of these two lists is used on a given Android version. The filter threads replace
     * the whole reference rather than changing the contents.
     */
    public ArrayList<MediaItem> mMediaFiles = new ArrayList<>();
    public ArrayList<File> mFiles = new ArrayList<>();
    public DelayedProgressBar mProgressBar;
    public RecyclerView mRecyclerView;

    /**
     * Account must be Parcelable to go into the arguments bundle. The keys "fileListType" and
     * "account" must match the ones read in onCreate.
     */
    public static DownloadFragment newInstance(int type, Account account) {
        DownloadFragment fragment = new DownloadFragment();
        Bundle args = new Bundle();
        args.putInt("fileListType", type);
        args.putParcelable("account", account);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Touches views, so it must run on the main thread. The filter threads reach it only through a
     * main-looper post.
     */
    public void refreshList() {
        // Emptiness is read from whichever list this Android version fills.
        boolean empty = AppFeedbackHelper.isAndroid10OrLater() ? this.mMediaFiles.isEmpty() : this.mFiles.isEmpty();
        this.mEmptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            this.mAdapter.setMediaItems(this.mMediaFiles);
        } else {
            this.mAdapter.setFiles(this.mFiles);
        }
        // A full rebind is used because the field may now point to a different list object with no
        // item-level diff.
        this.mAdapter.notifyDataSetChanged();
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This only handles RESULT_OK for request code 1120.
        if (resultCode == Activity.RESULT_OK && requestCode == 1120) {
            // Falls back to position 0 when the extra is missing.
            int position = data.getIntExtra("position", 0);
            String source = data.getStringExtra("source");
            // No scroll happens when the result has no source or when it came from the home
            // source. Any other source scrolls back to the returned position.
            if (source == null || source.equals(getString(R.string.downloading_source_home))) {
                return;
            }
            // Posting on the recycler view runs the scroll on the UI thread 300 ms later.
            this.mRecyclerView.postDelayed(new ScrollToPositionRunnable(position), 300L);
        }
    }

    /**
     * Holds the target position so the delayed post in onActivityResult can hand it to the scroll
     * helper.
     */
    class ScrollToPositionRunnable implements Runnable {
        final int position;

        ScrollToPositionRunnable(int pos) {
            this.position = pos;
        }

        @Override // java.lang.Runnable
        public void run() {
            AppFeedbackHelper.scrollToPositionSmoothly(DownloadFragment.this.mRecyclerView, this.position);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        // The context is captured here, before onCreateView, so the analytics and grid setup there
        // can use it.
        this.mContext = getContext();
        super.onCreate(savedInstanceState);
        // Without arguments, the fragment keeps type 0 and a null account, which gives all
        // downloads in a four-column grid.
        if (getArguments() != null) {
            this.mFileListType = getArguments().getInt("fileListType");
            this.mAccount = getArguments().getParcelable("account");
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_downloads, container, false);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.mContext);
        this.mEmptyLayout = rootView.findViewById(R.id.noPhotosOrVideosLayout);
        this.mProgressBar = rootView.findViewById(R.id.progressBar);
        if (this.mAccount != null) {
            // With an account, the same bottom padding from the dimension resource goes on both
            // the empty layout and the progress bar.
            this.mEmptyLayout.setPadding(this.mEmptyLayout.getPaddingLeft(), this.mEmptyLayout.getPaddingTop(), this.mEmptyLayout.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.account_downloads_empty_layout_bottom_padding));
            this.mProgressBar.setPadding(this.mProgressBar.getPaddingLeft(), this.mProgressBar.getPaddingTop(), this.mProgressBar.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.account_downloads_empty_layout_bottom_padding));
        }
        this.mInfoText = rootView.findViewById(R.id.tvInfo);
        // These defaults cover type 0 without an account. The source string is not shown on screen
        // here; it is passed to the adapter.
        String info = getString(R.string.text_no_downloads_found);
        String source = getString(R.string.source_downloads_all);
        // Only types 1 and 2 get their own text. Types 3 to 7 fall through to the final branch, so
        // with an account they use the account-wide source, and without one they keep the
        // defaults. For example, type 4 with an account shows "no downloads found" with
        // source_account_downloads_all.
        if (this.mFileListType == 1) {
            info = getString(R.string.text_no_downloaded_videos);
            source = getString(R.string.source_downloads_videos);
            if (this.mAccount != null) {
                info = getString(R.string.text_no_downloaded_videos);
                source = getString(R.string.source_account_downloads_videos);
            }
        } else if (this.mFileListType == 2) {
            info = getString(R.string.text_no_downloaded_photos);
            source = getString(R.string.source_downloads_photos);
            if (this.mAccount != null) {
                info = getString(R.string.text_no_downloaded_photos);
                source = getString(R.string.source_account_downloads_photos);
            }
        } else if (this.mAccount != null) {
            info = getString(R.string.text_no_downloads_found);
            source = getString(R.string.source_account_downloads_all);
        }
        this.mInfoText.setText(info);
        // An account whose exists field equals 2 replaces whatever empty-state text was chosen
        // above with the user-not-found message.
        if (this.mAccount != null && this.mAccount.exists == 2) {
            this.mInfoText.setText(getString(R.string.text_user_not_found));
        }
        this.mRecyclerView = rootView.findViewById(R.id.rvDownloads);
        // Types 4 and 7 use three columns with 18-pixel edges, type 0 uses four columns, type 6
        // uses two, and type 3 uses three with tight spacing. Types 1, 2, 5 and any other value
        // fall to the last branch with GridSpacingItemDecoration.
        if ((this.mFileListType == 4) || this.mFileListType == 7) {
            this.mRecyclerView.setLayoutManager(new GridLayoutManager(this.mContext, 3));
            this.mRecyclerView.addItemDecoration(new ThreeColumnItemDecoration());
        } else if (this.mFileListType == 0) {
            this.mRecyclerView.setLayoutManager(new GridLayoutManager(this.mContext, 4));
            this.mRecyclerView.addItemDecoration(new FourColumnItemDecoration());
        } else if (this.mFileListType == 6) {
            this.mRecyclerView.setLayoutManager(new GridLayoutManager(this.mContext, 2));
            this.mRecyclerView.addItemDecoration(new TwoColumnItemDecoration());
        } else {
            if (this.mFileListType == 3) {
                this.mRecyclerView.setLayoutManager(new GridLayoutManager(this.mContext, 3));
                this.mRecyclerView.addItemDecoration(new ThreeColumnSpacingItemDecoration());
            } else {
                this.mRecyclerView.setLayoutManager(new GridLayoutManager(this.mContext, 3));
                this.mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(3));
            }
        }
        // The adapter receives exactly one non-null list, matching the LiveData source observed
        // below.
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            this.mAdapter = new DownloadsAdapter(this, source, null, this.mMediaFiles, this.mFileListType, this.mAccount);
        } else {
            this.mAdapter = new DownloadsAdapter(this, source, this.mFiles, null, this.mFileListType, this.mAccount);
        }
        this.mRecyclerView.setAdapter(this.mAdapter);
        // These observers are tied to this fragment's view and are removed when it is destroyed.
        AppLiveData.getLoadingState().observe(getViewLifecycleOwner(), new ProgressStateObserver());
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            // Android 10 and later use the MediaItem list from getPosts; earlier versions use the
            // File list from getFiles. refreshList and the adapter follow the same split.
            AppLiveData.getPosts().observe(getViewLifecycleOwner(), new MediaListObserver());
        } else {
            AppLiveData.getFiles().observe(getViewLifecycleOwner(), new FileListObserver());
        }
        if (PermissionHelper.isPermissionMissing(this.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the helper reports true for this check, storage access is requested. From API
            // 33 the request is for READ_MEDIA_VIDEO and READ_MEDIA_IMAGES; below that it is for
            // WRITE_EXTERNAL_STORAGE. Request code 1002 must match onRequestPermissionsResult.
            requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        }
        // Watch the media store so the list follows changes to images and videos
        this.mContentObserver = new MediaStoreObserver(new Handler());
        // Passing true for notifyForDescendants means changes to individual image or video URIs
        // under these collections also reach the observer.
        getActivity().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this.mContentObserver);
        getActivity().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, this.mContentObserver);
        return rootView;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // This undoes the two registrations made in onCreateView; a new view registers them again.
        // If the activity is already gone, it is skipped.
        if (getActivity() != null && this.mContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(this.mContentObserver);
        }
    }

    /**
     * Its Handler is created in onCreateView on the main thread, so onChange is delivered there
     * and may call requestPermissions directly.
     */
    class MediaStoreObserver extends ContentObserver {
        MediaStoreObserver(Handler handler) {
            super(handler);
        }

        @Override // android.database.ContentObserver
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Each media store change re-checks access. It either asks for permission again or
            // triggers a refresh through MediaFileUtils with false as the second argument.
            if (PermissionHelper.isPermissionMissing(DownloadFragment.this.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DownloadFragment.this.requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
            } else {
                MediaFileUtils.handleRefresh(DownloadFragment.this.getActivity(), false);
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1002) {
            // Only the first result is checked, so on API 33 and later the list refreshes as soon
            // as READ_MEDIA_VIDEO is granted. A denial offers a dialog that asks again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (AppFeedbackHelper.isAndroid10OrLater()) {
                    MediaFileUtils.handleRefresh(getActivity(), true);
                } else {
                    MediaFileUtils.handleRefresh(getActivity(), true);
                }
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                PermissionHelper.showPermissionDialog(getActivity(), getString(R.string.message_turn_on_storage_permission_to_view_photos_and_videos), new DownloadPermissionRetryListener());
            }
        }
    }

    /**
     * Shown by the denial dialog. It repeats the same permission set under code 1002, so the
     * answer returns to onRequestPermissionsResult and may open the dialog again.
     */
    class DownloadPermissionRetryListener implements DialogInterface.OnClickListener {
        @Override // android.content.DialogInterface.OnClickListener
        public void onClick(DialogInterface dialog, int which) {
            DownloadFragment.this.requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES} : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
            // Logs the button event with no parameters after the request has been issued.
            DownloadFragment.this.mFirebaseAnalytics.logEvent(DownloadFragment.this.getString(R.string.event_turn_on_permissions_button), null);
        }
    }

    /**
     * Reacts only to state 11. Any other value leaves the views as they are, and the bar stays
     * visible until a filter thread publishes a list and its update runnable hides it.
     */
    class ProgressStateObserver implements Observer<Integer> {
        @Override // androidx.lifecycle.Observer
        public void onChanged(Integer state) {
            if (state.intValue() == 11) {
                DownloadFragment.this.mEmptyLayout.setVisibility(View.GONE);
                DownloadFragment.this.mProgressBar.show();
            }
        }
    }

    class MediaListObserver implements Observer<ArrayList<MediaItem>> {
        @Override // androidx.lifecycle.Observer
        public void onChanged(ArrayList<MediaItem> mediaFiles) {
            // Each emission starts its own thread, so several filter passes can run at once. The
            // identity check at the end of the runnable keeps only the newest one.
            new Thread(new MediaFilterRunnable(mediaFiles)).start();
        }

        /**
         * Runs off the main thread and reads mAccount and mFileListType from the fragment. The
         * list it was given is kept so it can be compared with the LiveData value before
         * publishing.
         */
        class MediaFilterRunnable implements Runnable {
            final ArrayList mediaFiles;

            MediaFilterRunnable(ArrayList mediaFiles) {
                this.mediaFiles = mediaFiles;
            }

            @Override // java.lang.Runnable
            public void run() {
                ArrayList<MediaItem> filteredMediaFiles = new ArrayList<>();
                // Without an account, and with type 0, filtered is the emitted list object itself.
                // In that case mMediaFiles ends up sharing the LiveData value.
                ArrayList<MediaItem> filtered = DownloadFragment.this.mAccount == null ? this.mediaFiles : MediaFileUtils.filterMediaByPrefix(this.mediaFiles, DownloadFragment.this.mAccount.username);
                // Type 0 skips every type check, so the account-filtered list is published as it
                // is.
                if (DownloadFragment.this.mFileListType != 0) {
                    if (DownloadFragment.this.mFileListType == 1) {
                        Iterator<MediaItem> it = filtered.iterator();
                        while (it.hasNext()) {
                            MediaItem mediaFile = it.next();
                            // Only the first character of the MIME type is tested. For example,
                            // "video/mp4" passes as a video and "image/jpeg" fails here but passes
                            // the "i" test for type 2.
                            if (mediaFile.mimeType.startsWith("v")) {
                                filteredMediaFiles.add(mediaFile);
                            }
                        }
                    } else if (DownloadFragment.this.mFileListType == 2) {
                        Iterator<MediaItem> it = filtered.iterator();
                        while (it.hasNext()) {
                            MediaItem mediaFile = it.next();
                            if (mediaFile.mimeType.startsWith("i")) {
                                filteredMediaFiles.add(mediaFile);
                            }
                        }
                    } else if (DownloadFragment.this.mFileListType == 3) {
                        Iterator<MediaItem> it = filtered.iterator();
                        while (it.hasNext()) {
                            MediaItem mediaFile = it.next();
                            // For types 3 to 7, element 1 of the parsed title holds the content
                            // kind that is compared with the InstaUrl type constants. A title that
                            // does not parse is skipped, so the list is still published.
                            String[] parsedName = InstagramUtils.parseDownloadedFileName(mediaFile.title);
                            if (parsedName == null) {
                                continue;
                            }
                            if (parsedName[1].equals(InstaUrl.TYPE_POST)) {
                                filteredMediaFiles.add(mediaFile);
                            }
                        }
                    } else if (DownloadFragment.this.mFileListType == 4) {
                        Iterator<MediaItem> it = filtered.iterator();
                        while (it.hasNext()) {
                            MediaItem mediaFile = it.next();
                            String[] parsedName = InstagramUtils.parseDownloadedFileName(mediaFile.title);
                            if (parsedName == null) {
                                continue;
                            }
                            if (parsedName[1].equals(InstaUrl.TYPE_STORY)) {
                                filteredMediaFiles.add(mediaFile);
                            }
                        }
                    } else if (DownloadFragment.this.mFileListType == 5) {
                        Iterator<MediaItem> it = filtered.iterator();
                        while (it.hasNext()) {
                            MediaItem mediaFile = it.next();
                            String[] parsedName = InstagramUtils.parseDownloadedFileName(mediaFile.title);
                            if (parsedName == null) {
                                continue;
                            }
                            if (parsedName[1].equals(InstaUrl.TYPE_REEL)) {
                                filteredMediaFiles.add(mediaFile);
                            }
                        }
                    } else if (DownloadFragment.this.mFileListType == 6) {
                        Iterator<MediaItem> it = filtered.iterator();
                        while (it.hasNext()) {
                            MediaItem mediaFile = it.next();
                            String[] parsedName = InstagramUtils.parseDownloadedFileName(mediaFile.title);
                            if (parsedName == null) {
                                continue;
                            }
                            if (parsedName[1].equals(InstaUrl.TYPE_TV)) {
                                filteredMediaFiles.add(mediaFile);
                            }
                        }
                    } else if (DownloadFragment.this.mFileListType == 7) {
                        Iterator<MediaItem> it = filtered.iterator();
                        while (it.hasNext()) {
                            MediaItem mediaFile = it.next();
                            String[] parsedName = InstagramUtils.parseDownloadedFileName(mediaFile.title);
                            if (parsedName == null) {
                                continue;
                            }
                            if (parsedName[1].equals(InstaUrl.TYPE_HIGHLIGHT)) {
                                filteredMediaFiles.add(mediaFile);
                            }
                        }
                    }
                    // A type above 7 matches no branch, so filtered becomes the empty list and the
                    // grid shows its empty layout.
                    filtered = filteredMediaFiles;
                }
                // The filtered list is handed over by replacing the field reference. The main
                // thread reads it only after the post below. A thread whose list has since been
                // replaced by a newer one publishes nothing, so it cannot overwrite the newer result.
                if (this.mediaFiles != AppLiveData.getPosts().getValue()) {
                    return;
                }
                DownloadFragment.this.mMediaFiles = filtered;
                // The main looper handler makes sure refreshList and the progress bar change run
                // on the UI thread.
                new Handler(Looper.getMainLooper()).post(new MediaListUpdateRunnable());
            }

            /**
             * Undoes the progress display started on loading state 11, then rebinds the adapter
             * from mMediaFiles.
             */
            class MediaListUpdateRunnable implements Runnable {
                @Override // java.lang.Runnable
                public void run() {
                    DownloadFragment.this.mProgressBar.hide();
                    DownloadFragment.this.refreshList();
                }
            }
        }
    }

    /**
     * The pre-Android 10 counterpart of MediaListObserver. It filters File objects by name instead
     * of MediaItem fields.
     */
    class FileListObserver implements Observer<ArrayList<File>> {
        @Override // androidx.lifecycle.Observer
        public void onChanged(ArrayList<File> files) {
            new Thread(new FileFilterRunnable(files)).start();
        }

        /**
         * Follows the same steps as MediaFilterRunnable, but it parses file.getName() where the
         * media path parses the item title.
         */
        class FileFilterRunnable implements Runnable {
            final ArrayList files;

            FileFilterRunnable(ArrayList files) {
                this.files = files;
            }

            @Override // java.lang.Runnable
            public void run() {
                ArrayList<File> filteredFiles = new ArrayList<>();
                // Account narrowing uses the username with the File variant of the prefix filter.
                // With a null account, no copy is made.
                ArrayList<File> filtered = DownloadFragment.this.mAccount == null ? this.files : MediaFileUtils.filterFilesByPrefix(this.files, DownloadFragment.this.mAccount.username);
                if (DownloadFragment.this.mFileListType != 0) {
                    if (DownloadFragment.this.mFileListType == 1) {
                        Iterator<File> it = filtered.iterator();
                        while (it.hasNext()) {
                            File file = it.next();
                            // The suffix match is case-sensitive and accepts only ".mp4", so a
                            // name ending in ".MP4" is left out of the video list.
                            if (file.getName().endsWith(".mp4")) {
                                filteredFiles.add(file);
                            }
                        }
                    } else if (DownloadFragment.this.mFileListType == 2) {
                        Iterator<File> it = filtered.iterator();
                        while (it.hasNext()) {
                            File file = it.next();
                            // Photos are recognised by three lower-case suffixes. A ".png" file,
                            // for example, appears only in the type 0 list.
                            if (file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg") || file.getName().endsWith(".webp")) {
                                filteredFiles.add(file);
                            }
                        }
                    } else if (DownloadFragment.this.mFileListType == 3) {
                        Iterator<File> it = filtered.iterator();
                        while (it.hasNext()) {
                            File file = it.next();
                            // A name that does not parse is skipped. Element 1 of a parsed name is
                            // compared with the InstaUrl constants, just as in the media path.
                            String[] parsedName = InstagramUtils.parseDownloadedFileName(file.getName());
                            if (parsedName == null) {
                                continue;
                            }
                            if (parsedName[1].equals(InstaUrl.TYPE_POST)) {
                                filteredFiles.add(file);
                            }
                        }
                    } else if (DownloadFragment.this.mFileListType == 4) {
                        Iterator<File> it = filtered.iterator();
                        while (it.hasNext()) {
                            File file = it.next();
                            String[] parsedName = InstagramUtils.parseDownloadedFileName(file.getName());
                            if (parsedName == null) {
                                continue;
                            }
                            if (parsedName[1].equals(InstaUrl.TYPE_STORY)) {
                                filteredFiles.add(file);
                            }
                        }
                    } else if (DownloadFragment.this.mFileListType == 5) {
                        Iterator<File> it = filtered.iterator();
                        while (it.hasNext()) {
                            File file = it.next();
                            String[] parsedName = InstagramUtils.parseDownloadedFileName(file.getName());
                            if (parsedName == null) {
                                continue;
                            }
                            if (parsedName[1].equals(InstaUrl.TYPE_REEL)) {
                                filteredFiles.add(file);
                            }
                        }
                    } else if (DownloadFragment.this.mFileListType == 6) {
                        Iterator<File> it = filtered.iterator();
                        while (it.hasNext()) {
                            File file = it.next();
                            String[] parsedName = InstagramUtils.parseDownloadedFileName(file.getName());
                            if (parsedName == null) {
                                continue;
                            }
                            if (parsedName[1].equals(InstaUrl.TYPE_TV)) {
                                filteredFiles.add(file);
                            }
                        }
                    } else if (DownloadFragment.this.mFileListType == 7) {
                        Iterator<File> it = filtered.iterator();
                        while (it.hasNext()) {
                            File file = it.next();
                            String[] parsedName = InstagramUtils.parseDownloadedFileName(file.getName());
                            if (parsedName == null) {
                                continue;
                            }
                            if (parsedName[1].equals(InstaUrl.TYPE_HIGHLIGHT)) {
                                filteredFiles.add(file);
                            }
                        }
                    }
                    // As in the media path, a type that matches none of the branches leaves
                    // filteredFiles empty.
                    filtered = filteredFiles;
                }
                // Same hand-off as the media path: replace the field here, then touch the views on
                // the main thread, unless a newer list has been emitted.
                if (this.files != AppLiveData.getFiles().getValue()) {
                    return;
                }
                DownloadFragment.this.mFiles = filtered;
                new Handler(Looper.getMainLooper()).post(new FileListUpdateRunnable());
            }

            /**
             * Hides the progress bar and rebinds from mFiles on the UI thread.
             */
            class FileListUpdateRunnable implements Runnable {
                @Override // java.lang.Runnable
                public void run() {
                    DownloadFragment.this.mProgressBar.hide();
                    DownloadFragment.this.refreshList();
                }
            }
        }
    }

    /**
     * Used for type 3. Each column gets 6 pixels of horizontal inset in total, so all cells keep
     * the same width and every gap between columns is 9 pixels.
     */
    class ThreeColumnSpacingItemDecoration extends RecyclerView.ItemDecoration {
        ThreeColumnSpacingItemDecoration() {
        }

        @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            GridLayoutManager.SpanSizeLookup spanSizeLookup = layoutManager.getSpanSizeLookup();
            // The top inset depends on the row (span group): the first row gets 0 and every other
            // row 9, the same as the gap between columns.
            int row = spanSizeLookup.getSpanGroupIndex(position, 3);
            if (row == 0) {
                outRect.top = 0;
            } else {
                outRect.top = 9;
            }
            // The column comes from the adapter position. It matches the grid column only while
            // each item takes one span.
            int column = position % 3;
            // For example, with one span per item, position 4 lands in row 1 and column 1, which
            // gives top 9, left 3 and right 3.
            if (column == 0) {
                outRect.left = 0;
                outRect.right = 6;
            } else if (column == 1) {
                outRect.left = 3;
                outRect.right = 3;
            } else if (column == 2) {
                outRect.left = 6;
                outRect.right = 0;
            }
            outRect.bottom = 0;
        }
    }

    /**
     * Used for type 0 in a four-column grid. Each column's left and right insets add up to 3, and
     * each gap between neighbouring columns is 4, the same as the top inset.
     */
    class FourColumnItemDecoration extends RecyclerView.ItemDecoration {
        FourColumnItemDecoration() {
        }

        @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            GridLayoutManager.SpanSizeLookup spanSizeLookup = layoutManager.getSpanSizeLookup();
            // As in the three-column case, the top inset depends on the row: the first row gets 0
            // and the others get 4.
            int row = spanSizeLookup.getSpanGroupIndex(position, 4);
            if (row == 0) {
                outRect.top = 0;
            } else {
                outRect.top = 4;
            }
            // For example, column 1 gets a right inset of 2 and column 2 a left inset of 2, so
            // their gap is 4. Column 0 gets a right inset of 3 and column 1 a left inset of 1,
            // which also makes 4.
            int column = position % 4;
            if (column == 0) {
                outRect.left = 0;
                outRect.right = 3;
            } else if (column == 1) {
                outRect.left = 1;
                outRect.right = 2;
            } else if (column == 2) {
                outRect.left = 2;
                outRect.right = 1;
            } else if (column == 3) {
                outRect.left = 3;
                outRect.right = 0;
            }
            outRect.bottom = 0;
        }
    }

    /**
     * Used for types 4 and 7. The outer edges get 18 pixels, and the gaps between columns are 6 +
     * 12 and 12 + 6, so every gap is also 18 and each cell loses 24 pixels of width.
     */
    class ThreeColumnItemDecoration extends RecyclerView.ItemDecoration {
        ThreeColumnItemDecoration() {
        }

        @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            // Unlike the spacing variant, even the first row gets the top inset, so the grid
            // starts 18 pixels below the top of the list.
            outRect.top = 18;
            outRect.bottom = 0;
            int column = position % 3;
            if (column == 0) {
                outRect.left = 18;
                outRect.right = 6;
            } else if (column == 1) {
                outRect.left = 12;
                outRect.right = 12;
            } else if (column == 2) {
                outRect.left = 6;
                outRect.right = 18;
            }
        }
    }

    /**
     * Used for type 6. The outer edges get 8 pixels and the middle gap is 4 + 4, so both columns
     * lose 12 pixels of width and stay equal.
     */
    class TwoColumnItemDecoration extends RecyclerView.ItemDecoration {
        TwoColumnItemDecoration() {
        }

        @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            GridLayoutManager.SpanSizeLookup spanSizeLookup = layoutManager.getSpanSizeLookup();
            // Whichever span the item occupies, the top inset is 8, so every row, including the
            // first, starts 8 pixels below the previous one.
            int spanIndex = spanSizeLookup.getSpanIndex(position, 2);
            if (spanIndex == 0) {
                outRect.top = 8;
            } else {
                outRect.top = 8;
            }
            // As in the other decorations, the column is taken from the position, so it assumes
            // one span per item. Position 5, for example, is column 1 and gets left 4 and right 8.
            int column = position % 2;
            if (column == 0) {
                outRect.left = 8;
                outRect.right = 4;
            } else if (column == 1) {
                outRect.left = 4;
                outRect.right = 8;
            }
            outRect.bottom = 0;
        }
    }
}
