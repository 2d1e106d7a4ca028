// Stand-in for Android's media store (the host's part): Robolectric's own fake refuses what the app saves.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Minimal stand-in for MediaStore ("media" authority): rows in an in-memory SQLite table, files under a folder.
 * Register with Robolectric.setupContentProvider(MiniMediaProvider.class, "media").
 * Collections: .../images/media, .../video/media, .../audio/media, .../downloads, .../file; a trailing /ID selects one row.
 * As the host's media scanner does, a row's _size and date_modified (in seconds) come from its file once the file exists.
 */
public class MiniMediaProvider extends ContentProvider {
    private static final String[] COLS = {"_display_name", "mime_type", "relative_path", "date_modified", "date_added", "_data", "_size",
        "media_type", "is_download", "is_pending", "title", "duration", "width", "height", "orientation", "bucket_display_name"};
    private SQLiteDatabase db;
    private File root;

    @Override public boolean onCreate() {
        String r = System.getProperty("minimedia.root");
        root = r != null ? new File(r) : Environment.getExternalStorageDirectory();
        // The table lives in memory, so rows last only as long as this provider instance, unlike
        // the platform's media database, which persists across restarts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY AUTOINCREMENT," + TextUtils.join(",", COLS) + ")");
        return true;
    }

    private static String[] args(Uri uri, String[] args) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) return args;
        String[] all = new String[(args == null ? 0 : args.length) + 1];
        if (args != null) System.arraycopy(args, 0, all, 0, args.length);
        all[all.length - 1] = last;
        return all;
    }

    private static String where(Uri uri, String selection) {
        List<String> s = uri.getPathSegments();
        String w = s.contains("images") ? "media_type=1" : s.contains("audio") ? "media_type=2" : s.contains("video") ? "media_type=3"
                : s.contains("downloads") ? "is_download=1" : "1";
        String last = uri.getLastPathSegment();
        String id = last != null && last.matches("\\d+") ? " AND _id=?" : "";
        return TextUtils.isEmpty(selection) ? w + id : w + " AND (" + selection + ")" + id;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        List<String> s = uri.getPathSegments();
        String mime = v.getAsString("mime_type") != null ? v.getAsString("mime_type") : "application/octet-stream";
        v.put("media_type", mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0);
        v.put("is_download", s.contains("downloads") ? 1 : 0);
        if (!v.containsKey("relative_path")) {
            v.put("relative_path", s.contains("images") ? "Pictures/" : s.contains("video") ? "Movies/" : s.contains("audio") ? "Music/" : "Download/");
        }
        String name = v.getAsString("_display_name") != null ? v.getAsString("_display_name") : "file" + System.nanoTime();
        v.put("_display_name", name);
        v.put("_data", new File(new File(root, v.getAsString("relative_path")), name).getAbsolutePath());
        v.put("date_added", System.currentTimeMillis() / 1000);
        if (!v.containsKey("is_pending")) v.put("is_pending", 0);
        for (String k : v.keySet()) {
            try (Cursor c = db.rawQuery("SELECT * FROM files LIMIT 0", null)) {
                if (c.getColumnIndex(k) < 0) db.execSQL("ALTER TABLE files ADD COLUMN " + k);
            }
        }
        long id = db.insert("files", null, v);
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        // As Android's media provider does, a row is announced on its media-type collection too (a download that is an image: images).
        String type = new String[] {null, "images", "audio", "video"}[v.getAsInteger("media_type")];
        if (type != null && !s.contains(type)) {
            getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(Uri.parse("content://media/" + s.get(0) + "/" + type + "/media"), id), null);
        }
        return item;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPathSegments().contains("thumbnails")) return new MatrixCursor(projection); // no stored thumbnails: image loaders read the file
        try (Cursor c = db.query("files", new String[] {"_id", "_data"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                File f = new File(c.getString(1));
                db.execSQL("UPDATE files SET _size=?, date_modified=COALESCE(?, date_modified) WHERE _id=?",
                        new Object[] {f.length(), f.exists() ? f.lastModified() / 1000 : null, c.getLong(0)});
            }
        }
        return db.query("files", projection, where(uri, selection), args(uri, args), null, null, sortOrder);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // No change notification is sent here, unlike the platform's provider, so content
        // observers hear only of inserts and deletes.
        return db.update("files", values, where(uri, selection), args(uri, args));
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        try (Cursor c = db.query("files", new String[] {"_data"}, where(uri, selection), args(uri, args), null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        int deleted = db.delete("files", where(uri, selection), args(uri, args));
        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    @Override public String getType(Uri uri) {
        // On a collection URI this gives the first matching row's MIME type, or null when none
        // matches, where the platform's provider gives the collection's directory type.
        try (Cursor c = db.query("files", new String[] {"mime_type"}, where(uri, null), args(uri, null), null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query("files", new String[] {"_data"}, where(uri, null), args(uri, null), null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("no row for " + uri);
            File f = new File(c.getString(0));
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
    }
}
