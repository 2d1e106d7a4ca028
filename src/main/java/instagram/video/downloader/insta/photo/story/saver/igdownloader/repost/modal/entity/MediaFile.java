/*
 * Describes one downloadable file by its source URL and MIME type, with the video flag derived
 * from the MIME prefix. The local file, thumbnail, content Uri, label and notification id are
 * fields that callers fill in later. All eight fields travel through a Parcel in a fixed order
 * shared by writeToParcel and the Parcel constructor.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One downloadable file of a post. A notificationId of -1 means none has been set yet.
 */
public class MediaFile implements Parcelable {
    public static final Creator<MediaFile> CREATOR = new MediaFileCreator();
    public File file;
    public boolean isVideo;
    public String label;
    public String mimeType;
    public int notificationId;
    public File thumbnailFile;
    public Uri uri;
    public String url;

    public int describeContents() {
        return 0;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getUrl() {
        return this.url;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The File objects go through Java serialization, so the reader must cast readSerializable
        // results back to File in the same order.
        parcel.writeSerializable(this.file);
        parcel.writeSerializable(this.thumbnailFile);
        parcel.writeParcelable(this.uri, flags);
        parcel.writeString(this.url);
        // isVideo is packed as one byte, and the reader turns any nonzero byte into true.
        parcel.writeByte((byte) (this.isVideo ? 1 : 0));
        parcel.writeString(this.label);
        parcel.writeString(this.mimeType);
        parcel.writeInt(this.notificationId);
    }

    static class MediaFileCreator implements Creator<MediaFile> {
        MediaFileCreator() {
        }

        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in);
        }

        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    }

    /**
     * The defaults for label and notificationId set first are replaced by the parcelled values
     * further down.
     */
    protected MediaFile(Parcel in) {
        this.label = null;
        this.notificationId = -1;
        this.file = (File) in.readSerializable();
        this.thumbnailFile = (File) in.readSerializable();
        this.uri = (Uri) in.readParcelable(Uri.class.getClassLoader());
        this.url = in.readString();
        boolean isVideo = true;
        if (in.readByte() == (byte) 0) {
            isVideo = false;
        }
        this.isVideo = isVideo;
        this.label = in.readString();
        this.mimeType = in.readString();
        this.notificationId = in.readInt();
    }

    /**
     * mimeType must be non-null. "video/mp4" gives isVideo true and "image/jpeg" gives false,
     * since only the leading "v" is tested.
     */
    public MediaFile(String url, String mimeType) {
        this.label = null;
        this.notificationId = -1;
        this.url = url;
        this.mimeType = mimeType;
        this.isVideo = mimeType.startsWith("v");
    }
}
