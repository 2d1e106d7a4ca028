/*
 * Shows a bottom sheet that lets the user pick which media to view: everything, videos only,
 * photos only, or one folder. The arguments carry a map from folder path to item count, plus the
 * total video and photo counts. The adapter builds a row list of three fixed entries followed by
 * the folder keys in sorted order, and each row's position decides where its count comes from.
 * Tapping a row passes the row's string and adapter position to the FolderSelectListener, then
 * dismisses the sheet.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class GallerySpinnerFragment extends BottomSheetDialogFragment {

    /**
     * Keys are folder paths, possibly ending in "/", and values are item counts; read from
     * arguments in onCreate.
     */
    private HashMap<String, Integer> paths;
    public int videoCount;
    public int photoCount;

    public FolderSelectListener listener;

    private Context context;

    public GallerySpinnerFragment() {
    }

    /**
     * The HashMap is stored as a Serializable, and onCreate casts it back with the same "paths"
     * key.
     */
    public static GallerySpinnerFragment newInstance(HashMap<String, Integer> paths, int videoCount, int photoCount) {
        GallerySpinnerFragment fragment = new GallerySpinnerFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("paths", paths);
        bundle.putInt("video", videoCount);
        bundle.putInt("photo", photoCount);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        this.context = getContext();

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            paths = (HashMap<String, Integer>) getArguments().getSerializable("paths");
            videoCount = getArguments().getInt("video");
            photoCount = getArguments().getInt("photo");
        } else {
            // Without arguments the host activity is closed, and paths stays null.
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery_spinner, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        // The adapter reads the videoCount and photoCount fields of the enclosing fragment at bind
        // time, not at construction.
        GalleryAdapter dataAdapter = new GalleryAdapter(paths);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(dataAdapter);

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Attached before the dialog shows, so the sheet opens fully expanded instead of at its
        // peek height.
        dialog.setOnShowListener(new BottomSheetShowListener());

        return dialog;
    }

    public void setListener(FolderSelectListener listener) {
        this.listener = listener;
    }

    class BottomSheetShowListener implements DialogInterface.OnShowListener {
        BottomSheetShowListener() {
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;

            // design_bottom_sheet is the Material library's sheet container; forcing
            // STATE_EXPANDED shows the whole list at once.
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior
                    .from(bottomSheet)
                    .setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ItemViewHolder> {

        private HashMap<String, Integer> paths;

        private ArrayList<String> titles;

        public GalleryAdapter(HashMap<String, Integer> paths) {
            this.paths = paths;

            // The folder keys are sorted as plain strings, then the three labels are inserted at
            // 0, 1 and 2, which pushes every folder to position 3 or later. For keys {"b/", "a/"}
            // the list is [gallery, videos, photos, "a/", "b/"], and getItemCount returns 5.
            titles = new ArrayList<>(this.paths.keySet());
            Collections.sort(titles);

            titles.add(0, getString(R.string.title_gallery));
            titles.add(1, getString(R.string.tab_title_videos));
            titles.add(2, getString(R.string.tab_title_photos));
        }

        @Override
        public int getItemCount() {
            return titles.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            String path = titles.get(position);

            // Folder rows look their count up by the raw key. One trailing "/" is removed for
            // display only: "DCIM/" shows "DCIM", while a bare "/" has length 1 and is shown as
            // is.
            if(position >= 3) {
                holder.countView.setText(String.valueOf(paths.get(path)));

                if(path.length() > 1 && path.endsWith("/")) {
                    holder.titleView.setText(path.substring(0, path.length() - 1));
                }
                else {
                    holder.titleView.setText(path);
                }
            }
            else if(position == 0) {
                // The all-media row shows the sum of the video and photo counts.
                holder.countView.setText(String.valueOf(videoCount + photoCount));
                holder.titleView.setText(path);
            }
            else if(position == 1) {
                holder.countView.setText(String.valueOf(videoCount));
                holder.titleView.setText(path);
            }
            else if(position == 2) {
                holder.countView.setText(String.valueOf(photoCount));
                holder.titleView.setText(path);
            }

            // The raw string is kept, trailing slash included, so the click reports the map key
            // rather than the displayed text. For rows 0 to 2 it is the localized label.
            holder.path = path;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_spinner, parent, false));
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            View rootView;
            TextView countView;
            TextView titleView;

            String path;

            public ItemViewHolder(View view) {
                super(view);

                rootView = view;
                countView = view.findViewById(R.id.tvCount);
                titleView = view.findViewById(R.id.tvTitle);

                rootView.setOnClickListener(new ItemClickListener());
            }

            class ItemClickListener implements View.OnClickListener {
                @Override
                public void onClick(View view) {
                    // Because positions 0, 1 and 2 are always the fixed entries, the receiver can
                    // use the position to tell them from folders. setListener must be called
                    // before any row is tapped, since listener is used here without a null check.
                    listener.onFolderSelected(path, getAdapterPosition());
                    dismiss();
                }
            }
        }
    }

    public interface FolderSelectListener {
        void onFolderSelected(String folder, int position);
    }
}
