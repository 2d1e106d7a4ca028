package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.BaseApplication;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.DateTimeUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.VideoThumbnailHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PermissionHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MainActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.MediaPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Gallery screen for device photos and videos. On Android 10+ it works with content URIs through
 * MediaItem, and on older versions with java.io.File paths. It reloads after a permission grant,
 * from the refresh menu item and on MediaStore changes.
 */
public class GalleryFragment
        extends Fragment
{
    public Context context;
    private View rootView;
    public RecyclerView recyclerView;
    public GalleryAdapter galleryAdapter;
    public RecyclerView.ItemDecoration itemDecoration;
    public ProgressBar progressBar;
    public TextView titleText;
    public ImageView spinnerArrow;
    public View spinnerLayout;
    public ImageView viewModeButton;
    public ImageView moreButton;
    private ViewGroup adContainer;
    private ContentObserver mediaObserver;
    public FirebaseAnalytics firebaseAnalytics;
    public HashMap<String,Integer> folderCounts = new HashMap<>();
    public ArrayList<MediaItem> mediaItems = new ArrayList<>();
    public ArrayList<File> allFiles = new ArrayList<>();
    public ArrayList<File> videoFiles = new ArrayList<>();
    public ArrayList<File> imageFiles = new ArrayList<>();
    public boolean isListMode = false;
    public int videoCount;
    public int imageCount;
    private Space extraSpace;
    public long lastChangeTime = 0;
    /**
     * This list is static, so every instance of this fragment shares the same pending changes, and
     * the list outlives any one fragment.
     */
    public static ArrayList<Long> changeTimestamps = new ArrayList<>();


    /**
     * Android 10+ loader. It returns every image and video as a MediaItem sorted by date. As side
     * effects it resets imageCount and videoCount and replaces folderCounts, keyed by
     * RELATIVE_PATH. When detached it returns an empty list. When a cursor is null it logs an
     * analytics event and returns an empty list with both counts at 0, and folderCounts is left as
     * it was. Overlapping loads run one at a time, so each resets and counts on its own.
     */
    public synchronized ArrayList<MediaItem> queryMediaItems()
    {
        // Tạo ArrayList để lưu dữ liệu video , hình ảnh
        ArrayList<MediaItem> allVideosAndImages = new ArrayList<>();
        if (getActivity() == null)
        {
            return allVideosAndImages;
        }
        // Kết nối contentResolver với content provider để thực hiện lấy dữ liệu
        ContentResolver contentResolver = getActivity().getContentResolver();
        //Liệt kê các thông tin cần lấy về dữ liệu để check thuộc tính
        String[] strProjection =
        {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.RELATIVE_PATH,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_MODIFIED ,
            MediaStore.Files.FileColumns.DURATION
        };
        // imageCursor reads the image table. Its rows get image URIs, are tagged "image/jpeg" and
        // are counted in imageCount.
        Cursor imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, strProjection, null, null, null);
        Cursor videoCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, strProjection, null, null, null);
        // Tạo dữ liêu chứ các tên thư mục và số lượng file
        HashMap<String,Integer> folders = new HashMap<>();
        // Khởi nguồn cho số lượng video, ảnh
        videoCount = 0;
        imageCount = 0;
        // Both cursors must be present. A single null cursor also discards the rows of the other.
        if (imageCursor != null && videoCursor !=null)
        {
            int imageColumnId = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
            int imageColumnDisplayName = imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int imageColumnDateModified = imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            int imageColumnDuration = imageCursor.getColumnIndex(MediaStore.Images.Media.DURATION);
            int imageColumnRelativePath = imageCursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH);
            int videoColumnId = videoCursor.getColumnIndex(MediaStore.Images.Media._ID);
            int videoColumnDisplayName = videoCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int videoColumnDateModified = videoCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            int videoColumnDuration = videoCursor.getColumnIndex(MediaStore.Images.Media.DURATION);
            int videoColumnRelativePath = videoCursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH);
            while (imageCursor.moveToNext())
            {
                String folderPath = imageCursor.getString(imageColumnRelativePath);
                MediaItem item = new MediaItem(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageCursor.getLong(imageColumnId)),
                        imageCursor.getString(imageColumnDisplayName),
                        "image/jpeg",
                        imageCursor.getLong(imageColumnDateModified),
                        imageCursor.getLong(imageColumnDuration),
                        folderPath);
                allVideosAndImages.add(item);
                // Each folder key counts images and videos together. For example, 3 photos and 2
                // videos under "DCIM/Camera/" give a count of 5.
                if (folders.containsKey(folderPath))
                {
                    folders.put(folderPath, folders.get(folderPath) + 1);
                } else
                {
                    folders.put(folderPath, 1);
                }
                // Tăng số lượng ảnh
                imageCount++;
            }
            imageCursor.close();
            // videoCursor reads the video table. Its rows get video URIs and are counted in
            // videoCount.
            while (videoCursor.moveToNext())
            {
                String folderPath = videoCursor.getString(videoColumnRelativePath);
                MediaItem item = new MediaItem(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoCursor.getLong(videoColumnId)),
                        videoCursor.getString(videoColumnDisplayName),
                        "video/mp4",
                        videoCursor.getLong(videoColumnDateModified),
                        videoCursor.getLong(videoColumnDuration),
                        folderPath);
                allVideosAndImages.add(item);
                if (folders.containsKey(folderPath))
                {
                    folders.put(folderPath, folders.get(folderPath) + 1);
                } else
                {
                    folders.put(folderPath, 1);
                }
                // Tăng số lượng video
                videoCount++;
            }
            folderCounts = folders;
            videoCursor.close();
            // Sort item theo timstamp
            MediaFileUtils.sortMediaByDate(allVideosAndImages);
        } else
        {
            // Nếu nguồn lấy về bị null thì gửi thông báo
            FirebaseAnalytics.getInstance(getActivity()).logEvent(getActivity().getString(R.string.event_cursor_null), null);
        }
        return allVideosAndImages;
    }



    /**
     * Loader for versions below Android 10. It always returns three lists in the order all,
     * videos, images, even when detached, so callers can index 0 to 2 without checks. It resets
     * both counts and replaces folderCounts, keyed by absolute folder path. Like queryMediaItems,
     * it runs one load at a time.
     */
    public synchronized ArrayList<ArrayList<File>> queryMediaFiles()
    {
        // Prepare ArrayLists to save data
        ArrayList<File> allVideosAndImages = new ArrayList<>();
        ArrayList<File> videos = new ArrayList<>();
        ArrayList<File> images = new ArrayList<>();
        if (getActivity() == null)
        {
            ArrayList<ArrayList<File>> dataList = new ArrayList<>();
            dataList.add(allVideosAndImages);
            dataList.add(videos);
            dataList.add(images);
            // Trả về các danh sách rỗng
            return dataList;
        }
        // Mở kết nối đến content provider để nhận dự liệu từ MediaStore
        ContentResolver contentResolver = getActivity().getContentResolver();
        // Tạo 1 mảng chuỗi projection chứa những trường thông tin cần truy vấn từ MediaStore
        String[] strProjection = {MediaStore.Files.FileColumns.DATA};
        // Sử dụng MediaStore để lấy dữ liệu liên quan đến các file hình ảnh và video
        Cursor imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, strProjection, null, null, null);
        Cursor videoCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, strProjection, null, null, null);
        // Lưu trữ tên các thư mục và số lượng file con trong thư mục đó
        HashMap<String,Integer> folders = new HashMap<>();
        // Thiết lập số lượng video và count
        videoCount = 0;
        imageCount = 0;
        if (imageCursor != null && videoCursor !=null)
        {
            // Assign index for each item
            int imageColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int videoColumnIndex = videoCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            while (imageCursor.moveToNext())
            {
                // Lưu giữ từng ảnh item
                File imageFile = new File(imageCursor.getString(imageColumnIndex));
                allVideosAndImages.add(imageFile);
                // Parse thư mục
                String folder = imageFile.getPath();
                images.add(imageFile);
                // Strips the file name and keeps the trailing separator.
                // "/storage/emulated/0/DCIM/a.jpg" gives the key "/storage/emulated/0/DCIM/", and
                // filterMedia matches on that prefix.
                folder = folder.substring(0,folder.length() - imageFile.getName().length());
                // Check nếu HashMap không chứa thư mục trước đó
                if (folders.containsKey(folder))
                {
                    folders.put(folder, folders.get(folder) + 1);
                } else
                {
                    //Thêm thư mục vào Hashmap
                    folders.put(folder, 1);
                }
                // Tăng số lượng ảnh
                imageCount++;
            }
            // Đóng cursor
            imageCursor.close();
            while (videoCursor.moveToNext())
            {
                File videoFile = new File(videoCursor.getString(videoColumnIndex));
                allVideosAndImages.add(videoFile);
                // Parse thư mục
                String folder = videoFile.getPath();
                folder = folder.substring(0,folder.length() - videoFile.getName().length());
                // Check nếu chưa tồn tại thư mục trong HashMap thì thêm vào
                if (folders.containsKey(folder))
                {
                    folders.put(folder, folders.get(folder) + 1);
                } else
                {
                    // Thêm thủ mục vào HashMap
                    folders.put(folder, 1);
                }
                videos.add(videoFile);
                // Tăng số lượng video
                videoCount++;
            }
            // Lưu trữ số lượng item trong mỗi thư mục
            folderCounts = folders;
            // Đóng cursor
            videoCursor.close();
            // Each list is sorted on its own, because filterMedia hands the per-type lists
            // straight to the adapter.
            MediaFileUtils.sortFilesByDate(allVideosAndImages);
            MediaFileUtils.sortFilesByDate(videos);
            MediaFileUtils.sortFilesByDate(images);
        } else
        {
            // Nếu nguồn lấy về bị null thì gửi thông báo
            FirebaseAnalytics.getInstance(getActivity()).logEvent(getActivity().getString(R.string.event_cursor_null), null);
        }
        // Gán giá trị cho danh sách
        ArrayList<ArrayList<File>> dataList = new ArrayList<>();
        dataList.add(allVideosAndImages);
        dataList.add(videos);
        dataList.add(images);
        return dataList;
    }


    /**
     * Loads media off the main thread and stores the result in the fragment's fields. It then
     * posts the UI update to the main looper, where views may be touched.
     */
    class MediaLoadTask implements Runnable {
        @Override
        public void run() {
            // Background thread to load gallery media
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                // Nếu là phiên bản Android 10 trở lên thì thục hiện
                mediaItems = queryMediaItems();
            } else {
                // Ngược lại lấy danh sách java.io.File
                ArrayList<ArrayList<File>> dataList = queryMediaFiles();
                // These indexes follow the order in which queryMediaFiles fills its result: 0 is
                // all, 1 is videos, 2 is images.
                allFiles = dataList.get(0);
                videoFiles = dataList.get(1);
                imageFiles = dataList.get(2);
            }
            // Update gallery on UI thread
            new Handler(Looper.getMainLooper()).post(new UpdateGalleryUiTask());
        }

        /**
         * The fragment may be detached by the time this post runs. In that case the views and the
         * adapter are left untouched.
         */
        class UpdateGalleryUiTask implements Runnable {
            @Override
            public void run() {
                // UI update task: update gallery UI
                if (getActivity() != null) {
                    // Update gallery
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        // Update gallery with uri-based files
                        galleryAdapter.setMediaItems(mediaItems);
                    } else {
                        // Update với java.io.File
                        galleryAdapter.setFileItems(allFiles);
                    }
                    // Update UI
                    progressBar.setVisibility(ProgressBar.GONE);
                    spinnerArrow.setVisibility(ImageView.VISIBLE);
                    titleText.setText(getActivity().getString(R.string.title_gallery));
                    // The folder picker only becomes clickable after a load finishes, so it opens
                    // with the counts that load produced.
                    spinnerLayout.setOnClickListener(new FolderSpinnerClickListener());
                }
            }

            class FolderSpinnerClickListener implements View.OnClickListener {
                @Override
                public void onClick(View v) {
                    // Mở bộ chọn thư mục (GallerySpinnerFragment)
                    GallerySpinnerFragment spinnerFragment = GallerySpinnerFragment.newInstance(folderCounts, videoCount, imageCount);
                    spinnerFragment.setListener(new FolderSelectionHandler());
                    spinnerFragment.showNow(getActivity().getSupportFragmentManager(), "spinner");
                }

                class FolderSelectionHandler implements GallerySpinnerFragment.FolderSelectListener {
                    @Override
                    public void onFolderSelected(String folderPath, int position) {
                        // Khi người dùng chọn thư mục
                        // Update tiêu đề của thư mục
                        if (folderPath.length() > 1 && folderPath.endsWith("/")) {
                            titleText.setText(folderPath.substring(0, folderPath.length() - 1));
                        } else {
                            titleText.setText(folderPath);
                        }
                        // Lọc media items theo folder
                        filterMedia(folderPath, position);
                    }
                }
            }

        }

    }

    private void startMediaLoading()
    {
        // Tạo một thread mới, chứa background thread
        new Thread(new MediaLoadTask()).start();
    }

    /**
     * Shows the progress bar first. UpdateGalleryUiTask hides it once a load completes.
     */
    public void loadMedia() {
        // Show progress bar
        progressBar.setVisibility(ProgressBar.VISIBLE);
        // Kiểm tra quyền access media
        if (PermissionHelper.isPermissionMissing(context, Manifest.permission.
        WRITE_EXTERNAL_STORAGE)) {
            // The request starts when the helper returns true, and any other result loads right
            // away. Both branches use code 1010, which onRequestPermissionsResult expects.
            int sdk = Build.VERSION.SDK_INT;
            // Nếu app không có quyền
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                // Sdk 33+: xin truy vấn media - video and image - file
                requestPermissions(new String[]{
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_IMAGES,
                }, 1010);
            } else {
                requestPermissions(PermissionHelper.STORAGE_PERMISSIONS, 1010);
            }
        } else {
            // Đã có quyền, tải media
            startMediaLoading();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 1120 pairs with startActivityForResult in both item click listeners. The scroll
        // only happens when the "source" extra is the gallery source. A missing "position" extra
        // scrolls to 0.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1120) {
                // Xác định vị trí cuối trong adapter
                int position = intent.getIntExtra("position", 0);
                // Xác định nguồn
                String source = intent.getStringExtra("source");
                // Nếu nguồn xuất phát từ gallery
                if (source != null && source.equals(getString(R.string.source_gallery))) {
                    // scroll đến vị trí cũ
                    recyclerView.postDelayed(new ScrollToPositionTask(position), 300);
                }
            }
        }
    }

    class ScrollToPositionTask implements Runnable
    {
        final int position;

        ScrollToPositionTask(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            // scroll đến vị trí cũ
            AppFeedbackHelper.scrollToPositionSmoothly(recyclerView, position);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Read before super.onCreate. The fragment is already attached at this point, so
        // getContext() returns the host.
        context = getContext();
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflate layout fragment_gallery
        rootView = layoutInflater.inflate(R.layout.fragment_gallery, viewGroup, false);

        // Khởi tạo Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(getString(R.string.event_gallery_fragment), null);


        // Views
        titleText = rootView.findViewById(R.id.tvToolbarTitle);
        titleText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_bold)));
        spinnerLayout = rootView.findViewById(R.id.layoutSpinner);
        spinnerArrow = rootView.findViewById(R.id.ivSpinnerArrow);
        spinnerArrow.setVisibility(ImageView.GONE);
        viewModeButton = rootView.findViewById(R.id.ivSwitchViewMode);
        moreButton = rootView.findViewById(R.id.ivMore);
        extraSpace = rootView.findViewById(R.id.extraSpace);

        // Ấn navigate về trước đó
        ImageView upNavigationIcon = rootView.findViewById(R.id.ivNavigateUp);
        upNavigationIcon.setOnClickListener(new NavigateUpClickListener());
        // Inside MainActivity the up arrow is hidden and extraSpace takes its place. In any other
        // host, the arrow finishes that activity.
        if (getActivity() instanceof MainActivity)
        {
            upNavigationIcon.setVisibility(ImageView.GONE);
            extraSpace.setVisibility(Space.VISIBLE);
        } else
        {
            upNavigationIcon.setVisibility(ImageView.VISIBLE);
            extraSpace.setVisibility(Space.GONE);
        }

        // RecyclerView
        recyclerView = rootView.findViewById(R.id.rvGallery);
        // Khi tạo RecyclerView đầu tiên, sử dụng GridLayoutManager với 4 cột
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Tạo ItemDecoration để thêm padding giữa các phần tử
        itemDecoration = new GridSpacingDecoration();
        recyclerView.addItemDecoration(itemDecoration);


        // Progress bar
        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(ProgressBar.VISIBLE);

        // Adapter với danh sách rỗng ban đầu
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        ArrayList<File> fileItems = new ArrayList<>();
        galleryAdapter = new GalleryAdapter(mediaItems, fileItems);
        recyclerView.setAdapter(galleryAdapter);

        // Xác định người dùng nhấp vào view mode icon
        viewModeButton.setOnClickListener(new ViewModeToggleListener());


        // Xác định người dùng ấn vào more icon
        moreButton.setOnClickListener(new MoreMenuClickListener());

        // Tải danh sách media từ bộ nhớ
        loadMedia();
        // Theo dõi thay đổi trong MediaStore
        mediaObserver = new MediaStoreObserver(new Handler());
        // Đăng ký nghe thay đổi cơ sở dữ liệu của MediaStore
        getActivity().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        // Both URIs are watched with descendants included, so one file change can fire more than
        // once. onMediaStoreChanged collapses these calls.
        getActivity().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);

        // Quảng cáo
        adContainer = rootView.findViewById(R.id.adContainerView);
        // Áp dụng tùy chỉnh quảng caó
        boolean enableAdView = AppPreferencesManager.isShowBannerAd(getActivity());
        applyAdPreference(enableAdView);
        // Nghe live data khi giá trị thay đổi
        AppLiveData.getVisible().observe(getViewLifecycleOwner(), new PreferenceObserver());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hủy đăng ký theo dõi MediaStore
        if (getActivity() != null && mediaObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mediaObserver);
        }
    }

    /**
     * Ignores the emitted value and re-reads the stored preference instead.
     */
    class PreferenceObserver implements Observer<Boolean>
    {
        @Override
        public void onChanged(Boolean enableAdView)
        {
            if (getActivity() != null) {
                applyAdPreference(AppPreferencesManager.isShowBannerAd(getActivity()));
            }
        }
    }

    class MediaStoreObserver extends ContentObserver
    {
        MediaStoreObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Khi có thay đổi trong MediaStore (ảnh, video)
            onMediaStoreChanged(getActivity());
        }
    }

    /**
     * The Handler created here binds to the calling thread's looper. onChange runs on the main
     * thread because the observer was built with a main-thread Handler in onCreateView.
     */
    public void onMediaStoreChanged(Activity activity)
    {
        // Called when a change has been detected in MediaStore (image, video file)
        long currentUpdateTime = System.currentTimeMillis();
        // Debounces MediaStore bursts with a 1000 ms window. The first change after a quiet second
        // reloads at once and schedules ClearPendingChangesTask; later changes inside the window
        // are only recorded. Example: changes at 0, 200 and 700 ms give one reload at 0 and one
        // more at about 1000 ms.
        if (currentUpdateTime - lastChangeTime > 1000)
        {
            // this code will be executed only once in x milliseconds
            changeTimestamps.clear();
            // Add a delay to prevent multiple updates
            new Handler().postDelayed(new ClearPendingChangesTask(), 1000);
            lastChangeTime = currentUpdateTime;
            loadMedia();
        } else
        {
            changeTimestamps.add(currentUpdateTime);
        }
    }

    /**
     * Runs 1000 ms after a reload. It reloads again only if changes were recorded in the meantime,
     * and it restarts the window from that moment with another check at its end.
     */
    class ClearPendingChangesTask implements Runnable
    {
        @Override
        public void run()
        {
            // Tải lại nếu có thay đổi trong lúc chờ
            if (changeTimestamps.size() > 0)
            {
                lastChangeTime = System.currentTimeMillis();
                changeTimestamps.clear();
                new Handler().postDelayed(new ClearPendingChangesTask(), 1000);
                loadMedia();
            }
        }
    }

    /**
     * Only code 1010 is handled, and only the first grant result decides; on SDK 33+ that is
     * READ_MEDIA_VIDEO. An empty result array takes neither branch, so the progress bar shown by
     * loadMedia stays visible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode , String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Kiểm tra mã yêu cầu quyền media
        if (requestCode != 1010) {
            // Sai code không tải media nữa
            return;
        }
        // Nếu có quyền, bắt đầu tải media
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Quyền đã được cấp
            loadMedia();
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // Hiểm thị cho một hộp thoại(dialog) để yêu cầu quyền
            PermissionHelper.showPermissionDialog(getActivity(), getString(R.string.message_turn_on_storage_permission_to_view_photos_and_videos),
                    new PermissionDialogClickListener());
        }
    }

    class PermissionDialogClickListener implements DialogInterface.OnClickListener{
        PermissionDialogClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Re-requests with code 1010 so the answer returns through onRequestPermissionsResult.
            // That method shows this dialog again if the permission is denied again.
            requestPermissions(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                            new String[]{
                                    Manifest.permission.READ_MEDIA_VIDEO,
                                    Manifest.permission.READ_MEDIA_IMAGES,
                            } :
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            }, 1010);
            firebaseAnalytics.logEvent(getString(R.string.event_turn_on_permissions_button), null);
        }
    }

    class NavigateUpClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    }
    /**
     * Positions 0, 1 and 2 in the folder picker mean all media, videos only and photos only. Any
     * higher position filters by folderPath. mediaItems and allFiles are never filtered in place,
     * so each call starts from the full set. Position 0 hands the adapter the same list object,
     * not a copy. A reload replaces that field with a new list rather than changing this one.
     */
    public void filterMedia(String folderPath, int folderIndex) {
        if (AppFeedbackHelper.isAndroid10OrLater()) {
            // Lọc file media Uri-based, sử dụng MediaItem objects
            ArrayList<MediaItem> filteredItems = new ArrayList<>();
            // Lọc danh sách media items
            if (folderIndex == 0) {
                // All folders
                filteredItems = mediaItems;
            } else
            if (folderIndex == 1) {
                // Only videos
                for (MediaItem mediaItem: mediaItems) {
                    if (mediaItem.mimeType.startsWith("v")) {
                        filteredItems.add(mediaItem);
                    }
                }
            } else
            if (folderIndex == 2) {
                // Only photos
                for (MediaItem mediaItem: mediaItems) {
                    if (mediaItem.mimeType.startsWith("i")) {
                        filteredItems.add(mediaItem);
                    }
                }
            }else {
                // Lọc theo thư mục đã chọn
                for (MediaItem mediaItem: mediaItems) {
                    // On Android 10 and later, a folder matches only by exact equality, so items
                    // in nested folders are left out.
                    if (mediaItem.relativePath.equals(folderPath) ) {

                        filteredItems.add(mediaItem);
                    }
                }
            }
            // Update lại adapter
            galleryAdapter.setMediaItems(filteredItems);
        } else {
            // Lấy file media với java.io.File
            ArrayList<File> filteredFiles = new ArrayList<>();
            // Lọc danh sách các files
            if (folderIndex == 0) {
                // Tất cả thư mục
                filteredFiles = allFiles;
            } else if (folderIndex == 1) {
                // Chỉ video
                filteredFiles = videoFiles;
            } else if (folderIndex == 2){
                // Chỉ hình ảnh
                filteredFiles = imageFiles;
            } else {
                // Lọc theo đường dẫn thư mục đã chọn
                for (File file : allFiles) {
                    // Below Android 10, a folder matches by path prefix, so nested folders are
                    // included. For example, "/storage/emulated/0/DCIM/" also takes
                    // "/storage/emulated/0/DCIM/Camera/b.jpg".
                    if (file.getPath().startsWith(folderPath)){
                        filteredFiles.add(file);
                    }
                }
            }
            // Update lại adapter
            galleryAdapter.setFileItems(filteredFiles);
        }
    }

    class MoreMenuClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Khi người dùng nhấn vào biểu tượng "more" (thêm)
            PopupMenu popupMenu = new PopupMenu(getActivity(), moreButton, Gravity.END);
            // Tạo 1 popup menu
            // thiết lập layout cho menu popup
            popupMenu.inflate(R.menu.menu_gallery);
            // thiết lập sự kiện khi click vào item (action_refresh)
            popupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
            popupMenu.show();
        }

        class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener
        {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case (R.id.action_refresh):
                        loadMedia();
                        return true;
                    default:
                        return false;
                }
            }
        }
    }

    class ViewModeToggleListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Chuyển đổi chế độ dạng danh sách
            isListMode = !isListMode;
            // Swapping the layout manager and notifying the adapter makes RecyclerView rebind with
            // holders of the view type for the new mode. The decoration is taken off first, so
            // each mode has it once.
            recyclerView.removeItemDecoration(itemDecoration);
            if (isListMode)
            {
                // Chế độ danh sách
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.addItemDecoration(itemDecoration);
            } else
            {
                recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
                recyclerView.addItemDecoration(itemDecoration);
            }
            galleryAdapter.notifyDataSetChanged();
            // The icon shows the mode a tap switches to, so list mode shows the grid icon.
            if (isListMode)
            {
                viewModeButton.setImageResource(R.drawable.ic_grid_view);
            } else
            {
                viewModeButton.setImageResource(R.drawable.ic_list_view);
            }
        }
    }

    /**
     * Holds both a MediaItem list and a File list. The item count and binding pick one of them by
     * Android version.
     */
    class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
            public List<MediaItem> mediaItems;
            public List<File> fileItems;

        class ListViewHolder extends RecyclerView.ViewHolder
        {
            View itemView;
            ImageView thumbnail;
            View decoratedLayer;
            TextView fileNameText;
            TextView dateText;
            ImageView moreButton;

            public ListViewHolder(View itemView)
            {
                super(itemView);
                this.itemView = itemView;
                this.moreButton = itemView.findViewById(R.id.ivMore);
                // Views
                decoratedLayer = itemView.findViewById(R.id.videoDecoratedLayer);
                fileNameText = itemView.findViewById(R.id.tvFileName);
                dateText = itemView.findViewById(R.id.tvDateModified);
                thumbnail = itemView.findViewById(R.id.ivImage);
                itemView.setOnClickListener(new ListItemClickListener());
                moreButton.setOnClickListener(new ListItemMoreClickListener());
            }

            class ListItemClickListener implements View.OnClickListener
            {
                ListItemClickListener() {
                }

                @Override
                public void onClick(View view) {
                    // position is an index into the adapter's current list, filtered or not. That
                    // list is copied into the application-wide list just before launch, so the
                    // index and the list stay aligned.
                    Intent launchPlayerIntent = new Intent(context, MediaPlayerActivity.class);
                    launchPlayerIntent.putExtra("position", getAdapterPosition())
                            .putExtra("fileListType", 10)
                            .putExtra("source", getString(R.string.source_gallery));
                    if (AppFeedbackHelper.isAndroid10OrLater())
                    {
                        ((BaseApplication) getActivity().getApplication()).playerMediaItems.clear();
                        ((BaseApplication) getActivity().getApplication()).playerMediaItems.addAll(galleryAdapter.mediaItems);
                    } else {
                        ((BaseApplication) getActivity().getApplication()).playerFiles.clear();
                        ((BaseApplication) getActivity().getApplication()).playerFiles.addAll(galleryAdapter.fileItems);
                    }
                    startActivityForResult(launchPlayerIntent, 1120);
                }
            }

            class ListItemMoreClickListener implements View.OnClickListener
            {
                // Ấn vào more icon ở list view
                ListItemMoreClickListener() {
                }
                @Override
                public void onClick(View view) {
                    GalleryOptionFragment galleryOptionFragment;
                    if (AppFeedbackHelper.isAndroid10OrLater()) {
                        galleryOptionFragment = GalleryOptionFragment.newInstance(galleryAdapter.mediaItems.get(getAdapterPosition()),
                                null,
                                context.getString(R.string.source_gallery));
                    } else {
                        galleryOptionFragment = GalleryOptionFragment.newInstance(null,
                                galleryAdapter.fileItems.get(getAdapterPosition()),
                                context.getString(R.string.source_gallery));
                    }
                    galleryOptionFragment.setListener(new OptionDismissListener());
                    // A timestamp gives each option sheet its own tag.
                    galleryOptionFragment.showNow(getActivity().getSupportFragmentManager(), String.valueOf(System.currentTimeMillis()));
                }

                class OptionDismissListener implements GalleryOptionFragment.OptionsListener
                {
                    OptionDismissListener() {
                    }
                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    public void onShown() {

                    }
                }
            }
        }

        class GridViewHolder extends RecyclerView.ViewHolder
        {
            View itemView;
            ImageView thumbnail;
            View decoratedLayer;
            TextView durationText;

            public GridViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                // Views
                decoratedLayer = itemView.findViewById(R.id.videoDecoratedLayer);
                durationText = itemView.findViewById(R.id.tvDuration);
                thumbnail = itemView.findViewById(R.id.ivImage);
                itemView.setOnClickListener(new GridItemClickListener());
            }

            class GridItemClickListener implements View.OnClickListener
            {
                GridItemClickListener() {
                }

                @Override
                public void onClick(View view) {
                    // Same hand-off as the list holder. The application-wide list is refilled from
                    // the adapter list that position refers to.
                    Intent launchPlayerIntent = new Intent(context, MediaPlayerActivity.class);
                    launchPlayerIntent.putExtra("position", getAdapterPosition())
                            .putExtra("fileListType", 10)
                            .putExtra("source", getString(R.string.source_gallery));
                    if (AppFeedbackHelper.isAndroid10OrLater())
                    {
                        ((BaseApplication) getActivity().getApplication()).playerMediaItems.clear();
                        ((BaseApplication) getActivity().getApplication()).playerMediaItems.addAll(galleryAdapter.mediaItems);
                    } else {
                        ((BaseApplication) getActivity().getApplication()).playerFiles.clear();
                        ((BaseApplication) getActivity().getApplication()).playerFiles.addAll(galleryAdapter.fileItems);
                    }
                    // Launch media player activity
                    startActivityForResult(launchPlayerIntent, 1120);
                }
            }
        }

        public GalleryAdapter(List<MediaItem> mediaItems, List<File> fileItems) {
            this.mediaItems = mediaItems;
            this.fileItems = fileItems;
        }

        @Override
        public int getItemCount() {
            // Only one list is used on a given device: MediaItem entries on Android 10+, File
            // entries below that. The other list stays empty.
            return AppFeedbackHelper.isAndroid10OrLater() ? mediaItems.size() : fileItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 2 builds list rows, and any other type builds a grid cell.
            if (viewType == 2) {
                // List mode
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_gallery_list, parent, false);
                return new ListViewHolder(itemView);
            }
            // Mặc định : GridLayout Mode
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gallery, parent, false);
            return new GridViewHolder(itemView);
        }

        /**
         * The view type must follow isListMode in the same way onBindViewHolder does, because
         * onBindViewHolder casts the holder based on that flag.
         */
        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public int getItemViewType(int position) {
            if (isListMode) {
                // List mode
                return 2;
            }
            // Grid layout mode
            return 1;
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (isListMode) {
                bindListViewHolder((ListViewHolder) holder, position);
            } else {
                bindGridViewHolder((GridViewHolder) holder, position);
            }
        }

        public void bindGridViewHolder(GridViewHolder holder, int position) {
            // Xác định media và type
            String mediaType;
            Uri mediaUri;
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                MediaItem mediaItem = mediaItems.get(position);
                // Lấy kiểu media và uri
                mediaUri = mediaItem.uri;
                mediaType = mediaItem.mimeType;
            } else {
                // Dưới Android 10. Lấy dữ liệu ở định dạng java.io.File
                File file = fileItems.get(position);
                // Khởi tạo uri thông qua fromFile
                mediaUri = Uri.fromFile(file);
                // Xác định type file
                mediaType = MediaFileUtils.getMimeType(file.getName());
            }
            // Load thumbnail bằng Glide vào ImageView trong view holder
            Glide.with(getActivity())
                    .load(mediaUri)
                    .apply(new RequestOptions()
                            .transform(new CenterCrop()))
                    .dontAnimate()
                    .into(holder.thumbnail);
            // Thiết lập video tag(decorated layer and video duration)
            if (mediaType.startsWith("v")) {
                // A MIME type starting with "v" marks a video, which shows the overlay and the
                // duration.
                holder.decoratedLayer.setVisibility(View.VISIBLE);
                // File entries carry no duration. Below Android 10 it is read from the file on
                // every bind.
                if (AppFeedbackHelper.isAndroid10OrLater()) {
                    holder.durationText.setText(DateTimeUtils.formatDuration(mediaItems.get(position).duration));
                } else {
                    // Lấy duration từ file
                    holder.durationText.setText(DateTimeUtils.formatDuration(VideoThumbnailHelper.getVideoDuration(mediaUri, getActivity())));
                }
            } else {
                holder.decoratedLayer.setVisibility(View.GONE);
            }
        }

        public void bindListViewHolder(ListViewHolder holder, int position) {
            // Khai báo biến để lưu trữ thông tin media cần hiển thị
            String mediaType;
            Uri mediaUri;
            String imageFileName;
            long imageCreationDate;
            if (AppFeedbackHelper.isAndroid10OrLater()) {
                // Lây thông tin chi tiết
                MediaItem mediaItem = mediaItems.get(position);
                mediaUri = mediaItem.uri;
                imageFileName = mediaItem.title;
                mediaType = mediaItem.mimeType;
                imageCreationDate = mediaItem.dateModified; // dateModified in seconds
            } else {
                // Phiên bản cũ đọc file bằng java.io.File
                File imageFile = fileItems.get(position);
                mediaUri = Uri.fromFile(imageFile);
                imageFileName = imageFile.getName();
                // Xác định mime type dựa trên phần mở rông của tên
                mediaType = MediaFileUtils.getMimeType(imageFileName);
                // Xác định modified timestamp
                imageCreationDate = imageFile.lastModified() / 1000; // /1000 for the same reason above
            }
            // Load thumbnail sử dụng Glide
            Glide.with(getActivity())
                    .load(mediaUri)
                    .apply(new RequestOptions()
                            .transform(new CenterCrop()))
                    .dontAnimate()
                    .into(holder.thumbnail);
            // Điều khiên video tag hiển thị
            if (mediaType.startsWith("v")) {
                holder.decoratedLayer.setVisibility(View.VISIBLE);
            } else {
                holder.decoratedLayer.setVisibility(View.GONE);
            }
            // Set file name and date modified
            holder.fileNameText.setText(imageFileName);
            // Both branches supply seconds, so formatDate always receives the same unit.
            holder.dateText.setText(DateTimeUtils.formatDate(imageCreationDate));
        }
        public void setFileItems(List<File> fileItems) {
            this.fileItems = fileItems;
            notifyDataSetChanged();
        }
        public void setMediaItems(List<MediaItem> mediaItems) {
            this.mediaItems = mediaItems;
            notifyDataSetChanged();
        }
    }

    class GridSpacingDecoration extends RecyclerView.ItemDecoration
    {
        GridSpacingDecoration() {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            // A position of -1 gives column -1, which matches no branch, so left and right keep
            // whatever the Rect already held.
            int position = recyclerView.getChildLayoutPosition(view);
            // In the grid the first row gets no top inset and every other row 4.
            if ((recyclerView.getLayoutManager() instanceof GridLayoutManager) && ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanSizeLookup().getSpanGroupIndex(position, 4) == 0) {
                outRect.top = 0;
            } else {
                outRect.top = 4;
            }
            // Offsets are in pixels. Each of the four columns gives up 3 in total, so all cells
            // keep the same width. Each gap between neighbours adds up to 4 (3+1, 2+2, 1+3).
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

    public void applyAdPreference(boolean enableAdView) {
    }
}
