/*
 * Downloads one file to a given local path, reports progress on screen, and then lets the user act
 * on the finished file. initData either shows the file as done, when it exists with exactly
 * maxsize bytes, or starts FuJianDownloader on a background thread. The downloader posts codes
 * 2001, 2002 and 2003 to FuJianDowanloadHandler, which updates the size text and a 0–1000 progress
 * bar and switches to the finished view. downloadfinish gates the 更多 menu and tells onDestroy
 * whether to pause the download. Each menu tap first checks that the file still exists and, if it
 * is gone, starts the download again through initData.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.download.FuJianDownloader;
import com.bribevan.entity.FuJianItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.SelectPicPopupWindow;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Downloads one attachment of a module record (started by AttachmentActivity with the extras
 * "url", "path", "name" and "maxsize"), then offers open / save / send by mail / upload / share
 * through the "更多" menu. A local file whose length equals maxsize counts as already downloaded.
 */
public class FuJianDowanloadActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

	/**
	 * The handler reads arg1 of this code as the bytes done so far.
	 */
	public static final int EVENT_DOWNLOAD_UPDATA = 2001;
	public static final int EVENT_DOWNLOAD_FINISH = 2002;
	public static final int EVENT_DOWNLOAD_FAIL = 2003;

	private FuJianDowanloadHandler mFuJianDowanloadHandler;
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private SelectPicPopupWindow menuWindow;
	private FuJianDownloader mFuJianDownloader;
	/**
	 * Set true only by showFinished, and reset by initData when a download starts.
	 */
	private boolean downloadfinish = false;
	private String url;
	private String mName;
	private String mPath;
	/**
	 * Expected byte length from the extra, 0 when absent; with 0, an existing empty file counts as
	 * complete.
	 */
	private long maxsize;

	private TextView mNameView;
	private TextView mPathView;
	private TextView mSizeView;
	private ProgressBar mProgressBar;
	private ImageView mImageView;
	private TextView mfSizeView;
	private GestureDetector mGestureDetector;
	private ActionBar mActionBar;
	/**
	 * One share controller per screen; share() sets up its platforms and content on each call.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_fu_jian_dowanload);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_fu_jian_dowanload);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		url = getIntent().getStringExtra("url");
		mPath = getIntent().getStringExtra("path");
		mName = getIntent().getStringExtra("name");
		maxsize = getIntent().getLongExtra("maxsize", 0);
		mFuJianDowanloadHandler = new FuJianDowanloadHandler(this);
		// The activity itself is the gesture listener, and of its callbacks only onFling acts.
		mGestureDetector = new GestureDetector(this, this);
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, "附件信息");
		AppUtils.setBackListenr(mActionBar, mBackListener);
		// The right button opens the action menu, which is refused until the download has
		// finished.
		AppUtils.setRightBtnText(mActionBar, mMoreListener, "更多");
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		if (!isRegister) {
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			registerReceiver(mMsgReceiver, filter);
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		// An unfinished download stops with the screen; the next visit starts it again.
		if (mFuJianDownloader != null && !downloadfinish) {
			mFuJianDownloader.setPause();
		}
		super.onDestroy();
	}

	private void initView() {
		mNameView = (TextView) findViewById(R.id.fujian_download_name);
		mPathView = (TextView) findViewById(R.id.fujian_download_savepath);
		mSizeView = (TextView) findViewById(R.id.fujian_download_size);
		mProgressBar = (ProgressBar) findViewById(R.id.fujian_download_progress);
		mImageView = (ImageView) findViewById(R.id.fujian_download_img);
		mfSizeView = (TextView) findViewById(R.id.fujian_download_f_size);
	}

	private void initData() {
		mNameView.setText(mName);
		mPathView.setText("路径：" + mPath);
		AppUtils.setfileimg(mImageView, mName);
		// Progress is kept in per-mille; the handler maps bytes onto this 0–1000 scale.
		mProgressBar.setMax(1000);
		mProgressBar.setProgress(0);
		File mFile = new File(mPath);
		// The length must match exactly, so a partial file left by an earlier stopped run is
		// downloaded again instead of being shown as done.
		if (mFile.exists() && mFile.length() == maxsize) {
			showFinished(mFile.length());
			return;
		}
		// Reset because initData also runs from the menu when a finished file has disappeared.
		downloadfinish = false;
		mSizeView.setText(FuJianItem.getSizeText(0) + "/" + FuJianItem.getSizeText(maxsize));
		mSizeView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		// While downloading, the size text and bar are visible and the path and final size are
		// hidden; showFinished swaps them back.
		mPathView.setVisibility(View.INVISIBLE);
		mfSizeView.setVisibility(View.INVISIBLE);
		File parent = mFile.getParentFile();
		// Creates the missing folders so the downloader can write to the path.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		mFuJianDownloader = new FuJianDownloader(url, mPath, mName, 1, this, mFuJianDowanloadHandler);
		// getDownloaderInfors asks the server for the size and writes the progress rows, so it
		// must not run on the UI thread.
		new Thread() {
			@Override
			public void run() {
				mFuJianDownloader.getDownloaderInfors();
				// doDownload starts only after getDownloaderInfors has returned on the same
				// thread.
				mFuJianDownloader.doDownload();
			}
		}.start();
	}

	/**
	 * Switches to the completed view and enables the menu; size is the length on disk.
	 */
	private void showFinished(long size) {
		downloadfinish = true;
		mProgressBar.setProgress(1000);
		mSizeView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mPathView.setVisibility(View.VISIBLE);
		mfSizeView.setVisibility(View.VISIBLE);
		mfSizeView.setText("大小：" + FuJianItem.getSizeText(size));
	}

	private View.OnClickListener mBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener mMoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!downloadfinish) {
				AppUtils.showMessage(FuJianDowanloadActivity.this, "下载还未完成");
				return;
			}
			// The share entry is offered for pictures only (file type 301).
			menuWindow = new SelectPicPopupWindow(FuJianDowanloadActivity.this, mMenuListener,
					AppUtils.getFileType(mName) == 301);
			menuWindow.showAtLocation(findViewById(R.id.activity_fu_jian_dowanload),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	};

	private View.OnClickListener mMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismissed before any branch, so each tap closes the menu even when the file is
			// missing.
			menuWindow.dismiss();
			File mFile = new File(mPath);
			// The file can vanish after finishing; initData then finds it missing and starts the
			// download over.
			if (!mFile.exists()) {
				AppUtils.showMessage(FuJianDowanloadActivity.this, "文件不存在请重新下载");
				initData();
				return;
			}
			// A blank intent for the class-targeted entries; the open entry replaces it with
			// AppUtils.openfile's result, which is null for a file it cannot handle.
			Intent mIntent = new Intent();
			switch (v.getId()) {
			// Ids from the shared popup layout: take_photo opens, pick_photo saves, pick_photo2
			// shares, pick_photo3 mails, pick_photo4 uploads.
			case R.id.btn_take_photo:
				mIntent = AppUtils.openfile(mFile);
				if (mIntent != null) {
					startActivity(mIntent);
				} else {
					AppUtils.showMessage(FuJianDowanloadActivity.this, "无法识别该文件");
				}
				break;
			case R.id.btn_pick_photo:
				mIntent.setClass(FuJianDowanloadActivity.this, MailSaveFujianActivity.class);
				mIntent.putExtra("maxsize", maxsize);
				mIntent.putExtra("path", mPath);
				mIntent.putExtra("name", mName);
				startActivity(mIntent);
				break;
			case R.id.btn_pick_photo2:
				share(mFile);
				break;
			case R.id.btn_pick_photo3:
				mIntent.setClass(FuJianDowanloadActivity.this, MailEditActivity.class);
				mIntent.putExtra("Name", mName);
				// The size comes from the file on disk, not from maxsize.
				mIntent.putExtra("Size", mFile.length());
				mIntent.putExtra("GUID", AppUtils.getguid());
				mIntent.putExtra("sendfujian", true);
				mIntent.putExtra("Path", mPath);
				startActivity(mIntent);
				break;
			case R.id.btn_pick_photo4:
				// returnid stays 0, so the upload screen comes back to this one.
				mIntent.setClass(FuJianDowanloadActivity.this, FuJianUpLoadActivity.class);
				mIntent.putExtra("path", mPath);
				startActivity(mIntent);
				break;
			default:
				break;
			}
		}
	};

	private void share(File mFile) {
		// Handlers for WeChat, WeChat Moments and QQ are added to the share SDK on every share.
		new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET").addToSocialSDK();
		UMWXHandler wxCircleHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY").addToSocialSDK();
		UMImage shareImage = new UMImage(this, mFile);
		// Limits the share panel to these three platforms; each gets its own content object with
		// empty text and the file as the image.
		mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ);
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent("");
		weixinContent.setShareMedia(shareImage);
		mController.setShareMedia(weixinContent);
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent("");
		circleMedia.setShareMedia(shareImage);
		mController.setShareMedia(circleMedia);
		QQShareContent qqContent = new QQShareContent();
		qqContent.setShareContent("");
		qqContent.setShareImage(shareImage);
		mController.setShareMedia(qqContent);
		mController.openShare(this, false);
	}

	/**
	 * Weak reference, so progress messages from the download thread do not keep a closed screen
	 * alive.
	 */
	static class FuJianDowanloadHandler extends Handler {
		WeakReference<FuJianDowanloadActivity> mActivity;

		FuJianDowanloadHandler(FuJianDowanloadActivity activity) {
			mActivity = new WeakReference<FuJianDowanloadActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FuJianDowanloadActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case EVENT_DOWNLOAD_UPDATA:
				// The total is the size the downloader obtained, not the maxsize extra.
				long total = theActivity.mFuJianDownloader.getmFileSize();
				theActivity.mSizeView.setText(FuJianItem.getSizeText(msg.arg1) + "/"
						+ FuJianItem.getSizeText(total));
				if (total > 0) {
					// Long arithmetic avoids int overflow; 3,000,000 of 12,000,000 bytes gives
					// 3,000,000*1000/12,000,000 = 250. The bar is skipped while the total is 0.
					theActivity.mProgressBar.setProgress((int) (msg.arg1 * 1000L / total));
				}
				break;
			case EVENT_DOWNLOAD_FINISH:
				// The final size is read from disk, not from the message.
				theActivity.showFinished(new File(theActivity.mPath).length());
				break;
			case EVENT_DOWNLOAD_FAIL:
				// The views stay in download state and downloadfinish stays false, so the menu is
				// still refused.
				AppUtils.showMessage(theActivity, "下载附件失败，请重新下载");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the detector so swipes work over child views; dispatch then
		// continues as usual.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the background layout go to the detector, and its result tells the layout
		// whether the event was used.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * A mostly horizontal swipe to the right, longer than AppUtils.mRightOutX, closes the screen.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float dx = e2.getX() - e1.getX();
		// Only distance counts here: dx 250 with dy -40 closes when mRightOutX is below 250, while
		// dx 250 with dy 260 does not.
		if (dx > AppUtils.mRightOutX && dx > Math.abs(e2.getY() - e1.getY())) {
			finish();
			return true;
		}
		return false;
	}
}
