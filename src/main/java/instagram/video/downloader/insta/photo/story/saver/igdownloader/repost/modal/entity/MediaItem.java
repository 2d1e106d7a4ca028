package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable description of one saved media entry: location, title, owner, size and duration.
 */
public class MediaItem implements Parcelable {
    public static final Creator<MediaItem> CREATOR = new MediaItemCreator();
    public String extension;
    public long duration;
    public String owner;
    public long size;
    public String title;
    public Uri uri;

    public int describeContents() {
        return 0;
    }

    /**
     * length is stored as size.
     */
    public MediaItem(Uri uri, String title, String owner, long length, long duration, String extension) {
        this.uri = uri;
        this.title = title;
        this.owner = owner;
        this.size = length;
        this.duration = duration;
        this.extension = extension;
    }

    /**
     * Order must match MediaItem(Parcel). The uri is nested as a Parcelable and read back with
     * Uri's class loader.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.uri, flags);
        parcel.writeString(this.title);
        parcel.writeString(this.owner);
        parcel.writeLong(this.size);
        parcel.writeLong(this.duration);
        parcel.writeString(this.extension);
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
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.title = in.readString();
        this.owner = in.readString();
        this.size = in.readLong();
        this.duration = in.readLong();
        this.extension = in.readString();
    }
}
