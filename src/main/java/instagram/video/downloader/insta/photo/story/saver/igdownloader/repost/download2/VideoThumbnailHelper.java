/*
 * Grabs a frame from a video URI with MediaMetadataRetriever, optionally crops it to a square,
 * then paints a translucent black tint and a centred play icon over a new bitmap. A separate
 * method reads the video's duration in milliseconds.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;

import java.io.IOException;

public class VideoThumbnailHelper {

    /**
     * Square variant. The frame is cropped by BitmapUtils, its width is taken as the side, and the
     * icon is half that side. For a side of 1080 the icon is 540 pixels, drawn at (270, 270),
     * under a darker tint than the other variant. Returns null when the cropped frame is null.
     */
    public static Bitmap createOverlayThumbnail(Context context, Uri videoUri) {
        Bitmap frame = getVideoFrame(context, videoUri);
        frame = BitmapUtils.cropToSquare(frame);
        if (frame == null)
            return null;
        int dimen = frame.getWidth();
        Bitmap overlayThumbnail = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
        Bitmap playArrowIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_play_notif_layer);
        int size = frame.getWidth() / 2;
        playArrowIcon = Bitmap.createScaledBitmap(playArrowIcon, size, size, true);
        Canvas canvas = new Canvas(overlayThumbnail);
        canvas.drawBitmap(frame, 0, 0, null);
        canvas.drawColor(0x4D000000);
        canvas.drawBitmap(playArrowIcon, (dimen - size) / 2, (dimen - size) / 2, new Paint());
        return overlayThumbnail;
    }

    /**
     * Keeps the frame's own shape with a smaller icon, one fifth of the width. A 1080 by 1920
     * frame gets a 216-pixel icon drawn at (432, 852). Returns null when no frame was retrieved.
     */
    public static Bitmap createPlayArrowThumbnail(Context context, Uri videoUri) {
        Bitmap frame = getVideoFrame(context, videoUri);
        if (frame == null)
            return null;
        Bitmap overlayThumbnail = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap playArrowIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_play_arrow_white);
        int size = frame.getWidth() / 5;
        playArrowIcon = Bitmap.createScaledBitmap(playArrowIcon, size, size, true);
        Canvas canvas = new Canvas(overlayThumbnail);
        canvas.drawBitmap(frame, 0, 0, null);
        canvas.drawColor(0x19000000);
        canvas.drawBitmap(playArrowIcon, (frame.getWidth() - size) / 2, (frame.getHeight() - size) / 2, new Paint());
        return overlayThumbnail;
    }

    /**
     * A setDataSource failure is swallowed, and the no-argument getFrameAtTime asks for a
     * representative frame, which can be null. Release is attempted afterwards, and its
     * IOException is ignored.
     */
    public static Bitmap getVideoFrame(Context context, Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
        } catch (Exception e) {
        }
        Bitmap frame = retriever.getFrameAtTime();
        try {
            retriever.release();
        } catch (IOException e) {
        }
        return frame;
    }

    /**
     * Returns the duration metadata in milliseconds. It returns 0 when the key is missing or when
     * any step throws, including parseLong on a non-numeric value.
     */
    public static long getVideoDuration(Uri videoUri, Context context) {
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationText != null)
                duration = Long.parseLong(durationText);
        } catch (Exception e) {
        }
        try {
            retriever.release();
        } catch (IOException e) {
        }
        return duration;
    }
}
