/*
 * Room queries for downloaded posts: inserting a row and finding the newest row for a shortcode.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Post;

@Dao
public interface PostDao {
    /**
     * With no conflict strategy set, Room uses ABORT, so a row with a duplicate key throws.
     */
    @Insert
    void insert(Post post);

    /** Latest saved row for the shortcode, or null. */
    @Query("SELECT * FROM Post WHERE code = :shortcode ORDER BY updated_at DESC LIMIT 1")
    Post getPostByShortcode(String shortcode);
}
