package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * {@link RecyclerView.ItemDecoration} for {@link RecyclerView} that draws a divider between its
 * adapter items that are selected using {@link Selectable#isSelected()}.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * The default list divider {@link Drawable} of the current theme.
	 * Divider dimensions are derived from this {@link Drawable}.
	 */
	private Drawable divider;

	/**
	 * The divider orientation.
	 */
	private int orientation;

	/**
	 * Padding for the divider (in addition to the divider height, so effectively, this is spacing
	 * <em>between</em> the content).
	 */
	private int defaultPadding;

	/**
	 * Whether to add the divider for the first item in the list.
	 */
	private boolean includeFirst;

	/**
	 * Padding for the empty space at the first item and last item in the list.
	 */
	private int spacing;

	/**
	 * If the adapter of the {@link RecyclerView} doesn't use {@link Selectable} for its view holders,
	 * instead select all dividers between items if this is <code>true</code>,
	 * or don't select any dividers otherwise.
	 */
	private boolean defaultSelected;

	/**
	 * Creates a new {@link RecyclerView.ItemDecoration} for {@link RecyclerView} that draws
	 * a divider between its adapter items that are selected using {@link Selectable#isSelected()}.
	 *
	 * @param context the current context.
	 * @param attrs the attribute set from which to get the list divider attribute from the current
	 *        theme.
	 * @param orientation the orientation to use in layouting. WARNING: Only {@link
	 *        LinearLayoutManager#HORIZONTAL} and {@link LinearLayoutManager#VERTICAL} are supported!
	 */
	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		// Taking listDivider from the theme makes the divider match the platform list style. The
		// typed array must be recycled once the drawable has been read.
		final TypedArray a = context.obtainStyledAttributes(attrs,
				new int[]{android.R.attr.listDivider});
		this.divider = a.getDrawable(0);
		a.recycle();

		// Any other value is rejected here, so getItemOffsets and onDraw only need to tell
		// VERTICAL apart from the other case.
		if (orientation != LinearLayoutManager.HORIZONTAL &&
				orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;

		includeFirst = true;
		// Spacing starts equal to the padding, so the gap at the ends of the list matches the gap
		// between items unless it is changed later.
		defaultPadding = context.getResources()
					.getDimensionPixelOffset(R.dimen.material_padding);
		spacing = defaultPadding;
	}

	/**
	 * Checks whether a divider should be drawn for the specified item.
	 *
	 * @param view the child {@link View} of the {@link RecyclerView}, for which to draw a divider.
	 * @param parent the {@link RecyclerView} into which the divider will be drawn.
	 * @return <code>true</code> if a divider should be drawn,
	 *         <code>false</code> otherwise.
	 */
	private boolean shouldDrawDivider(View view, RecyclerView parent) {
		// Holders that do not implement Selectable fall back to defaultSelected, which stays false
		// in this class.
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		return holder instanceof Selectable ? ((Selectable) holder).isSelected() : defaultSelected;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		final int position = parent.getChildLayoutPosition(view);
		// The adapter must be set; its count is used only to recognise the last item.
		final int itemCount = parent.getAdapter().getItemCount();
		// leading and trailing spacing along the orientation
		int top  = 0, bottom  = 0;
		// At most one of leading or trailing spacing is added: an item that matches the first
		// condition never also gets trailing spacing.
		if (position == (this.includeFirst ? 0 : 1))
		{
			top = this.spacing;
		}
		else
		if (position == itemCount - 1)
		{
			bottom = this.spacing;
		}
		// Position 0 never reserves divider space, matching onDraw, which starts at child index 1.
		// Example (vertical, 1px divider, 16px padding and spacing): a selected middle item gets
		// top 17 and bottom 0; a selected last item gets top 17 and bottom 16.
		if (position > 0 && shouldDrawDivider(view, parent)) {
			top += this.defaultPadding;
			// Vertical lists map leading/trailing to top/bottom; horizontal lists map them to
			// left/right.
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, top + this.divider.getIntrinsicHeight(), 0, bottom);
			} else {
				outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(top + this.divider.getIntrinsicWidth(), 0, bottom, 0);
			}
		} else {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, top, 0, bottom);
			} else {
				outRect.set(top, 0, bottom, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// Each divider is drawn along the leading edge of a selected child, outside its margin,
		// which places it in the space reserved by getItemOffsets.
		if (orientation == LinearLayoutManager.VERTICAL) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			final int divHeight = divider.getIntrinsicHeight();
			// Index 1 skips the first visible child. This is a child index, not an adapter
			// position.
			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Translation is rounded to the nearest pixel so the divider follows items
					// while they animate.
					final int transY = (int)(child.getTranslationY() + 0.5f);
					final int bottom = child.getTop() - params.topMargin + transY;
					final int top = bottom - divHeight;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		} else {
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();

			final int childCount = parent.getChildCount();
			final int divWidth = divider.getIntrinsicWidth();
			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					final int transX = (int)(child.getTranslationX() + 0.5f);
					final int left = child.getLeft() - params.leftMargin + transX;
					final int right = left + divWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}

	/**
	 * {@link RecyclerView.ViewHolder}s that implement this interface are drawn with a divider.
	 */
	public interface Selectable {

		/**
		 * Checks whether this {@link RecyclerView.ViewHolder} is selected.
		 *
		 * @return <code>true</code> if selected, <code>false</code> otherwise.
		 */
		boolean isSelected();
	}
}
