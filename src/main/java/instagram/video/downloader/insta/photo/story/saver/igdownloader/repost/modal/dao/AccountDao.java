package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;

import java.util.List;

@Dao
public interface AccountDao {
    /** Visible (favourite) accounts, highest order first, as the tray shows them. */
    @Query("SELECT * FROM Account WHERE visible = 1 ORDER BY `order` DESC")
    List<Account> getVisibleAccounts();

    @Query("SELECT * FROM Account WHERE username = :username")
    Account findByUsername(String username);

    /** Highest order among visible accounts, 0 when there are none. */
    @Query("SELECT MAX(`order`) FROM Account WHERE visible = 1")
    long getMaxOrder();

    @Insert
    void insertAccount(Account account);

    @Update
    void updateAccount(Account account);

    @Update
    void updateAccountList(List<Account> accounts);

    @Delete
    void deleteAccount(Account account);
}
