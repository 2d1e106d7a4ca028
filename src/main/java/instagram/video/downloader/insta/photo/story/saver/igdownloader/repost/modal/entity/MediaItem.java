/*
 * Passes one saved media entry between components as a Parcel. Both constructors set the same six
 * fields, and writeToParcel writes them in the order the Parcel constructor reads them. Adding a
 * field means changing both methods and the public constructor together.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable description of one saved media entry: location, title, MIME type, date modified,
 * duration and relative path.
 */
public class MediaItem implements Parcelable {
    public static final Creator<MediaItem> CREATOR = new MediaItemCreator();
    public String relativePath;
    public long duration;
    public String mimeType;
    public long dateModified;
    public String title;
    public Uri uri;

    public int describeContents() {
        return 0;
    }

    /**
     * Stores arguments as given with no checks; null strings or a null Uri pass through unchanged.
     */
    public MediaItem(Uri uri, String title, String mimeType, long dateModified, long duration, String relativePath) {
        this.uri = uri;
        this.title = title;
        this.mimeType = mimeType;
        this.dateModified = dateModified;
        this.duration = duration;
        this.relativePath = relativePath;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The Uri is written as a nested Parcelable, and the flags are forwarded so it follows the
        // caller's write mode.
        parcel.writeParcelable(this.uri, flags);
        parcel.writeString(this.title);
        parcel.writeString(this.mimeType);
        parcel.writeLong(this.dateModified);
        parcel.writeLong(this.duration);
        parcel.writeString(this.relativePath);
    }

    static class MediaItemCreator implements Creator<MediaItem> {
        MediaItemCreator() {
        }

        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    }

    protected MediaItem(Parcel in) {
        // The Uri class loader is passed so readParcelable can find Uri's creator when rebuilding
        // the nested object.
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.title = in.readString();
        this.mimeType = in.readString();
        this.dateModified = in.readLong();
        this.duration = in.readLong();
        this.relativePath = in.readString();
    }
}
