/*
 * Paging is done by scrolling the view's own content. onMeasure forces every child to the view's
 * full size, and onLayout lines the visible children up from left to right, one width apart.
 * onInterceptTouchEvent claims a gesture once it moves past the touch slop and more sideways than
 * up or down. onTouchEvent then drags the offset within range and, on release, picks a page.
 * snapToScreen starts the Scroller, which computeScroll steps frame by frame, and it records the
 * new page and tells both listeners.
 */
package com.bribevan.custclass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows its children side by side as pages of its own size. A horizontal swipe moves between
 * pages and snaps to the nearest one (a fast fling goes to the next or previous page). The
 * listeners hear the new page index whenever the current page changes.
 */
public class FunctionScrollView extends ViewGroup {

    /** Fling speed, in pixels per second, that turns the page whatever the distance. */
    private static final int SNAP_VELOCITY = 600;

    /**
     * Drives the snap animation; computeScroll reads its position on each frame until it finishes.
     */
    private Scroller mScroller;
    /**
     * Obtained on the first touch event and recycled on up or cancel, so it covers exactly one
     * gesture.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * The page the view rests on or is snapping to; only snapToScreen changes it, apart from
     * onLayout pulling it back after children are removed.
     */
    private int mCurScreen = 0;
    /**
     * Platform distance a finger must travel before a move counts as a drag; smaller moves stay
     * with the children, so taps still reach them.
     */
    private int mTouchSlop;
    /**
     * X of the last handled event; each drag step is measured from it.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * True from the moment the gesture is claimed until it ends with up or cancel.
     */
    private boolean mIsBeingDragged = false;
    private OnPageChangeListener mOnPageChangeListener;
    private OnScreenChangeListener mOnScreenChangeListener;

    /**
     * Both listeners get the same index, this one first.
     */
    public interface OnPageChangeListener {
        void OnPageChangeListener(int current);
    }

    public interface OnScreenChangeListener {
        void onScreenChange(int currentIndex);
    }

    public FunctionScrollView(Context context) {
        this(context, null);
    }

    public FunctionScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FunctionScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getCurScreen() {
        return mCurScreen;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setOnScreenChangeListener(OnScreenChangeListener listener) {
        mOnScreenChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The offered size is taken as is, whatever the spec mode, so under wrap_content the view
        // fills the room its parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Exact specs make every child exactly one page in size, whatever its own layout params
        // ask for.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // Only visible children take a slot. Example: width 480 and three visible pages give lefts
        // of 0, 480 and 960.
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.layout(left, 0, left + width, height);
                left += width;
            }
        }
        // After children are removed the index falls back to the last page, or to 0 when none is
        // left.
        if (mCurScreen >= getChildCount()) {
            mCurScreen = Math.max(0, getChildCount() - 1);
        }
        // A new size puts the current page back in place; other layout passes (a badge that
        // changes, say) leave a drag or a snap alone.
        if (changed) {
            mScroller.abortAnimation();
            scrollTo(mCurScreen * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset turns false once the animation has ended, which stops the loop;
        // postInvalidate asks for another frame, and that frame calls computeScroll again.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Masking removes the pointer-index bits, so the actions of other fingers fall through to
        // default.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                // A down that comes while a snap is still running claims the gesture at once, so
                // the finger catches the moving page instead of a child getting a tap.
                mIsBeingDragged = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    float dx = Math.abs(ev.getX() - mLastMotionX);
                    float dy = Math.abs(ev.getY() - mLastMotionY);
                    // Example: dx 20 and dy 30 leaves the gesture with the child. Resetting the
                    // last X means the drag starts here, without a jump by the slop distance.
                    if (dx > mTouchSlop && dx > dy) {
                        mIsBeingDragged = true;
                        mLastMotionX = ev.getX();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        // Returning true moves the rest of the gesture from the children to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event, the down included, is added, so the velocity covers the whole gesture.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Stopping a running snap keeps the page under the finger.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive delta means the finger moved left, toward later pages. Example: last
                // X 300, new X 280 gives +20.
                int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                // The offset stays between 0 and (children − 1) × width. Example: three children
                // at width 480 allow 0 to 960, so the view never scrolls past the first or last
                // page.
                int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
                int newX = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
                scrollTo(newX, 0);
                break;
            case MotionEvent.ACTION_UP:
                // The unit of 1000 gives pixels per second, the unit of SNAP_VELOCITY. A positive
                // velocity is a swipe to the right, so it turns to the previous page.
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
                    snapToScreen(mCurScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
                    snapToScreen(mCurScreen + 1);
                } else {
                    // Slow releases, and flings past the first or last page, go to the nearest
                    // page.
                    snapToDestination();
                }
                releaseVelocityTracker();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel only settles on the nearest page; it never turns the page by velocity.
                snapToDestination();
                releaseVelocityTracker();
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void snapToDestination() {
        int width = getWidth();
        // Before the first layout the width is 0, and returning here avoids dividing by zero.
        if (width <= 0) {
            return;
        }
        // Adding half a width rounds to the nearest page. Example: width 480, scrollX 250 gives
        // (250 + 240) / 480 = 1; scrollX 230 gives 470 / 480 = 0.
        snapToScreen((getScrollX() + width / 2) / width);
    }

    private void snapToScreen(int whichScreen) {
        // With no children the upper bound is −1, and the outer max turns that into 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int delta = whichScreen * getWidth() - getScrollX();
        if (delta != 0) {
            // The duration is twice the distance in milliseconds: a full page of 480 px takes 960
            // ms.
            mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
            invalidate();
        }
        // Listeners fire once, when the snap starts rather than when it ends, and not at all when
        // the view springs back to the same page.
        if (whichScreen != mCurScreen) {
            mCurScreen = whichScreen;
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.OnPageChangeListener(mCurScreen);
            }
            if (mOnScreenChangeListener != null) {
                mOnScreenChangeListener.onScreenChange(mCurScreen);
            }
        }
    }
}
