/*
 * Shows one record of a task as a vertical list of labelled field rows and lets the user accept or
 * veto it. onCreate reads three things from the launching Intent: the record JSON, the column
 * descriptions and a flags JSON. It wires the action buttons first, then greys out buttons per the
 * flags, renders the rows and builds a tab strip from the record's child tables. Image fields are
 * downloaded in the background and redrawn when the download message returns; email, phone and
 * address values open a mail screen, the dialer or a map popup. Network replies and image
 * completions arrive through the static TaskDetaiHandler, and a rightward fling closes the screen.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.WarnDetailAdapter;
import com.bribevan.entity.BussinessWarnDetailItem;
import com.bribevan.entity.CustomersTableColumnInfo;
import com.bribevan.entity.TaskInfo;
import com.bribevan.entity.TaskTebHeadItem;
import com.bribevan.http.HttpUtil;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskSubDetailActivity extends Activity implements OnGestureListener, OnTouchListener
{
	public static final String TASK_ID = "TaskId";
	public final static int EVENT_ININT_DATA = 100;
	public final static int EVENT_ININT_DETIAL_DATA = 101;
	/**
	 * What codes handed to NetTask and ImageNetTask and switched on in TaskDetaiHandler;
	 * EVENT_FINISH serves as both the success and the failure code of the accept or veto request.
	 */
	public final static int EVENT_FINISH=102;
	public final static int EVENT_GRIDE_IMAGE=107;
	public final static String PATH = "Data/Task/GetRecord.html";
	/**
	 * Endpoint that receives the accept or veto decision assembled in initActions.
	 */
	public final static String PATH_SEND = "Data/Task/TaskFlowProceser.html";
	/**
	 * Keys of the three booleans read from the mtableinfo JSON by parseWarnDetailInfoex.
	 */
	public static final String APPROVAL_ENABLED = "ApprovalEnabled";
	public static final String TRANSMIT_ENABLED = "TransmitEnabled";
	public static final String BACK_ENABLED = "BackEnabled";
	private final static int GET_DETIAL_INFO = 103;
	/**
	 * Looked up in initActions; parseWarnDetailInfoex greys some of them, so it must run after
	 * initActions.
	 */
	Button back,summit,accept,veto;
	
	public final static String PATH_SUBDETIAL = "Data/Module/SubQuery.html";
	private String TAG = "TaskDetailActivity";
	private TaskInfo tInfo;
	String brecordID;
	private Intent mIntent;
	private LinearLayout mTebLinearLayout;
	private HorizontalScrollView mHorizontalScrollView;
	private ArrayList<TaskTebHeadItem> mTaskTebHeadItems = new ArrayList<TaskTebHeadItem>();
	private GestureDetector mGestureDetector;
	private HttpUtil mHttpUtil ;
	private ActionBar mActionBar ;
	/**
	 * Created with the activity; it holds the activity only weakly, so queued replies cannot keep
	 * a destroyed screen alive.
	 */
	private TaskDetaiHandler mHandle = new TaskDetaiHandler(this);
	private ArrayList<CustomersTableColumnInfo> tableInfo;
	 private String subName = "";
	 private String detial = "";
	 private String mtableinfo="";
	 private LinearLayout mScrollView;
	 private Dialog waitDialog;
	 private SendDataToSvr setter = null;
	 private WarnDetailAdapter adapter;
	 private boolean isedit = false;
	 protected String address = "";
	 private View mPopupWindowView2;
	 private PopupWindow popupWindow2;
	 private ScrollView listscoll;
	 /**
	  * Set from the Attachment extra; when true the action bar gets a right-hand button that opens
	  * AttachmentActivity.
	  */
	 private boolean Attachment =false;
	 /**
	  * Value of the record's RecordID column, filled only when tableInfo lists a column named
	  * RecordID; sent to AttachmentActivity.
	  */
	 private String RecordID ="";
	 /**
	  * RecordID read directly from the record JSON; getsubdetial forwards it to the child-table
	  * screen.
	  */
	 String recordID;
	private String jsonString1;
	private String jsonString2;
	 /**
	  * Image URLs already queued for download, so rebuilding the list does not queue the same file
	  * twice.
	  */
	 private ArrayList<String> durls = new ArrayList<String>();

	/**
	 * Opens the attachment screen for this record, keyed by the child table name and the RecordID
	 * column value.
	 */
	private OnClickListener mAttachmentListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(TaskSubDetailActivity.this,AttachmentActivity.class);
			intent.putExtra("Module_Flag", subName);
			intent.putExtra("RecordID", RecordID);
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the app-wide activity list; onDestroy removes it again.
		AppUtils.addActivity(this);
		setContentView(R.layout.task_sub_detail_activity);
		RelativeLayout mLinearLayout =(RelativeLayout)findViewById(R.id.task_detail_activity);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		// The detector is fed from dispatchTouchEvent and from onTouch on the root layout; only
		// onFling acts on what it detects.
		mGestureDetector = new GestureDetector(this);
		mHttpUtil = HttpUtil.getInstanceFirst(this);
		mActionBar = getActionBar();
		mIntent = getIntent();
		mTebLinearLayout = (LinearLayout)findViewById(R.id.tebs);
		mHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.scrollView1);
		// Task_Info supplies the ids sent with a decision, Child_Flag the title and table name,
		// detial the record JSON, tableinfo the column list and mtableinfo the button flags.
		tInfo = (TaskInfo) mIntent.getParcelableExtra("Task_Info");
		subName = mIntent.getStringExtra("Child_Flag");
		 detial = mIntent.getStringExtra("detial");
		 tableInfo=mIntent.getParcelableArrayListExtra("tableinfo");
		 mtableinfo = mIntent.getStringExtra("mtableinfo");
		 Attachment =mIntent.getBooleanExtra("Attachment", false);
		AppUtils.setDefaultActionBar(TaskSubDetailActivity.this, mActionBar);
		 AppUtils.setTitle(mActionBar, subName);
		 if(Attachment)
		 {
			 AppUtils.setRightBtnText(mActionBar, mAttachmentListener, "附件");
		 }
		 waitDialog = AppUtils.createLoadingDialog(TaskSubDetailActivity.this);
		 mScrollView=(LinearLayout) findViewById(R.id.warnList);
		 listscoll = (ScrollView) findViewById(R.id.listscoll);

		 // initActions must run first, because parseWarnDetailInfoex disables the buttons it looks
		 // up and those fields would still be null otherwise.
		 initActions();
		 parseWarnDetailInfoex(mtableinfo);
		 // parseWarnDetailInfo iterates tableInfo, so the tableinfo extra must be present for any
		 // rows to render.
		 parseWarnDetailInfo(detial);
		 praseTebHead(detial);
		
		
	}

	private void initActions() {
		// Created once and shared by the accept and veto handlers; every request begins with these
		// two pairs taken from tInfo.
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("Module_Flag", tInfo.getUserName()));
		nvps.add(new BasicNameValuePair("TaskID", tInfo.getTaskID()));
		
		
		LinearLayout actions =(LinearLayout)findViewById(R.id.actions);
		back=(Button) actions.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		summit=(Button) actions.findViewById(R.id.summit);
		accept=(Button) actions.findViewById(R.id.accept);
		accept.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Accept sends Accept=true with an empty RecordID and Content and Kind 3; the veto
				// path sends the same keys with Accept=false and the typed text.
				nvps.add(new BasicNameValuePair("RecordID", new String()));
				nvps.add(new BasicNameValuePair("Accept", String.valueOf(true)));
				nvps.add(new BasicNameValuePair("Content", new String()));
				nvps.add(new BasicNameValuePair("Kind", String.valueOf(3)));
				String urlString = InternetOperations.getInstance().createURLString(PATH_SEND, URLEncodedUtils.format(nvps, HTTP.UTF_8));
				NetTask mNetTask = new NetTask(urlString, mHandle, TaskSubDetailActivity.this , EVENT_FINISH);
				// Failure uses the same code, so the handler treats a failed request exactly like
				// a finished one.
				mNetTask.setmEvenFailCode(EVENT_FINISH);
				// The handler hides this dialog on whatever message arrives.
				waitDialog.show();
				NetTaskManager.getInstance().addDownloadTask(mNetTask);
			}
		});
		veto=(Button) actions.findViewById(R.id.veto);
		veto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Veto first asks for a reason in a dialog; its request is only sent from that
				// dialog's submit button.
				AlertDialog.Builder builder = new AlertDialog.Builder(TaskSubDetailActivity.this);  
				builder.setTitle("否决意见");  
				LayoutInflater inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);   
				View content=inflater.inflate(R.layout.veto_info_activity, null);   
						
				builder.setView(content);   
				final Dialog d =builder.create();
				d.show();
				final EditText e=(EditText)content.findViewById(R.id.content);
				Button summit=(Button)content.findViewById(R.id.summit);
				summit.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String txt = e.getText().toString();
						nvps.add(new BasicNameValuePair("RecordID", new String()));
						nvps.add(new BasicNameValuePair("Accept", String.valueOf(false)));
						nvps.add(new BasicNameValuePair("Content", txt));
						nvps.add(new BasicNameValuePair("Kind", String.valueOf(3)));
						// The input dialog is closed before the request is queued, so only the
						// loading dialog shows while it runs.
						d.dismiss();
						String urlString = InternetOperations.getInstance().createURLString(PATH_SEND, URLEncodedUtils.format(nvps, HTTP.UTF_8));
						NetTask mNetTask = new NetTask(urlString, mHandle, TaskSubDetailActivity.this , EVENT_FINISH);
						mNetTask.setmEvenFailCode(EVENT_FINISH);
						waitDialog.show();
						NetTaskManager.getInstance().addDownloadTask(mNetTask);
					}
				});
				
				// Cancel closes the dialog without sending anything.
				Button cancel=(Button)content.findViewById(R.id.cancel);
				cancel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 d.dismiss();
					
					}
				});
				
			}
		});
	}
	
	
	
	/**
	 * Applies the flags in the order BackEnabled, TransmitEnabled, ApprovalEnabled. getBoolean
	 * throws on a missing key, so the first missing flag leaves itself, every later flag and
	 * brecordID unapplied. A false flag makes its button unclickable and grey, and ApprovalEnabled
	 * false disables both accept and veto. brecordID comes from the nested Data object, so
	 * {"Data":{"RecordID":"7"}} yields "7".
	 */
	private void parseWarnDetailInfoex(String jString)
	{
		ArrayList<BussinessWarnDetailItem> data = new ArrayList<BussinessWarnDetailItem>();
		try {
			JSONObject jo = new JSONObject(jString);
			Boolean backEnabled = jo.getBoolean(BACK_ENABLED);
			if(!backEnabled){
				back.setClickable(false);
				back.setTextColor(Color.GRAY);
			}
			Boolean transmitEnabled = jo.getBoolean(TRANSMIT_ENABLED);
			if(!transmitEnabled){
				summit.setClickable(false);
				summit.setTextColor(Color.GRAY);
			}
			Boolean approvalEnabled = jo.getBoolean(APPROVAL_ENABLED);
			if(!approvalEnabled){
				accept.setTextColor(Color.GRAY);
				accept.setClickable(false);
				veto.setTextColor(Color.GRAY);
				veto.setClickable(false);
			}
			
			
			//获取的是Data数据
			brecordID = jo.getJSONObject("Data").getString("RecordID");
			
		} catch (JSONException e) {
			// Errors are only logged; buttons already greyed before the failure stay greyed.
			Log.e(TAG,"Parse Warn Detail info Error:"+e.toString());
		}

		
		
	}
	
	// 解析预警明细数据
	private void parseWarnDetailInfo(String jString) {

		// Builds one item per column, in tableInfo order, from the record JSON, then hands the
		// list to initscollView.
		ArrayList<BussinessWarnDetailItem> data = new ArrayList<BussinessWarnDetailItem>();

		try {
			JSONObject jo = new JSONObject(jString);
			// A record without RecordID throws here, so no rows are built and the list keeps
			// whatever it showed before.
			recordID=jo.getString("RecordID");
			for(CustomersTableColumnInfo item:tableInfo)
			{
				// Each column is parsed in its own try: a field absent from the record is skipped
				// silently and the other fields still render.
				try {
				
					
					String name = item.getCaption();
					
					if (item.getFieldName().equals("RecordID")) {
						RecordID=jo.getString(item.getFieldName());
					}
					String value;

					// All three branches read the raw JSON value as text, so 12 gives "12", 3.5
					// gives "3.5" and JSON null gives "null".
					if (item.getFildtype().equals("dtInteger")) {
						value = jo.get(item.getFieldName()).toString();
					} else if (item.getFildtype().equals("dtFloat")) {
						value = jo.get(item.getFieldName()).toString();
					} else {
						value = jo.get(item.getFieldName()).toString();
					}
					BussinessWarnDetailItem mBussinessWarnDetailItem = new BussinessWarnDetailItem(
							name, value);
					mBussinessWarnDetailItem.setStype(item.getFildtype());
					mBussinessWarnDetailItem.setReadonly(item.isReadonly());
					mBussinessWarnDetailItem.setVisiable(item.isVisiable());
					// A column whose caption equals its field name is hidden, whatever its visible
					// flag says.
					if (name.equals(item.getFieldName())) {
						mBussinessWarnDetailItem.setVisiable(false);
					}
					mBussinessWarnDetailItem.setFildname(item.getFieldName());
					data.add(mBussinessWarnDetailItem);

				} catch (JSONException e) {
				}
			}
			initscollView(data);
			
		} catch (JSONException e) {
			Log.e(TAG,"Parse Warn Detail info Error:"+e.toString());
				
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. With folder /f and
	 * tag ../x the path becomes /x, which does not start with /f/, so the result is false. The
	 * added trailing separator stops /fx from matching folder /f. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(String folder, String path)
	{
		try {
			String dirPath = new File(folder + "/").getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath += File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The ImageView's tag holds a file name relative to the attachment folder, and names that
	 * resolve outside it are ignored. A file already on disk is decoded, shown and made tappable.
	 * Otherwise its URL is queued once, and when EVENT_GRIDE_IMAGE arrives the handler calls
	 * setImage again with msg.obj, which then finds the file.
	 */
	private void setImage(ImageView mImageView)
	{
		String folder = GridDetailActivity.getWarmFujianPath(TaskSubDetailActivity.this);
		String path = folder+"/"+(String) mImageView.getTag();
		if (!isInsideFolder(folder, path)) {
			return;
		}
		File mfile = new File(path);
		if(!mfile.exists())
		{
			// The URL joins the configured host and port with the /file/ path and the tag.
			String url = "http://"+ InternetOperations.getInstance().getmHost().getHostName() + ":" + InternetOperations.getInstance().getmHost().getPort() + "/file/"+(String) mImageView.getTag();
			boolean has = false;
			// Linear search over the queued URLs; a match means a download for this file is
			// already pending.
			for(int i = 0;i<durls.size();i++)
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
				// The task receives the local target path and the view, so the completion message
				// can be routed back to this same ImageView.
				ImageNetTask mImageNetTask = new ImageNetTask(url, mHandle,
						TaskSubDetailActivity.this, EVENT_GRIDE_IMAGE, path, mImageView);
				NetTaskManager.getInstance().addDownloadTask(mImageNetTask);	
			}
			
		}
		else
		{
		      Bitmap  bm = BitmapFactory.decodeFile(mfile.getPath());
		      mImageView.setImageBitmap(bm);
		      mImageView.setOnClickListener(mOpernImage);
		}
	}
	
	/**
	 * Opens a downloaded file with the app chosen by AppUtils.openfile. The same folder check as
	 * setImage applies, and a file not yet on disk makes the tap do nothing.
	 */
	private OnClickListener mOpernImage = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String folder = GridDetailActivity.getWarmFujianPath(TaskSubDetailActivity.this);
			String path = folder+"/"+(String) v.getTag();
			if (!isInsideFolder(folder, path)) {
				return;
			}
			File mfile = new File(path);
			if(mfile.exists())
			{
				Intent mIntent = AppUtils.openfile(mfile);
				if(mIntent!=null)
				{
					startActivity(mIntent);
				}
				else
				{
					AppUtils.showMessage(TaskSubDetailActivity.this, "无法识别该文件");
				}
			}
		}	

	};
	
	
	/**
	 * Rebuilds the list from scratch, adding a cell and a separator line for each visible item.
	 * The cell layout follows the lower-cased type: dtmemo uses an EditText, dtimage an ImageView
	 * and anything else a TextView. Rows are built only while isedit is false; otherwise mView
	 * stays null and nothing is added.
	 */
	private void initscollView(List<BussinessWarnDetailItem> data)
	{

		mScrollView.removeAllViews();
		LayoutInflater mInflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE); 
		for(int i = 0;i<data.size();i++)
		{
			if(data.get(i).isVisiable())
			{
				View mView = null;
				BussinessWarnDetailItem item = data.get(i);
				View line = mInflater.inflate(R.layout.bussiness_warn_cell_line, null);
				if(!isedit)
				{
					if(item.getStype().toLowerCase().equals("dtmemo"))
						mView = mInflater.inflate(R.layout.bussiness_warn_detail_memo_cell, null);	
					else if(item.getStype().toLowerCase().equals("dtimage"))
					{
						mView = mInflater.inflate(R.layout.bussiness_warn_detail_image_cell, null);	 
					}
					else{
	
						mView = mInflater.inflate(R.layout.bussiness_warn_detail_cell, null);	
					}
					TextView name = (TextView)mView.findViewById(R.id.name);
					TextView value = null ;
					EditText value1 = null;
					ImageView value2=null;
					if(item.getStype().toLowerCase().equals("dtmemo"))
					{
						value1 = (EditText)mView.findViewById(R.id.value);
					}
					else if(item.getStype().toLowerCase().equals("dtimage"))
					{
						value2=(ImageView)mView.findViewById(R.id.value);
					}
					else{
						
						value = (TextView)mView.findViewById(R.id.value);
						
					}
				
					name.setText(item.getName()+":");
					if(item.getStype().toLowerCase().equals("dtmemo"))
					{
						value1.setText(item.getValue());
					}
					else if(item.getStype().toLowerCase().equals("dtimage"))
					{	
						// The value is the image file name, kept as the tag so setImage and the
						// tap listener can locate the file.
						value2.setTag(item.getValue());
						setImage(value2);
					}
					else{
						if(item.getStype().length()!=0)
						{
							
							// Email, phone and address values are underlined, coloured and tagged
							// with their action code for msimpleoperListener.
							if(item.getStype().toLowerCase().equals("email"))
							{
								value.setText(Html.fromHtml("<u>"+item.getValue()+"</u>"));
								value.setTextColor(Color.rgb(79, 191, 232));
								value.setTag(msimpleoper_mail);
								value.setOnClickListener(msimpleoperListener);
							}
							else if(item.getStype().toLowerCase().equals("phone"))
							{
								value.setText(Html.fromHtml("<u>"+item.getValue()+"</u>"));
								value.setTextColor(Color.rgb(79, 191, 232));
								value.setTag(msimpleoper_phone);
								value.setOnClickListener(msimpleoperListener);
		
							}
							else if(item.getStype().toLowerCase().equals("address"))
							{
								value.setText(Html.fromHtml("<u>"+item.getValue()+"</u>"));
								value.setTextColor(Color.rgb(79, 191, 232));
								value.setTag(msimpleoper_address);
								value.setOnClickListener(msimpleoperListener);
		
							}
							else if(item.getStype().toLowerCase().equals("dtboolean"))
							{
								// Only the exact text "true" selects the first of the two fixed
								// labels; every other value shows the second.
								if(item.getValue().equals("true"))
									value.setText("是");
								else
									value.setText("否");
							}
							else
								value.setText(item.getValue());
						}
						
						else if(item.getStype().toLowerCase().equals("dtboolean"))
						{
							if(item.getValue().equals(true))
								value.setText("是");
							else
								value.setText("否");
						}
						else
							value.setText(item.getValue());
						
					}
					
				}
				// Each cell is followed by its own separator line.
				if(mView!=null)
				{
					mScrollView.addView(mView);	
					mScrollView.addView(line);
				}
			}

		}
	}
	
	
	/**
	 * Action codes stored as view tags and switched on by msimpleoperListener.
	 */
	private final static int msimpleoper_mail = 201;
	private final static int msimpleoper_phone = 202;
	private final static int msimpleoper_address = 203;
	/**
	 * Reads the action code from the tag and the shown text; toString drops the underline span, so
	 * plain text is used. The text is saved in address for the map listeners, whichever type was
	 * tapped.
	 */
	private OnClickListener msimpleoperListener = new OnClickListener()
	{

		@Override
		public void onClick(View v) {
			int texttype = (Integer) v.getTag();
			address = ((TextView) v).getText().toString();
			switch (texttype) {
			case 0:
				break;
			case msimpleoper_mail:
				Intent intent = new Intent(TaskSubDetailActivity.this,MailEditActivity.class);
				intent.putExtra("mailaddress", ((TextView) v).getText().toString());
				intent.putExtra("maddresssend", true);
				startActivity(intent);
				break;
			case msimpleoper_phone:
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Uri uri = Uri.parse("tel:"+((TextView) v).getText().toString());
			    Intent mintent = new Intent(Intent.ACTION_DIAL, uri);    
			    startActivity(mintent);   
				break;
			case msimpleoper_address:
				showPopupWindow2(v);
				break;
			}

		}
	};
	
	
	
	/**
	 * Creates the popup on first use, then toggles it: a tap while it shows closes it.
	 */
	private void showPopupWindow2(View mTextView) {
		
		if (popupWindow2 == null) {
			initPopupWindow2();
		}
		if (!popupWindow2.isShowing()) {
		
			popupWindow2.showAsDropDown(mTextView, mTextView.getLayoutParams().width/2, 0);
		} else {
			popupWindow2.dismiss();
		}

	}

	private void initPopupWindow2() {

		initPopupWindowView2();
		popupWindow2 = new PopupWindow(mPopupWindowView2,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Focusable and touchable outside, with a background drawable set, so a tap outside the
		// popup dismisses it.
		popupWindow2.setFocusable(true);
		popupWindow2.setOutsideTouchable(true);
		popupWindow2.setTouchable(true);
		popupWindow2.setBackgroundDrawable(getResources().getDrawable(
				R.color.navBarBkColor));
		popupWindow2.update();

		popupWindow2.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {

				popupWindow2.dismiss();
			}
		});
	}


	/**
	 * Handles each of the two map apps, checked by package name. When the app is installed, its
	 * hint text is hidden and its row launches the app. When it is absent, the hint is shown and
	 * opens a download page instead.
	 */
	private void initPopupWindowView2() {
		mPopupWindowView2 = LayoutInflater.from(this).inflate(R.layout.mapmenu,
				null);
		TextView mtext = (TextView) mPopupWindowView2
				.findViewById(R.id.textview_gaoded);
		if (checkApkExist(this, "com.autonavi.minimap")) {
			mtext.setVisibility(View.INVISIBLE);
			RelativeLayout mRelativeLayout = (RelativeLayout) mPopupWindowView2
					.findViewById(R.id.gaodelayer);
			mRelativeLayout.setOnClickListener(mOpenGaodeListener);
		} else {
			mtext.setVisibility(View.VISIBLE);
			mtext.setOnClickListener(mOpenGaodeDownListener);
		}

		mtext = (TextView) mPopupWindowView2.findViewById(R.id.textview_baidud);
		if (checkApkExist(this, "com.baidu.BaiduMap")) {
			mtext.setVisibility(View.INVISIBLE);
			RelativeLayout mRelativeLayout = (RelativeLayout) mPopupWindowView2
					.findViewById(R.id.baidulayer);
			mRelativeLayout.setOnClickListener(mOpenBaiduListener);
		} else {
			mtext.setVisibility(View.VISIBLE);
			mtext.setOnClickListener(mOpenBaiduDownListener);
		}
	}
	
	/**
	 * Returns true when the package manager knows the package; a null or empty name returns false
	 * without a lookup. GET_UNINSTALLED_PACKAGES also matches apps uninstalled with their data
	 * kept.
	 */
	public boolean checkApkExist(Context context, String packageName)

	{

		if (packageName == null || "".equals(packageName))

			return false;

		try

		{

			context.getPackageManager()

			.getApplicationInfo(packageName,

			PackageManager.GET_UNINSTALLED_PACKAGES);

			return true;

		} catch (PackageManager.NameNotFoundException e)

		{

			return false;

		}

	}
	
	/**
	 * Opens the map app's download page in a browser and closes the popup.
	 */
	private android.view.View.OnClickListener mOpenBaiduDownListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String url = "http://shouji.baidu.com/soft/item?docid=7943539&from=web_alad_6";
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			popupWindow2.dismiss();
		}
	};
	
	/**
	 * Starts keyword navigation to the stored address. Uri.encode keeps spaces and non-ASCII
	 * characters intact, and setPackage limits the intent to that one app.
	 */
	private OnClickListener mOpenGaodeListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("androidamap://keywordNavi?sourceApplication="
							+ "bribevan" + "&keyword=" + Uri.encode(address)
							+ " &style=2"));
			intent.setPackage("com.autonavi.minimap");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			popupWindow2.dismiss();

		}
	};
	
	private android.view.View.OnClickListener mOpenGaodeDownListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String url = "http://mobile.amap.com/download.html";
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			popupWindow2.dismiss();
		}
	};
	
	/**
	 * Parses an intent: URI that names the app's package and carries a geocoder query built from
	 * the encoded address.
	 */
	private OnClickListener mOpenBaiduListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();	
			try {
				intent = Intent
						.getIntent("intent://map/geocoder?address="
								+ Uri.encode(address)
								+ "&src="+"bribevan"+"#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
			startActivity(intent);
			popupWindow2.dismiss();
		}
	};
	
	
	
	
	
	/**
	 * Rebuilds the child-table tab strip from the Children array, and each child's tab opens that
	 * child's rows. With no Children key or an empty array, the strip is hidden and the list's
	 * scroll view is pinned to the parent's top. A JSONException inside the loop stops it but
	 * keeps the tabs already added.
	 */
	public void praseTebHead(String jString) {
		try {
			LayoutInflater mInflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			JSONObject jo = new JSONObject(jString);

			if (jo.has("Children")) {

				JSONArray mtebs = jo.getJSONArray("Children");
				// Clearing first stops repeated calls from the handler from duplicating tabs.
				mTebLinearLayout.removeAllViews();
				mTaskTebHeadItems.clear();
				if(mtebs.length()==0)
				{
					mHorizontalScrollView.setVisibility(View.GONE);
					LayoutParams mFajianLayerParams = (LayoutParams) listscoll
							.getLayoutParams();
					mFajianLayerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					listscoll.setLayoutParams(mFajianLayerParams);
				}
				else{
					for (int i = 0; i < mtebs.length(); i++) {
						JSONObject item = (JSONObject) mtebs.get(i);
						TaskTebHeadItem mTaskTebHeadItem = new TaskTebHeadItem(
								item.getString("Name"), item.getString("Caption"),
								AppUtils.parseTableInfoex(item.toString()));
						mTaskTebHeadItems.add(mTaskTebHeadItem);
						View mView = mInflater.inflate(R.layout.taskheadtab, null);
						TextView mtext = (TextView) mView.findViewById(R.id.tebtext);
						mtext.setText("  " + item.getString("Name") + "  ");
						mtext.setOnClickListener(new HeadTeblistener(mTaskTebHeadItem));
						mTebLinearLayout.addView(mView);
					}
				}
				
			}
			else{
				mHorizontalScrollView.setVisibility(View.GONE);
				LayoutParams mFajianLayerParams = (LayoutParams) listscoll
						.getLayoutParams();
				mFajianLayerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				listscoll.setLayoutParams(mFajianLayerParams);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Each tab gets its own listener holding its own item, so a click opens exactly that child
	 * table.
	 */
	class HeadTeblistener implements View.OnClickListener {
		private TaskTebHeadItem mTaskTebHeadItem;

		public HeadTeblistener(TaskTebHeadItem mTaskTebHeadItem) {
			this.mTaskTebHeadItem = mTaskTebHeadItem;
		}

		@Override
		public void onClick(View v) {
			 getsubdetial(mTaskTebHeadItem);
		}

	}
	
	/**
	 * Opens the rows of the child table under this row (TaskGridListActivity, which opens one of
	 * them here again with its "detial"). mtableinfo is passed on, so the child applies the same
	 * button flags.
	 */
	private void getsubdetial(TaskTebHeadItem mTaskTebHeadItem)
	{
		Intent intent = new Intent(TaskSubDetailActivity.this,TaskGridListActivity.class);
		intent.putExtra("Task_Info", tInfo);
		intent.putExtra("Child_Flag", mTaskTebHeadItem.getName());
		intent.putExtra("recordid", recordID);
		intent.putExtra("mtableinfo", mtableinfo);
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("tableinfo", mTaskTebHeadItem.getmCustomersTableColumnInfo());
		intent.putExtras(bundle);
		startActivity(intent);
		
	}
	
	
	

	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy();
		// Dismissing here stops the loading dialog's window outliving the activity.
		this.waitDialog.dismiss();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The login state is rechecked every time the screen becomes visible.
		AppUtils.checkLoginFlag(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}	
	
	
	 @Override
     protected void onPause() {
         super.onPause();

         // Analytics and push session hooks, paired with the calls in onResume.
         MobclickAgent.onPause(this);
         JPushInterface.onPause(this);
     
     }

     @Override
     protected void onResume() {
         super.onResume();
         MobclickAgent.onResume(this);
         JPushInterface.onResume(this);
     }

	

	private void dofinish()
	{
		finish();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event passes through the detector before the child views, so flings over the
		// scrolling list are still seen; its result is ignored, so the children still receive the
		// event.
		this.mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}
	/**
	 * Minimum horizontal travel, taken from AppUtils, before a fling counts.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	/**
	 * Written 00, which is zero, so any non-zero horizontal speed passes the velocity test.
	 */
	private int minVelocity = 00;
	/**
	 * Only a rightward fling closes the screen, and its horizontal travel must beat the threshold
	 * and exceed the vertical travel in either direction. From (100,200) to (400,260), dx is 300
	 * and dy is 60, and 300 > 60 and 300 > -60. If 300 also exceeds the threshold, dofinish runs.
	 * Leftward flings return false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean ret = false;

		if (e1.getX() - e2.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			ret = false;

		} else if (e2.getX() - e1.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			if ((e2.getX() - e1.getX()) > (e2.getY() - e1.getY())
					&& (e2.getX() - e1.getX()) > (e1.getY() - e2.getY())) {
				dofinish();
				ret = true;
			}
		}
		return ret;
	}
	
	
	
	/**
	 * Keeps only a weak reference; a message arriving after the activity is collected is dropped.
	 * The wait dialog is hidden before any case runs.
	 */
	static class TaskDetaiHandler extends Handler {
		WeakReference<TaskSubDetailActivity> mActivity;

		TaskDetaiHandler(TaskSubDetailActivity activity) {
			mActivity = new WeakReference<TaskSubDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TaskSubDetailActivity mTaskSubDetailActivity = mActivity.get();
			if (mTaskSubDetailActivity != null) {
				mTaskSubDetailActivity.waitDialog.hide();
				switch (msg.what) {
				case EVENT_FINISH:
					Intent mIntent = new Intent(mTaskSubDetailActivity, TaskExamineActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing TaskExamineActivity and
					// finishes everything above it, including this screen.
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mTaskSubDetailActivity.startActivity(mIntent);
					break;
				case GET_DETIAL_INFO:
					// A not-logged-in reply posts 1999 to this same handler and skips parsing.
					if (AppUtils.isnologined((String) msg.obj)) {
						if (mTaskSubDetailActivity.mHandle != null) {
							mTaskSubDetailActivity.mHandle.sendEmptyMessage(1999);
						}
						return;
					}
					// A full detail reply rebuilds both the rows and the tabs; message 1001 below
					// rebuilds only the rows.
					mTaskSubDetailActivity.parseWarnDetailInfo((String) msg.obj);
					mTaskSubDetailActivity.praseTebHead((String) msg.obj);
					break;
				case EVENT_GRIDE_IMAGE:
					mTaskSubDetailActivity.setImage((ImageView) msg.obj);
					break;
				case 1001:
					if (AppUtils.isnologined((String) msg.obj)) {
						if (mTaskSubDetailActivity.mHandle != null) {
							mTaskSubDetailActivity.mHandle.sendEmptyMessage(1999);
						}
						return;
					}
					mTaskSubDetailActivity.parseWarnDetailInfo((String) msg.obj);
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

}
