/*
 * Shows one record's fields as a read-only list of labelled cells, built from JSON passed in the
 * starting Intent. Email, phone and address values become links, and image values load from a
 * local attachment folder or are downloaded once. onCreate reads the extras, then parses
 * mtableinfo for flags and a record id, builds the cells from detial and the column metadata, and
 * turns detial's Children array into a tab strip. Tapping a tab queues a SubQuery request; replies
 * arrive on TaskDetaiHandler on the main thread, which hides the wait dialog and routes each reply
 * by its message code. Picking a returned row starts another instance of this activity with that
 * row as its detail, and a mostly horizontal left-to-right fling finishes the activity.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.bribevan.adapter.WarnDetailAdapter;
import com.bribevan.entity.BussinessWarnDetailItem;
import com.bribevan.entity.BussinessWarnItem;
import com.bribevan.entity.CustomersTableColumnInfo;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both gesture and touch listeners so that raw touch events can be fed into one
 * GestureDetector, whose onFling callback closes the screen.
 */
public class WarnSubDetailActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {
	/**
	 * Created in onCreate with this activity as its listener; both dispatchTouchEvent and onTouch
	 * feed it events.
	 */
	private GestureDetector mGestureDetector;
	// Http连接对象
	private HttpUtil mHttpUtil;
	private Intent mIntent;
	// 传送过来的Intent对象
	private LinearLayout mTebLinearLayout;
	private HorizontalScrollView mHorizontalScrollView;
	private BussinessWarnItem tInfo;
	private WarnDetailAdapter adapter;
	private ActionBar mActionBar;
	public static final int EVENT_FINISH = 102;
	public static final int EVENT_ININT_DETIAL_DATA = 101;
	public static final int EVENT_ININT_DATA = 100;
	private static final int GET_DETIAL_INFO = 103;
	/**
	 * Static handler class holding only a weak reference, so a pending network reply does not keep
	 * a destroyed activity alive; it is created during construction on the main thread, so it runs
	 * there.
	 */
	private TaskDetaiHandler mHandle = new TaskDetaiHandler(this);
	private Dialog waitDialog;
	/**
	 * Child_Flag extra: used as the action bar title, as Module_Flag for attachments, and by tabs
	 * when naming rows.
	 */
	private String subName = "";
	/**
	 * JSON of the record being shown; it is parsed twice, once for the field cells and once for
	 * the Children tabs.
	 */
	private String detial = "";
	/**
	 * Parent table JSON; read here for flags and a record id, then handed unchanged to any child
	 * screen opened from a tab.
	 */
	private String mtableinfo = "";
	private SendDataToSvr setter = null;
	/**
	 * initscollView builds cells only while this is false; for any other value mView stays null
	 * and nothing is added.
	 */
	private boolean isedit = false;
	private PopupWindow popupWindow2;
	private LinearLayout mScrollView;
	private View mPopupWindowView2;
	/**
	 * Text of the last tapped link cell; the map listeners read it later as the destination
	 * keyword.
	 */
	protected String address = "";
	private ArrayList<CustomersTableColumnInfo> tableInfo;
	private boolean Attachment = false;
	/**
	 * Filled only when a column's field name is exactly RecordID, and sent with the attachment
	 * request. It is empty if no such column exists, and it is separate from recordID, which is
	 * read straight from detial.
	 */
	private String RecordID="";
	/**
	 * URLs already queued for download, so repeated setImage calls for a missing file queue at
	 * most one download per URL for the life of this activity.
	 */
	private ArrayList<String> durls = new ArrayList<String>();
	public static final String APPROVAL_ENABLED = "ApprovalEnabled";
	public static final String TASK_ID = "TaskId";
	public static final String PATH_SEND = "Data/Task/TaskFlowProceser.html";
	public static final String TRANSMIT_ENABLED = "TransmitEnabled";
	public static final String BACK_ENABLED = "BackEnabled";
	public static final String PATH_SUBDETIAL = "Data/Module/SubQuery.html";
	public static final int EVENT_GRIDE_IMAGE = 107;
	public static final String PATH = "Data/Task/GetRecord.html";
	// 获取信息的路径
	private String TAG = "TaskDetailActivity";
	Button accept;
	Button summit;
	Button veto;
	Button back;
	String recordID;
	/**
	 * Tab models, in the same order as the tab views; both are cleared and rebuilt whenever
	 * praseTebHead finds a Children key.
	 */
	private ArrayList<TaskTebHeadItem> mTaskTebHeadItems = new ArrayList<TaskTebHeadItem>();
	private String jsonString1;
	private String jsonString2;
	String brecordID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the app-wide activity list; onDestroy removes it.
		AppUtils.addActivity(this);
		setContentView(R.layout.warn_sub_detail_activity);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.task_detail_activity);
		mLinearLayout.setOnTouchListener(this);
		// Long-clickable makes the layout consume the down event, so it keeps receiving the rest
		// of a gesture that starts on it.
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		mHttpUtil = HttpUtil.getInstanceFirst(this);
		mActionBar = getActionBar();
		mIntent = getIntent();
		mTebLinearLayout = (LinearLayout) findViewById(R.id.tebs);
		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.scrollView1);
		// Task_Info is needed later: getsubdetial reads its module and opensubdetial forwards it
		// to child screens.
		tInfo = (BussinessWarnItem) mIntent.getParcelableExtra("Task_Info");
		subName = mIntent.getStringExtra("Child_Flag");
		detial = mIntent.getStringExtra("detial");
		// Column metadata that decides which fields of detial become cells and in what order;
		// parseWarnDetailInfo requires it to be non-null.
		tableInfo = mIntent.getParcelableArrayListExtra("tableinfo");
		mtableinfo = mIntent.getStringExtra("mtableinfo");
		Attachment = mIntent.getBooleanExtra("Attachment", false);
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, subName);
		if (Attachment) {
			// The attachment button appears only when the caller passed Attachment=true.
			AppUtils.setRightBtnText(mActionBar, mAttachmentListener, "附件");
		}
		// Shown by getsubdetial and hidden by the handler on every message it receives.
		waitDialog = AppUtils.createLoadingDialog(this);
		mScrollView = (LinearLayout) findViewById(R.id.warnList);
		// Must be looked up before praseTebHead runs, because that method changes listscoll's
		// layout params when there are no tabs.
		listscoll=(ScrollView) findViewById(R.id.listscoll);
		parseWarnDetailInfoex(mtableinfo);
		parseWarnDetailInfo(detial);
		praseTebHead(detial);
	}

	/**
	 * Reads the three permission flags and greys out any matching button that exists, then reads
	 * Data.RecordID. A missing key throws at that point, the error is logged, and every later step
	 * is skipped; for example, a missing BackEnabled also leaves brecordID unset.
	 */
	private void parseWarnDetailInfoex(String jString) {
		List<BussinessWarnDetailItem> data = new ArrayList<BussinessWarnDetailItem>();
		try {
			JSONObject jo = new JSONObject(jString);
			boolean backEnabled = jo.getBoolean(BACK_ENABLED);
			if (!backEnabled && back != null) {
				back.setClickable(false);
				back.setTextColor(Color.GRAY);
			}
			boolean transmitEnabled = jo.getBoolean(TRANSMIT_ENABLED);
			if (!transmitEnabled && summit != null) {
				summit.setClickable(false);
				summit.setTextColor(Color.GRAY);
			}
			boolean approvalEnabled = jo.getBoolean(APPROVAL_ENABLED);
			if (!approvalEnabled && accept != null && veto != null) {
				accept.setTextColor(Color.GRAY);
				accept.setClickable(false);
				veto.setTextColor(Color.GRAY);
				veto.setClickable(false);
			}
			JSONObject dato = jo.getJSONObject("Data");
			brecordID = dato.getString("RecordID");
		} catch (JSONException e) {
			Log.e(TAG, "Parse Warn Detail info Error:" + e.toString());
		}
	}

	/**
	 * Builds one cell model per column in tableInfo order, looking each value up in the record by
	 * the column's field name. If the JSON is bad or RecordID is missing, the error is logged and
	 * the method returns before the list is rebuilt, so the previous cells stay on screen.
	 */
	private void parseWarnDetailInfo(String jString) {
		BussinessWarnDetailItem mBussinessWarnDetailItem;
		List<BussinessWarnDetailItem> data = new ArrayList<BussinessWarnDetailItem>();
		try {
			JSONObject jo = new JSONObject(jString);
			// recordID identifies the parent row in sub-queries and is forwarded to child screens.
			recordID = jo.getString("RecordID");
			// 解析基本信息
			for (CustomersTableColumnInfo item : tableInfo) {
				try {
					// 获取循环中字段名称
					String name = item.getCaption();
					String value;
					if(item.getFieldName().equals("RecordID")){
						RecordID=jo.getString(item.getFieldName());
					}
					if (item.getFildtype().equals("dtInteger")) {
						// Every type branch reads the value the same way, through toString, so
						// 12.5 becomes "12.5", true becomes "true" and a JSON null becomes "null".
						value = jo.get(item.getFieldName()).toString();
					} else if (item.getFildtype().equals("dtFloat")) {
						value = jo.get(item.getFieldName()).toString();
					} else
						value = jo.get(item.getFieldName()).toString();
					mBussinessWarnDetailItem = new BussinessWarnDetailItem(name, value);
					mBussinessWarnDetailItem.setStype(item.getFildtype());
					mBussinessWarnDetailItem.setReadonly(item.isReadonly());
					mBussinessWarnDetailItem.setVisiable(item.isVisiable());
					// A column whose caption is just its field name, such as caption RecordID for
					// field RecordID, is hidden whatever its visible flag says.
					if (name.equals(item.getFieldName())) {
						mBussinessWarnDetailItem.setVisiable(false);
					}
					mBussinessWarnDetailItem.setFildname(item.getFieldName());
					data.add(mBussinessWarnDetailItem);

				} catch (JSONException e) {
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Parse Warn Detail info Error:" + e.toString());
			return;
		}
		initscollView(data);
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The base
	 * always gets a trailing separator, so with base /a/b the path /a/b/x.jpg passes while
	 * /a/bc/x.jpg and /a/b/../c fail. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The ImageView's tag holds the file name relative to the attachment folder. A name that
	 * resolves outside that folder leaves the view empty.
	 */
	private void setImage(ImageView mImageView) {
		String base = GridDetailActivity.getWarmFujianPath(WarnSubDetailActivity.this);
		String path = base + "/" + (String) mImageView.getTag();
		if (!isInsideFolder(base, path)) {
			return;
		}
		File mfile = new File(path);
		if (!mfile.exists()) {
			// 本地没有缓存：下载一次，完成后由handler以EVENT_GRIDE_IMAGE回调
			String url = "http://" + InternetOperations.getInstance().getmHost().getHostName() + ":" + InternetOperations.getInstance().getmHost().getPort() + "/file/" + (String) mImageView.getTag();
			boolean has = false;
			for (int i = 0; i < durls.size(); i++) {
				if (durls.get(i).toString().equals(url)) {
					has = true;
					break;
				}
			}
			if (!has) {
				durls.add(url);
				// The task carries the target path and the view; on completion the handler's
				// EVENT_GRIDE_IMAGE case calls setImage again, and this time the cached file is
				// found.
				ImageNetTask mImageNetTask = new ImageNetTask(url, mHandle, this, EVENT_GRIDE_IMAGE, path, mImageView);
				NetTaskManager.getInstance().addDownloadTask(mImageNetTask);
			}
		} else {
			// decodeFile returns null for data it cannot decode, which leaves the view blank, but
			// the click handler is still attached.
			Bitmap bm = BitmapFactory.decodeFile(mfile.getPath());
			mImageView.setImageBitmap(bm);
			mImageView.setOnClickListener(mOpernImage);
		}
	}

	/**
	 * Clears the list and adds a cell and a divider for each visible item. Types are matched
	 * case-insensitively: dtmemo gets an EditText cell, dtimage an ImageView cell, and anything
	 * else a TextView cell.
	 */
	private void initscollView(List<BussinessWarnDetailItem> data) {
		mScrollView.removeAllViews();
		// 得到LayoutInflater对象
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < data.size(); i++) {

			if(data.get(i).isVisiable()){
			BussinessWarnDetailItem item = data.get(i);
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
				// 得到每一个简单的CELL上的操作控件的对象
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

				// 将数据中的TextView的内容设置为数据块中
				// 的Key所对应的属性名称
				name.setText(item.getName() + ":");

				if (item.getStype().toLowerCase().equals("dtmemo")) {
					value1.setText(item.getValue());
				} else if (item.getStype().toLowerCase().equals("dtimage")) {
					value2.setTag(item.getValue());
					setImage(value2);
				} else if (item.getStype().length() != 0) {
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
					} else
						value.setText(item.getValue());
				} else {
					if (item.getStype().toLowerCase().equals("dtboolean")) {
						if (item.getValue().equals(true)) {
							value.setText("是");
						} else {
							value.setText("否");
						}
					} else
						value.setText(item.getValue());
				}

			}
			// mView is null only when isedit is true; in that case neither the cell nor its
			// divider is added.
			if (mView != null) {
				mScrollView.addView(mView);
				mScrollView.addView(line);
			}
			}
		}
	}

	/**
	 * Opens a cached image with whatever app AppUtils.openfile picks. The path is checked against
	 * the folder again because the tag comes from record data. A missing file does nothing, and a
	 * file with no matching app shows a message.
	 */
	private View.OnClickListener mOpernImage = new View.OnClickListener() {
		public void onClick(View v) {
			String base = GridDetailActivity.getWarmFujianPath(WarnSubDetailActivity.this);
			String path = base + "/" + (String) v.getTag();
			if (!isInsideFolder(base, path)) {
				return;
			}
			File mfile = new File(path);
			if (mfile.exists()) {
				Intent mIntent = AppUtils.openfile(mfile);
				if (mIntent != null) {
					startActivity(mIntent);
				} else {
					AppUtils.showMessage(WarnSubDetailActivity.this, "无法识别该文件");
				}
			}
		}
	};

	private View.OnClickListener msimpleoperListener = new View.OnClickListener() {
		public void onClick(View v) {

			// The tag is one of the integer codes set in initscollView; any other code falls
			// through the switch and does nothing.
			int texttype = (Integer) v.getTag();
			Intent intent;

			// Stored before the switch so that the map listeners, which run after the popup is
			// shown, can read the tapped address.
			address = ((TextView) v).getText().toString();
			switch (texttype) {
			case 201:
				intent = new Intent(WarnSubDetailActivity.this, MailEditActivity.class);
				intent.putExtra("mailaddress", ((TextView) v).getText().toString());
				intent.putExtra("maddresssend", true);
				startActivity(intent);
				break;
			case 202:
				Uri uri = Uri.parse("tel:" + ((TextView) v).getText().toString());
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place a
				// call.
				intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
				break;
			case 203:
				showPopupWindow2(v);
				break;

			}

		}
	};

	/**
	 * The popup is created on first use and then reused. Each tap toggles it, anchored below the
	 * tapped text with an x offset of half the view's declared width.
	 */
	private void showPopupWindow2(View mTextView) {
		if (popupWindow2 == null) {
			initPopupWindow2();
		}
		if (!popupWindow2.isShowing()) {
			popupWindow2.showAsDropDown(mTextView, mTextView.getLayoutParams().width / 2, 0);
		} else {
			popupWindow2.dismiss();
		}
	}

	private void initPopupWindow2() {
		initPopupWindowView2();
		popupWindow2 = new PopupWindow(mPopupWindowView2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, outside-touchable and a background drawable together let a touch outside the
		// popup dismiss it.
		popupWindow2.setFocusable(true);
		popupWindow2.setOutsideTouchable(true);
		popupWindow2.setTouchable(true);
		Drawable mDrawable = getResources().getDrawable(R.color.navBarBkColor);
		popupWindow2.setBackgroundDrawable(mDrawable);
		popupWindow2.update();
		popupWindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				popupWindow2.dismiss();
			}
		});
	}

	/**
	 * The menu view is built once, so whether each of the two navigation apps is installed is
	 * checked only on the first address tap. For an installed app, its row launches it; otherwise
	 * the hint text is shown and opens a download page in the browser.
	 */
	private void initPopupWindowView2() {
		mPopupWindowView2 = LayoutInflater.from(this).inflate(R.layout.mapmenu, null);
		TextView mtext = (TextView) mPopupWindowView2.findViewById(R.id.textview_gaoded);
		if (checkApkExist(this, "com.autonavi.minimap")) {
			mtext.setVisibility(View.INVISIBLE);
			RelativeLayout mRelativeLayout = (RelativeLayout) mPopupWindowView2.findViewById(R.id.gaodelayer);
			mRelativeLayout.setOnClickListener(mOpenGaodeListener);
		} else {
			mtext.setVisibility(View.VISIBLE);
			mtext.setOnClickListener(mOpenGaodeDownListener);
		}
		mtext = (TextView) mPopupWindowView2.findViewById(R.id.textview_baidud);
		if (checkApkExist(this, "com.baidu.BaiduMap")) {
			mtext.setVisibility(View.INVISIBLE);
			RelativeLayout mRelativeLayout = (RelativeLayout) mPopupWindowView2.findViewById(R.id.baidulayer);
			mRelativeLayout.setOnClickListener(mOpenBaiduListener);
		} else {
			mtext.setVisibility(View.VISIBLE);
			mtext.setOnClickListener(mOpenBaiduDownListener);
		}

	}

	private View.OnClickListener mOpenBaiduDownListener = new View.OnClickListener() {
		public void onClick(View v) {
			String url = "http://shouji.baidu.com/soft/item?docid=7943539&from=web_alad_6";
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			popupWindow2.dismiss();
		}
	};

	private View.OnClickListener mOpenGaodeListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Keyword navigation through that app's own URI scheme, with the address URL-encoded
			// and the intent limited to the app's package; this listener is attached only after
			// checkApkExist found that package.
			Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("androidamap://keywordNavi?sourceApplication=bribevan" + "&keyword=" + Uri.encode(address) + " &style=2"));
			intent.setPackage("com.autonavi.minimap");
			intent.addCategory("android.intent.category.DEFAULT");
			startActivity(intent);
			popupWindow2.dismiss();
		}
	};

	private View.OnClickListener mOpenGaodeDownListener = new View.OnClickListener() {
		public void onClick(View v) {
			String url = "http://mobile.amap.com/download.html";
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			popupWindow2.dismiss();
		}
	};

	private View.OnClickListener mOpenBaiduListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			try {
				// Intent.getIntent parses an intent: URI into an explicit intent for the app's
				// package. If parsing fails, the blank Intent created above is what gets started.
				intent = Intent.getIntent("intent://map/geocoder?address=" + Uri.encode(address) + "&src=bribevan#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			popupWindow2.dismiss();
		}
	};

	/**
	 * Returns false for a null or empty name. Otherwise getApplicationInfo throws
	 * NameNotFoundException when no such package is known; the flag also matches apps that were
	 * removed with their data kept.
	 */
	public boolean checkApkExist(Context context, String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private View.OnClickListener mAttachmentListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent mIntent = new Intent(WarnSubDetailActivity.this, AttachmentActivity.class);
			// Sends the column-derived RecordID, not recordID, so it is empty when the table has
			// no RecordID column.
			mIntent.putExtra("Module_Flag", subName);
			mIntent.putExtra("RecordID", RecordID);
			startActivity(mIntent);
		}
	};

	/**
	 * Without a Children key, or with an empty array, the tab strip is hidden and the field list
	 * is pinned to the top of the parent. Each child becomes a tab item with its Name, Caption and
	 * column info parsed from the child JSON. A JSON error partway through stops the loop and
	 * keeps the tabs already added.
	 */
	public void praseTebHead(String jString) {
		try {
			JSONArray mtebs;
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			JSONObject jo = new JSONObject(jString);
			if (jo.has("Children")) {
				mtebs = jo.getJSONArray("Children");
				mTebLinearLayout.removeAllViews();
				mTaskTebHeadItems.clear();
			} else {
				mHorizontalScrollView.setVisibility(View.GONE);
				RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) listscoll.getLayoutParams();
				mFajianLayerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				listscoll.setLayoutParams(mFajianLayerParams);
				return;
			}
			if (mtebs.length() == 0) {
				mHorizontalScrollView.setVisibility(View.GONE);
				RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) listscoll.getLayoutParams();
				mFajianLayerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				listscoll.setLayoutParams(mFajianLayerParams);
				return;
			}
			for (int i = 0; i < mtebs.length(); i++) {
				JSONObject item = (JSONObject) mtebs.get(i);
				TaskTebHeadItem mTaskTebHeadItem = new TaskTebHeadItem(item.getString("Name"), item.getString("Caption"), AppUtils.parseTableInfoex(item.toString()));
				mTaskTebHeadItems.add(mTaskTebHeadItem);
				View mView = mInflater.inflate(R.layout.taskheadtab, null);
				TextView mtext = (TextView) mView.findViewById(R.id.tebtext);
				// The two spaces on each side pad the tab label.
				mtext.setText("  " + item.getString("Name") + "  ");
				mtext.setOnClickListener(new HeadTeblistener(mTaskTebHeadItem));
				mTebLinearLayout.addView(mView);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each tab gets its own listener holding its own model, so a tap queries that tab's child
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

	private ScrollView listscoll;

	private static final int EVENT_SUB_DATA = 104;
	/**
	 * The tab whose sub-query is in flight. A second tab tap before the reply overwrites it, and
	 * the reply is then shown and opened under the later tab.
	 */
	private TaskTebHeadItem mSubTeb;

	/** A child tab first fetches that table's rows under this record (SubQuery), then opens one. */
	private void getsubdetial(TaskTebHeadItem mTaskTebHeadItem) {
		mSubTeb = mTaskTebHeadItem;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("Module_Flag", tInfo.getModule()));
		nvps.add(new BasicNameValuePair("Child_Flag", mTaskTebHeadItem.getName()));
		nvps.add(new BasicNameValuePair("RecordID", recordID));
		waitDialog.show();
		// The parameters are form-encoded as UTF-8 into the query string; the reply returns to the
		// handler as EVENT_SUB_DATA with a JSONObject in msg.obj.
		NetTaskManager.getInstance().addDownloadTask(new NetTask(InternetOperations.getInstance().createURLString(PATH_SUBDETIAL, URLEncodedUtils.format(nvps, "UTF-8")), mHandle, this, EVENT_SUB_DATA));
	}

	/** One row opens at once; several are offered by number first. */
	private void showSubRows(JSONObject reply) {
		// optJSONArray gives null when Data is missing or is not an array, so that case shows the
		// same "nothing found" message as an empty array.
		final JSONArray rows = reply.optJSONArray("Data");
		if (rows == null || rows.length() == 0) {
			AppUtils.showMessage(this, getResources().getString(R.string.noInfoFind));
		} else if (rows.length() == 1) {
			opensubdetial(mSubTeb, rows.optJSONObject(0));
		} else {
			String[] names = new String[rows.length()];
			for (int i = 0; i < names.length; i++) {
				// Rows are labelled by tab name and 1-based position; a tab named Items with three
				// rows offers "Items 1", "Items 2" and "Items 3", and the 0-based index of the
				// choice picks the row.
				names[i] = mSubTeb.getName() + " " + (i + 1);
			}
			new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					opensubdetial(mSubTeb, rows.optJSONObject(which));
				}
			}).create().show();
		}
	}

	/**
	 * Starts a new instance of this screen for one child row. It passes the same task info and
	 * parent table JSON, the tab name as the new title, the row as the new detail, and the tab's
	 * own columns as the new column metadata. The child then looks for its own Children inside
	 * that row.
	 */
	private void opensubdetial(TaskTebHeadItem mTaskTebHeadItem, JSONObject row) {
		Intent intent = new Intent(this, WarnSubDetailActivity.class);
		intent.putExtra("Task_Info", tInfo);
		intent.putExtra("Child_Flag", mTaskTebHeadItem.getName());
		intent.putExtra("detial", row.toString());
		intent.putExtra("recordid", recordID);
		intent.putExtra("mtableinfo", mtableinfo);
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("tableinfo", mTaskTebHeadItem.getmCustomersTableColumnInfo());
		intent.putExtras(bundle);
		startActivity(intent);

	}

	static class TaskDetaiHandler extends Handler {
		WeakReference<WarnSubDetailActivity> mActivity;

		TaskDetaiHandler(WarnSubDetailActivity activity) {
			mActivity = new WeakReference<WarnSubDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped without any
			// effect.
			WarnSubDetailActivity theActivity = mActivity.get();
			if (theActivity != null) {
				// Hidden for every message, whatever its code, before dispatching.
				theActivity.waitDialog.hide();
				switch (msg.what) {
				case EVENT_FINISH:
					Intent mIntent = new Intent(theActivity, TaskExamineActivity.class);
					// CLEAR_TOP together with SINGLE_TOP returns to an existing examine screen and
					// closes every activity above it in the task.
					mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					theActivity.startActivity(mIntent);
					break;
				case 1001:
					// For a not-logged-in reply, code 1999 is posted to this same handler; no case
					// matches it, so that message only hides the dialog again.
					if (AppUtils.isnologined((String) msg.obj)) {
						if (theActivity.mHandle != null) {
							theActivity.mHandle.sendEmptyMessage(1999);
						}
						return;
					}
					theActivity.parseWarnDetailInfo((String) msg.obj);
					break;
				case GET_DETIAL_INFO:
					if (AppUtils.isnologined((String) msg.obj)) {
						if (theActivity.mHandle != null) {
							theActivity.mHandle.sendEmptyMessage(1999);
						}
						return;
					}
					// Unlike code 1001, which only rebuilds the field list, this reply also
					// rebuilds the tabs from the same JSON.
					theActivity.parseWarnDetailInfo((String) msg.obj);
					theActivity.praseTebHead((String) msg.obj);
					break;
				case EVENT_SUB_DATA:
					theActivity.showSubRows((JSONObject) msg.obj);
					break;
				case EVENT_GRIDE_IMAGE:
					// msg.obj is the ImageView whose download finished; setImage now finds the
					// cached file and shows it.
					theActivity.setImage((ImageView) msg.obj);
				}

				super.handleMessage(msg);
			}

		}
	}

	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy();
		// Dismissing the wait dialog keeps its window from outliving the activity.
		waitDialog.dismiss();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the foreground, not only on first creation.
		AppUtils.checkLoginFlag(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics and push library pause calls are paired with the resume calls in onResume.
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	private void dofinish() {
		this.finish();

	}

	/**
	 * 滑动最小距离
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;

	/**
	 * 最小滑动速度
	 */
	private int minVelocity = 0;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Feeds the detector before any child view sees the event, so a fling over the scroll view
		// still registers; the detector's result is ignored, so the children still receive every
		// event.
		mGestureDetector.onTouchEvent(ev);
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * 判断用户的手指当前是从哪个方向滑动的，从左向右的水平滑动关闭页面
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only a left-to-right fling closes the screen. For example, a start at (100,200) and an
		// end at (400,260) travel 300 across and 60 down; if 300 exceeds the threshold and 300 is
		// greater than 60 in both sign checks, the activity finishes.
		boolean result = false;
		// 从右向左滑动
		if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
			result = false;

		}
		// 从左向右滑动
		else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
			// Together the two comparisons require the horizontal travel to exceed the absolute
			// vertical travel, so steep diagonal swipes are ignored.
			if ((e2.getX() - e1.getX()) > (e2.getY() - e1.getY()) && (e2.getX() - e1.getX()) > (e1.getY() - e2.getY())) {
				dofinish();
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

}
