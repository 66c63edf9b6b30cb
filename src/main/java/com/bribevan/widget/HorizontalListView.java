/*
 * Places the children that fillChildren builds side by side, shifted left by mScrollPos, and
 * clamps that shift to 0..mMaxScroll. onMeasure rebuilds children when mDataChanged is set and
 * sizes the height to the tallest child, and onLayout computes the scroll limit. Touches go
 * through a GestureDetector: a drag moves the content through scrollToPos, and a fling starts the
 * Scroller, which computeScroll steps frame by frame.
 */
package com.bribevan.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list laid out left to right that scrolls sideways (breadcrumbs, attachment strips). It builds
 * one child per adapter item; a tap on a child reports its position to the OnItemClickListener,
 * a long press to the OnItemLongClickListener. Setting an adapter scrolls to its end, so the last
 * item (e.g. the current folder) is in view; a data change keeps the scroll position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Set by setAdapter and the data observer and cleared by fillChildren; while it is set, the
	 * next measure or layout rebuilds every child.
	 */
	private boolean mDataChanged = false;
	private boolean mScrollToEnd = false;
	/**
	 * Pixels the content is shifted left, kept within 0..mMaxScroll.
	 */
	private int mScrollPos = 0;
	/**
	 * Total child width minus the inner width, never below 0; e.g. 500 px of children in 300 px
	 * gives 200.
	 */
	private int mMaxScroll = 0;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	/**
	 * True once a drag was taken as sideways, until UP, CANCEL or the next DOWN.
	 */
	private boolean mScrolling = false;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Detaching the old adapter stops its changes from rebuilding this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// Stops a running fling so it does not move the new content.
		mScroller.forceFinished(true);
		mDataChanged = true;
		mScrollToEnd = true;
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the item at position starts at the left edge (as far as possible). */
	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount()) {
			// The child index equals the adapter position, and adding mScrollPos to getLeft turns
			// screen x into content x; e.g. left 40, padding 10, scroll 100 gives 130, then
			// clamped.
			scrollToPos(getChildAt(position).getLeft() + mScrollPos - getPaddingLeft());
		}
	}

	/** Rebuilds the children from the adapter when its data changed. */
	private void fillChildren() {
		// Measure passes without a data change keep the existing children.
		if (!mDataChanged) {
			return;
		}
		mDataChanged = false;
		// The in-layout variants add and remove views without asking for another layout while
		// measuring.
		removeAllViewsInLayout();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// No convertView is passed, so each rebuild makes a new view for every item.
			View child = mAdapter.getView(i, null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(child, -1, params, true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		fillChildren();
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int innerHeight = heightSize - getPaddingTop() - getPaddingBottom();
		int maxChildHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// A fixed width is used exactly; WRAP_CONTENT and MATCH_PARENT both get UNSPECIFIED,
			// so a child takes its natural width.
			int childWidthSpec = params.width >= 0
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int childHeightSpec;
			// A fixed height is exact; MATCH_PARENT fills an exact parent; otherwise the child may
			// be at most the inner height.
			if (params.height >= 0) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
			} else if (heightMode == MeasureSpec.UNSPECIFIED) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else if (params.height == LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.EXACTLY) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight), MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight), MeasureSpec.AT_MOST);
			}
			child.measure(childWidthSpec, childHeightSpec);
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}
		// The tallest child plus padding, replaced by an exact height or capped by an AT_MOST one.
		int height = maxChildHeight + getPaddingTop() + getPaddingBottom();
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, heightSize);
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mDataChanged) {
			// A change arrived after measuring: measure the new children first.
			measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
		}
		int totalWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			totalWidth += getChildAt(i).getMeasuredWidth();
		}
		int innerWidth = (right - left) - getPaddingLeft() - getPaddingRight();
		mMaxScroll = Math.max(0, totalWidth - innerWidth);
		if (mScrollToEnd) {
			mScrollToEnd = false;
			mScrollPos = mMaxScroll;
		}
		// Clamping here keeps the offset valid after the data shrinks.
		mScrollPos = Math.max(0, Math.min(mScrollPos, mMaxScroll));
		positionChildren();
	}

	private void positionChildren() {
		// Starting at the left padding minus the scroll puts the content at mScrollPos.
		int x = getPaddingLeft() - mScrollPos;
		int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Children are centred vertically.
			int y = getPaddingTop() + Math.max(0, (innerHeight - h) / 2);
			child.layout(x, y, x + w, y + h);
			x += w;
		}
	}

	private void scrollToPos(int pos) {
		pos = Math.max(0, Math.min(pos, mMaxScroll));
		// Children are only re-placed when the clamped position actually changes.
		if (pos != mScrollPos) {
			mScrollPos = pos;
			positionChildren();
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Each frame of a fling moves to the Scroller's x and asks for another frame until it
		// finishes.
		if (mScroller.computeScrollOffset()) {
			scrollToPos(mScroller.getCurrX());
			if (!mScroller.isFinished()) {
				postInvalidate();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event, including those that no longer reach the children.
		mGesture.onTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			mScrolling = false;
		}
		if (mScrolling) {
			// Children stop seeing the gesture once it became a sideways scroll.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mScrolling = false;
			}
			return true;
		}
		super.dispatchTouchEvent(ev);
		// Always consuming keeps the rest of the gesture coming to this view even if no child took
		// it.
		return true;
	}

	private int childIndexAt(MotionEvent e) {
		Rect rect = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.getHitRect(rect);
			// Hit rects are in this view's coordinates, the same as the event's x and y.
			if (rect.contains((int) e.getX(), (int) e.getY())) {
				return i;
			}
		}
		return -1;
	}

	private final GestureDetector.SimpleOnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			// Returning true is what lets the detector report the later scroll, fling and tap
			// events.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A drag at least as sideways as vertical is taken over: the parent may no longer
			// intercept, and children get a CANCEL copy so presses on them end.
			if (!mScrolling && Math.abs(distanceX) >= Math.abs(distanceY)) {
				mScrolling = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(e2);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				HorizontalListView.super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (mScrolling) {
				// distanceX is positive when the finger moves left, which advances the content.
				scrollToPos(mScrollPos + (int) distanceX);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (mScrolling) {
				// The velocity is negated because a rightward swipe must lower the scroll
				// position; the fling is bounded to 0..mMaxScroll.
				mScroller.fling(mScrollPos, 0, (int) -velocityX, 0, 0, mMaxScroll, 0, 0);
				invalidate();
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int index = childIndexAt(e);
			if (index >= 0 && mAdapter != null) {
				// performItemClick passes the tap to the OnItemClickListener set on this view.
				performItemClick(getChildAt(index), index, mAdapter.getItemId(index));
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int index = childIndexAt(e);
			OnItemLongClickListener listener = getOnItemLongClickListener();
			if (index >= 0 && listener != null && mAdapter != null) {
				listener.onItemLongClick(HorizontalListView.this, getChildAt(index), index, mAdapter.getItemId(index));
			}
		}
	};
}
