/*
 * Draws a pinned section header over the top of a RecyclerView. On each draw pass, onDrawOver
 * takes the adapter position of the first visible child and asks the adapter which header position
 * owns it. It then inflates and binds a fresh header view, and measures and lays it out, which
 * also records its height in headerHeight. Finally it looks for the child lying under the header's
 * bottom edge. If that child is itself a header, the pinned header is drawn shifted up so the
 * incoming one appears to push it off; otherwise it is drawn at the top.
 */
package com.dravavia.dev.parions.juste.pronostics.customlayout;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Contract the list's adapter must meet, in adapter positions: getHeaderPositionForItem maps
     * any item to its section header's position, and the other methods supply that header's layout
     * and bind its data.
     */
    public interface StickyHeaderAdapter {
        boolean isHeaderPosition(int position);

        int getHeaderPositionForItem(int itemPosition);

        int getHeaderLayoutId(int headerPosition);

        void bindHeaderView(View header, int headerPosition);
    }

    private StickyHeaderAdapter adapter;
    /**
     * Height of the last header laid out; written in layoutHeader and read in findStickyHeader, so
     * it only holds the current header's height after layoutHeader has run in the same pass.
     */
    private int headerHeight;

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Inflated with the RecyclerView as parent but not attached, so layout params match the parent
     * type while the view stays outside the hierarchy and is drawn by hand.
     */
    private View createHeaderView(int headerPosition, RecyclerView parent) {
        int layoutId = adapter.getHeaderLayoutId(headerPosition);
        View header = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        adapter.bindHeaderView(header, headerPosition);

        return header;
    }

    /**
     * Walks the visible children from the top and returns the first whose span contains y, or
     * null. A header child may get its bottom stretched by headerHeight minus its own height: with
     * headerHeight 48, a 40 px header at top 100 and bottom 140 gets offset 8 and bottom 148.
     */
    private View findStickyHeader(RecyclerView parent, int y, int headerPosition) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);

            int offset = 0;
            if ((headerPosition != i) &&
                    adapter.isHeaderPosition(parent.getChildAdapterPosition(child))) {
                offset = headerHeight - child.getHeight();
            }

            int top = child.getTop() - 0;
            int bottom = child.getBottom() - 0;
            // Only children whose top is below the list's top edge get the stretched bottom; a
            // child already partly scrolled out keeps its real bottom.
            if (top > 0) {
                bottom += offset;
            }

            // Top is inclusive and bottom exclusive, so a child starting exactly at y matches,
            // while one ending at y does not.
            if (bottom > y && top <= y) {
                return child;
            }
        }

        return null;
    }

    private void drawHeader(Canvas canvas, View header) {
        canvas.save();
        canvas.translate(0, 0);
        header.draw(canvas);
        canvas.restore();
    }

    /**
     * Puts the header's bottom on the next header's top: a sticky top of 30 and a header height of
     * 48 draw it at -18, with 18 px clipped above the list.
     */
    private void drawPushedHeader(Canvas canvas, View header, View sticky) {
        canvas.save();
        canvas.translate(0, sticky.getTop() - header.getHeight());
        header.draw(canvas);
        canvas.restore();
    }

    /**
     * Width is forced to the parent's width and height left open, then both are narrowed by the
     * parent's padding and the header's own layout params before measuring; the header is placed
     * at the origin.
     */
    private void layoutHeader(ViewGroup parent, View header) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);

        header.measure(childWidthSpec, childHeightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), headerHeight = header.getMeasuredHeight());
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        // Child 0 is the topmost laid-out view; an empty list draws nothing.
        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            return;
        }

        int topChildPosition = parent.getChildAdapterPosition(topChild);
        // No position is known for a child that is, for example, being removed; that frame is
        // skipped.
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }

        int headerPosition = adapter.getHeaderPositionForItem(topChildPosition);
        // A new header view is inflated and bound on every draw pass; nothing is kept between
        // frames.
        View header = createHeaderView(headerPosition, parent);
        layoutHeader(parent, header);
        // Probing at the header's bottom edge finds whatever sits just under the pinned header.
        View sticky = findStickyHeader(parent, header.getBottom(), headerPosition);
        if (sticky != null && adapter.isHeaderPosition(parent.getChildAdapterPosition(sticky))) {
            drawPushedHeader(canvas, header, sticky);
        } else {
            drawHeader(canvas, header);
        }
    }
}
