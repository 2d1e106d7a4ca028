/*
 * Carries a failed download's type, code, message and an extra int between Android components by
 * way of a Parcel. The public static CODE_ ints are values that callers pass in as errorType or
 * errorCode. writeToParcel and the Parcel constructor share one field order, so adding a field
 * means changing both in step.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadError implements Parcelable {
    public static final Creator<DownloadError> CREATOR = new DownloadErrorCreator();
    /**
     * The class itself never branches on these values; meaning comes from whichever caller
     * compares errorCode or errorType against them.
     */
    public static int CODE_1 = 1;
    public static int CODE_1001 = 1001;
    public static int CODE_1002 = 1002;
    public static int CODE_1003 = 1003;
    public static int CODE_1004 = 1004;
    public static int CODE_2 = 2;
    public static int CODE_2001 = 2001;
    public static int CODE_2002 = 2002;
    public static int CODE_2003 = 2003;
    public static int CODE_2004 = 2004;
    public static int CODE_30041 = 30041;
    public static int CODE_30051 = 30051;
    public static int CODE_30052 = 30052;
    public static int CODE_30053 = 30053;
    public static int CODE_30054 = 30054;
    public static int CODE_3002 = 3002;
    public static int CODE_3003 = 3003;
    public static int CODE_3004 = 3004;
    public static int CODE_3005 = 3005;
    public static int CODE_3006 = 3006;
    public static int CODE_3007 = 3007;
    public static int CODE_3008 = 3008;
    public static int CODE_3009 = 3009;
    public static int CODE_3010 = 3010;
    public int errorCode;
    public int errorType;
    public String message;
    /**
     * No constructor here assigns extra, so it stays 0 unless a caller sets it directly. It is
     * still carried through the Parcel.
     */
    public int extra;

    public int describeContents() {
        return 0;
    }

    /**
     * Only type, code and message are stored. The argument order is type before code, while the
     * fields are declared code first, so keep callers' argument order in mind.
     */
    public DownloadError(int errorType, int errorCode, Exception e, String message) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * The order here (type, code, message, extra) is the same order the Parcel constructor reads
     * back.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.errorType);
        parcel.writeInt(this.errorCode);
        parcel.writeString(this.message);
        parcel.writeInt(this.extra);
    }

    protected DownloadError(Parcel parcel) {
        this.errorType = parcel.readInt();
        this.errorCode = parcel.readInt();
        this.message = parcel.readString();
        this.extra = parcel.readInt();
    }

    static class DownloadErrorCreator implements Creator<DownloadError> {
        DownloadErrorCreator() {
        }

        public DownloadError createFromParcel(Parcel in) {
            return new DownloadError(in);
        }

        public DownloadError[] newArray(int size) {
            return new DownloadError[size];
        }
    }

}
