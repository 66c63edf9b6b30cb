/*
 * Draws 27 index labels, A to Z then #, in equal-height slots down the view and maps a touch's y
 * position to one slot. While the finger is down, it darkens the background and reports the label
 * to the listener each time the slot changes. On lift or cancel it clears that state, so the next
 * touch reports again.
 */
package com.bribevan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical A-Z index bar. Touching or dragging over it reports the letter under the finger.
 */
public class SlideBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchLetterChangeListenner mListenner;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isTouch = false;
    /**
     * Holds the slot last reported during the current touch, or -1 between touches, so a slot is
     * not reported again while the finger stays in it.
     */
    private int mLastIndex = -1;

    public interface OnTouchLetterChangeListenner {
        void onTouchLetterChange(MotionEvent event, String s);
    }

    public SlideBar(Context context) {
        super(context);
    }

    public SlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner l) {
        mListenner = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isTouch) {
            canvas.drawColor(Color.argb(40, 0, 0, 0));
        }
        // The slots split the height evenly; for example, a 540 px view gives 20 px per label.
        float itemHeight = (float) getHeight() / LETTERS.length;
        mPaint.setColor(Color.rgb(21, 101, 192));
        // The text size is 80% of the slot height or of the width, whichever is smaller, so the
        // labels fit either way.
        mPaint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length; i++) {
            // Each label is centred horizontally, with its baseline a fifth of a slot above the
            // slot's bottom.
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 1) - itemHeight * 0.2f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The y position over the height, times 27, picks the slot; for example, y 100 on a 540 px
        // view gives 100/540*27 = 5, the sixth label F. Drags above or below the view are clamped
        // to the first or last label.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (index < 0) {
            index = 0;
        } else if (index >= LETTERS.length) {
            index = LETTERS.length - 1;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                isTouch = true;
                if (index != mLastIndex) {
                    mLastIndex = index;
                    if (mListenner != null) {
                        mListenner.onTouchLetterChange(event, LETTERS[index]);
                    }
                }
                break;
            // Any other action, such as up or cancel, ends the touch: the highlight goes and
            // mLastIndex is reset.
            default:
                isTouch = false;
                mLastIndex = -1;
                break;
        }
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view, which the drag reports
        // need.
        return true;
    }
}
