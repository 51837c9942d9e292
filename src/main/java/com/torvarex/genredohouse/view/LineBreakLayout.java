/*
 * Measures every visible child, then uses one walk, flow, both to size the layout in onMeasure and
 * to place children in onLayout, so rows break the same way in both passes. Children run left to
 * right with an 8dp gap. A child that would cross the content width starts a new row, placed below
 * the previous row's tallest child plus another 8dp gap. GONE children take no room.
 */
package com.torvarex.genredohouse.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 * Child margins count when the child's params are MarginLayoutParams.
 */
public class LineBreakLayout extends ViewGroup {

	private final int hGap;
	private final int vGap;
	/**
	 * This is the widest row reached by the last flow call; onMeasure reads it right after flow to
	 * set its own width.
	 */
	private int usedWidth;

	public LineBreakLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		hGap = (int) (8 * density);
		vGap = (int) (8 * density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			if (child.getLayoutParams() instanceof MarginLayoutParams) {
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			} else {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		}
		// An UNSPECIFIED width means no limit, so every child stays on one row.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = flow(maxWidth, false) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		flow(r - l - getPaddingLeft() - getPaddingRight(), true);
	}

	/** Walks the visible children in rows of at most maxWidth, placing them if asked; returns the content height. */
	private int flow(int maxWidth, boolean place) {
		int x = 0, y = 0, rowHeight = 0;
		usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int ml = 0, mt = 0, mr = 0, mb = 0;
			if (child.getLayoutParams() instanceof MarginLayoutParams) {
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				ml = lp.leftMargin;
				mt = lp.topMargin;
				mr = lp.rightMargin;
				mb = lp.bottomMargin;
			}
			int w = ml + child.getMeasuredWidth() + mr;
			int h = mt + child.getMeasuredHeight() + mb;
			// The x > 0 test keeps a child wider than the row on a row of its own, with no empty
			// row before it. For example, with a 300 max and children 120 wide, the first goes at
			// 0 and the second at 128, ending at 248. The third would end at 376, so it moves to
			// the next row.
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight + vGap;
				rowHeight = 0;
			}
			if (place) {
				int left = getPaddingLeft() + x + ml;
				int top = getPaddingTop() + y + mt;
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
			usedWidth = Math.max(usedWidth, x + w);
			rowHeight = Math.max(rowHeight, h);
			// The gap is added after every child, but usedWidth was taken from x + w beforehand,
			// so the trailing gap never widens the layout.
			x += w + hGap;
		}
		return y + rowHeight;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// Children inflated from XML get MarginLayoutParams, so their layout_margin attributes are
		// read and counted by flow.
		return new MarginLayoutParams(getContext(), attrs);
	}
}
