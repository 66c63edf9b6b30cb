/*
 * Shows one workflow task's record as a read-only form, offers accept and veto actions on it, and
 * closes on a right swipe. onCreate sends a record request. Its reply reaches TaskDetaiHandler as
 * a JSONObject, is kept as text in mtableinfo, and triggers the editor-layout request. That second
 * reply builds the tab strip and the column list in tableInfo, and then parseWarnDetailInfoEx
 * joins the stored record with those columns to fill the form. Network results, image downloads
 * and flow outcomes all return as Messages to the one handler, which hides the shared wait dialog.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.entity.BussinessWarnDetailItem;
import com.bribevan.entity.CustomersTableColumnInfo;
import com.bribevan.entity.TaskInfo;
import com.bribevan.entity.TaskTebHeadItem;
import com.bribevan.http.HttpUtil;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.net.SendDataToSvr;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.ImageNetTask;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the gesture and touch listener interfaces itself, so the one GestureDetector built
 * with this activity as its listener gets events both from the root layout's touch listener and
 * from dispatchTouchEvent.
 */
public class TaskDetailActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener{


	private String TAG = "TaskDetailActivity";
	private ScrollView listscoll;
	/**
	 * Tabs built by praseTebHead, one per table group; the list is cleared at the start of each
	 * parse, so a repeated reply does not duplicate them.
	 */
	private ArrayList<TaskTebHeadItem> mTaskTebHeadItems = new ArrayList<TaskTebHeadItem>();

	/**
	 * Server paths handed to createURLString: the editor layout for the module, the task record,
	 * and the flow action posted by accept and veto.
	 */
	public static final String PATH_EDIT_DTAT = "Data/Module/EditorInfo.html";
	public static final String PATH = "Data/Task/GetRecord.html";
	public static final String PATH_SEND = "Data/Task/TaskFlowProceser.html";
	public static final String PATH_SUBDETIAL = "/Data/Module/SubQuery.html";
	
	public static final int EVENT_ININT_DATA = 100;
	public static final int EVENT_ININT_DETIAL_DATA = 101;
	/**
	 * Used as both the success and the failure code for flow requests, so either outcome hides the
	 * dialog and finishes the screen.
	 */
	public static final int EVENT_FINISH = 102;
	/**
	 * Code for a finished image download; the handler runs setImage again on the ImageView carried
	 * in msg.obj.
	 */
	public static final int EVENT_GRIDE_IMAGE = 107;

	/**
	 * Code for the editor-layout reply; that request is sent only after the record reply (code
	 * 1001) has arrived and been stored.
	 */
	public static final int GET_DETIAL_INFO = 10300;
	/**
	 * Keys read from the reply JSON; TASK_ID also serves as the request parameter name for the
	 * task id.
	 */
	public static final String TASK_ID = "TaskId";
	public static final String BACK_ENABLED = "BackEnabled";
	public static final String TRANSMIT_ENABLED = "TransmitEnabled";
	public static final String APPROVAL_ENABLED = "ApprovalEnabled";
	private HorizontalScrollView mHorizontalScrollView ;

	private LinearLayout mScrollView;
	private HttpUtil mHttpUtil;
	Button back;
	Button summit;
	Button accept;
	Button veto;

