/*
 * Lets the user drag accounts in the account tray to a new order, with the first item pinned in
 * place. onSelectedChanged records where a drag began. Each step of the drag is forwarded to the
 * adapter's moveAccount. On release, clearView saves the order and logs an analytics event only if
 * the item ended somewhere other than where it started. Swiping is disabled.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.AccountTrayAdapter;

public class ReorderCallback extends ItemTouchHelper.Callback {
  private AccountTrayAdapter adapter;
  private int startPosition = -1;
  private Context context;

  public ReorderCallback(AccountTrayAdapter adapter, Context context) {
    this.adapter = adapter;
    this.context = context;
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // -1 is RecyclerView's no-position value. For example, a drag from 3 to 1 saves with
    // endPosition 1, while dropping back at 3 saves nothing.
    int endPosition = viewHolder.getAdapterPosition();
    if (startPosition != -1 && endPosition != -1 && startPosition != endPosition) {
      adapter.saveAccountOrder(endPosition);
      FirebaseAnalytics.getInstance(context)
          .logEvent(context.getString(R.string.event_reorder_account), null);
    }
    super.clearView(recyclerView, viewHolder);
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // The item at position 0 can never be dragged.
    if (viewHolder.getAdapterPosition() == 0) {
      return makeMovementFlags(0, 0);
    }
    int drag;
    // GridLayoutManager extends LinearLayoutManager, so the grid check must come first. Grids
    // allow all four directions, horizontal lists allow left and right, and vertical lists disable
    // dragging.
    if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
      drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager
        && ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()
            == LinearLayoutManager.HORIZONTAL) {
      drag = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    } else {
      drag = 0;
    }
    return makeMovementFlags(drag, 0);
  }

  @Override
  public boolean onMove(
      RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
    // Refusing position 0 as a target keeps the pinned first item in place.
    if (target.getAdapterPosition() == 0) {
      return false;
    }
    // Called repeatedly during one drag, so the adapter moves the item one step at a time.
    adapter.moveAccount(source.getAdapterPosition(), target.getAdapterPosition());
    return true;
  }

  /**
   * Never triggered, because the swipe flags are always 0.
   */
  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
  }

  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
      // Captured only when a drag starts; other state changes keep the last value.
      startPosition = viewHolder.getAdapterPosition();
    }
    super.onSelectedChanged(viewHolder, actionState);
  }
}
