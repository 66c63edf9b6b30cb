/*
 * Shows one mail attachment, downloads it if needed, and then lets the user open, save, send or
 * share it. onCreate reads the FuJianItem and url from the intent, builds the views and calls
 * initData. initData reuses a same-named task from the shared DowanloadManager list or creates
 * one, and then either marks the file finished or starts the download. Progress arrives as
 * FuJianReceiver broadcasts, which are forwarded to TaskFuJianDowanloadHandler; on finish the
 * handler sets downloadfinish and opens the file. That flag gates every action in the 更多 popup,
 * and a rightward fling closes the screen.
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
import com.bribevan.download.DowanloadManager;
import com.bribevan.download.TaskFuJianDownloader;
import com.bribevan.entity.FuJianItem;
import com.bribevan.fileoperation.FileOperation;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.Encryption;
import com.bribevan.utils.SelectPicPopupWindow;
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
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity that is also the gesture listener and the touch listener of the root layout, so swipes
 * anywhere on the screen reach onFling.
 */
public class DocumentOperActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener{
	/**
	 * Download task for this attachment. initData sets it, either from the shared DowanloadManager
	 * list or as a new task, and the handler reads finished and total byte counts from it.
	 */
	public TaskFuJianDownloader mFuJianDownloader;
	private boolean isRegister = false;
	private String nowPath;
	private GestureDetector mGestureDetector;
	private FuJianItem mFuJianItem;
	protected boolean showmsg;
	private ProgressBar mProgressBar;
	private ImageView mImageView;
	private TextView mNameView;
	private TextView mSizeView;
	private TextView mfSizeView;
	private TextView mPathView;
	private FuJianReceiver mFuJianReceiver;
	private String url;
	private Dialog mDialog;
	private String mName;
	private String mPath;
	/**
	 * True once the file on disk is taken as complete. open, save, send and the 更多 button all
	 * refuse with 下载还未完成 while it is false.
	 */
	private boolean downloadfinish = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private SelectPicPopupWindow menuWindow;
	public static final String DOWN_PATH = "App/Download.html";
	private ActionBar mActionBar;
	public static final int EVENT_DOWNLOAD_START = 100;
	public static final int EVENT_DOWNLOAD_UPDATA = 2001;
	public static final int EVENT_DOWNLOAD_FINISH = 2002;
	public static final int EVENT_DOWNLOAD_FAIL = 2003;
	/**
	 * Created with the activity, so initData can hand it to the download task and FuJianReceiver
	 * can post to it.
	 */
	private TaskFuJianDowanloadHandler mFuJianDowanloadHandler = new TaskFuJianDowanloadHandler(this);
	/**
	 * Shared social-share controller. The Tencent Weibo SSO handler and the WeChat and QQ handlers
	 * are attached to it in onCreate, before any share.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.shar");
	private View.OnClickListener mMoreListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (downloadfinish) {
				// Builds a fresh FuJianItem carrying mName, the original size and mPath, so the
				// popup actions work on the local copy.
				FuJianItem mFuJianItem = new FuJianItem(mName, DocumentOperActivity.this.mFuJianItem.getmSize(), "", mPath,0, true, true);

				showDialog(mFuJianItem);
			}else {
				AppUtils.showMessage(DocumentOperActivity.this, "下载还未完成");
			}
		}
	};
	private View.OnClickListener mBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_fu_jian_dowanload);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_fu_jian_dowanload); 
		// 此处设置监听在布局文件的根布局，最好不要在具体的控件上设置监听，否则该监听只会在当前控件上有效，整个屏幕滑动就可能会出现问题
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		// The attachment comes in as a Serializable extra, and initData reads everything from it,
		// so it must be set before initView and initData run.
		mFuJianItem = (FuJianItem) getIntent().getSerializableExtra("fuJianItem");
		mGestureDetector = new GestureDetector(this);
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, "文件信息");
		AppUtils.setBackListenr(mActionBar, mBackListener);
		AppUtils.setRightBtnText(mActionBar, mMoreListener, "更多");
		mFuJianReceiver = new FuJianReceiver(this);
		// Listens for the three progress actions from the download side; FuJianReceiver filters
		// them further by url.
		IntentFilter filter = new IntentFilter();
		String updata = "updata_fujian";
		filter.addAction(String.valueOf(updata));
		String finish = "finish_fujian";
		filter.addAction(String.valueOf(finish));
		String fail = "fail_fujian";
		filter.addAction(String.valueOf(fail));
		registerReceiver(mFuJianReceiver, filter);//注册广播接收器
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		addWXPlatform();
		addQQQZonePlatform();
		initView();
		initData();		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}
	@Override
	protected void onResume() {
		// isRegister keeps mMsgReceiver registered only once across repeated onResume calls.
		// onDestroy unregisters it only when the flag is set, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		if(isRegister==false)
		{
			isRegister=true;
			IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			registerReceiver(mMsgReceiver, filter);
		}
		if (mFuJianDownloader != null) {
			mFuJianDownloader.setmHandler(null);
		}
	
		super.onResume();
		MobclickAgent.onResume(this);
		  JPushInterface.onResume(this);
	}
	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		if(isRegister==true)
		{
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		// Unconditional, because onCreate always registers this receiver.
		unregisterReceiver(mFuJianReceiver);
		if (mDialog!=null) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}
	private void open(FuJianItem mFuJianItem) {
		// Tries the primary path mPath first, then getmFuJianPath2 as a fallback location.
		if (downloadfinish) {
			File mfile = new File(mPath);
			if (mfile.exists()) {
				Intent mIntent = AppUtils.openfile(mfile);
				if (mIntent!=null) {
					startActivity(mIntent);
				}else {
					AppUtils.showMessage(this, "无法识别该文件");
				}
			}else {
				File mfile2 = new File(mFuJianItem.getmFuJianPath2());
				if (mfile2.exists()) {
					Intent mIntent = AppUtils.openfile(mfile2);
					if (mIntent!=null) {
						startActivity(mIntent);
					}else {
						AppUtils.showMessage(this, "无法识别该文件");
					}
				}else {
					// Neither copy exists any more, so the view goes back to its downloading
					// layout and initData repeats the whole lookup, which starts a new download.
					downloadfinish = false;
					mSizeView.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
					mPathView.setVisibility(View.INVISIBLE);
					mfSizeView.setVisibility(View.INVISIBLE);
					mProgressBar.setMax(1000);
					mProgressBar.setProgress(0);
					initData();
				}

			}
		}else {
			AppUtils.showMessage(this, "下载还未完成");
		}

	}
	/**
	 * @功能描述 : 添加微信平台分享
	 */
	private void addWXPlatform() {
		// Registers two WeChat handlers with the same credentials, the second one flagged for
		// Moments, so both appear as share targets.
		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
		wxHandler.addToSocialSDK();
		wxHandler.showCompressToast(false);
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	/**
	 * @功能描述 : 添加QQ和QQ空间平台支持
	 */
	private void addQQQZonePlatform() {
		// The QQ and QZone handlers share one app id and key; only the QQ handler gets a target
		// url.
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		// 添加QQ支持, 并且设置QQ分享内容的target url
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appId, appKey);
		qqSsoHandler.setTargetUrl("http://www.umeng.com/social");
		qqSsoHandler.addToSocialSDK();
		// 添加QZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, appId, appKey);
		qZoneSsoHandler.addToSocialSDK();
	}
	private void doSave(FuJianItem mFuJianItem) {
		Intent mIntent = new Intent();
		mIntent.setClass(this, MailSaveFujianActivity.class);
		// Passes the full attachment size as maxsize, plus whichever of the two paths exists.
		mIntent.putExtra("maxsize", mFuJianItem.getmSize());
		File mfile = new File(mPath);
		if (mfile.exists()) {
			mIntent.putExtra("path", mPath);
		}else {
			mIntent.putExtra("path", mFuJianItem.getmFuJianPath2());
		}
		mIntent.putExtra("name", mFuJianItem.getmName());
		startActivity(mIntent);
	}
	private void save(FuJianItem mFuJianItem) {
		if (downloadfinish) {
			doSave(mFuJianItem);
		}else {
			AppUtils.showMessage(this, "下载还未完成");
		}

	}
	private void share(FuJianItem mFuJianItem) {
		UMImage shareImage;
		// Uses the primary file if it exists, else the fallback path, as the image attached to
		// every platform's content.
		File mfile = new File(mPath);
		if (mfile.exists()) {
			shareImage = new UMImage(this, new File(mPath));
		}else {
			shareImage = new UMImage(this, new File(mFuJianItem.getmFuJianPath2()));
		}
		//设置分享内容
		mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA,SHARE_MEDIA.TENCENT
				,SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.RENREN,SHARE_MEDIA.DOUBAN,SHARE_MEDIA.FACEBOOK);
		// 设置分享列表的平台顺序
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA,SHARE_MEDIA.TENCENT
				,SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.RENREN,SHARE_MEDIA.DOUBAN,SHARE_MEDIA.FACEBOOK);
		// The share panel opens before the per-platform content below is set. Each setShareMedia
		// call registers content for one platform.
		mController.openShare(this, false);
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent("");
		weixinContent.setShareMedia(shareImage);
		mController.setShareMedia(weixinContent);

		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent("");
		circleMedia.setShareMedia(shareImage);
		mController.setShareMedia(circleMedia);
		// 设置人人
		RenrenShareContent renrenShareContent = new RenrenShareContent();
		renrenShareContent.setShareContent("");
		renrenShareContent.setShareImage(shareImage);
		mController.setShareMedia(renrenShareContent);

		// 配置分享内容
 		QQShareContent mQQShareContent = new QQShareContent();
		mQQShareContent.setShareContent("");
		mQQShareContent.setShareImage(shareImage);
		mController.setShareMedia(mQQShareContent);
		TencentWbShareContent tencent = new TencentWbShareContent();
		tencent.setShareContent("");
		tencent.setShareImage(shareImage);
		mController.setShareMedia(tencent );

		SinaShareContent mSinaShareContent = new SinaShareContent();
		mSinaShareContent.setShareContent("");
		mSinaShareContent.setShareMedia(shareImage);
		mController.setShareMedia(mSinaShareContent);	
		// showmsg makes the success toast appear once per share call: the listener clears it after
		// the first code-200 completion.
		this.showmsg = true;

		mController.registerListener(new SocializeListeners.SnsPostListener() {	        
			@Override	        
			public void onStart() {	            
			}	         
			@Override	        
			public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {	            
				Log.d("MailShowActivity",String.format("%d",eCode));
				// Only eCode 200 shows 分享成功; other codes are only logged.
				if (eCode == 200) {
					if(showmsg) {
						AppUtils.showMessage(DocumentOperActivity.this,"分享成功");
					}
					showmsg = false;
				}
			}	    
		});


	}
	private void showDialog(FuJianItem mFuJianItem) {
		// File type 301 from AppUtils.getFileType passes true as the popup's third argument, and
		// every other type passes false. Both branches show the popup at the bottom centre of the
		// root layout.
		if (AppUtils.getFileType(mFuJianItem.getmName()) == 301) {
			menuWindow = new SelectPicPopupWindow(DocumentOperActivity.this,new operFujianlistener(mFuJianItem), true,true);
			//显示窗口  
			menuWindow.showAtLocation(this.findViewById(R.id.activity_fu_jian_dowanload), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
		}else {
			menuWindow = new SelectPicPopupWindow(DocumentOperActivity.this,new operFujianlistener(mFuJianItem), false,true);
			//显示窗口  
			menuWindow.showAtLocation(this.findViewById(R.id.activity_fu_jian_dowanload), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
		}
	}
	private void send(FuJianItem mFuJianItem) {
		if (downloadfinish) {
			File mfile = new File(mPath);
			if (mfile.exists()) {
				Intent mIntent = new Intent();
				mIntent.setClass(this, MailEditActivity.class);
				
				mIntent.putExtra("Name", mFuJianItem.getmName());
				// The Size extra is the real length of the file on disk, not the size recorded in
				// the item.
				mIntent.putExtra("Size", mfile.length());
				mIntent.putExtra("Path", mPath);
				mIntent.putExtra("GUID", AppUtils.getguid());
				mIntent.putExtra("sendfujian", true);
				startActivity(mIntent);
			}else {
				File mfile2 = new File(mFuJianItem.getmFuJianPath2());
				Intent mIntent = new Intent();
				mIntent.setClass(this, MailEditActivity.class);
			
				mIntent.putExtra("Name", mFuJianItem.getmName());
				mIntent.putExtra("Size", mfile2.length());
				mIntent.putExtra("Path", mFuJianItem.getmFuJianPath2());
				mIntent.putExtra("GUID", AppUtils.getguid());
				mIntent.putExtra("sendfujian", true);
				startActivity(mIntent);
			}

		}else {
			AppUtils.showMessage(this, "下载还未完成");
		}

	}
	private void initView() {
		mNameView = findViewById(R.id.fujian_download_name);
		mPathView = findViewById(R.id.fujian_download_savepath);
		mSizeView = findViewById(R.id.fujian_download_size);
		mProgressBar = findViewById(R.id.fujian_download_progress);
		mImageView = findViewById(R.id.fujian_download_img);
		mfSizeView = findViewById(R.id.fujian_download_f_size);
		// Starts in the downloading layout: size text and progress bar shown, path and final size
		// hidden until the download ends.
		mSizeView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mPathView.setVisibility(View.INVISIBLE);
		mfSizeView.setVisibility(View.INVISIBLE);
	}
	private void initData() {
		mName = mFuJianItem.getmName();
		mPath = mFuJianItem.getmFuJianPath();
		List<NameValuePair> nvps = new ArrayList<>();
		// Builds sourcePath@guid, encrypts it and strips whitespace from the result. An encryption
		// failure is only printed.
		String name = mFuJianItem.getSourcePath()+"@"+AppUtils.getguid();
		try {
			nvps.add(new BasicNameValuePair("FileName", replaceBlank(Encryption.encrypt(name))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		url =  getIntent().getStringExtra("url");
		// Progress runs from 0 to 1000, and the handler scales finished/total bytes into this
		// range.
		mProgressBar.setMax(1000);
		mProgressBar.setProgress(0);
		mNameView.setText(mName);
		mPathView.setVisibility(View.INVISIBLE);
		mfSizeView.setVisibility(View.INVISIBLE);
		mPathView.setText("路径："+mPath);
		mSizeView.setText(getSizeText(mFuJianItem.getmFinishSize())+"/"+getSizeText(mFuJianItem.getmSize()));
		AppUtils.setfileimg(mImageView, mName);
		File mFile = new File(mPath);
		boolean has = false;
		// 保留同名附件的下载任务，移除其他任务
		for (int i = 0; i < DowanloadManager.getInstance().getmTaskFuJianDownloaders().size(); i++) {
			TaskFuJianDownloader mTaskFuJianDownloader = (TaskFuJianDownloader) DowanloadManager.getInstance().getmTaskFuJianDownloaders().get(i);
			// Removing at index i shifts the next task into i, so i-- makes the loop check it
			// next. Only tasks whose name equals this attachment's name survive, and the last
			// match becomes mFuJianDownloader.
			if (!mTaskFuJianDownloader.getName().equals(mFuJianItem.getmName())) {
				DowanloadManager.getInstance().getmTaskFuJianDownloaders().remove(i);
				i--;
			}else {
				mFuJianDownloader = mTaskFuJianDownloader;
				mFuJianDownloader.setmHandler(mFuJianDowanloadHandler);
				has = true;
			}
		}
		if (!has) {
			// With no reusable task, a new one is created only if SettingsActivity.readSDCard2
			// reports at least 100. Otherwise the method returns before checking the file or
			// starting anything.
			if (SettingsActivity.readSDCard2()<100) {
				AppUtils.showMessage(this, "剩余空间不足100MB，请清理手机缓存");
				return;
			}
			// The new task is added to the shared list, so a later visit for the same name finds
			// and reuses it.
			mFuJianDownloader=  new  TaskFuJianDownloader(mFuJianItem.getmGuid(), url, mFuJianItem.getmFuJianPath(), mFuJianItem.getmName(),1, this, mFuJianDowanloadHandler);
			DowanloadManager.getInstance().getmTaskFuJianDownloaders().add(mFuJianDownloader);
		}

		if (mFile.exists()) {
			// A file whose length equals the item size counts as done. For example, 20480 bytes on
			// disk for a 20480-byte item skips the download and opens the file straight away.
			if (mFile.length() == mFuJianItem.getmSize()) {
				downloadfinish = true;
				mSizeView.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mPathView.setVisibility(View.VISIBLE);
				mfSizeView.setVisibility(View.VISIBLE);
				mfSizeView.setText("大小："+getSizeText(mFile.length()));
				open(mFuJianItem);
			}else {
				// A shorter file still counts as done when the task reports state 4. Otherwise the
				// partial file is deleted and the download restarts with this activity's handler
				// attached.
				if (mFuJianDownloader.getmState() == 4) {
					downloadfinish = true;
					mSizeView.setVisibility(View.INVISIBLE);
					mProgressBar.setVisibility(View.INVISIBLE);
					mPathView.setVisibility(View.VISIBLE);
					mfSizeView.setVisibility(View.VISIBLE);
					mfSizeView.setText("大小："+getSizeText(mFile.length()));
					open(mFuJianItem);
				}else {
					downloadfinish = false;
					mFile.delete();
					mFuJianDownloader.setmHandler(mFuJianDowanloadHandler);
					mFuJianDownloader.doDownload();
				}
			}
		}else {
			// With no file at the primary path, the fallback file counts as done only when the
			// task state is 4. If neither file exists, the download simply starts.
			File mFile2 = new File(mFuJianItem.getmFuJianPath2());
			if (mFile2.exists()) {
				if (mFuJianDownloader.getmState() == 4) {
					downloadfinish = true;
					mSizeView.setVisibility(View.INVISIBLE);
					mProgressBar.setVisibility(View.INVISIBLE);
					mPathView.setVisibility(View.VISIBLE);
					mfSizeView.setVisibility(View.VISIBLE);
					mfSizeView.setText("大小："+getSizeText(mFile2.length()));
					open(mFuJianItem);
				}else {
					downloadfinish = false;
					mFile.delete();
					mFuJianDownloader.setmHandler(mFuJianDowanloadHandler);
					mFuJianDownloader.doDownload();
				}
			}else {
				downloadfinish = false;
				mFuJianDownloader.setmHandler(mFuJianDowanloadHandler);
				mFuJianDownloader.doDownload();
			}
		}
	}
	//打开文件
	private void openFile() {
		// finish() only schedules the close, so the startActivity or toast after it still runs.
		finish();
		File mfile = new File(mPath);
		Intent mIntent = AppUtils.openfile(mfile);
		if (mIntent!=null) {
			startActivity(mIntent);
		}else {
			AppUtils.showMessage(this, "无法识别该文件");
		}
	}
	//保存到某一目录
	private void saveFile() {
		finish();
		File oldPath = new File(mPath);
		File newPath = new File(nowPath);
		if (oldPath.exists()) {
			// The result of copyReplacing picks between 已经保存到 plus the target path and 保存失败.
			boolean saved = FileOperation.copyReplacing(oldPath, newPath);
			AppUtils.showMessage(this, saved ? "已经保存到"+nowPath : "保存失败");
		}else {
			AppUtils.showMessage(this, "文件不存在请重新下载");
		}

	}
	/** 
	 * 将字节数格式化为B、KB或MB文本
	 */
	public static String getSizeText(long size)
	{
		// Uses 1024-based units with two truncated decimals. For example, 1572864 bytes gives 1536
		// KB; 1536 % 1024 = 512 and 512*100/1024 = 50, so the text is 1.50MB.
		String sizeText=null;
		if (size/1024/1024>0) 
		{
			long f = (size/1024)%(1024)*100/1024;
			long z =size/1024/1024;
			// f is the hundredths part. When it is 9 or less a 0 is padded in, so 5 prints as .05
			// rather than .5.
			if (f>9)
			{
				sizeText=String.valueOf(z)+"."+String.valueOf((size/1024)%1024*100/1024)+"MB";
			}
			else 
			{
				sizeText=String.valueOf(z)+"."+"0"+String.valueOf((size/1024)%1024*100/1024)+"MB";
			}
		}
		else if (size/1024>0) 
		{
			// Same scheme for KB: 1100 bytes gives 1 KB with a remainder of 76, and 76*100/1024 =
			// 7 is padded to 1.07KB.
			if (size%1024*100/1024>9)
			{
				sizeText=String.valueOf(size/1024)+"."+String.valueOf(size%1024*100/1024)+"KB";
			}
			else 
			{
				sizeText=String.valueOf(size/1024)+"."+"0"+String.valueOf(size%1024*100/1024)+"KB";
			}
		}
		else if (size>0) 
		{
			sizeText=String.valueOf(size)+"B";
		}
		else
		{
			// Zero and negative sizes both print 0B.
			sizeText="0B";
		}
		return sizeText;
	}
	@Override
	// 链式子调用，dispatchTouchEvent() ---> onTouchEvent()
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 注意：调用GestureDetector对象的onTouchEvent方法
		// 否则onFling()快速滑动时间就不起作用
		mGestureDetector.onTouchEvent(ev);
		// Returns the normal dispatch result, so child views still get every event while the
		// detector only watches.
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Root-layout touches go through the same detector, and its result is returned.
		return mGestureDetector.onTouchEvent(event);
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	// 手势滑动距离
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	// 向右滑动时关闭页面
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Leftward flings are ignored. A rightward fling closes the activity only when its
		// horizontal travel beats the threshold and also exceeds the vertical travel in either
		// direction. For example, dx = 300 with dy = -120 closes if 300 > mRightOutX, while dx =
		// 300 with dy = 350 does not.
		if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
			// Fling left
			return false;
		} else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
			// Fling right
			if (e2.getX()-e1.getX()>e2.getY()-e1.getY()&&e2.getX()-e1.getX()>e1.getY()-e2.getY()) {

				finish();
				return true;
			}else {

				return false;
			}
		}
		return false;
	}

	class FuJianReceiver extends BroadcastReceiver
	{

		private Context context;


		public FuJianReceiver (Context context )
		{
			this.context=context;
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Broadcasts for other attachments carry a different url extra and are ignored.
			if (!intent.getStringExtra("url").equals(url)) {
				return;
			}
			if(intent.getAction().equals("updata_fujian"))
			{
				// Each action becomes a handler message, so the view updates run in handleMessage.
				Message msg = new Message();
				msg.what = EVENT_DOWNLOAD_UPDATA;
				msg.arg1 = intent.getIntExtra("size", 0);
				if(mFuJianDowanloadHandler!=null)
				{

					mFuJianDowanloadHandler.sendMessage(msg);
				}
			}
			else if(intent.getAction().equals("finish_fujian"))
			{
				if(mFuJianDowanloadHandler!=null)
				{

					mFuJianDowanloadHandler.sendEmptyMessage(EVENT_DOWNLOAD_FINISH);
				}
			}
			else if(intent.getAction().equals("fail_fujian"))
			{
				if(mFuJianDowanloadHandler!=null)
				{
					mFuJianDowanloadHandler.sendEmptyMessage(EVENT_DOWNLOAD_FAIL);
				}
			}
		}

	}
	/**
	 * Removes whitespace, tabs and line breaks from the encrypted name before it goes into a
	 * request field; null gives an empty string.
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
	static class TaskFuJianDowanloadHandler extends Handler {  
		/**
		 * Holds the activity weakly, so a queued message does not keep a destroyed activity in
		 * memory. Messages that arrive after it is collected are dropped.
		 */
		WeakReference<DocumentOperActivity> mActivity;  

		TaskFuJianDowanloadHandler(DocumentOperActivity activity) {  
			mActivity = new WeakReference<DocumentOperActivity>(activity);  
		}  

		@Override
		public void handleMessage(Message msg) {  
			DocumentOperActivity theActivity = mActivity.get();  
			if (theActivity == null) {  
				return;  
			}  
			switch (msg.what) {  
			case EVENT_DOWNLOAD_UPDATA:
				// Copies the task's finished byte count into the item, then shows finished/total.
				// The total must be positive before dividing: for example, 250000 of 1000000 bytes
				// sets progress to 250000*1000/1000000 = 250 of 1000.
				theActivity.mFuJianItem.setmFinishSize(theActivity.mFuJianDownloader.getmFinishsize());
				theActivity.mSizeView.setText(getSizeText(theActivity.mFuJianDownloader.getmFinishsize())+"/"+getSizeText(theActivity.mFuJianDownloader.getmFileSize()));
				if (theActivity.mFuJianDownloader!=null && theActivity.mFuJianDownloader.getmFileSize() > 0) {
				theActivity.mProgressBar.setProgress((int)(theActivity.mFuJianDownloader.getmFinishsize()*1000/theActivity.mFuJianDownloader.getmFileSize()));
				android.util.Log.d("EVENT_DOWNLOAD_UPDATA",String.valueOf(theActivity.mFuJianDownloader.getmFinishsize())+"/"+String.valueOf(theActivity.mFuJianDownloader.getmFileSize()));

				}
				break;  
			case EVENT_DOWNLOAD_FINISH: 
				theActivity.mSizeView.setText(getSizeText(theActivity.mFuJianDownloader.getmFinishsize())+"/"+getSizeText(theActivity.mFuJianDownloader.getmFileSize()));
				if (theActivity.mFuJianDownloader.getmFileSize() > 0) {
					theActivity.mProgressBar.setProgress((int)(theActivity.mFuJianDownloader.getmFinishsize()*1000/theActivity.mFuJianDownloader.getmFileSize()));
				}
				// Switches to the finished layout with the path and final size, then opens the
				// file the same way initData does for a completed file.
				theActivity.downloadfinish = true;
				theActivity.mSizeView.setVisibility(View.INVISIBLE);
				theActivity.mProgressBar.setVisibility(View.INVISIBLE);
				theActivity.mPathView.setVisibility(View.VISIBLE);
				theActivity.mfSizeView.setVisibility(View.VISIBLE);
				theActivity.mfSizeView.setText("大小："+getSizeText(theActivity.mFuJianDownloader.getmFileSize()));
				theActivity.open(theActivity.mFuJianItem);
				break;   
			case EVENT_DOWNLOAD_FAIL:
				// A failure only shows a toast. downloadfinish stays false, so the actions keep
				// refusing until a later download finishes.
				AppUtils.showMessage(theActivity, "下载附件失败，请重新下载");
				break;
			default:
				break;
			}  
			super.handleMessage(msg);  
		}  
	}  

	/**
	 * Click handler for the 更多 popup buttons, bound to the FuJianItem built in mMoreListener.
	 */
	class operFujianlistener implements View.OnClickListener {
		private FuJianItem mFuJianItem;

		public operFujianlistener(FuJianItem mFuJianItem) {
			this.mFuJianItem = mFuJianItem;
		}

		@Override
		public void onClick(View v) {
			// The popup closes on any click. Actions run only when InternetOperations reports a
			// network, otherwise 请检查网络连接 is shown. The ids btn_take_photo, btn_pick_photo,
			// btn_pick_photo3 and btn_pick_photo2 map to open, save, send and share.
			menuWindow.dismiss();
			if (InternetOperations.checkNetWorkState(DocumentOperActivity.this)) {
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
				case R.id.btn_pick_photo2:
					share(mFuJianItem);
					break;

				default:
					break;
				}

			} else {
				AppUtils.showMessage(DocumentOperActivity.this, "请检查网络连接");
			}

		}
	}


}
