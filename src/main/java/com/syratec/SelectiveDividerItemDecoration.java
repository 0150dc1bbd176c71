/*
 * RecyclerView decoration that puts a theme divider plus padding before chosen items and adds
 * extra spacing at the ends of the list. getItemOffsets reserves the gap for each child and onDraw
 * paints the divider into it; both ask isDividerVisible, so a holder implementing DividerProvider
 * decides for itself and any other holder follows showWhenUnmatched. Position 0 never gets a
 * divider, and with hasHeader the start spacing goes to position 1.
 */
package com.syratec;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * The theme's android:listDivider drawable; its intrinsic height or width sets the divider
     * thickness.
     */
    private Drawable divider;
    private int padding;
    private int spacing;
    private int orientation;
    /**
     * Never set in this class, so it stays false and holders without DividerProvider get no
     * divider.
     */
    private boolean showWhenUnmatched;
    private boolean hasHeader;

    public interface DividerProvider {
        boolean wantsDivider();
    }

    /**
     * Throws IllegalArgumentException for any orientation other than
     * LinearLayoutManager.HORIZONTAL or VERTICAL; padding and spacing both take the
     * material_padding dimension.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    private boolean isDividerVisible(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        boolean isVisible;
        if (holder instanceof DividerProvider) {
            isVisible = ((DividerProvider) holder).wantsDivider();
        } else {
            isVisible = showWhenUnmatched;
        }
        return isVisible;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int start = 0, end = 0;
        // Example with hasHeader, 5 items, padding 16 and a 2 px divider in a vertical list:
        // position 1 with a divider gets top 2 + 16 + 16 = 34, position 4 gets top 18 and bottom
        // 16, and position 0 gets no offsets.
        if (position == (hasHeader ? 1 : 0)) {
            start = spacing;
        } else if (position == itemCount - 1) {
            end = spacing;
        }
        // The gap goes before the item: at the top in vertical lists, at the left in horizontal
        // ones.
        if (position > 0 && isDividerVisible(view, parent)) {
            start += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount;
        int dividerLeft, dividerRight;
        int dividerTop, dividerBottom;
        View child;
        RecyclerView.LayoutParams params;
        if (orientation == LinearLayoutManager.VERTICAL) {
            dividerLeft = parent.getPaddingLeft();
            dividerRight = parent.getWidth() - parent.getPaddingRight();
            childCount = parent.getChildCount();
            int i, offset = 0, intrinsicHeight = divider.getIntrinsicHeight();
            // Position 0 has no divider before it, as in getItemOffsets. Each divider is drawn in
            // the gap getItemOffsets reserved before its child.
            for (i = 0; i < childCount; i++) {
                child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent)) {
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The rounded translation is added so the divider moves with its item during
                    // animations.
                    offset = (int) (child.getTranslationY() + 0.5f);
                    // The divider ends where the child's top margin begins, so the padding lies
                    // above it. Example: a child at top 100 with no margin or translation and a 2
                    // px divider gets bounds 98 to 100.
                    int top = child.getTop() - params.topMargin + offset - intrinsicHeight;
                    int bottom = top + intrinsicHeight;
                    divider.setBounds(dividerLeft, top, dividerRight, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Mirrors the vertical case with widths, left edges, left margins and translationX;
            // the divider spans the parent's padded height.
            dividerTop = parent.getPaddingTop();
            dividerBottom = parent.getHeight() - parent.getPaddingBottom();
            childCount = parent.getChildCount();
            int i, offset = 0, intrinsicWidth = divider.getIntrinsicWidth();
            for (i = 0; i < childCount; i++) {
                child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent)) {
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    offset = (int) (child.getTranslationX() + 0.5f);
                    int left = child.getLeft() - params.leftMargin + offset - intrinsicWidth;
                    int right = left + intrinsicWidth;
                    divider.setBounds(left, dividerTop, right, dividerBottom);
                    divider.draw(c);
                }
            }
        }
    }
} // SelectiveDividerItemDecoration
