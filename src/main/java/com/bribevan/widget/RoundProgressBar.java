/*
 * Draws a circular progress indicator from a max and a progress value kept under the object's
 * lock. The setters clamp and store the values and request a redraw with postInvalidate. onDraw
 * copies both values under the same lock, then paints a grey full ring, a coloured arc for the
 * share done and a centred percentage, all scaled to the smaller side of the padded area.
 */
package com.bribevan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress, and shows the percentage in its
 * middle. The maximum is 100 unless setMax says otherwise.
 */
public class RoundProgressBar extends View {
	private static final int RING_COLOR = Color.rgb(220, 220, 220);
	private static final int PROGRESS_COLOR = Color.rgb(49, 153, 212);
	private static final int TEXT_COLOR = Color.rgb(49, 153, 212);

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mMax = 100;
	private int mProgress = 0;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public synchronized int getMax() {
		return mMax;
	}

	public synchronized void setMax(int max) {
		// A zero or negative max is ignored, which keeps max above zero for the divisions in
		// onDraw.
		if (max <= 0) {
			return;
		}
		mMax = max;
		// Lowering max below the current progress pulls progress down with it; for example,
		// progress 80 followed by setMax(50) becomes 50.
		if (mProgress > mMax) {
			mProgress = mMax;
		}
		postInvalidate();
	}

	public synchronized int getProgress() {
		return mProgress;
	}

	/**
	 * Values are clamped to 0..max. Safe to call from any thread.
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		}
		if (progress > mMax) {
			progress = mMax;
		}
		mProgress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(width, height);
		// A view with no room inside its padding draws nothing.
		if (size <= 0) {
			return;
		}
		// The ring is a tenth of the size but at least 2 px. For example, size 200 gives ringWidth
		// 20 and radius (200 - 20) / 2 = 90, so the stroke's outer edge meets the square's side.
		float ringWidth = Math.max(2f, size / 10f);
		float centerX = getPaddingLeft() + width / 2f;
		float centerY = getPaddingTop() + height / 2f;
		float radius = (size - ringWidth) / 2f;

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(ringWidth);
		mPaint.setColor(RING_COLOR);
		canvas.drawCircle(centerX, centerY, radius, mPaint);

		int max;
		int progress;
		// Both values are read together so that one frame never mixes a max and a progress from
		// different setter calls.
		synchronized (this) {
			max = mMax;
			progress = mProgress;
		}
		mOval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		mPaint.setColor(PROGRESS_COLOR);
		// The arc starts at -90 degrees, the top, and sweeps clockwise; for example, progress 25
		// of max 100 sweeps 90 degrees.
		canvas.drawArc(mOval, -90, 360f * progress / max, false, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(0);
		mPaint.setColor(TEXT_COLOR);
		mPaint.setTextSize(size / 4f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// The multiply is done in long so that a large progress times 100 cannot overflow int; for
		// example, 1 of 3 shows 33%.
		String text = (int) (progress * 100L / max) + "%";
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Shifting the baseline by half of ascent plus descent centres the glyphs vertically on
		// centerY.
		canvas.drawText(text, centerX, centerY - (fm.ascent + fm.descent) / 2f, mPaint);
	}
}
