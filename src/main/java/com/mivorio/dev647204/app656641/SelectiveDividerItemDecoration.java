/*
 * RecyclerView decoration that draws the theme's list divider before items whose view holder
 * allows it, and adds spacing at the list's start and end. getItemOffsets reserves room for
 * spacing, padding and the divider for each item. onDraw paints dividers at the leading edge of
 * the laid-out children. Both ask isDividerVisible, which defers to a DividerAllowed view holder
 * or else uses allowDividerDefault.
 */
package com.mivorio.dev647204.app656641;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    private static final int HORIZONTAL_LIST = 0;
    private static final int VERTICAL_LIST = 1;
    /**
     * Either VERTICAL_LIST or HORIZONTAL_LIST; selects whether offsets and dividers use the top
     * edge or the left edge.
     */
    private int orientation;

    /**
     * Set true by the constructor, so leading spacing lands on position 1 instead of position 0.
     */
    private boolean skipFirstItem;
    private boolean allowDividerDefault;
    private int spacing, padding;


    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {

        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        } else {
            this.orientation = orientation;
        }

        skipFirstItem = true;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Spacing and padding both start as the material_padding dimension in pixels.
        spacing = padding;

    }


    private boolean isDividerVisible(View child, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);
        if (vh instanceof DividerAllowed) {
            return ((DividerAllowed) vh).isDividerAllowed();
        } else {
            return allowDividerDefault;
        }
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int offsetFirst = 0;
        int offsetLast = 0;
        // Only one of the two offsets is set: with 2 items and skipFirstItem true, position 1
        // matches the first test and gets leading spacing, so it gets no trailing spacing even
        // though it is last.
        if (itemPosition == (skipFirstItem ? 1 : 0)) offsetFirst = spacing;
        else if (itemPosition == parent.getAdapter().getItemCount() - 1) offsetLast = spacing;
        // Position 0 never reserves divider room. A divided item adds padding and the divider
        // size: position 1 with spacing and padding 16 and a 2px divider gets a leading offset of
        // 34.
        if ((itemPosition > 0) && isDividerVisible(view, parent)) {
            offsetFirst += padding;
            if (orientation == VERTICAL_LIST) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, offsetFirst + divider.getIntrinsicHeight(), 0, offsetLast);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(offsetFirst + divider.getIntrinsicWidth(), 0, offsetLast, 0);
            }
        } else {
            if (orientation == VERTICAL_LIST) {
                outRect.set(0, offsetFirst, 0, offsetLast);
            } else {
                outRect.set(offsetFirst, 0, offsetLast, 0);
            }
        }
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        // Index 0 of the laid-out children is skipped whatever its adapter position, so the first
        // visible item never gets a divider here.
        if (orientation == VERTICAL_LIST) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds non-negative translations; including
                    // the translation keeps the divider with an animating item.
                    int top = (int) (child.getTranslationY() + 0.5f);
                    top += child.getTop() - params.topMargin;
                    // The divider runs downward from the child's top edge less its top margin,
                    // across the parent's width inside its padding.
                    int bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same placement horizontally: the divider starts at the child's left edge
                    // less its left margin and spans the parent's height inside its padding.
                    int left = (int) (child.getTranslationX() + 0.5f);
                    left += child.getLeft() - params.leftMargin;
                    int right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }

        }
    }


    /**
     * Implemented by view holders to decide, item by item, whether a divider is drawn and its room
     * reserved.
     */
    public interface DividerAllowed {
        boolean isDividerAllowed();
    }


}
