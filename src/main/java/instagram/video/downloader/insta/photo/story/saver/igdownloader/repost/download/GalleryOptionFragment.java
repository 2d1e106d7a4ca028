/*
 * Shows a bottom sheet with share, repost, send-to-friends and delete actions for one saved media
 * entry. The arguments carry a MediaItem, a File and a source string. When
 * AppFeedbackHelper.isAndroid10OrLater() is true, onCreate reads only the MediaItem; otherwise it
 * reads only the File. Each click handler makes the same check, so it uses whichever field was
 * filled. The optional OptionsListener hears onShown when the sheet view is built and when the
 * delete dialog opens, and onDismiss when either is dismissed, so one session can report onShown
 * twice.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ShareIntents;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;

import java.io.File;

public class GalleryOptionFragment extends BottomSheetDialogFragment {

    /**
     * Filled from arguments only on the isAndroid10OrLater path and used by that path's handlers;
     * it stays null on the other path unless a caller assigns it.
     */
    public MediaItem galleryItem;
    /**
     * Filled only when isAndroid10OrLater is false, mirroring galleryItem.
     */
    public File file;
    /**
     * Passed to the analytics event and to every ShareIntents call, so the receiver can tell where
     * the sheet was opened from.
     */
    public String source;

    /**
     * Optional; every call site in this class checks it for null before use.
     */
    public OptionsListener listener;

    /**
     * Captured in onCreate and used by showDeleteDialog to build the confirmation dialog, which
     * runs after the sheet itself has been dismissed.
     */
    private Context context;

    public GalleryOptionFragment() {
    }

    /**
     * The keys "gallery", "file" and "source" must match the ones onCreate reads back; the File
     * goes in as a Serializable.
     */
    public static GalleryOptionFragment newInstance(MediaItem galleryItem, File file, String source) {
        GalleryOptionFragment fragment = new GalleryOptionFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("gallery", galleryItem);
        bundle.putSerializable("file", file);
        bundle.putString("source", source);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only one of item and file is expected to be non-null, depending on the version branch;
     * ConfirmDeleteListener picks one by the same check. Cancel does nothing itself, and any way
     * of closing the dialog reaches DismissListener.
     */
    public void showDeleteDialog(final MediaItem item, final File file, final Activity activity) {
        if (listener != null) {
            listener.onShown();
        }

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(context)
                .setTitle(getString(R.string.dialog_title_delete_file))
                .setMessage(getString(R.string.dialog_message_delete_file))
                .setPositiveButton(getString(R.string.dialog_button_ok), new ConfirmDeleteListener(item, activity, file))
                .setNegativeButton(getString(R.string.dialog_button_cancel), new CancelClickListener())
                .setOnDismissListener(new DismissListener())
                .create();
        alertDialog.show();
        // getButton is called only after show(), because AlertDialog creates its button views
        // during show().
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        this.context = getContext();

        super.onCreate(savedInstanceState);

        // Reads either the Parcelable MediaItem or the File, never both, which sets what every
        // later branch relies on.
        if (getArguments() != null) {
            if(AppFeedbackHelper.isAndroid10OrLater()) {
                galleryItem = getArguments().getParcelable("gallery");
            }
            else {
                file = (File) getArguments().getSerializable("file");
            }

            source = getArguments().getString("source");
        } else {
            // Without arguments the host activity is closed, and the item fields stay null.
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery_options, container, false);

        Bundle bundle = new Bundle();
        // The event bundle is keyed by a string resource and carries only the source value.
        bundle.putString(getString(R.string.event_key_source), source);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.logEvent(getString(R.string.event_gallery_options), bundle);

        if (listener != null) {
            listener.onShown();
        }

        View shareToFriendLayout = rootView.findViewById(R.id.layoutSendToFriends);
        View repostLayout = rootView.findViewById(R.id.layoutRepost);
        View shareLayout = rootView.findViewById(R.id.layoutShare);
        View deleteLayout = rootView.findViewById(R.id.layoutDelete);

        // Each row gets its own listener class; all four read galleryItem or file at click time,
        // not when the listener is attached.
        shareLayout.setOnClickListener(new ShareClickListener());
        repostLayout.setOnClickListener(new RepostClickListener());
        shareToFriendLayout.setOnClickListener(new SendToFriendsClickListener());
        deleteLayout.setOnClickListener(new DeleteClickListener());

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The show listener has to be attached here, before the dialog is shown, so the sheet
        // opens fully expanded.
        dialog.setOnShowListener(new BottomSheetShowListener());

        return dialog;
    }

    public void setListener(OptionsListener listener) {
        this.listener = listener;
    }

    public interface OptionsListener {
        void onShown();
        void onDismiss();
    }

    class BottomSheetShowListener implements DialogInterface.OnShowListener {
        BottomSheetShowListener() {
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog;
            // design_bottom_sheet is the Material library's sheet container, and STATE_EXPANDED
            // skips the collapsed peek height.
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;

            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior
                    .from(bottomSheet)
                    .setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The sheet is dismissed before the share chooser launches; getActivity() is still
            // read afterwards for the launch.
            dismiss();

            if(AppFeedbackHelper.isAndroid10OrLater()) {
                ShareIntents.startChooserForResult(galleryItem.uri, galleryItem.mimeType, source, getActivity());
            }
            else {
                ShareIntents.shareFileForResult(file, source, getActivity());
            }
        }
    }

    class RepostClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismiss();

            if(AppFeedbackHelper.isAndroid10OrLater()) {
                // The two null arguments are passed through unchanged to ShareIntents on both
                // branches.
                ShareIntents.shareToInstagramHandler(galleryItem.uri, galleryItem.mimeType, null, null, source, getActivity());
            }
            else {
                ShareIntents.shareFileWithCaption(file, null, null, source, getActivity());
            }
        }
    }

    class SendToFriendsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Unlike share and repost, this handler launches first and dismisses afterwards.
            if(AppFeedbackHelper.isAndroid10OrLater()) {
                ShareIntents.shareToDirect(galleryItem.uri, galleryItem.mimeType, null, null, source, getActivity());
            }
            else {
                ShareIntents.shareFileToDirect(file, null, null, source, getActivity());
            }

            dismiss();
        }
    }

    class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The sheet closes first, then a separate confirmation dialog appears; the argument
            // the current branch does not use is passed as null.
            dismiss();

            if(AppFeedbackHelper.isAndroid10OrLater()) {
                showDeleteDialog(galleryItem, null, getActivity());
            }
            else {
                showDeleteDialog(null, file, getActivity());
            }
        }
    }

    /**
     * Attached to the delete confirmation dialog, so closing it gives the listener the same
     * onDismiss signal the sheet's own onDismiss gives.
     */
    class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }

    class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        /**
         * The delete target and activity are captured when the dialog is built, so confirming
         * later does not depend on the fragment's fields.
         */
        final MediaItem item;
        final Activity activity;
        final File file;

        ConfirmDeleteListener(MediaItem item, Activity activity, File file) {
            this.item = item;
            this.activity = activity;
            this.file = file;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if(AppFeedbackHelper.isAndroid10OrLater()) {
                // On this branch deletion goes through the media URI and title; on the other it
                // goes through the File.
                MediaFileUtils.deleteMediaUri(item.uri, item.title, activity);
            }
            else {
                MediaFileUtils.deleteFile(file, activity);
            }
        }
    }

    /**
     * Cancel has no action of its own; closing the dialog still reaches DismissListener.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {

        }
    }
}
