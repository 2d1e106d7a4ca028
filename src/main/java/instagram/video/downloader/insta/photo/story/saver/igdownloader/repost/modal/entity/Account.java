/*
 * Room table row and Parcelable for one account, keyed on username. Identity depends only on
 * username: equals and hashCode ignore every other field, so two rows with the same username but
 * different flags or timestamps count as the same account. writeToParcel and the Parcel
 * constructor must use the same field order.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Objects;

@Entity
public class Account implements Parcelable {
    /**
     * Android finds this CREATOR when rebuilding an Account from a Parcel, and it hands the Parcel
     * to the protected constructor below.
     */
    public static final Creator<Account> CREATOR = new AccountCreator();
    /**
     * Primary key and the only field used for equality, so it must be non-null before equals or
     * hashCode runs.
     */
    @PrimaryKey
    @NonNull
    public String username;
    public String fullname = null;
    public String igid;
    public int exists;
    public long updated_at;
    public long order;
    public boolean visible;

    public Account() {
    }

    public Account(String username, String fullname, String igid, int exists, long updatedAt, long order, boolean visible) {
        this.username = username;
        this.fullname = fullname;
        this.igid = igid;
        this.exists = exists;
        this.updated_at = updatedAt;
        this.order = order;
        this.visible = visible;
    }

    public Account(String username, String fullname, String igid, int exists) {
        this.username = username;
        this.fullname = fullname;
        this.igid = igid;
        this.exists = exists;
    }

    @Ignore
    public Account(String username, String fullname, String igid) {
        this.username = username;
        this.fullname = fullname;
        this.igid = igid;
    }

    @Ignore
    public Account(String username) {
        this.username = username;
    }

    public Account(String username, int exists) {
        this.username = username;
        this.exists = exists;
    }

    /**
     * Returns false for null or a different runtime class, including subclasses. Otherwise it
     * returns true only when the usernames match.
     */
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj == null || Account.class != obj.getClass()) {
            return false;
        }
        if (this.username.equals(((Account) obj).username)) {
            isEqual = true;
        }
        return isEqual;
    }

    /**
     * Hashes the username alone, which matches equals, so hash-based sets and maps treat
     * same-username accounts as one key.
     */
    public int hashCode() {
        return Objects.hash(this.username);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The boolean visible is written as the int 1 or 0, because the reader at the Parcel
     * constructor reads an int.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.username);
        parcel.writeString(this.fullname);
        parcel.writeString(this.igid);
        parcel.writeInt(this.exists);
        parcel.writeLong(this.updated_at);
        parcel.writeLong(this.order);
        parcel.writeInt(this.visible ? 1 : 0);
    }

    static class AccountCreator implements Creator<Account> {
        AccountCreator() {
        }

        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        public Account[] newArray(int size) {
            return new Account[size];
        }
    }

    /**
     * Reads fields in exactly the write order; any nonzero int turns back into visible = true.
     */
    protected Account(Parcel in) {
        this.username = in.readString();
        this.fullname = in.readString();
        this.igid = in.readString();
        this.exists = in.readInt();
        this.updated_at = in.readLong();
        this.order = in.readLong();
        this.visible = in.readInt() != 0;
    }
}
