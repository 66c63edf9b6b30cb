/*
 * Builds a side bar of image buttons from the right_actions layout and adds it as a child of this
 * RelativeLayout. All the work happens during construction: init inflates the layout, reads a
 * stored flag to decide whether the online button shows, and wires each button to start its own
 * activity. Every click first sends message 112 to an optional Handler set through setHandle, so
 * the host can react before the new screen opens. Getters expose some inner views so the host can
 * change them later.
 */
package com.bribevan.layoutmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bribevan.R;
import com.bribevan.activity.BusinesActivity;
import com.bribevan.activity.MailActivity;
import com.bribevan.activity.MainDocumentActivity;
import com.bribevan.activity.PartnerListActivity;
import com.bribevan.activity.SettingsActivity;
import com.bribevan.activity.SystemMsgListActivity;
import com.bribevan.activity.TaskMangementActivity;

public class RightActionLayoutManager extends RelativeLayout {
	public static final String TAG = "RIGHT_ACTIONLAYOUT_MANAGER";
	private RelativeLayout mLayout;
	private Context mContext;
	private LayoutInflater mInflater;
	private ImageView online;
	private View ob;
	private View  mb;
	/**
	 * The field is read at click time, not when the listeners are made, so setHandle may be called
	 * any time after construction; while it is null, clicks only start activities.
	 */
	private Handler mhandle = null;
	private View nb;
	private View tb;
	private ImageView notice;
	private ImageView document;
	private ImageView settings;

	public void setHandle(Handler h) {
		mhandle = h;

	}

	public RightActionLayoutManager(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);

	}

	private void init(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With mLayout still null the inflate call has no parent, so it returns the layout's own
		// root view, which must be a RelativeLayout for the cast to succeed; it is attached to
		// this view only at the end of init.
		mLayout = (RelativeLayout) mInflater.inflate(R.layout.right_actions,
				mLayout);
		// The flag is read once here; the online button is hidden unless IMEnabled was stored as
		// true, and a hidden button gets no click listener.
		SharedPreferences sp = mContext.getSharedPreferences("VERSION_INFO", 0);
		boolean online1 = sp.getBoolean("IMEnabled", false);

		online = (ImageView) mLayout.findViewById(R.id.online);
		if (!online1) {
			online.setVisibility(GONE);
		} else {
			online.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (mhandle != null) {
						mhandle.sendEmptyMessage(112);
					}
					Intent intent = new Intent(mContext,
							PartnerListActivity.class);
					mContext.startActivity(intent);
				}
			});
		}
		// These four views get no listeners here; they are kept only for the getters.
		ob = mLayout.findViewById(R.id.ob);
		nb = mLayout.findViewById(R.id.nb);
		mb = mLayout.findViewById(R.id.mb);
		tb = mLayout.findViewById(R.id.tb);
		notice = (ImageView) mLayout.findViewById(R.id.notice);
		notice.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if (mhandle != null) {
							mhandle.sendEmptyMessage(112);
						}
						Intent intent = new Intent(mContext,
								SystemMsgListActivity.class);
						mContext.startActivity(intent);
					}
		});
		// The document field is reused for four buttons in turn; each listener is already
		// attached, so reassigning the field leaves earlier buttons working.
		document = (ImageView) mLayout.findViewById(R.id.busines);
		document.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if (mhandle != null) {
							mhandle.sendEmptyMessage(112);
						}
						Intent intent = new Intent(mContext,
								BusinesActivity.class);
						mContext.startActivity(intent);
					}
		});
		document = (ImageView) mLayout.findViewById(R.id.documents);
		document.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mhandle != null) {
							mhandle.sendEmptyMessage(112);
						}
						Intent intent = new Intent(mContext,
								MainDocumentActivity.class);
						mContext.startActivity(intent);
					}
		});
		document = (ImageView) mLayout.findViewById(R.id.mails);
		document.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mhandle != null) {
							mhandle.sendEmptyMessage(112);
						}
						Intent intent = new Intent(mContext,
								MailActivity.class);
						mContext.startActivity(intent);
					}
		});
		document = (ImageView) mLayout.findViewById(R.id.task);
		// The task button is forced visible, whatever the layout file sets.
		document.setVisibility(VISIBLE);
		document.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mhandle != null) {
							mhandle.sendEmptyMessage(112);
						}
						Intent intent = new Intent(mContext,
								TaskMangementActivity.class);
						mContext.startActivity(intent);
					}
		});
		settings = (ImageView) mLayout.findViewById(R.id.settings);
		settings.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if (mhandle != null) {
							mhandle.sendEmptyMessage(112);
						}
						Intent intent = new Intent(mContext,
								SettingsActivity.class);
						mContext.startActivity(intent);
					}
		});
		// Until this line none of the inflated buttons are part of this view.
		addView(mLayout);
	}

	/**
	 * Draws the second resource bitmap over the first one, shifted
	 * horizontally by the given offset.
	 */
	private Drawable getDrawable(int resId1, int resId2, int top) {
		Bitmap first = BitmapFactory.decodeResource(getResources(), resId1);
		Bitmap second = BitmapFactory.decodeResource(getResources(), resId2);
		// The result takes the size and config of the first bitmap, so any part of the second that
		// falls past its edges is clipped; e.g. a 40 px wide base with offset 30 shows only the
		// first 10 px of the second image.
		Bitmap newBmp = Bitmap.createBitmap(first.getWidth(),
				first.getHeight(), first.getConfig());
		Canvas canvas = new Canvas(newBmp);
		canvas.drawBitmap(first, new Matrix(), null);
		canvas.drawBitmap(second, top, 0, null);
		return new BitmapDrawable(getResources(), newBmp);
	}

	/**
	 * Constructor used when the view is inflated from XML; it passes a default style of 0.
	 */
	public RightActionLayoutManager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageView getOnline() {
		return online;
	}

	public ImageView getNotice() {
		return notice;
	}

	public View getNb() {
		return nb;
	}

	public View getOb() {
		return ob;
	}

	public View getMb() {
		return mb;
	}

	public View getTb() {
		return tb;
	}

	/**
	 * Replaces only the stored reference; the view shown in the layout is not moved or changed.
	 */
	public void setTb(View tb) {
		this.tb = tb;
	}

}
