package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item spacing for a three-column grid. Items in the outer columns get no gap against the edge,
 * and every cell gives up the same total width.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public GridSpacingItemDecoration(int spacing) {
        // Rounds spacing up to a multiple of 3 so that its thirds divide exactly. For example,
        // 10 becomes 12, giving left/right of 0/8, 4/4 and 8/0, which is 8 per column.
        if (spacing % 3 == 1) {
            this.spacing = spacing + 2;
        } else if (spacing % 3 == 2) {
            this.spacing = spacing + 1;
        } else {
            this.spacing = spacing;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int position = parent.getChildLayoutPosition(view); // item position
        int group = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup().getSpanGroupIndex(position, spanCount);
        // This column calculation assumes every item spans a single column.
        int column = position % spanCount; // item column

        if (group == 0)
            outRect.top = 0;
        else
            outRect.top = spacing;

        // Other span counts get no horizontal offsets.
        if (spanCount == 3) {
            if (column == 0) { // first column
                outRect.left = 0;
                outRect.right = spacing * 2 / 3;
            } else if (column == 1) { // middle column
                outRect.left = spacing / 3;
                outRect.right = spacing / 3;
            } else if (column == 2) { // last column
                outRect.left = spacing * 2 / 3;
                outRect.right = 0;
            }
        }

        outRect.bottom = 0;
    }
}
