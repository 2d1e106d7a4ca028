/*
 * Builds one Room database holding the Account and Post tables on first use and hands out their
 * two DAOs. Callers get the instance through getInstance and queue their queries on
 * databaseExecutor.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.dao.AccountDao;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.dao.PostDao;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Saved accounts and downloaded posts. Queries run off the main thread on {@link #databaseExecutor},
 * one task at a time in the order they were queued.
 */
@Database(entities = {Account.class, Post.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public static final Executor databaseExecutor = Executors.newSingleThreadExecutor();
    // Volatile, so a thread that skips the lock still sees a fully built instance.
    private static volatile AppDatabase instance;

    public abstract AccountDao accountDao();

    public abstract PostDao postDao();

    public static AppDatabase getInstance(Context context) {
        // The first check skips the lock once the database exists. The second check, inside the
        // lock, stops two racing threads from both building it.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Uses the application context, so the singleton never holds on to an
                    // activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database").build();
                }
            }
        }
        return instance;
    }
}
