/*
 * Shows the download page for one attachment and lets the user act on the finished file. The page
 * first asks the server for the file's byte size through a SizeNetTask. When the answer arrives,
 * initData reuses or creates a shared TaskFuJianDownloader for the attachment's guid and drives a
 * per-mille progress bar from its messages. Size, progress, finish and failure all arrive on
 * TaskFuJianDowanloadHandler, and FuJianReceiver turns matching broadcasts into the same messages.
 * Once downloadfinish is set, the more button opens a popup whose buttons open, save, send, upload
 * or share the local file at mPath. A right swipe closes the page.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import com.bribevan.download.TaskFuJianDownloader;
import com.bribevan.entity.FuJianItem;
import com.bribevan.fileoperation.FileOperation;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.Encryption;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.SelectPicPopupWindow;
import com.bribevan.utils.SizeNetTask;
import com.bribevan.utils.TaskSqlUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.RenrenShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class TaskFuJianDowanloadActivity extends Activity implements GestureDetector.OnGestureListener,View.OnTouchListener{
	


	
	/**
	 * Receives every EVENT_* message from SizeNetTask, the downloader and FuJianReceiver, so all
	 * view updates happen on the main thread.
	 */
	private TaskFuJianDowanloadHandler mFuJianDowanloadHandler;
	/**
	 * Tracks whether mMsgReceiver is registered, so onResume registers it once and onDestroy
	 * unregisters it only when needed.
	 */
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private FuJianItem mFuJianItem;
	/**
	 * Download URL built in initData; FuJianReceiver ignores broadcasts whose "url" extra differs
	 * from it.
	 */
	private String url;
	private SelectPicPopupWindow menuWindow;


	/**
	 * Gates open, save, send, upload and the more button. It is set by EVENT_DOWNLOAD_FINISH or by
	 * initData when it finds a complete local file, and cleared when a new download starts.
	 */
	private boolean downloadfinish = false;
	private Dialog mDialog;
	private String mName;
	private String nowPath;
	/**
	 * Local file path, folder plus "/" plus save name, set in initData.
	 */
	private String mPath;
	
	private TextView mNameView;
	private TextView mPathView;
	private TextView mSizeView;
	private ProgressBar mProgressBar;
	private ImageView mImageView;
	private TextView mfSizeView;
	public TaskFuJianDownloader mFuJianDownloader;
	private GestureDetector mGestureDetector;
	private ActionBar mActionBar;
	private FuJianReceiver mFuJianReceiver;
	
	/**
	 * Message codes shared by the handler, FuJianReceiver and SizeNetTask, which is given both the
	 * size code and the fail code.
	 */
	public static final int EVENT_DOWNLOAD_UPDATA = 2001;
	public static final int EVENT_DOWNLOAD_FINISH = 2002;
	public static final int EVENT_DOWNLOAD_FAIL = 2003;
	public static final int EVENT_DOWNLOAD_SIZE = 2004;
	public static final int EVENT_DOWNLOAD_START = 100;
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.shar");
	/**
	 * Lets the share success message appear once per call to share, even if the listener reports
	 * success more than once.
	 */
	protected boolean showmsg;
	/**
	 * Byte size reported by the server in EVENT_DOWNLOAD_SIZE; it stays 0 until that reply, and
	 * initData compares the local file length against it.
	 */
	private int getsize = 0;
	
	/**
	 * Server path used both for the size query and for the download URL.
	 */
	public static final String DOWN_PATH = "App/Download.html";
	
	/**
	 * Requires a FuJianItem in the "fuJianItem" extra, because getsize and initData read it
	 * directly. initView runs before getsize since the size reply calls initData, which writes to
	 * those views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_fu_jian_dowanload);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_fu_jian_dowanload);
		// Making the root layout long-clickable keeps it receiving the rest of each touch
		// sequence, which the GestureDetector needs to see a fling.
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mFuJianItem = (FuJianItem)getIntent().getSerializableExtra("fuJianItem");
		mFuJianDowanloadHandler = new TaskFuJianDowanloadHandler(this);
		mGestureDetector=new GestureDetector(this);
		mActionBar=getActionBar();
		mDialog=AppUtils.createLoadingDialog(this);
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar,"附件信息");
	    AppUtils.setBackListenr(mActionBar, mBackListener);
	    AppUtils.setRightBtnText(mActionBar, mMoreListener,"更多");
		mFuJianReceiver = new FuJianReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(String.valueOf("updata_fujian"));
		filter.addAction(String.valueOf("finish_fujian"));
		filter.addAction(String.valueOf("fail_fujian"));
		// Registered for the whole life of the activity; onDestroy unregisters it without a flag
		// check.
		registerReceiver(mFuJianReceiver, filter);

		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		addWXPlatform();
		addQQQZonePlatform();
		initView();
		getsize();
	}

	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);

	}
	

	/**
	 * Builds the FileName parameter the same way initData does, from the source path plus "@" plus
	 * AppUtils.getguid(), encrypted and stripped of whitespace. It then shows the loading dialog
	 * and queues a SizeNetTask. The handler hides the dialog on either reply: EVENT_DOWNLOAD_SIZE
	 * with the size in arg1, which goes on to initData, or EVENT_DOWNLOAD_FAIL, which stops there.
	 * If encryption throws, the list stays empty and the query carries no FileName.
	 */
	private void getsize()
	{
		mName = mFuJianItem.getmName();
		String name = mFuJianItem.getSourcePath()
				+ "@" + AppUtils.getguid();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		try {
			nvps.add(new BasicNameValuePair("FileName",
					replaceBlank(Encryption.encrypt(name))));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// URLEncodedUtils percent-encodes the encrypted value so characters such as + or = survive
		// in the query string.
		String urlString = InternetOperations.getInstance().createURLString(
				DOWN_PATH, URLEncodedUtils.format(nvps, "UTF-8"));
		mDialog.show();
		SizeNetTask sizeTask = new SizeNetTask(urlString, mFuJianDowanloadHandler,this,EVENT_DOWNLOAD_SIZE);
		sizeTask.setmEvenFailCode(EVENT_DOWNLOAD_FAIL);
		NetTaskManager.getInstance().addDownloadTask(sizeTask);
	}
	
	@Override
	protected void onResume() {
		// Registers the general message receiver only on the first resume; later resumes skip it
		// because isRegister stays true until onDestroy.
		if(!isRegister)
		{
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			registerReceiver(mMsgReceiver, filter);
		}
		if(mFuJianDownloader != null)
		{
			mFuJianDownloader.setmHandler(null);
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);

	}
	
	@Override
	protected void onDestroy()
	{
		// Both receivers are unregistered and the loading dialog is dismissed before
		// super.onDestroy, so nothing stays attached to the finished activity.
		AppUtils.removeActivity(this);
		if(isRegister)
		{
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		unregisterReceiver(mFuJianReceiver);
		if(mDialog != null)
		{
			mDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * When the download is marked finished but the file has vanished from mPath, the page returns
	 * to progress mode. initData then finds no file and calls doDownload again.
	 */
	private void open(FuJianItem mFuJianItem)
	{
		if(downloadfinish)
		{
			File mfile = new File(mPath);
			if(mfile.exists())
			{
				Intent mIntent = AppUtils.openfile(mfile);
				if(mIntent != null)
				{
					startActivity(mIntent);
				}else
				{
					AppUtils.showMessage(this, "无法识别该文件");
				}
			}else
			{
				// The file has gone missing; download it again
				downloadfinish = false;
				mSizeView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				mPathView.setVisibility(View.INVISIBLE);
				mfSizeView.setVisibility(View.INVISIBLE);
				// The bar's maximum of 1000 matches the per-mille values the handler computes.
				mProgressBar.setMax(1000);
				mProgressBar.setProgress(0);
				initData();
			}
		}else
		{
			AppUtils.showMessage(this, "下载还未完成");
		}
	}
		
	/**
	 * Builds a fresh FuJianItem from the page's name, size and local path, with an empty third
	 * argument, and passes it to the popup. This happens only after the download has finished.
	 */
	private android.view.View.OnClickListener mMoreListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(downloadfinish)
			{
				FuJianItem mFuJianItem = new FuJianItem(mName, TaskFuJianDowanloadActivity.this.mFuJianItem.getmSize(), "", mPath, 0,true,true);
				showDialog(mFuJianItem);
			}else
			{
				AppUtils.showMessage(TaskFuJianDowanloadActivity.this, "下载还未完成");
			}
		}
	};
	
	private android.view.View.OnClickListener mBackListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Registers two WeChat handlers with the same credentials: one for chats, and one with
	 * setToCircle(true) for the Moments timeline.
	 */
	private void addWXPlatform() {
		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
		wxHandler.addToSocialSDK();
		wxHandler.showCompressToast(false);
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	
	/**
	 * Registers the QQ and QZone single-sign-on handlers with the social SDK so those platforms
	 * appear in the share panel.
	 */
	private void addQQQZonePlatform() {
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		// 添加QQ支持
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appId, appKey);
		qqSsoHandler.setTargetUrl("http://www.umeng.com/social");
		qqSsoHandler.addToSocialSDK();
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, appId, appKey);
		qZoneSsoHandler.addToSocialSDK();
	}
	
	/**
	 * Hands the reported size as "maxsize", the local path and the display name to
	 * MailSaveFujianActivity, which does the copy.
	 */
	private void doSave(FuJianItem mFuJianItem)
	{
		Intent mIntent = new Intent();
		mIntent.setClass(this, MailSaveFujianActivity.class);
		mIntent.putExtra("maxsize", mFuJianItem.getmSize());
		mIntent.putExtra("path", mPath);
		mIntent.putExtra("name", mFuJianItem.getmName());
		startActivity(mIntent);
	}
	
	private void save(FuJianItem mFuJianItem)
	{
		if(downloadfinish)
		{
			doSave(mFuJianItem);
		}else
		{
			AppUtils.showMessage(this, "下载还未完成");
		}
	}
	
	/**
	 * Wraps the downloaded file in a UMImage and lists nine platforms in a fixed panel order, then
	 * opens the share panel. It gives six of those platforms content with empty text and the file
	 * as image. The listener logs each result code and shows the success message only for code
	 * 200.
	 */
	private void share(FuJianItem mFuJianItem)
	{
			final UMImage shareImage = new UMImage(this, new File(mPath));
			mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.QQ,
			SHARE_MEDIA.QZONE,SHARE_MEDIA.RENREN,SHARE_MEDIA.DOUBAN,SHARE_MEDIA.FACEBOOK);
			mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.QQ,
			SHARE_MEDIA.QZONE,SHARE_MEDIA.RENREN,SHARE_MEDIA.DOUBAN,SHARE_MEDIA.FACEBOOK);
			mController.openShare(this, false);
			// 微信分享内容
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setShareContent("");
			weixinContent.setShareMedia(shareImage);
			mController.setShareMedia(weixinContent);
			// 设置朋友圈分享的内容
			CircleShareContent circleMedia = new CircleShareContent();
			circleMedia.setShareContent("");
			circleMedia.setShareMedia(shareImage);
			mController.setShareMedia(circleMedia);
			RenrenShareContent renrenShareContent = new RenrenShareContent();
			renrenShareContent.setShareContent("");
			renrenShareContent.setShareImage(shareImage);
			mController.setShareMedia(renrenShareContent);
			QQShareContent mQQShareContent = new QQShareContent();
			mQQShareContent.setShareContent("");
			mQQShareContent.setShareImage(shareImage);
			mController.setShareMedia(mQQShareContent);
			TencentWbShareContent tencent = new TencentWbShareContent();
			tencent.setShareContent("");
			tencent.setShareImage(shareImage);
			mController.setShareMedia(tencent);
			SinaShareContent mSinaShareContent = new SinaShareContent();
			mSinaShareContent.setShareContent("");
			mSinaShareContent.setShareMedia(shareImage);
			mController.setShareMedia(mSinaShareContent);

			// Reset before registering the listener so this share can show its success message
			// once.
			showmsg = true;
			// 注册分享事件
			mController.registerListener(new SocializeListeners.SnsPostListener() {
			
				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
					Log.d("MailShowActivity", String.format("%d", eCode));

					if (eCode == 200) {
						if(showmsg)
						{
							AppUtils.showMessage(TaskFuJianDowanloadActivity.this, "分享成功");
						}
						showmsg = false;
					}
				}

			});


	}

	
		
	/**
	 * Handles only broadcasts whose "url" extra equals this page's url, so downloads of other
	 * attachments do not move this page's bar. Progress broadcasts copy "size" into arg1, but the
	 * handler reads the current sizes from mFuJianDownloader instead.
	 */
	class FuJianReceiver extends BroadcastReceiver
	{

		private Context context;

		public FuJianReceiver(Context context)
		{
			this.context=context;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
		if(intent.getStringExtra("url").equals(url))
		{
		
			if (intent.getAction().equals(String.valueOf("updata_fujian" ))) {
				Message msg = new Message();
				msg.what = EVENT_DOWNLOAD_UPDATA;
				msg.arg1 = intent.getIntExtra("size", 0);
				if (mFuJianDowanloadHandler != null)
				{
					mFuJianDowanloadHandler.sendMessage(msg);
				}
			}
			else if (intent.getAction().equals(
					String.valueOf("finish_fujian"))) {
				if (mFuJianDowanloadHandler != null)
					mFuJianDowanloadHandler.sendEmptyMessage(EVENT_DOWNLOAD_FINISH);
			}
			else if (intent.getAction().equals(
					String.valueOf("fail_fujian" ))) {
				if (mFuJianDowanloadHandler != null)
					mFuJianDowanloadHandler.sendEmptyMessage(EVENT_DOWNLOAD_FAIL);
			}
		}	
		}
		
	}
	
	/**
	 * The popup is built with true when AppUtils.getFileType returns 301 for the name, and with
	 * false otherwise. Either way it is anchored at the bottom centre of the root layout.
	 */
	private void showDialog(FuJianItem mFuJianItem)
	{
		if(AppUtils.getFileType(mFuJianItem.getmName()) == 301)
		{
			menuWindow = new SelectPicPopupWindow(this, new operFujianlistener(mFuJianItem),true);
			menuWindow.showAtLocation(findViewById(R.id.activity_fu_jian_dowanload),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}else
		{
			menuWindow = new SelectPicPopupWindow(this, new operFujianlistener(mFuJianItem),false);
			menuWindow.showAtLocation(findViewById(R.id.activity_fu_jian_dowanload),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}

	}
	
	/**
	 * Dismisses the popup first, then runs the chosen action only when InternetOperations reports
	 * a network connection; otherwise it shows a message. The button ids map to actions by the
	 * switch below, not by their names.
	 */
	class operFujianlistener implements android.view.View.OnClickListener
	{

		private FuJianItem mFuJianItem;

		public operFujianlistener(FuJianItem mFuJianItem)
		{
			this.mFuJianItem = mFuJianItem;
		}
		
		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
            if(InternetOperations.checkNetWorkState(TaskFuJianDowanloadActivity.this))
            {
    			switch (v.getId()) {
    			case R.id.btn_take_photo:
    				open(mFuJianItem);
    				break;
    			case R.id.btn_pick_photo:
    				save(mFuJianItem);
    				break;
    			case R.id.btn_pick_photo3:
    				send(mFuJianItem);
    				break;
    			case R.id.btn_pick_photo4:
    				upload(mFuJianItem);
    				break;
    				
    			case R.id.btn_pick_photo2:
    				share(mFuJianItem);
    				break;

    			default:
    				break;
    			}
            }else
            {
             	AppUtils.showMessage(TaskFuJianDowanloadActivity.this, "请检查网络连接");
            }

		}
	}
	
	
	/**
	 * Hands only the local path and a "returnid" of 1 to FuJianUpLoadActivity.
	 */
	private void upload(FuJianItem mFuJianItem)
	{
		if(downloadfinish)
		{
			File mfile = new File(mPath);
			Intent mIntent = new Intent();
			mIntent.setClass(this, FuJianUpLoadActivity.class);
			mIntent.putExtra("returnid", 1);
			mIntent.putExtra("path", mPath);
			startActivity(mIntent);
		}else
		{
			AppUtils.showMessage(this, "下载还未完成");
		}
	}
	
	/**
	 * Opens MailEditActivity with the file attached. Size is the file's current length on disk,
	 * not the size the server reported.
	 */
	private void send(FuJianItem mFuJianItem)
	{
		if(downloadfinish)
		{
			File mfile = new File(mPath);
			Intent mIntent = new Intent();
			mIntent.setClass(this, MailEditActivity.class);
			mIntent.putExtra("Name", mFuJianItem.getmName());
			mIntent.putExtra("Size", mfile.length());
			mIntent.putExtra("GUID", AppUtils.getguid());
			mIntent.putExtra("sendfujian", true);
			mIntent.putExtra("Path", mPath);
			startActivity(mIntent);
		}else
		{
			AppUtils.showMessage(this, "下载还未完成");
		}

	}
		
	/**
	 * Holds the activity through a WeakReference, so a message still queued after the activity is
	 * collected is dropped instead of keeping it alive.
	 */
	static class TaskFuJianDowanloadHandler extends Handler {
		WeakReference<TaskFuJianDowanloadActivity> mActivity;

		TaskFuJianDowanloadHandler(TaskFuJianDowanloadActivity activity) {
			mActivity = new WeakReference<TaskFuJianDowanloadActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TaskFuJianDowanloadActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case EVENT_DOWNLOAD_UPDATA:
				// Copies the downloader's finished byte count into the item so the page keeps the
				// latest progress.
				theActivity.mFuJianItem.setmFinishSize(theActivity.mFuJianDownloader.getmFinishsize());
				theActivity.mSizeView.setText(getSizeText(theActivity.mFuJianDownloader.getmFinishsize())+"/"+getSizeText(theActivity.mFuJianDownloader.getmFileSize()));
				if(theActivity.mFuJianDownloader != null && theActivity.mFuJianDownloader.getmFileSize() > 0)
				{
					// Progress is finished*1000/total, computed in long so large files do not
					// overflow; for example, 3,000,000 of 12,000,000 bytes gives 250. The guard
					// skips the division while the total is still 0.
					theActivity.mProgressBar.setProgress((int) (theActivity.mFuJianDownloader.getmFinishsize()*1000L /theActivity.mFuJianDownloader.getmFileSize()));
					android.util.Log.d("EVENT_DOWNLOAD_UPDATA", theActivity.mFuJianDownloader.getmFinishsize()+"/"+theActivity.mFuJianDownloader.getmFileSize());
				}
				
				break;
			case EVENT_DOWNLOAD_FINISH:		
				theActivity.mSizeView.setText(getSizeText(theActivity.mFuJianDownloader.getmFinishsize())+"/"+getSizeText(theActivity.mFuJianDownloader.getmFileSize()));
				if(theActivity.mFuJianDownloader.getmFileSize() > 0)
				{
					theActivity.mProgressBar.setProgress((int) (theActivity.mFuJianDownloader.getmFinishsize()*1000L /theActivity.mFuJianDownloader.getmFileSize()));
				}
				// Marks the file usable and swaps the progress views for the path and final size
				// views.
				theActivity.downloadfinish= true;
				theActivity.mSizeView.setVisibility(View.INVISIBLE);
				theActivity.mProgressBar.setVisibility(View.INVISIBLE);
				theActivity.mPathView.setVisibility(View.VISIBLE);
				theActivity.mfSizeView.setVisibility(View.VISIBLE);
				theActivity.mfSizeView.setText("大小："+getSizeText(theActivity.mFuJianDownloader.getmFileSize()));
				break;
			// Only hides the dialog and reports the failure; downloadfinish keeps its value, so
			// the actions stay blocked until a later download succeeds.
			case EVENT_DOWNLOAD_FAIL:
				theActivity.mDialog.hide();
				AppUtils.showMessage(theActivity, "下载附件失败，请重新下载");
				break;
			case EVENT_DOWNLOAD_SIZE:
				theActivity.mDialog.hide();
				// Stores the server's size before initData, which needs it to tell a complete
				// local file from a partial one.
				theActivity.getsize = msg.arg1;
				theActivity.initData();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	

	/**
	 * Starts in progress mode: the size text is visible, while the path and final size views stay
	 * hidden until a download completes.
	 */
	private void initView()
	{
		mNameView = (TextView) findViewById(R.id.fujian_download_name);
		mPathView = (TextView) findViewById(R.id.fujian_download_savepath);
		mSizeView = (TextView) findViewById(R.id.fujian_download_size);
		mProgressBar = (ProgressBar) findViewById(R.id.fujian_download_progress);
		mImageView = (ImageView) findViewById(R.id.fujian_download_img);
		mfSizeView = (TextView) findViewById(R.id.fujian_download_f_size);
		mSizeView.setVisibility(View.VISIBLE);
		mPathView.setVisibility(View.INVISIBLE);
		mfSizeView.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * Rebuilds the path and URL, resets the views and then picks a downloader. It reuses one from
	 * the shared TaskSqlUtil list with the same guid, where the last match wins, and reattaches
	 * this page's handler. Otherwise it creates one, unless AppUtils readings show too little
	 * space.
	 */
	private void initData()
	{
		mName = mFuJianItem.getmName();
		mPath = mFuJianItem.getmFuJianPath()+"/"+mFuJianItem.getmSaveName();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		String name = mFuJianItem.getSourcePath()
				+ "@" + AppUtils.getguid();
		try {
			nvps.add(new BasicNameValuePair("FileName",
					replaceBlank(Encryption.encrypt(name))));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Built the same way as getsize's query URL and kept in url so FuJianReceiver can match
		// broadcasts for this attachment.
		url = InternetOperations.getInstance().createURLString(
				DOWN_PATH, URLEncodedUtils.format(nvps, "UTF-8"));
		mProgressBar.setMax(1000);
		mProgressBar.setProgress(0);
		mProgressBar.setVisibility(View.VISIBLE);
		mNameView.setText(mName);
		mPathView.setVisibility(View.INVISIBLE);
		mfSizeView.setVisibility(View.INVISIBLE);
		mPathView.setText("路径："+mPath);
		// Before any progress message arrives, the text shows the item's own saved finished size
		// over its total.
		mSizeView.setText(getSizeText(mFuJianItem.getmFinishSize())+"/"+getSizeText(mFuJianItem.getmSize()));
		AppUtils.setfileimg(mImageView, mName);
		File mFile = new File(mPath);
		boolean has = false;
		// The list is shared through the TaskSqlUtil singleton, so a download started on an
		// earlier visit is picked up again here.
		for(int i = 0; i < TaskSqlUtil.getInstance().getmTaskFuJianDownloaders().size(); i++)
		{
			TaskFuJianDownloader mTaskFuJianDownloader = TaskSqlUtil.getInstance().getmTaskFuJianDownloaders().get(i);
			if(mTaskFuJianDownloader.getFujianGuid().equals(mFuJianItem.getmGuid()))
			{
				mFuJianDownloader = mTaskFuJianDownloader;
				mFuJianDownloader.setmHandler(mFuJianDowanloadHandler);
				has = true;
			}
		}
		
		if(!has)
		{
			// When SettingsActivity.readSDCard2() returns less than 100, it shows a message and
			// returns before creating a downloader or checking the file.
			if(SettingsActivity.readSDCard2() < 100)
			{
				AppUtils.showMessage(this, "剩余空间不足100MB，请清理手机缓存");
				return;
			}
			mFuJianDownloader = new TaskFuJianDownloader(mFuJianItem.getmGuid(), url, mPath, mFuJianItem.getmName(), 1, this, mFuJianDowanloadHandler);
			// Added to the shared list so a later visit to this attachment finds and reuses it.
			TaskSqlUtil.getInstance().getmTaskFuJianDownloaders().add(mFuJianDownloader);
		}
		
		if(mFile.exists())
		{

			// A local file counts as complete when its length equals the size the server reported
			// in EVENT_DOWNLOAD_SIZE. Otherwise a downloader in state 4 is also taken as finished,
			// a running one goes on, and any other state discards the partial file and downloads
			// again from zero.
			if(mFile.length() == getsize)
			{
				downloadfinish = true;
				mSizeView.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mPathView.setVisibility(View.VISIBLE);
				mfSizeView.setVisibility(View.VISIBLE);
				mfSizeView.setText("大小："+getSizeText(mFile.length()));
			}
			else
			{
				if(mFuJianDownloader.getmState() == 4)
				{
					downloadfinish= true;
					mSizeView.setVisibility(View.INVISIBLE);
					mProgressBar.setVisibility(View.INVISIBLE);
					mPathView.setVisibility(View.VISIBLE);
					mfSizeView.setVisibility(View.VISIBLE);
					mfSizeView.setText("大小："+getSizeText(mFile.length()));
				}
				else
				{
					downloadfinish = false;
					// A download still running keeps its file and reports to this page. Otherwise
					// the partial file is deleted so the new download starts from zero.
					if(!mFuJianDownloader.isDownloading())
					{
						mFile.delete();
						mFuJianDownloader.setmHandler(mFuJianDowanloadHandler);
						mFuJianDownloader.doDownload();
					}
				}
				
			}

		}else
		{
			// No local file exists, so a fresh download starts and reports to this page's handler.
			downloadfinish = false;
			mFuJianDownloader.setmHandler(mFuJianDowanloadHandler);
			mFuJianDownloader.doDownload();
		}
	}
	
	private void openFile()
	{
		finish();
		File mfile = new File(mPath);
		Intent mIntent = AppUtils.openfile(mfile);
		if(mIntent != null)
		{
			startActivity(mIntent);
		}else
		{
			AppUtils.showMessage(this, "无法识别该文件");
		}

	}
	
	private void saveFile()
	{
		finish();
		File oldPath = new File(mPath);
		File newPath = new File(nowPath);
        if (oldPath.exists()) { //文件存在时   
            boolean saved = FileOperation.copyReplacing(oldPath, newPath);
            AppUtils.showMessage(this, saved ? "已经保存到"+nowPath : "保存失败");
        }else
        {
        	AppUtils.showMessage(this, "文件不存在请重新下载");
        }
	}
	
	/**
	 * Formats a byte count with units of 1024 and two truncated decimals, padding a leading zero
	 * when the decimal part is below 10. For 1,572,864 bytes it gives 1 MB plus 512 KB, and
	 * 512*100/1024 = 50, so "1.50MB". For 1,100 bytes it gives 1 KB plus 76 bytes, and 76*100/1024
	 * = 7, so "1.07KB". Zero or negative sizes give "0B".
	 */
	public static String getSizeText(long size) {
		String temp;
		if((size/1024/1024)>0)
		{
			if((size/1024%1024)*100/1024>9)
			{
				temp = String.valueOf(size/1024/1024)+"."+String.valueOf((size/1024%1024)*100/1024)+"MB";
			}else
			{
				temp = String.valueOf(size/1024/1024)+"."+"0"+String.valueOf((size/1024%1024)*100/1024)+"MB";
			}
		}else if((size/1024) > 0)
		{
			if((size%1024)*100/1024 > 9)
			{
				temp = String.valueOf(size/1024)+"."+String.valueOf((size%1024)*100/1024)+"KB";
			}else
			{
				temp = String.valueOf(size/1024)+"."+"0"+String.valueOf((size%1024)*100/1024)+"KB";
			}
		}else if(size > 0)
		{
			temp = String.valueOf(size)+"B";
		}else
		{
			temp = "0B";
		}
		return temp;

	}
	
	/**
	 * Feeds every touch to the gesture detector before normal dispatch, so a fling is seen even
	 * over child views that consume the touch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
	
	
	/**
	 * Of the gesture callbacks, only onFling acts; the others do nothing and return false.
	 */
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * The threshold is read from AppUtils.mRightOutX when the activity is constructed. A minimum
	 * velocity of 0 lets any swipe speed above zero pass.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;
	/**
	 * A left swipe past the threshold does nothing. A right swipe closes the page only when its
	 * horizontal travel beats the vertical travel in either direction; for example, dx 300 and dy
	 * -50 finishes the page. It returns true only when it finished the page.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean flag = false;
		if (e1.getX() - e2.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
		}
		else if (e2.getX() - e1.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity)
		{
				// A mostly horizontal swipe to the right closes the page
				if (e2.getX() - e1.getX() > e2.getY() - e1.getY()
						&& e2.getX() - e1.getX() > e1.getY() - e2.getY())
				{
					finish();
					flag = true;
				}
		}
		return flag;
	}
	
	/**
	 * Returns an empty string for null; otherwise it removes runs of whitespace, tabs, carriage
	 * returns and line feeds. The pattern is compiled again on every call.
	 */
	public static String replaceBlank(String str) {
	    String dest = "";
	    if (str!=null) {
	        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
	        Matcher m = p.matcher(str);
	        dest = m.replaceAll("");
	    }
	    return dest;
	}


}