	private Dialog waitDialog;
	private Intent mIntent;
	private TaskInfo tInfo ;
	private ActionBar mActionBar;
	/**
	 * Its callback posts EVENT_FINISH whether or not the send succeeded; it is cancelled in
	 * onDestroy.
	 */
	private SendDataToSvr setter = null;
	/**
	 * Holds this activity only weakly, so queued replies do not keep a closed screen alive.
	 */
	private TaskDetaiHandler mHandle = new TaskDetaiHandler(this);
	/**
	 * Column descriptions parsed from the editor-layout reply; they must be set before
	 * parseWarnDetailInfoEx, which iterates over them.
	 */
	private List<CustomersTableColumnInfo> tableInfo ;
	private View mPopupWindowView2;
	private PopupWindow popupWindow2;
	private String jsonString1;
	private String jsonString2;
	private LinearLayout mTebLinearLayout;
	/**
	 * Raw text of the record reply, stored by handler case 1001; it is parsed later to fill the
	 * form and is also passed on to the grid screen.
	 */
	private String mtableinfo = "";
	/**
	 * Read from the record reply's Data object; it stays null until that reply is parsed and is
	 * sent to the attachment and grid screens.
	 */
	String recordID;
	/**
	 * Only ever false in this class, so initscollView builds read-only cells.
	 */
	private boolean isedit = false;
	/**
	 * Text of the last tapped link cell; the map listeners read it later to build their navigation
	 * URIs.
	 */
	protected String address = "";
	private boolean Attachment = false;
	/**
	 * Handles taps on link cells. The Integer tag that initscollView sets picks the action: 201
	 * (email) opens the mail editor with the address, 202 (phone) opens the dialer, and 203
	 * (address) toggles the map popup.
	 */
	private View.OnClickListener msimpleoperListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Every view that gets this listener has an Integer tag, because initscollView sets
			// the tag just before attaching the listener.
			int type = (Integer) v.getTag();
			address = ((TextView) v).getText().toString();
			switch (type) {
				case 202:

					Uri uri = Uri.parse("tel:" + ((TextView) v).getText().toString());
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(it);
					break;
				case 203:
					showPopupWindow2(v);
					break;
				case 201:
					Intent intent = new Intent(TaskDetailActivity.this, MailEditActivity.class);
					intent.putExtra("mailaddress", ((TextView) v).getText().toString());
					intent.putExtra("maddresssend", true);
					startActivity(intent);
					break;

			}
		}
	};
	/**
	 * Opens a download page in the browser when the second map app is missing, then closes the
	 * popup.
	 */
	private View.OnClickListener mOpenBaiduDownListener = new View.OnClickListener() {

		public void onClick(View v) {
			String url = "http://shouji.baidu.com/soft/item?docid=7943539&from=web_alad_6";
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			popupWindow2.dismiss();
		}
	};
	/**
	 * URLs already requested by setImage, so each image download starts at most once while this
	 * activity lives, even if the form is rebuilt.
	 */
	private ArrayList<String> durls  = new ArrayList<String>();
	/**
	 * Starts keyword navigation in the first map app for the stored address. The address is
	 * URI-encoded, and the intent is pinned to that app's package so only it can handle the
	 * intent.
	 */
	private View.OnClickListener mOpenGaodeListener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent("android.intent.action.VIEW",
					android.net.Uri.parse("androidamap://keywordNavi?sourceApplication=bribevan&" +
							"keyword=" + Uri.encode(address) +" &style=2"));
			intent.setPackage("com.autonavi.minimap");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			popupWindow2.dismiss();


		}
	};
	/**
	 * Browser download page for the first map app, offered when that app is not installed.
	 */
	private View.OnClickListener mOpenGaodeDownListener = new View.OnClickListener() {

		public void onClick(View v) {
			String url = "http://mobile.amap.com/download.html";
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			popupWindow2.dismiss();
		}
	};

	/**
	 * Builds the intent from an intent: URI that names both the scheme and the package of the
	 * second map app and asks it to geocode the stored address.
	 */
	private View.OnClickListener mOpenBaiduListener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();

			try {
				intent = Intent.getIntent("intent://map/geocoder?address="+Uri.encode(address) +
						"&src=bribevan#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			startActivity(intent); //启动调用
			popupWindow2.dismiss();
		}
	};
	/**
	 * Opens a downloaded image with the app picked by AppUtils.openfile. The view's tag holds the
	 * file name relative to the attachment folder. The file is used only if isInFolder accepts the
	 * resolved path and the file exists.
	 */
	private View.OnClickListener mOpernImage = new View.OnClickListener() {

		public void onClick(View v) {
			String folder = GridDetailActivity.getWarmFujianPath(TaskDetailActivity.this);
			String path = folder + "/" + (String)v.getTag();
			File mfile = new File(path);
			if (isInFolder(folder, mfile) && mfile.exists()) {
				Intent mIntent = AppUtils.openfile(mfile);
				if (mIntent != null) {
					startActivity(mIntent);
				}
				else
				{
					AppUtils.showMessage(TaskDetailActivity.this,"无法识别该文件");
				}

			}
		}
	};
	/**
	 * Opens the attachment list for this module and record; recordID is null until the record
	 * reply has been parsed.
	 */
	private View.OnClickListener mAttachmentListener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent(TaskDetailActivity.this, AttachmentActivity.class);
			intent.putExtra("Module_Flag", tInfo.getModule());
			intent.putExtra("RecordID", recordID);
			startActivity(intent);
		}
	};

	/**
	 * The steps run in order for a reason: tInfo must be read from the intent before the title,
	 * the actions and the requests use it, and the buttons must exist before getDetailInfoData
	 * starts the chain whose replies grey them out.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.task_detail_activity);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.task_detail_activity);
		// Made long-clickable so the layout keeps receiving the touch stream that the gesture
		// detector needs.
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);

		mGestureDetector = new GestureDetector(this);
		mHttpUtil = HttpUtil.getInstanceFirst(this);
		mActionBar = getActionBar();
		mIntent = getIntent();
		mTebLinearLayout = (LinearLayout) findViewById(R.id.tebs);
		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.scrollView1);
		// The task handed over by the caller under Task_Info; later code dereferences it without a
		// null check.
		tInfo = (TaskInfo) mIntent.getParcelableExtra("Task_Info");
		mScrollView = (LinearLayout) findViewById(R.id.warnList);
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, tInfo.getSubject());

		listscoll = (ScrollView) findViewById(R.id.listscoll);


		waitDialog = AppUtils.createLoadingDialog(this);
		// Either result posts EVENT_FINISH, which hides the dialog and closes the screen.
		setter = new SendDataToSvr(new SendDataToSvr.OnMsgSend() {
			public void onMsgSend(boolean isok) {
				if (isok) {
					if (mHandle != null) {
						mHandle.sendEmptyMessage(EVENT_FINISH);
					}

				} else {
					if (mHandle != null) {
						mHandle.sendEmptyMessage(EVENT_FINISH);
					}
				}
			}
		});

		initPopupWindow2();
		initActions();
		getDetailInfoData();


	}
	/**
	 * Wires the action bar. The parameter list is created once and captured by both the accept and
	 * the veto handlers, so pairs added by one click remain in it for any later click.
	 */
	private void initActions() {
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("Module_Flag", tInfo.getUserName()));
		nvps.add(new BasicNameValuePair("TaskID", tInfo.getTaskID()));
		LinearLayout actions = (LinearLayout) findViewById(R.id.actions);
		back = (Button) actions.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});
		summit = (Button) actions.findViewById(R.id.summit);
		accept = (Button) actions.findViewById(R.id.accept);
		accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {




					// Accept sends Accept=true with an empty record id and empty content, plus
					// Kind 3; the reply, good or bad, closes the screen through EVENT_FINISH.
					nvps.add(new BasicNameValuePair("RecordID", new String()));
					nvps.add(new BasicNameValuePair("Accept", String.valueOf(true)));
					nvps.add(new BasicNameValuePair("Content", new String()));
					nvps.add(new BasicNameValuePair("Kind", String.valueOf(3)));

					String urlString = InternetOperations.getInstance().createURLString(PATH_SEND, URLEncodedUtils.format(nvps, "UTF-8"));
					NetTask mNetTask = new NetTask(urlString, mHandle, TaskDetailActivity.this, EVENT_FINISH);
					mNetTask.setmEvenFailCode(EVENT_FINISH);
					waitDialog.show();
					NetTaskManager.getInstance().addDownloadTask(mNetTask);
		}
		});
		veto = (Button) actions.findViewById(R.id.veto);
		veto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Veto first asks for a reason in a dialog; only the confirm button sends the
				// request, with Accept=false and the typed text as Content.
				AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetailActivity.this);
				builder.setTitle("否决意见");
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View content=inflater.inflate(R.layout.veto_info_activity, null);
				builder.setView(content);
				final Dialog d = builder.create();
				d.show();
				final EditText e = (EditText) content.findViewById(R.id.content);
				Button confirm= (Button) content.findViewById(R.id.summit);
				confirm.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							String txt = e.getText().toString();
							nvps.add(new BasicNameValuePair("RecordID", new String()));
							nvps.add(new BasicNameValuePair("Accept", String.valueOf(false)));
							nvps.add(new BasicNameValuePair("Content", txt));
							nvps.add(new BasicNameValuePair("Kind", String.valueOf(3)));
						    d.dismiss();
							String urlString = InternetOperations.getInstance().createURLString(PATH_SEND, URLEncodedUtils.format(nvps, "UTF-8"));
							NetTask mNetTask = new NetTask(urlString, mHandle, TaskDetailActivity.this, EVENT_FINISH);
							mNetTask.setmEvenFailCode(EVENT_FINISH);
							waitDialog.show();
							NetTaskManager.getInstance().addDownloadTask(mNetTask);


					}
				});
				Button cancel= (Button) content.findViewById(R.id.cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						d.dismiss();
					}
				});
			}
		});
		
		

	}
	
	/**
	 * Requests the editor layout for the task's module; it is called only from handler case 1001,
	 * so the record text is already stored. Without a network it shows a toast and sends nothing.
	 */
	private void getTableInfoData() {
		if (InternetOperations.checkNetWorkState(this)) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("Module_Flag", tInfo.getModule()));
			String urlString = InternetOperations.getInstance().createURLString(PATH_EDIT_DTAT, URLEncodedUtils.format(nvps, "UTF-8"));
			NetTask mNetTask = new NetTask(urlString, mHandle, this,GET_DETIAL_INFO);
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}

	}

	/**
	 * First request of the screen: it shows the wait dialog and fetches the task record by module
	 * and task id, and the reply comes back as message 1001.
	 */
	private void getDetailInfoData() {
		if (InternetOperations.checkNetWorkState(this)) {
			waitDialog.show();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("Module_Flag", tInfo.getModule()));
			nvps.add(new BasicNameValuePair(TASK_ID, tInfo.getTaskID()));
			String urlString = InternetOperations.getInstance().createURLString(PATH, URLEncodedUtils.format(nvps, "UTF-8"));
			NetTask mNetTask = new NetTask(urlString, mHandle, this,1001);
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}

	}

	/**
	 * Rebuilds the form from scratch. Each visible item gets a memo, image or plain-text cell,
	 * chosen by its lower-cased type, followed by a separator line, so dtMemo and dtmemo are
	 * treated alike.
	 */
	private void initscollView(List<BussinessWarnDetailItem> data)
	{
		mScrollView.removeAllViews();
		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).isVisiable()) {
				final BussinessWarnDetailItem item = data.get(i);
				View mView = null;
				View line = mInflater.inflate(R.layout.bussiness_warn_cell_line, null);
				if (!isedit) {
					if (item.getStype().toLowerCase().equals("dtmemo")) {
						mView = mInflater.inflate(R.layout.bussiness_warn_detail_memo_cell, null);
					} else if (item.getStype().toLowerCase().equals("dtimage")) {
						mView = mInflater.inflate(R.layout.bussiness_warn_detail_image_cell, null);
					} else {
						mView = mInflater.inflate(R.layout.bussiness_warn_detail_cell, null);
					}
					TextView name = (TextView) mView.findViewById(R.id.name);
					TextView value = null;
					EditText value1 = null;
					ImageView value2 = null;
					if (item.getStype().toLowerCase().equals("dtmemo")) {
						value1 = (EditText) mView.findViewById(R.id.value);
					} else if (item.getStype().toLowerCase().equals("dtimage")) {
						value2 = (ImageView) mView.findViewById(R.id.value);
					} else {
						value = (TextView) mView.findViewById(R.id.value);
					}
					name.setText(item.getName() + ":");
					if (item.getStype().toLowerCase().equals("dtmemo")) {
						value1.setText(item.getValue());
					} else if (item.getStype().toLowerCase().equals("dtimage")) {
						// The tag carries the file name that setImage resolves inside the
						// attachment folder.
						value2.setTag(item.getValue());
						setImage(value2);
					} else {
						// Email, phone and address values are underlined, tinted, tagged with the
						// action code for msimpleoperListener and made clickable. For dtboolean
						// the text true shows yes and any other text shows no.
						if (item.getStype().length() != 0) {
							if (item.getStype().toLowerCase().equals("email")) {
								value.setText(Html.fromHtml("<u>" + item.getValue() + "</u>"));
								value.setTextColor(Color.rgb(79, 191, 232));
								value.setTag(201);
								value.setOnClickListener(msimpleoperListener);
							} else if (item.getStype().toLowerCase().equals("phone")) {
								value.setText(Html.fromHtml("<u>" + item.getValue() + "</u>"));
								value.setTextColor(Color.rgb(79, 191, 232));
								value.setTag(202);
								value.setOnClickListener(msimpleoperListener);
							} else if (item.getStype().toLowerCase().equals("address")) {
								value.setText(Html.fromHtml("<u>" + item.getValue() + "</u>"));
								value.setTextColor(Color.rgb(79, 191, 232));
								value.setTag(203);
								value.setOnClickListener(msimpleoperListener);
							} else if (item.getStype().toLowerCase().equals("dtboolean")) {
								if (item.getValue().equals("true")) {
									value.setText("是");
								} else {
									value.setText("否");
								}
							} else {
								value.setText(item.getValue());
							}
						} else {
							if (item.getStype().toLowerCase().equals("dtboolean")) {
								if (item.getValue().equals(true)) {
									value.setText("是");
								} else {
									value.setText("否");
								}
							} else {
								value.setText(item.getValue());
							}
						}
					}
				}
				// mView is assigned only in the read-only branch; items that reach here without a
				// cell add nothing, not even a separator.
				if (mView != null) {
					mScrollView.addView(mView);
					mScrollView.addView(line);
				}
			}
		}
	}


	/**
	 * Toggles the map popup below the tapped address cell.
	 */
	private void showPopupWindow2(View mTextView) {

		if (!popupWindow2.isShowing()) {
			popupWindow2.showAsDropDown(mTextView, mTextView.getLayoutParams().width / 2, 0);
		} else {
			popupWindow2.dismiss();
		}
	}

	/**
	 * Focusable and outside-touchable, with a background, so a tap outside it or the back key
	 * dismisses it.
	 */
	private void initPopupWindow2() {
		initPopupWindowView2();
		popupWindow2 = new PopupWindow(mPopupWindowView2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow2.setFocusable(true);
		popupWindow2.setOutsideTouchable(true);
		popupWindow2.setTouchable(true);
		popupWindow2.setBackgroundDrawable(getResources().getDrawable(R.color.navBarBkColor));
		popupWindow2.update();
		popupWindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				popupWindow2.dismiss();
			}
		});

	}

	/**
	 * Wires each map row by install state. If the package is found, its download hint is hidden
	 * and the whole row launches the app; otherwise the hint is shown and opens the download page.
	 * The check runs once, at creation.
	 */
	private void initPopupWindowView2() {
		mPopupWindowView2 = LayoutInflater.from(this).inflate(R.layout.mapmenu, null);
		TextView mtext = (TextView) mPopupWindowView2.findViewById(R.id.textview_gaoded);
		if (checkApkExist(this,"com.autonavi.minimap"))
		{
			mtext.setVisibility(View.INVISIBLE);
			RelativeLayout mRelativeLayout = (RelativeLayout) mPopupWindowView2.findViewById(R.id.gaodelayer);
			mRelativeLayout.setOnClickListener(mOpenGaodeListener);
		}
		else
		{
			mtext.setVisibility(View.VISIBLE);
			mtext.setOnClickListener(mOpenGaodeDownListener);
		}

		mtext = (TextView) mPopupWindowView2.findViewById(R.id.textview_baidud);
		if (checkApkExist(this,"com.baidu.BaiduMap"))
		{
			mtext.setVisibility(View.INVISIBLE);
			RelativeLayout mRelativeLayout = (RelativeLayout) mPopupWindowView2.findViewById(R.id.baidulayer);
			mRelativeLayout.setOnClickListener(mOpenBaiduListener);

		}
		else
		{
			mtext.setVisibility(View.VISIBLE);
			mtext.setOnClickListener(mOpenBaiduDownListener);
		}



	}
	/**
	 * Returns true when the package manager finds the package; GET_UNINSTALLED_PACKAGES is passed
	 * with the lookup. A null or empty name returns false without a lookup.
	 */
	public boolean checkApkExist(Context context, String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**
	 * Reads the three permission flags, greys out and disables the matching buttons, then stores
	 * Data.RecordID. It is called with the editor-layout reply. Any missing key throws, which is
	 * logged and skips the remaining steps.
	 */
	private void parseWarnDetailInfo(String jString)
	{
		List<BussinessWarnDetailItem> data = new ArrayList<BussinessWarnDetailItem>();
		try {
			JSONObject jo = new JSONObject(jString);

			boolean backEnabled = jo.getBoolean(BACK_ENABLED);
			if (!backEnabled) {

				back.setClickable(false);
				back.setTextColor(Color.GRAY);
			}
			boolean transmitEnabled = jo.getBoolean(TRANSMIT_ENABLED);
			if (!transmitEnabled) {
				summit.setClickable(false);
				summit.setTextColor(Color.GRAY);
			}
			boolean approvalEnabled = jo.getBoolean(APPROVAL_ENABLED);
			if (!approvalEnabled) {
				accept.setTextColor(Color.GRAY);
				accept.setClickable(false);
				veto.setTextColor(Color.GRAY);
				veto.setClickable(false);
			}
			jo = jo.getJSONObject("Data");
			recordID = jo.getString("RecordID");

		}catch (JSONException e) {
			Log.e(TAG, "Parse Warn Detail info Error:" + e.toString());
		}
	}
	/**
	 * Compares canonical paths, so .. segments and symlinks are resolved before the check. The
	 * base gets a trailing separator so that, for example, folder /a/img does not accept
	 * /a/img2/x.png. An IOException during resolution counts as outside the folder.
	 */
	private static boolean isInFolder(String folder, File file) {
		try {
			String base = new File(folder + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * If the file is already in the attachment folder, it is decoded and shown and a tap opens it.
	 * Otherwise it is fetched from the /file/ path on the current host and port, unless that URL
	 * was already requested. When the download finishes, the handler calls this method again with
	 * the same view, and once the file exists at path it takes the decode branch.
	 */
	private void setImage(ImageView mImageView){
		String folder = GridDetailActivity.getWarmFujianPath(this);
		String path = folder + "/" + (String) mImageView.getTag();
		File mfile = new File(path);
		if (!isInFolder(folder, mfile)) {
			return;
		}
		if (!mfile.exists()) {
			String url = "http://" + InternetOperations.getInstance().getmHost().getHostName() + ":"
					+ InternetOperations.getInstance().getmHost().getPort() + "/file/" + (String) mImageView.getTag();
			boolean has = false;
			for(int i=0;i<durls.size();i++)
			{
				if(durls.get(i).toString().equals(url))
				{
					has = true;
					break;
				}
			}
			if(!has)
			{
				durls.add(url);
				ImageNetTask mImageNetTask = new ImageNetTask(url, mHandle,this,EVENT_GRIDE_IMAGE, path, mImageView);
				NetTaskManager.getInstance().addDownloadTask(mImageNetTask);
			}
		}
		else
		{
			Bitmap bm  = BitmapFactory.decodeFile(mfile.getPath());
			mImageView.setImageBitmap(bm);
			mImageView.setOnClickListener(mOpernImage);
		}
	}
	/**
	 * Takes the stored record text, applies the button flags again, reads RecordID, and then
	 * builds one item per column in tableInfo from the value of Data under that column's field
	 * name. A failure before the loop is logged and returns early, leaving the form as it was.
	 */
	private void parseWarnDetailInfoEx(String jString)
	{
		List<BussinessWarnDetailItem> data = new ArrayList<BussinessWarnDetailItem>();
		try {
			JSONObject jo = new JSONObject(jString);

			boolean backEnabled = jo.getBoolean(BACK_ENABLED);
			if (!backEnabled) {

				back.setClickable(false);
				back.setTextColor(Color.GRAY);
			}
			boolean transmitEnabled = jo.getBoolean(TRANSMIT_ENABLED);
			if (!transmitEnabled) {
				summit.setClickable(false);
				summit.setTextColor(Color.GRAY);
			}
			boolean approvalEnabled = jo.getBoolean(APPROVAL_ENABLED);
			if (!approvalEnabled) {
				accept.setTextColor(Color.GRAY);
				accept.setClickable(false);
				veto.setTextColor(Color.GRAY);
				veto.setClickable(false);
			}
			jo = jo.getJSONObject("Data");
			recordID = jo.getString("RecordID");



			for (CustomersTableColumnInfo item : tableInfo) {


				// A field missing from Data throws here, so only that column is skipped and the
				// others are still built.
				try {
					String name = item.getCaption();

					String value = "";
					// All three type branches take the JSON value's toString, so a number keeps
					// its JSON text; for example, 12.5 stays "12.5".
					if (item.getFildtype().equals("dtInteger")) {

						value = jo.get(item.getFieldName()).toString();


					} else if (item.getFildtype().equals("dtFloat")) {

						value = jo.get(item.getFieldName()).toString();

					} else {

						value = jo.get(item.getFieldName()).toString();
					}


					BussinessWarnDetailItem mBussinessWarnDetailItem = new BussinessWarnDetailItem(name, value);
					mBussinessWarnDetailItem.setStype(item.getFildtype());
					mBussinessWarnDetailItem.setReadonly(item.isReadonly());
					mBussinessWarnDetailItem.setVisiable(item.isVisiable());
					// A column whose caption equals its field name is hidden; for example, caption
					// CustID with field CustID.
					if (name.equals(item.getFieldName()))
					{
						mBussinessWarnDetailItem.setVisiable(false);
					}
					mBussinessWarnDetailItem.setFildname(item.getFieldName());
					data.add(mBussinessWarnDetailItem);
				}catch(JSONException e)
				{

				}


			}
		}catch (JSONException e) {
			Log.e(TAG, "Parse Warn Detail info Error:" + e.toString());
			return;
		}
		
  		initscollView(data);
	}

	

	
	
	
	/**
	 * Parses the editor layout. When Attachment is true it shows the attachment button, and it
	 * turns each group object with ISTable true into a tab that carries its column list. Groups is
	 * an array of arrays of group objects. A JSONException stops parsing, but tabs already added
	 * stay.
	 */
	public void praseTebHead(String jString) {

		try {
			LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			JSONObject jo = new JSONObject(jString);
			mTebLinearLayout.removeAllViews();
			mTaskTebHeadItems.clear();
			Attachment = jo.getBoolean("Attachment");
			if (Attachment) {
				AppUtils.setRightBtnText(mActionBar, mAttachmentListener, "附件");
			}
			JSONArray ja = jo.getJSONArray("Groups");
			for (int i=0; i<ja.length();i++) {
				JSONArray ja2 = (JSONArray)ja.get(i);
				for (int j=0; j<ja2.length(); j++){
					JSONObject jo2 = (JSONObject) ja2.get(j);
					JSONArray ja3 = jo2.getJSONArray("Editors");
					if (jo2.getBoolean("ISTable")) {

							// Local list, separate from the field tableInfo, so each tab owns its
							// own columns.
							ArrayList<CustomersTableColumnInfo> tableInfo = new ArrayList<CustomersTableColumnInfo>();
							for (int k=0;k<ja3.length();k++ ) {
								JSONObject jo3 = (JSONObject) ja3.get(k);
								JSONObject jo4 = jo3.getJSONObject("DataProperties");

								String name = jo3.getString("Name");
								String nameCN = "";
								String caption = jo3.getString("Caption");
								String fieldName = jo4.getString("FieldName");
								String tableName = jo2.getString("Table");
								int width = jo3.getInt("Width");
								String filetype = jo4.getString("DataType");
								boolean readonly = jo3.getBoolean("ReadOnly");
								boolean visiable = jo3.getBoolean("Visible");
								// A column whose MarkFormats text contains mfGraphic is forced
								// invisible, whatever its Visible flag says.
								if (jo4.has("MarkFormats"))
								{
									boolean has = false;
									String mark = (String)jo4.get("MarkFormats");
									if(mark.contains("mfGraphic"))
									{
										has = true;
									}
									if (has)
									{
										visiable = false;
									}
								}
								tableInfo.add(new CustomersTableColumnInfo(name, nameCN, caption, fieldName,tableName, width, String.valueOf(visiable), String.valueOf(readonly),filetype));

							}
							TaskTebHeadItem mTaskTebHeadItem = new TaskTebHeadItem(jo2.getString("Name"), jo2.getString("Caption"),tableInfo);
							mTaskTebHeadItems.add(mTaskTebHeadItem);
							View mView = mInflater.inflate(R.layout.taskheadtab, null);
							TextView mtext = (TextView) mView.findViewById(R.id.tebtext);
							mtext.setText(" "+jo2.getString("Name")+" ");
							mtext.setOnClickListener(new HeadTeblistener(mTaskTebHeadItem));
							mTebLinearLayout.addView(mView);


						}

				}
			}
			// With no table tabs, the strip is hidden and the list is pinned to the parent's top
			// so it takes the strip's space.
			if(mTebLinearLayout.getChildCount() == 0 )
			{
				mHorizontalScrollView.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams)listscoll.getLayoutParams();
				mFajianLayerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				listscoll.setLayoutParams(mFajianLayerParams);
			}

		}catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Binds one tab item to its click, so each tab opens its own child grid.
	 */
	class HeadTeblistener implements View.OnClickListener
	{
		private TaskTebHeadItem mTaskTebHeadItem;
		public HeadTeblistener(TaskTebHeadItem mTaskTebHeadItem) {
			this.mTaskTebHeadItem = mTaskTebHeadItem;

		}

		public void onClick(View v) {
			TaskDetailActivity.this.getsubdetial(mTaskTebHeadItem);
		}

	}
	/**
	 * Opens the child grid for the tab's group name, passing the task, the parent record id, the
	 * raw record text and the tab's columns as a parcelable list.
	 */
	private void getsubdetial(TaskTebHeadItem mTaskTebHeadItem) {
		Intent intent = new Intent(TaskDetailActivity.this,  TaskGridListActivity.class);
		intent.putExtra("Task_Info", tInfo);
		intent.putExtra("Child_Flag", mTaskTebHeadItem.getName());
		intent.putExtra("recordid", recordID);
		intent.putExtra("mtableinfo", mtableinfo);
		Bundle bundle = new Bundle(); 
		bundle.putParcelableArrayList("tableinfo", mTaskTebHeadItem.getmCustomersTableColumnInfo());   
		intent.putExtras(bundle);  
		startActivity(intent);
	}

	/**
	 * Dismisses the wait dialog, unregisters the receiver registered in onStart and cancels the
	 * send task.
	 */
	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy(); 
		waitDialog.dismiss();
		unregisterReceiver(mMsgReceiver); 
		setter.cancel(true);

	}

	/**
	 * 注册广播
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The filter's actions come from AppUtils.setupFilter, and the login check runs on every
		// start.
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
		registerReceiver(mMsgReceiver, filter);
		AppUtils.checkLoginFlag(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume report session state to the analytics and push libraries, so each pause
		// must be matched by a resume.
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//umeng
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private GestureDetector mGestureDetector;
	/**
	 * Minimum horizontal travel, in pixels, for a closing swipe, taken from AppUtils; with
	 * minVelocity at 0 any fling speed is enough.
	 */
	private int verticalMinDistance =  AppUtils.mRightOutX;
	private int minVelocity      = 0;
	private void dofinish()
	{
		finish();
	}
	/**
	 * Feeds every event to the detector before normal dispatch, so a swipe over scrolling children
	 * still reaches onFling; the return value still comes from normal dispatch.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public boolean onTouch(View v, MotionEvent event) {

		return mGestureDetector.onTouchEvent(event);
	}
	public boolean onDown(MotionEvent e) {
		return false;
	}
	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Only a rightward swipe can close the screen; a leftward one past the threshold does nothing.
	 * Example: from (100,300) to (420,360) gives dx 320 and dy 60; since 320 > 60 and 320 > -60,
	 * the screen closes if 320 exceeds verticalMinDistance.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		boolean result = false;
		if(e1.getX() - e2.getX() > verticalMinDistance&& Math.abs(velocityX) > minVelocity){
		}else if(e2.getX() - e1.getX() > verticalMinDistance&& Math.abs(velocityX) > minVelocity){
			// a mostly horizontal swipe to the right closes the screen
			if(e2.getX() - e1.getX() > e2.getY() - e1.getY()&&e2.getX() - e1.getX() > e1.getY() - e2.getY())
			{
				dofinish();
				result = true;
			}

		}
		return result;
	}
	/**
	 * Through the weak reference, the activity can be collected while messages are still queued;
	 * after that, messages are dropped.
	 */
	static class TaskDetaiHandler extends Handler {
		WeakReference<TaskDetailActivity> mActivity;

		TaskDetaiHandler(TaskDetailActivity activity) {
			mActivity = new WeakReference<TaskDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TaskDetailActivity theActivity = mActivity.get();
			if(theActivity != null) {
				switch (msg.what) {
					// The steps run in this order because tableInfo must be filled before
					// parseWarnDetailInfoEx iterates over it; mtableinfo was already stored by
					// case 1001 before this request was sent.
					case GET_DETIAL_INFO:
						theActivity.praseTebHead((String) msg.obj);
						theActivity.parseWarnDetailInfo((String) msg.obj);
						theActivity.tableInfo = AppUtils.parseTableInfo2((String) msg.obj);
						theActivity.parseWarnDetailInfoEx(theActivity.mtableinfo);
						theActivity.waitDialog.hide();
						break;

					case EVENT_FINISH:
						theActivity.waitDialog.hide();
						theActivity.finish();
						break;
					// The record reply arrives as a JSONObject, unlike the string payload of
					// GET_DETIAL_INFO; its text is kept and the layout request follows.
					case 1001:
						theActivity.mtableinfo = ((JSONObject) msg.obj).toString();
						theActivity.getTableInfoData();

						break;
					case EVENT_GRIDE_IMAGE:
						theActivity.setImage((ImageView) msg.obj);
						break;
					default:
						break;
				}
				super.handleMessage(msg);
			}

		}
	}
}
