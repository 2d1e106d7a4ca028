/*
 * Room entity for a saved post and Parcelable carrier for a parsed one. Only the non-@Ignore
 * fields are table columns, while account, the URL lists and files live in memory and travel only
 * through the Parcel. One constructor builds a post from parsed media (files and account), and
 * another builds a stored row (position, filenames, updated_at). The Parcel format leaves out id
 * and filenames, so both come back as defaults after unparcelling.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

@Entity
public class Post implements Parcelable {
    public static final Creator<Post> CREATOR = new PostCreator();
    /**
     * An id of 0 on insert lets Room assign the next key.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    @Ignore
    public Account account;
    public String username;
    public String location;
    @Ignore
    public List<String> imageUrls;
    @Ignore
    public List<String> videoUrls;
    @Ignore
    public List<String> thumbnailUrls;
    public boolean is_private;
    public int position;
    public String taken_time;
    public long updated_at;
    public String caption;
    public String type;
    public String filenames;
    public String media_type;
    public String code;
    /**
     * urls starts as an empty list, while the other list fields stay null until assigned.
     */
    @Ignore
    public List<String> urls = new ArrayList();
    @Ignore
    public List<MediaFile> files;

    public int describeContents() {
        return 0;
    }

    public Post() {

    }

    public List<MediaFile> getFiles() {
        return this.files;
    }

    public String getLocation() {
        return this.location;
    }

    public String getUsername() {
        return this.username;
    }

    /**
     * Leaves position, updated_at and filenames at their defaults and keeps urls as the initial
     * empty list.
     */
    public Post(String username, String type, String code, String caption, List<MediaFile> files, String media_type, String taken_time, String location, boolean is_private, Account account) {
        this.username = username;
        this.type = type;
        this.code = code;
        this.caption = caption;
        this.files = files;
        this.media_type = media_type;
        this.taken_time = taken_time;
        this.location = location;
        this.is_private = is_private;
        this.account = account;
    }

    /**
     * The write order must match the Parcel constructor exactly. A null string list is written so
     * that createStringArrayList returns null for it.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.account, flags);
        parcel.writeString(this.username);
        parcel.writeStringList(this.urls);
        parcel.writeStringList(this.imageUrls);
        parcel.writeStringList(this.videoUrls);
        parcel.writeStringList(this.thumbnailUrls);
        parcel.writeInt(this.is_private ? 1 : 0);
        parcel.writeInt(this.position);
        parcel.writeString(this.taken_time);
        parcel.writeLong(this.updated_at);
        parcel.writeString(this.caption);
        parcel.writeString(this.type);
        parcel.writeString(this.code);
        parcel.writeString(this.media_type);
        parcel.writeTypedList(this.files);
        parcel.writeString(this.location);
    }

    static class PostCreator implements Creator<Post> {
        PostCreator() {
        }

        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        public Post[] newArray(int size) {
            return new Post[size];
        }
    }

    protected Post(Parcel in) {
        // Reading account needs Account's class loader so its CREATOR can be found.
        this.account = in.readParcelable(Account.class.getClassLoader());
        this.username = in.readString();
        this.urls = in.createStringArrayList();
        this.imageUrls = in.createStringArrayList();
        this.videoUrls = in.createStringArrayList();
        this.thumbnailUrls = in.createStringArrayList();
        this.is_private = in.readInt() != 0;
        this.position = in.readInt();
        this.taken_time = in.readString();
        this.updated_at = in.readLong();
        this.caption = in.readString();
        this.type = in.readString();
        this.code = in.readString();
        this.media_type = in.readString();
        // A fresh list is created because readTypedList fills an existing list. This means files
        // is never null after unparcelling.
        this.files = new ArrayList();
        in.readTypedList(this.files, MediaFile.CREATOR);
        this.location = in.readString();
    }

    @Ignore
    public Post(String username, String type, String code, String caption, int position, String filenames, String media_type, String taken_time, long updated_at) {
        this.username = username;
        this.type = type;
        this.code = code;
        this.caption = caption;
        this.position = position;
        this.filenames = filenames;
        this.media_type = media_type;
        this.taken_time = taken_time;
        this.updated_at = updated_at;
    }
}
