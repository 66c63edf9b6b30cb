/*
 * Shows the main screen: a grid of functions split into pages of eight, plus badges for business
 * warnings, tasks, mail, reminders, system notices and IM messages. onCreate copies the HTTP
 * client's cookies into the WebView cookie store, builds the static function list from intent
 * extras, starts GetMessageService, requests waiting messages and sets the JPush alias. Every
 * network reply lands in MainFuncsHandler, which switches on the what-code given to the request
 * and updates the matching badge. onResume requests the counts again and registers the broadcast
 * receiver once. onDestroy stops the service and pending tasks and unregisters the receiver;
 * EVENT_GO_FUNCTION also unregisters it.
 */
package com.bribevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.bribevan.R;
import com.bribevan.application.CrashHandler;
import com.bribevan.cache.Cache;
import com.bribevan.custclass.FunctionScrollView;
import com.bribevan.dataparser.OffLineMsgParser;
import com.bribevan.db.DBHelper;
import com.bribevan.download.DowanloadManager;
import com.bribevan.entity.BussinessWarnItem;
import com.bribevan.entity.Function;
import com.bribevan.entity.Partner;
import com.bribevan.entity.TaskInfo;
import com.bribevan.entity.UserMessage;
import com.bribevan.layoutmanager.MainFuncsPage;
import com.bribevan.layoutmanager.RightActionLayoutManager;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.net.MessageReaded;
import com.bribevan.service.GetMessageService;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.LoginNetTask;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.NetUtil;
import com.bribevan.utils.TaskPartenter;
import com.bribevan.utils.TaskSqlUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFuncsActivity extends Activity {

	/**
	 * Horizontal pager holding one MainFuncsPage per eight functions; its current screen and child
	 * count drive the "n/m" text in mPage.
	 */
	private FunctionScrollView mScrollArea;
	private TextView mPage;
	private Intent mIntent;
	public static final String PARTNER_LIST_PATH = "Message/GetNameList.html";
	public static final String PARTNER_NAME = "Partner Name";
	/**
	 * The int codes in this class are the what-values MainFuncsHandler switches on; each NetTask
	 * gets one so its reply reaches the matching case.
	 */
	public static final int SHOW_REMIND = 1003;
	public static final int UP_WARM = 1005;
	public static final int UP_TASK = 1006;
	public static final int GET_REMIND =1004;
	/**
	 * Static and shared with the handler. When the intent carries HINT, initFuncs makes index 0
	 * the business-warning entry and index 1 the task entry, and UP_WARM and UP_TASK write their
	 * counts to those two indices.
	 */
	public static List<Function> funcs;
	protected static final String EXIT = "EXIT";
	/**
	 * Filled from the "HINT" extra; only whether it is null is used, to decide whether initFuncs
	 * creates a new list.
	 */
	int[] hint;
	/**
	 * Set to the newest instance in onCreate and returned by getInstance; it stays null until the
	 * first onCreate runs.
	 */
	public static Context context;
	/**
	 * The first onResume calls upTaskAndWarmhint and later ones call parse2Hint; both queue the
	 * same two count requests.
	 */
	public boolean isfirst=true;
	public static final int EVENT_SET_NEW_HINT= 107;
	/**
	 * Loading dialog created in onCreate; most handler cases hide it, and onDestroy dismisses it.
	 */
	private Dialog waitDialog;
	public static final String TASK_PATH = "Data/Task/Query.html";
	public static final int EVENT_SET_UNFUN= 108;
	public static final String GET_HINT = "App/GetBoardHint.html";
	/**
	 * Entry picked by setfun for EVENT_SET_UNFUN; uphint writes the fetched count into it.
	 */
	public static Function upFunction;
	public static final int EVENT_SET_IMPARENT= 109;
	public static final int EVENT_SET_IMPARENT_COUNT = 110;

	/**
	 * Also handed to CrashHandler.mServiceIntent; stopped again in onDestroy or in the onCreate
	 * failure path.
	 */
	private Intent mServiceIntent;
	/**
	 * This and the next three badge views come from the right panel in onStart, which runs before
	 * onResume and the handler cases that set their visibility.
	 */
	private View mailHint;
	private View remindHint;
	private View imHint;
	private View sysNoticeHint;
	public static Context c;
	/**
	 * Holds the stored system-message count; GET_CLASS_GET_COUNT overwrites it with msg.arg1.
	 */
	private int count;
	private RightActionLayoutManager right;
	private static final String TAG = "MainFuncsActivity";
	/**
	 * Taken from the right panel; the IM badge is shown only while this view is VISIBLE.
	 */
	private ImageView online;
	/**
	 * Per instance, since each instance registers its own receiver. It keeps the receiver from
	 * being registered or unregistered twice.
	 */
	private boolean isRegister = false;
	public static final String GET_MAIL = "Mail/Query.html";
	/**
	 * The handler keeps only a weak reference to the activity; every NetTask in this class replies
	 * through it.
	 */
	private MainFuncsHandler mhandle = new MainFuncsHandler(this);

	public static final String PARTNER_LIST_PARAMS = "Simple=on";

	/**
	 * After the base receiver runs, the action is compared with MsgType values as strings: a
	 * system message shows a top toast and the notice badge, and a received message shows the IM
	 * badge.
	 */
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
			if (intent.getAction().equals(String.valueOf(UserMessage.MsgType.sysmessage))) {
				Toast toast= Toast.makeText(context, "收到系统公告消息", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();
				sysNoticeHint.setVisibility(View.VISIBLE);
			} else if (intent.getAction().equals(String.valueOf(UserMessage.MsgType.RECIEVE_MESSAGE))) {
				imHint.setVisibility(View.VISIBLE);
			}
		}

	};
	
	public static final String LOGIN_INFO = "login_info";
	public static final String ALIAS = "user_alias";
	public static final int MSG_SET_ALIAS  = 113 ;
	public static final int GET_CLASS_GET_COUNT  = 102 ;
	public static final int MSG_SET_ALIAS_SUCCESS = 114;
	public static final int EVENT_SET_OFLINEMESSAGE = 111;  
	public static final int EVENT_GO_FUNCTION = 112;

	/**
	 * Returns the context of the last instance created, or null before any onCreate.
	 */
	public static Context getInstance() {
		return context;
	}

	/**
	 * Clears the WebView session cookies, then writes each cookie in the shared client's store to
	 * url as "name=value"; a cookie A with value 1 becomes "A=1". sync flushes the result so
	 * WebView pages share the client's login.
	 */
	public static void synCookies(Context context, String url){  
		CookieSyncManager.createInstance(context);  
		CookieManager cookieManager = CookieManager.getInstance();  
		cookieManager.setAcceptCookie(true);  
		cookieManager.removeSessionCookie();// 移除  
		List<Cookie> cookies = InternetOperations.getInstance().getmCookieStore().getCookies();
		for (int i =0;i<cookies.size();i++) {
			cookieManager.setCookie(url,cookies.get(i).getName()+"="+cookies.get(i).getValue().toString());
		}
		CookieSyncManager.getInstance().sync(); 
	}
	
	/**
	 * Queues the reminders request (start=1, limit=100) with reply code UP_WARM and the task query
	 * with reply code UP_TASK.
	 */
	private void parse2Hint() {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("start","1"));
		nvps.add(new BasicNameValuePair("limit","100"));
		String params = URLEncodedUtils.format(nvps, "UTF-8");
		String urlString1 = InternetOperations.getInstance().createURLString("Data/Reminders.html",params);//业务预警消息
		NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString1, mhandle,this, UP_WARM));	//任务执行
		String urlString2 = InternetOperations.getInstance().createURLString("Data/Task/Query.html");//任务处理
		NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString2, mhandle,this, UP_TASK));	//任务执行
	}
	
	/**
	 * Makes the alias from the user record id with each "-" turned into "_", so "ab-cd" becomes
	 * "ab_cd". MSG_SET_ALIAS is posted only when this differs from the alias saved after a past
	 * success.
	 */
	private void  setAlias() {
		if (!TextUtils.isEmpty(AppUtils.usernRecordid)) {
			String usernRecordid=AppUtils.usernRecordid.replaceAll("-","_");
			Log.d(TAG, usernRecordid+"000");
			if(isaliassuccess(usernRecordid)){
				Message msg = new Message();
				msg.what = MSG_SET_ALIAS;
				msg.obj = usernRecordid;
				if (mhandle != null) {
					mhandle.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Returns true when the saved alias differs from ialias, meaning the alias still needs to be
	 * registered, and false when they match.
	 */
	private boolean isaliassuccess(String ialias){
		String alias = getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE).getString(ALIAS, "");
		if(alias.equals(ialias)){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Called from the JPush callback on code 0, so a later setAlias with the same id skips
	 * registration.
	 */
	private void setaliassuccess(String ialias){
		SharedPreferences sharedPre = getSharedPreferences(
				LOGIN_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sharedPre.edit();
		e.putString(ALIAS, ialias);
		e.commit();
	}

	/**
	 * Order matters: the layout is set before findViewById, initFuncs runs before loadFuncs
	 * because loadFuncs appends to the list it creates, and the pager is sized before pages are
	 * added. Any exception clears LoginFlag, stops both services, restarts this activity's own
	 * intent with CLEAR_TOP, and ends the process.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			UmengUpdateAgent.setDefault();
			UmengUpdateAgent.setAppkey("YOUR_UMENG_APP_KEY");
			UmengUpdateAgent.update(this);
			synCookies(this,"http://"+InternetOperations.getInstance().getmHost().getHostName()+":"+InternetOperations.getInstance().getmHost().getPort());
			
			AppUtils.addActivity(this);
			setContentView(R.layout.main_funcs_manager);
			this.getActionBar().hide();
			waitDialog = AppUtils.createLoadingDialog(this);


			// Lets NormalMsgReceiver post its messages to this activity's handler.
			if (mMsgReceiver != null) {
				((NormalMsgReceiver)mMsgReceiver).setmHandler(mhandle);
			}
			setAlias();

			DowanloadManager.getInstance(this);
			context = this;
			mScrollArea = (FunctionScrollView) findViewById(R.id.scrollArea);
			setupMScrollArea();
			c = getApplicationContext();
			mIntent = getIntent();
			initFuncs();
			loadFuncs();
			mPage = (TextView) findViewById(R.id.page_count);
			mScrollArea.setOnPageChangeListener(mOnPageChangeListener);
			// For the first screen of three pages this shows "1/3".
			mPage.setText(String.valueOf(mScrollArea.getCurScreen() + 1) + "/"
					+ String.valueOf(mScrollArea.getChildCount()));

			mServiceIntent = new Intent(this, GetMessageService.class);
			CrashHandler.mServiceIntent = mServiceIntent;
			startService(mServiceIntent);

			// Queues the waiting-message fetch; its reply is handled under
			// EVENT_SET_OFLINEMESSAGE.
			receiveOffLineMsg();
			right = (RightActionLayoutManager) findViewById(R.id.rightActManager);
			right.setHandle(mhandle);
			online = right.getOnline();
			MailPersonManageer.getInstance().getFirstUserMailBox(this,mhandle);
			MailPersonManageer.getInstance().getSampleUserRecipients(this,mhandle);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			Log.e(TAG, "FUCK");
			SharedPreferences sharedPre = getSharedPreferences(
					LOGIN_INFO, Context.MODE_PRIVATE);
			SharedPreferences.Editor ee = sharedPre.edit();
			ee.putBoolean("LoginFlag",false);
			ee.commit();
			if (mServiceIntent != null) {
				this.stopService(mServiceIntent);
				InternetOperations.getInstance();
				InternetOperations.destorynet();
			}
			if (CrashHandler.mServiceIntent2 != null) {
				this.stopService(CrashHandler.mServiceIntent2);
			}
			if (mIntent == null) {
				mIntent = getIntent();
			}
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			// Ends the process after queuing the restart; onDestroy cleanup is not relied on here.
			System.exit(0);
		}
	}

	/**
	 * Sizes the pager from the screen width. For width 1000: 1000*0.9/3*2 = 600, plus a gap of 10
	 * gives 610. marginTop is 610*2+10 = 1230, and the height is 1230 + (610>>2 = 152) = 1382. The
	 * layout params are edited in place without calling setLayoutParams.
	 */
	private void setupMScrollArea(){
		DisplayMetrics metric = AppUtils.getWindowInfo(this);
		int width  = metric.widthPixels;  // 屏幕宽度,pixels
		int itemGap = 10;
		int marginLeft = (int)(width*0.9/3*2) + itemGap;
		int marginTop = marginLeft*2 + itemGap;
		ViewGroup.LayoutParams lp1 = mScrollArea.getLayoutParams();
		lp1.height = marginTop + (marginLeft>>2);
		lp1.width = marginLeft;
	}


	private void receiveOffLineMsg(){
		initnotisim();
	}


	/**
	 * Creates the static list only when the HINT extra exists, seeding it with the warning and
	 * task entries; it always returns 0.
	 */
	private int initFuncs(){
		hint = mIntent.getIntArrayExtra("HINT");
		if(hint != null){
			funcs = new ArrayList<Function>();
			Function tmpB = new Function();
			tmpB.setName(this.getResources().getString(R.string.businessWarn));
			funcs.add(tmpB);
			Function tmpB1 = new Function();
			tmpB1.setName(this.getResources().getString(R.string.taskExamine));
			funcs.add(tmpB1);
		}
		return 0;
	}

	/**
	 * Linear search for the first entry whose catalogue name equals name; null when none matches.
	 */
	private Function getCatalogue(String name){
		for(int i = 0;i<funcs.size();i++){
			if(funcs.get(i).getmCatalogueName().equals(name)){
				return funcs.get(i);
			}
		}
		return null;
	}

	/**
	 * Merges the "funcs" extra into the static list. An item with a non-empty catalogue name goes
	 * into a folder entry (type true) that is made the first time that name is seen; other items
	 * are appended as they are. Items A("X"), B("X") and C("") add one folder X holding A and B,
	 * then C. The local list shadows the static field, hence the qualified name. With no extra it
	 * returns 0 and leaves the pager as it is.
	 */
	public int loadFuncs(){
		Function func;
		List<Function> funcs = mIntent.getParcelableArrayListExtra("funcs");
		if(funcs != null){
			for(int i = 0;i<funcs.size();i++){
				Function temp = funcs.get(i);
				if(temp.getmCatalogueName().length() > 0){
					Function gride = getCatalogue(temp.getmCatalogueName());
					if(gride != null){
						gride.addmFunctions(temp);
					}else{
						func = new Function();
						func.setmCatalogueName(temp.getmCatalogueName());
						func.setType(true);
						func.addmFunctions(temp);
						MainFuncsActivity.funcs.add(func);
					}
				}else{
					MainFuncsActivity.funcs.add(temp);
				}
			}
		}else{
			return 0;
		}

		mScrollArea.removeAllViews();
		List<Function> pageFuncs;
		int i = 0,j = 0;
		// eight functions per page, the last page padded with nulls
		while(i<MainFuncsActivity.funcs.size()){
			pageFuncs = new ArrayList<Function>();
			for(j = 0;j<8;j++){
				if(i<MainFuncsActivity.funcs.size()){
					pageFuncs.add(MainFuncsActivity.funcs.get(i));
				}else{
					pageFuncs.add(null);
				}
				i++;
			}
			mScrollArea.addView(new MainFuncsPage(this, pageFuncs,mhandle));
		}

		// The screen listener does nothing; the page text is updated by mOnPageChangeListener
		// instead.
		mScrollArea.setOnScreenChangeListener(new FunctionScrollView.OnScreenChangeListener() {
			public void onScreenChange(int currentIndex) {

			}
		});

		return 0;
	}

	/**
	 * Takes the badge views from the right panel and hides the reminder badge until a SHOW_REMIND
	 * reply shows it.
	 */
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "OnStart");

		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
		sysNoticeHint = right.getNb();
		imHint = right.getOb();
		mailHint = right.getMb();
		remindHint = right.getTb();
		remindHint.setVisibility(View.INVISIBLE);
		
		// The notice badge is shown only while stored system messages exist.
		count = DBHelper.getInstance(this).getSMsg().size();
		if (count> 0) {
			sysNoticeHint.setVisibility(View.VISIBLE);
		} else {
			sysNoticeHint.setVisibility(View.GONE);
		}
		AppUtils.checkLoginFlag(this);
		
	}

	/**
	 * Requests the simple partner list; both the reply code and the array code are
	 * EVENT_SET_IMPARENT.
	 */
	public void getPartnerList() {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("Simple","on"));		
		String params = URLEncodedUtils.format(nvps, "UTF-8");
		String urlString = InternetOperations.getInstance().createURLString(PARTNER_LIST_PATH,URLEncodedUtils.format(nvps, "UTF-8"));
		NetTask netTask = new NetTask(urlString, mhandle,this,EVENT_SET_IMPARENT);
		netTask.setmArrayCode(EVENT_SET_IMPARENT);
		NetTaskManager.getInstance().addDownloadTask(netTask);		
	}

	protected void onStop() {
		super.onStop();
		Log.i(TAG, "On Stop");
	}

	/**
	 * Static, holding the activity weakly, so queued or delayed messages do not keep a destroyed
	 * activity alive; a message that arrives after the activity is collected is ignored.
	 */
	static class MainFuncsHandler extends Handler {
		WeakReference<MainFuncsActivity> mActivity;
		MainFuncsHandler(MainFuncsActivity activity) {
			mActivity = new WeakReference<MainFuncsActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			MainFuncsActivity theActivity = mActivity.get();
			if (theActivity != null) {
				Log.d(TAG, "unregister");
				super.handleMessage(msg);
				switch (msg.what) {
				// Hides the loader and unregisters the receiver; the next onResume registers it
				// again.
				case EVENT_GO_FUNCTION:
					theActivity.waitDialog.hide();
					theActivity.unRegister();
					break;
				// Uses arg1 as the count; 0 hides the badge, and any other value shows it with
				// that number.
				case GET_CLASS_GET_COUNT:
					if (MainFuncsPage.tHint != null) {
						theActivity.count = msg.arg1;
						if (theActivity.count == 0) {
							MainFuncsPage.tHint.hide();
						} else {
							MainFuncsPage.tHint.show();
							MainFuncsPage.tHint.setText(String.valueOf(theActivity.count));
						}
					}
					break;
					
				case MSG_SET_ALIAS_SUCCESS:
					AppUtils.showMessage(theActivity, AppUtils.usernRecordid);
					break;
				
				// mAliasCallback receives the result; code 6002 posts this case again after a
				// delay.
				case MSG_SET_ALIAS:
					Log.i(TAG, (String) msg.obj);
					JPushInterface.setAliasAndTags(theActivity.getApplicationContext(), String.format((String) msg.obj, "UTF-8"), null,theActivity.mAliasCallback);
					break;
				// A null parse result stops here. Otherwise each message is stored, reported as
				// read through MessageReaded, and followed by a partner list request.
				case EVENT_SET_OFLINEMESSAGE:
					OffLineMsgParser parser = new OffLineMsgParser();
					List<UserMessage> parse = parser.parse(String.valueOf(msg.obj));	
					if (parse == null) {
						break;
					}
					// A list ending in null has its first null removed and shows the notice badge;
					// [m1, m2, null] becomes [m1, m2].
					if (!parse.isEmpty() && parse.get(parse.size()-1) == null) {
						parse.remove(null);
						theActivity.sysNoticeHint.setVisibility(View.VISIBLE);
					}
					for(UserMessage m: parse){
						DBHelper.getInstance(theActivity).insertMsg(m);
						new MessageReaded().execute(m.getMsgID());
						// getPartnerList runs once per saved message, so the IM badge counts it.
						theActivity.getPartnerList();
					}
					break;
				// Parses the partner list, moves partners with unread messages to the front, then
				// posts EVENT_SET_IMPARENT_COUNT; a null list posts nothing.
				case EVENT_SET_IMPARENT:
					
					TaskPartenter.getInstance().setmImPartnerList(AppUtils.parse(String.valueOf(msg.obj)));
					if (TaskPartenter.getInstance().getmImPartnerList() != null) {
						TaskPartenter.getInstance().setmImPartnerList(theActivity.sortList(TaskPartenter.getInstance().getmImPartnerList()));
						theActivity.mhandle.sendEmptyMessage(EVENT_SET_IMPARENT_COUNT);
					}
				
					break;
				case EVENT_SET_IMPARENT_COUNT:
					if(TaskPartenter.getInstance().getmImPartnerList() != null){
						int	imcount = DBHelper.getInstance(theActivity).noReadMsgCount();
						// Both conditions are needed: at least one unread message and a visible
						// online indicator.
						if (imcount> 0&&theActivity.online.getVisibility()==View.VISIBLE){
							theActivity.imHint.setVisibility(View.VISIBLE);
						} else {
							theActivity.imHint.setVisibility(View.GONE);
						}
					}
					break;

				// upFunction is not cleared before setfun, so when no entry matches, a previous
				// match, if any, is refreshed.
				case EVENT_SET_UNFUN:
					theActivity.setfun((Function) msg.obj);
					if (upFunction!=null) {
						theActivity.updatafuc();
					}
					break;
				case EVENT_SET_NEW_HINT:
					theActivity.uphint((JSONObject)msg.obj);
					break;
				// Codes 104 and 703 to 705 only pass the reply to MailPersonManageer.
				case 104:
					MailPersonManageer.getInstance().getreadcount(theActivity.mhandle);
					break;
				case 703:
					MailPersonManageer.getInstance().addUData((JSONObject)msg.obj);	
					break;
				case 704:
					MailPersonManageer.getInstance().addData((JSONObject)msg.obj);	
					break;		
				case 705:
					MailPersonManageer.getInstance().addSampleGuestData((String)msg.obj);	
					break;

				// The mail badge is shown when any of the following is positive: unread inbox,
				// distribution, approval, outbox or unread local mail. A reply with
				// TotalRecordCount 10, TotalReadedCount 10 and the rest 0 hides it. A
				// JSONException leaves the badge unchanged.
				case 103:
					theActivity.waitDialog.hide();
					try {
						int shoujiancounts =((JSONObject) msg.obj).getInt("TotalRecordCount") - ((JSONObject) msg.obj).getInt("TotalReadedCount");
						int i =((JSONObject) msg.obj).getInt("TotalClientCount") - ((JSONObject) msg.obj).getInt("TotalClientReadedCount");
						int shenpikcounts =((JSONObject) msg.obj).getInt("TotalApprovalCount");
						int fajiancounts =((JSONObject) msg.obj).getInt("OutboxCount");
						int fenfacounts =((JSONObject) msg.obj).getInt("DisCount");
						int neibuxiangcounts =((JSONObject) msg.obj).getInt("LocalCount") - ((JSONObject) msg.obj).getInt("LocalReadedCount");
						if (shoujiancounts <=0&& fenfacounts<=0&&shenpikcounts<=0&& fajiancounts <=0&&neibuxiangcounts <=0) {
							theActivity.mailHint.setVisibility(View.GONE);
						}else {
							theActivity.mailHint.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
					
				case SHOW_REMIND:
					theActivity.setRemindshow((JSONObject)msg.obj );
					break;
					
				// Writes the warning count into entry 0; a count of 0 sets the text and hides the
				// badge.
				case UP_WARM:
					theActivity.waitDialog.hide();
					int count0 = theActivity.parseWHint((JSONObject)msg.obj);
					funcs.get(0).setHintCount(count0);
					if (funcs.get(0).getHint() != null) {
						if (count0 > 0) {
							funcs.get(0).getHint().setText(String.valueOf(count0));
							funcs.get(0).getHint().show();
						} else {
							funcs.get(0).getHint().setText(String.valueOf(count0));
							funcs.get(0).getHint().hide();
						}
					}
					break;

				// Requests the reminder query built by TaskSqlUtil; the reply comes back as
				// SHOW_REMIND.
				case GET_REMIND:
					NetUtil.getInstance().getNetData(theActivity.mhandle,theActivity,NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().showRemind()),SHOW_REMIND,theActivity.waitDialog);
					break;

				// Same as UP_WARM, but for the task entry at index 1 using parseTHint.
				case UP_TASK:
					theActivity.waitDialog.hide();
					int count = theActivity.parseTHint((JSONObject)msg.obj);
					funcs.get(1).setHintCount(count);
					if (funcs.get(1).getHint() != null) {
						if (count > 0) {
							funcs.get(1).getHint().setText(String.valueOf( count));
							funcs.get(1).getHint().show();
						} else {
							funcs.get(1).getHint().setText(String.valueOf(count));
							funcs.get(1).getHint().hide();
						}
					}
					break;

				default:
					theActivity.waitDialog.hide();
					break;
				}
			}
		}
	}

	/**
	 * For each of the two attachment folders, deletes its contents and the folder if present, then
	 * recreates it empty.
	 */
	public void deleteTFile() {
		File mfile = new File(AttachmentActivity.getWarmFujianPath(this));
		if (mfile.exists()) {
			Cache.recursionDeleteFile(mfile);
			mfile.delete();
		}
		mfile.mkdirs();

		File mfile1 = new File(GridDetailActivity.getWarmFujianPath(this));
		if (mfile1.exists()) {
			Cache.recursionDeleteFile(mfile1);
			mfile1.delete();
		}
		mfile1.mkdirs();
	}

	/**
	 * Partners with unread messages go to the front, each inserted at 0, so they end up in reverse
	 * order; [A, B, C] with A and C unread becomes [C, A, B].
	 */
	private List<Partner> sortList(List<Partner> list){
		List<Partner> tmpl = new ArrayList<Partner>();
		DBHelper dbh = DBHelper.getInstance(this);
		for(Partner p:list){
			if(dbh.noReadMsgCount(p.getId()) > 0){
				tmpl.add(0,p);
			}else{
				tmpl.add(p);
			}
		}
		return tmpl;
	}
	/**
	 * Stops downloads, the message service and pending network work, unregisters the receiver only
	 * if still registered, and dismisses the dialogs.
	 */
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy();
		Log.i(TAG, "OnDestroy");
		if (DowanloadManager.getInstance() != null) {
			DowanloadManager.getInstance().stopAllloadclose();
		}
		stopService(mServiceIntent);
		NetTaskManager.getInstance().removeall();
		NetUtil.getInstance().stopall();
		if(isRegister){
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		waitDialog.dismiss();
		AppUtils.dissMissDialog();
	}

	/**
	 * Counts the items under Data, requiring all seven string fields in each. Any JSONException
	 * discards the whole list and returns 0, so three items with the second missing Memo give 0,
	 * not 1.
	 */
	private int parseWHint(JSONObject jo) {
		List<BussinessWarnItem> mData = new ArrayList<BussinessWarnItem>();

		try {
			JSONArray ja = jo.getJSONArray("Data");
			for (int i = 0; i < ja.length(); i++) {

				JSONObject item = ja.getJSONObject(i);
				String serialID = item.getString("SerialID");
				String caption = item.getString("Caption");
				String module = item.getString("Module");
				String parentID = item.getString("ParentID");
				String subject = item.getString("Subject");
				String memo = item.getString("Memo");
				String startTime = item.getString("StartTime");
				BussinessWarnItem data = new BussinessWarnItem(serialID,
						caption, module, parentID, subject, memo, startTime);
				mData.add(data);
			}

		} catch (JSONException e) {
			mData = null;
			Log.e(TAG, "JSON Error:" + e.toString());
		}
		return mData == null ? 0 : mData.size();
	}

	/**
	 * Loops RecordCount times over Data. An exception stops the loop but keeps the items already
	 * parsed: RecordCount 5 with three items in Data returns 3, and RecordCount 2 with five items
	 * returns 2.
	 */
	private int parseTHint(JSONObject jo){
		List<TaskInfo> data = new ArrayList<TaskInfo>();
		TaskInfo mTaskInfo;
		try {
			int count1 = jo.getInt("RecordCount");
			JSONArray ja2 = jo.getJSONArray("Data");
			for (int i = 0; i < count1; i++) {

				JSONObject jsonObject = ja2.getJSONObject(i);
				String taskID = jsonObject.getString("TaskID");
				int priority = jsonObject.getInt("Priority");
				String userName = jsonObject.getString("UserName");
				String subject = jsonObject.getString("Subject");
				String receiveTime = jsonObject.getString("ReceiveTime");
				String limitTime = jsonObject.getString("LimitTime");
				String finishTime = jsonObject.getString("FinishTime");
				String content = jsonObject.getString("Content");
				String module = jsonObject.getString("Module");
				mTaskInfo = new TaskInfo(taskID, priority, userName, subject,
						receiveTime, limitTime, finishTime, content, module);
				data.add(mTaskInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data.size();
	}

	/**
	 * Reads COLUMN1 from the first row of Data; above 0 shows the reminder badge, otherwise it is
	 * made invisible. Missing data or an empty array raises JSONException and leaves the badge as
	 * it was.
	 */
	private void setRemindshow( JSONObject jObject) {
		try {
			JSONArray jo = jObject.getJSONArray("Data");
			int remind = ((JSONObject)jo.get(0)).getInt("COLUMN1");
			if (remind > 0) {
				remindHint.setVisibility(View.VISIBLE);
			} else {
				remindHint.setVisibility(View.INVISIBLE);
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first entry with a non-null eName equal to func's becomes upFunction.
	 */
	private void setfun(Function func){
		for (int i =0;i<funcs.size();i++) {
			if (funcs.get(i).geteName()!=null&&funcs.get(i).geteName().equals(func.geteName())) {
				upFunction = funcs.get(i);
				break;
			}
		}
	}

	/**
	 * Reached only through updatafuc, which runs only when upFunction is non-null; Data.HintCount
	 * sets the count, and the badge is shown above 0 and hidden otherwise.
	 */
	private void uphint(JSONObject jObject){
		try {
			int hintCount = jObject.getJSONObject("Data").getInt("HintCount");
			upFunction.setHintCount(hintCount);
			if (upFunction.getHintCount() > 0) {
				if (upFunction.getHint() != null) {
					upFunction.getHint().setText(String.valueOf(upFunction.getHintCount()));
					upFunction.getHint().show();
				}
			} else if (upFunction.getHint() != null) {
				upFunction.getHint().setText(String.valueOf(upFunction.getHintCount()));
				upFunction.getHint().hide();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Guarded by isRegister, so a call after the first, or one after onDestroy, does nothing.
	 */
	public void unRegister(){
		if(isRegister){
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
	}
	/**
	 * Back opens a confirm dialog and is not passed to super, so the key alone does not finish the
	 * activity; only the positive button sets RESULT_OK and calls AppUtils.exit. Other keys go to
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("确定退出?");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					MainFuncsActivity.this.setResult(Activity.RESULT_OK,intent);
					AppUtils.exit();
					
				}

			});
			builder.create().show();

		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/**
	 * Pairs with the analytics and push calls at the end of onResume.
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);  
	}

	/**
	 * Code 0 saves the alias so it is not set again. Code 6002 reposts MSG_SET_ALIAS after 1000*60
	 * = 60000 ms using the current record id. Other codes are only logged.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs ;
			switch (code) {
			case 0:
				logs ="Set tag and alias success";
				Log.i(TAG, logs);
				setaliassuccess(alias);
				break;

			case 6002:
				logs ="Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				Message msg = new Message();
				msg.what = MSG_SET_ALIAS;
				msg.obj = AppUtils.usernRecordid.replaceAll("-","_");
				if (mhandle != null) {
					mhandle.sendMessageDelayed(msg, 1000 * 60);
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}

		}

	};
	public FunctionScrollView.OnPageChangeListener mOnPageChangeListener = new FunctionScrollView.OnPageChangeListener(){
		@Override
		public void OnPageChangeListener(int current) {
			mPage.setText(String.valueOf(mScrollArea.getCurScreen() + 1) + "/"
					+ String.valueOf(mScrollArea.getChildCount()));
		}
	};
	/**
	 * Asks App/GetBoardHint.html for the count of upFunction by its eName; the reply,
	 * EVENT_SET_NEW_HINT, goes to uphint.
	 */
	private void updatafuc(){
		if (upFunction!=null) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("Name",upFunction.geteName()));
			String params = URLEncodedUtils.format(nvps, "UTF-8");
			String urlString = InternetOperations.getInstance().createURLString(GET_HINT,params);
			NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString, mhandle,this,EVENT_SET_NEW_HINT));
		}
	}
	/**
	 * Refreshes the notice badge, then, when online, queues the mail counts (code 103), the
	 * reminder query, the user ids and the warning and task counts. The IM count is rechecked only
	 * if a partner list is already loaded. The receiver is registered at most once per instance.
	 */
	protected void onResume() {
		count = DBHelper.getInstance(this).getSMsg().size();
		if (count> 0) {
			sysNoticeHint.setVisibility(View.VISIBLE);
		} else {
			sysNoticeHint.setVisibility(View.GONE);
		}

		if(InternetOperations.checkNetWorkState(this)){
			MailPersonManageer.getInstance().getreadcount(this,mhandle,103);
			// Here the output of setSqlNetNvs is used directly as the request URL.
			NetTaskManager.getInstance().addDownloadTask(new NetTask(NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().showRemind()), mhandle,this, SHOW_REMIND));
			MailPersonManageer.getInstance().getuserids(this,mhandle);
			if(TaskPartenter.getInstance().getmImPartnerList() != null){					
				mhandle.sendEmptyMessage(EVENT_SET_IMPARENT_COUNT);
			}
			if(isfirst){
				isfirst=false;
				upTaskAndWarmhint();
			}else {
				parse2Hint();
			}

		}else{
			AppUtils.showMessage(this, "请检查网络连接");
		}
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
		
		if(!isRegister){
			isRegister = true;
			registerReceiver(mMsgReceiver,filter);
			Log.d(TAG, "onregister");
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	/**
	 * Without a network it only shows a message; otherwise it queues the waiting-message request
	 * with reply code EVENT_SET_OFLINEMESSAGE.
	 */
	private void initnotisim(){
		if(!InternetOperations.checkNetWorkState(this)){
			AppUtils.showMessage(this, "请检查网络连接");
		}else{
			String urlString = InternetOperations.getInstance().createURLString("Message/GetWaitingMessages.html");
			NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString, mhandle,this,EVENT_SET_OFLINEMESSAGE));
		}

	}


	/**
	 * Same two requests as parse2Hint, queued after both URLs are built.
	 */
	private void upTaskAndWarmhint(){
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("start","1"));
		nvps.add(new BasicNameValuePair("limit","100"));
		String params = URLEncodedUtils.format(nvps, "UTF-8");
		String urlString1 = InternetOperations.getInstance().createURLString("Data/Reminders.html",params);//业务预警消息
		String urlString2 = InternetOperations.getInstance().createURLString("Data/Task/Query.html");//任务处理
		NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString1, mhandle,this, UP_WARM));	//任务执行
		NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString2, mhandle,this, UP_TASK));	//任务执行
	}

	public MainFuncsHandler getMhandle() {
		return mhandle;
	}

	/**
	 * Replaces the handler only for requests made after this call.
	 */
	public void setMhandle(MainFuncsHandler mhandle) {
		this.mhandle = mhandle;
	}
}
