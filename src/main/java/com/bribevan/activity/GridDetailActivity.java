/*
 * Loads and shows a record in two chained requests. GetRecord (EVENT_ININT_DATA) stores the raw
 * reply, then EditorInfo (GET_DETIAL_INFO) supplies the columns and the detail-table groups, after
 * which the record is read through those columns and drawn as typed cells. Each detail-table tab
 * fetches its rows with SubQuery and opens one row in the sub-detail screen, passing the record
 * reply, the table's columns and its attachment flag. Image fields are served from a shared cache
 * folder and fetched when missing. readRecord, subDetailIntent and headItems are the protected
 * hooks a subclass overrides to choose the record, the row screen and the lines shown above the
 * fields.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.bribevan.entity.Function;
import com.bribevan.entity.TaskTebHeadItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One record of a grid board (extras "func_info", "Module" and "RecordID" from GridListActivity),
 * shown field by field with the module's editor layout, and one tab per detail table. A tab
 * loads that table's rows and opens one in GridSubDetailActivity. WarnDetailActivity shows a
 * reminder's record the same way.
 */
public class GridDetailActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

	private static final String TAG = "GridDetailActivity";

	/**
	 * Each path goes to createURLString with a URL-encoded query whose first parameter is
	 * Module_Flag.
	 */
	public static final String PATH = "Data/Module/GetRecord.html";
	public static final String PATH_EDIT_DTAT = "Data/Module/EditorInfo.html";
	public static final String PATH_SUBDETIAL = "Data/Module/SubQuery.html";

	/**
	 * Record reply, delivered as a JSONObject.
	 */
	public static final int EVENT_ININT_DATA = 1001;
	/** NetTask hands the editor layout over as raw text only for this code. */
	public static final int GET_DETIAL_INFO = 10300;
	/**
	 * Rows of one detail table, delivered as a JSONObject.
	 */
	public static final int EVENT_SUB_DATA = 104;
	/**
	 * An image download finished; msg.obj is the ImageView that asked for it.
	 */
	public static final int EVENT_GRIDE_IMAGE = 107;

	private ActionBar mActionBar;
	private Intent mIntent;
	/**
	 * Taken from the extras: its name becomes the title, and it is passed on to the row screen.
	 */
	private Function mFuncInfo;
	/** The module of the record, and its id. */
	protected String module;
	protected String mRecordID;
	private Dialog waitDialog;
	private GridDetaiHandler mHandle = new GridDetaiHandler(this);

	private LinearLayout mTebLinearLayout;
	private HorizontalScrollView mHorizontalScrollView;
	private LinearLayout mScrollView;
	private ScrollView listscoll;

	/** The record reply, handed on to the child screens as "mtableinfo". */
	private String mtableinfo = "{}";
	/**
	 * Columns of the editor layout, null until GET_DETIAL_INFO arrives; the handler sets it before
	 * parseWarnDetailInfoEx reads it.
	 */
	private List<CustomersTableColumnInfo> tableInfo;
	/**
	 * Tabs in the order they appear in Groups.
	 */
	private ArrayList<TaskTebHeadItem> mTaskTebHeadItems = new ArrayList<TaskTebHeadItem>();
	/** Attachment flag of each detail table, by tab name. */
	private Map<String, Boolean> mTebAttachments = new HashMap<String, Boolean>();
	/** The tab whose rows are being loaded. */
	private TaskTebHeadItem mSubTeb;
	/**
	 * The RecordID from the record reply, or the extra when the reply has none; empty until the
	 * record is parsed. Used for sub queries and attachments.
	 */
	private String recordID = "";
	/**
	 * Set from the layout reply; when true, the right action-bar button opens AttachmentActivity.
	 */
	private boolean Attachment = false;
	/**
	 * Text of the last tapped email, phone or address field, which the map listeners read after
	 * the popup opens.
	 */
	protected String address = "";
	/**
	 * Image URLs already queued, so each image is requested at most once per screen even when
	 * setImage runs again.
	 */
	private ArrayList<String> durls = new ArrayList<String>();

	private PopupWindow popupWindow2;
	private View mPopupWindowView2;

	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private GestureDetector mGestureDetector;
	/**
	 * The same swipe thresholds as the other screens: rightward travel in pixels, and any nonzero
	 * speed.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.warn_sub_detail_activity);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.task_detail_activity);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		mActionBar = getActionBar();
		mIntent = getIntent();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, readRecord(mIntent));
		mTebLinearLayout = (LinearLayout) findViewById(R.id.tebs);
		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.scrollView1);
		mScrollView = (LinearLayout) findViewById(R.id.warnList);
		listscoll = (ScrollView) findViewById(R.id.listscoll);
		waitDialog = AppUtils.createLoadingDialog(this);
		initPopupWindow2();
		// The screen starts with no tab strip and only the head items, until the layout arrives.
		hideTebs();
		initscollView(new ArrayList<BussinessWarnDetailItem>());
		// Without both a module and a record id, no request is made and only the head items are
		// shown.
		if (module != null && module.length() != 0 && mRecordID != null && mRecordID.length() != 0) {
			getDetailInfoData();
		}
	}

	/** Reads the module and record to show from the extras, and returns the title. */
	protected String readRecord(Intent intent) {
		mFuncInfo = intent.getParcelableExtra("func_info");
		module = intent.getStringExtra("Module");
		mRecordID = intent.getStringExtra("RecordID");
		// Expects a func_info extra, since getName is called on it directly.
		return mFuncInfo.getName();
	}

	/** The screen that shows one row of a detail table. */
	protected Intent subDetailIntent() {
		Intent intent = new Intent(this, GridSubDetailActivity.class);
		intent.putExtra("Task_Info", mFuncInfo);
		intent.putExtra("Module", module);
		return intent;
	}

	/** Lines shown above the record's fields: none here. */
	protected List<BussinessWarnDetailItem> headItems() {
		return new ArrayList<BussinessWarnDetailItem>();
	}

	/** First step: the record itself, handled as EVENT_ININT_DATA. */
	private void getDetailInfoData() {
		if (InternetOperations.checkNetWorkState(this)) {
			waitDialog.show();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("Module_Flag", module));
			nvps.add(new BasicNameValuePair("RecordID", mRecordID));
			String urlString = InternetOperations.getInstance().createURLString(PATH, URLEncodedUtils.format(nvps, "UTF-8"));
			NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString, mHandle, this, EVENT_ININT_DATA));
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	/** Second step: the module's editor layout (fields and detail tables), as GET_DETIAL_INFO. */
	private void getTableInfoData() {
		if (InternetOperations.checkNetWorkState(this)) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("Module_Flag", module));
			String urlString = InternetOperations.getInstance().createURLString(PATH_EDIT_DTAT, URLEncodedUtils.format(nvps, "UTF-8"));
			NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString, mHandle, this, GET_DETIAL_INFO));
		} else {
			waitDialog.hide();
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	/**
	 * The rows of one detail table of this record, as EVENT_SUB_DATA: reply
	 * {"success":true,"Data":[{row with RecordID, one key per FieldName, optional Children}]}.
	 */
	private void getsubdetial(TaskTebHeadItem mTaskTebHeadItem) {
		if (InternetOperations.checkNetWorkState(this)) {
			// Remembered because the reply does not name its table; showSubRows and openSubDetail
			// read it.
			mSubTeb = mTaskTebHeadItem;
			waitDialog.show();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("Module_Flag", module));
			nvps.add(new BasicNameValuePair("Child_Flag", mTaskTebHeadItem.getName()));
			// The id read from the record reply, which falls back to the extra.
			nvps.add(new BasicNameValuePair("RecordID", recordID));
			String urlString = InternetOperations.getInstance().createURLString(PATH_SUBDETIAL, URLEncodedUtils.format(nvps, "UTF-8"));
			NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString, mHandle, this, EVENT_SUB_DATA));
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	/** One row opens at once; several are offered in a list first. */
	private void showSubRows(JSONObject reply) {
		final JSONArray rows = reply.optJSONArray("Data");
		// mSubTeb is null only before any tab is tapped; a missing or empty Data array shows the
		// no-info message.
		if (mSubTeb == null || rows == null || rows.length() == 0) {
			AppUtils.showMessage(this, getResources().getString(R.string.noInfoFind));
			return;
		}
		if (rows.length() == 1) {
			openSubDetail(rows.optJSONObject(0));
			return;
		}
		String[] names = new String[rows.length()];
		for (int i = 0; i < rows.length(); i++) {
			// For example, a row {Title:"A1"} with a visible column Title captioned 名称 is listed
			// as "名称: A1"; a row without such a value is listed by its 1-based position, "3" for
			// index 2.
			names[i] = rowTitle(rows.optJSONObject(i), i);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mSubTeb.getName());
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openSubDetail(rows.optJSONObject(which));
			}
		});
		builder.create().show();
	}

	/** A row is named by its first shown column (visible, with a caption of its own) that has a value. */
	private String rowTitle(JSONObject row, int index) {
		if (row != null) {
			for (CustomersTableColumnInfo column : mSubTeb.getmCustomersTableColumnInfo()) {
				// A column whose caption equals its field name counts as hidden, the same rule
				// parseWarnDetailInfoEx applies.
				if (column.isVisiable() && !column.getCaption().equals(column.getFieldName())
						&& row.optString(column.getFieldName()).length() != 0) {
					return column.getCaption() + ": " + row.optString(column.getFieldName());
				}
			}
		}
		return String.valueOf(index + 1);
	}

	private void openSubDetail(JSONObject row) {
		if (row == null) {
			return;
		}
		Intent intent = subDetailIntent();
		intent.putExtra("Child_Flag", mSubTeb.getName());
		// The row travels as JSON text; the row screen also gets the parent record reply.
		intent.putExtra("detial", row.toString());
		intent.putExtra("mtableinfo", mtableinfo);
		Boolean attachment = mTebAttachments.get(mSubTeb.getName());
		// A table missing from the map counts as having no attachments.
		intent.putExtra("Attachment", attachment != null && attachment.booleanValue());
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("tableinfo", mSubTeb.getmCustomersTableColumnInfo());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Reads the record ("Data" of the record reply) through the columns of the editor layout.
	 * A field missing from the record is skipped.
	 */
	private void parseWarnDetailInfoEx(String jString) {
		List<BussinessWarnDetailItem> data = new ArrayList<BussinessWarnDetailItem>();
		try {
			JSONObject jo = new JSONObject(jString).getJSONObject("Data");
			recordID = jo.optString("RecordID", mRecordID);
			for (CustomersTableColumnInfo item : tableInfo) {
				try {
					String name = item.getCaption();
					// get throws for a missing key and the inner catch drops only that field;
					// values become text, so a number 12.5 shows as "12.5".
					String value = jo.get(item.getFieldName()).toString();
					BussinessWarnDetailItem mBussinessWarnDetailItem = new BussinessWarnDetailItem(name, value);
					mBussinessWarnDetailItem.setStype(item.getFildtype());
					mBussinessWarnDetailItem.setReadonly(item.isReadonly());
					mBussinessWarnDetailItem.setVisiable(item.isVisiable());
					// a column whose caption is its field name is hidden
					if (name.equals(item.getFieldName())) {
						mBussinessWarnDetailItem.setVisiable(false);
					}
					mBussinessWarnDetailItem.setFildname(item.getFieldName());
					data.add(mBussinessWarnDetailItem);
				} catch (JSONException e) {
				}
			}
		} catch (JSONException e) {
			// A reply without a Data object leaves the cells as they were.
			Log.e(TAG, "Parse Warn Detail info Error:" + e.toString());
			return;
		}
		// Fields keep the column order of the editor layout.
		initscollView(data);
	}

	/** The tab strip: one tab per group with ISTable true. */
	public void praseTebHead(String jString) {
		try {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			JSONObject jo = new JSONObject(jString);
			// Everything is cleared first because the strip is rebuilt from each layout reply.
			mTebLinearLayout.removeAllViews();
			mTaskTebHeadItems.clear();
			mTebAttachments.clear();
			Attachment = jo.optBoolean("Attachment", false);
			if (Attachment) {
				AppUtils.setRightBtnText(mActionBar, mAttachmentListener, "附件");
			}
			JSONArray ja = jo.getJSONArray("Groups");
			for (int i = 0; i < ja.length(); i++) {
				// Groups is an array of arrays; each inner entry is one field or table, and only
				// entries with ISTable true become tabs.
				JSONArray ja2 = (JSONArray) ja.get(i);
				for (int j = 0; j < ja2.length(); j++) {
					JSONObject jo2 = (JSONObject) ja2.get(j);
					if (jo2.getBoolean("ISTable")) {
						// The table's own columns are parsed from its entry and used later for row
						// titles and by the row screen.
						TaskTebHeadItem mTaskTebHeadItem = new TaskTebHeadItem(jo2.getString("Name"), jo2.getString("Caption"), AppUtils.parseTableInfoex(jo2.toString()));
						mTaskTebHeadItems.add(mTaskTebHeadItem);
						mTebAttachments.put(jo2.getString("Name"), jo2.optBoolean("Attachment", false));
						View mView = mInflater.inflate(R.layout.taskheadtab, null);
						TextView mtext = (TextView) mView.findViewById(R.id.tebtext);
						// The label shows the table's Name padded with two spaces on each side;
						// Caption is stored but not shown.
						mtext.setText("  " + jo2.getString("Name") + "  ");
						mtext.setOnClickListener(new HeadTeblistener(mTaskTebHeadItem));
						mTebLinearLayout.addView(mView);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Parse editor info Error:" + e.toString());
		}
		// If parsing fails partway, the tabs added so far are kept.
		if (mTebLinearLayout.getChildCount() == 0) {
			hideTebs();
		} else {
			mHorizontalScrollView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) listscoll.getLayoutParams();
			// addRule with 0 removes ALIGN_PARENT_TOP, undoing hideTebs, so the list no longer
			// sits at the top.
			mFajianLayerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			listscoll.setLayoutParams(mFajianLayerParams);
		}
	}

	/** Without tabs the strip is hidden and the list moves up to the top. */
	private void hideTebs() {
		mHorizontalScrollView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) listscoll.getLayoutParams();
		mFajianLayerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		listscoll.setLayoutParams(mFajianLayerParams);
	}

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

	/** The head lines first, then every visible field in a cell chosen by its type. */
	private void initscollView(List<BussinessWarnDetailItem> fields) {
		// headItems returns a new list, so the fields can be appended to it.
		List<BussinessWarnDetailItem> data = headItems();
		data.addAll(fields);
		mScrollView.removeAllViews();
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < data.size(); i++) {
			BussinessWarnDetailItem item = data.get(i);
			if (!item.isVisiable()) {
				continue;
			}
			// Types are compared in lower case, so dtMemo and DTMEMO both match; a null type gets
			// the plain cell.
			String stype = item.getStype() == null ? "" : item.getStype().toLowerCase();
			View mView;
			// A separator is inflated for each visible item and added after its cell.
			View line = mInflater.inflate(R.layout.bussiness_warn_cell_line, null);
			if (stype.equals("dtmemo")) {
				mView = mInflater.inflate(R.layout.bussiness_warn_detail_memo_cell, null);
			} else if (stype.equals("dtimage")) {
				mView = mInflater.inflate(R.layout.bussiness_warn_detail_image_cell, null);
			} else {
				mView = mInflater.inflate(R.layout.bussiness_warn_detail_cell, null);
			}
			TextView name = (TextView) mView.findViewById(R.id.name);
			name.setText(item.getName() + ":");
			if (stype.equals("dtmemo")) {
				EditText value1 = (EditText) mView.findViewById(R.id.value);
				value1.setText(item.getValue());
			} else if (stype.equals("dtimage")) {
				ImageView value2 = (ImageView) mView.findViewById(R.id.value);
				// The tag holds the file name that setImage and the image click listener read.
				value2.setTag(item.getValue());
				setImage(value2);
			} else {
				TextView value = (TextView) mView.findViewById(R.id.value);
				if (stype.equals("email") || stype.equals("phone") || stype.equals("address")) {
					// Linkable types are underlined and coloured so they look tappable.
					value.setText(Html.fromHtml("<u>" + item.getValue() + "</u>"));
					value.setTextColor(Color.rgb(79, 191, 232));
					// these tags must match the cases in msimpleoperListener
					value.setTag(stype.equals("email") ? 201 : stype.equals("phone") ? 202 : 203);
					value.setOnClickListener(msimpleoperListener);
				} else if (stype.equals("dtboolean")) {
					// Only the text true, in any letter case, reads 是; anything else, including
					// empty, reads 否.
					value.setText("true".equalsIgnoreCase(item.getValue()) ? "是" : "否");
				} else {
					value.setText(item.getValue());
				}
			}
			mScrollView.addView(mView);
			mScrollView.addView(line);
		}
	}

	/**
	 * The folder that caches the images of dtImage fields (file name = field value) for all the
	 * record screens. It is created when missing; the path has no trailing "/".
	 */
	public static String getWarmFujianPath(Context mContext) {
		String dir;
		// External storage when it is mounted, else the app's private files folder, with the same
		// subpath under both.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = Environment.getExternalStorageDirectory() + "/Bribevan/Grid/Image";
		} else {
			dir = mContext.getApplicationContext().getFilesDir() + "/Bribevan/Grid/Image";
		}
		File f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
		}
		return dir;
	}

	/**
	 * Both paths are resolved canonically, so a name with ../ or a link leading out of the folder
	 * is caught; the separator added to base stops a sibling such as Image2 from matching Image.
	 * Any IOException counts as outside.
	 */
	private static boolean isInFolder(String folder, File file) {
		try {
			String base = new File(folder).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Shows the cached image named by the tag, or fetches it once from the server's /file/; the
	 * download reports back as EVENT_GRIDE_IMAGE and this runs again.
	 */
	private void setImage(ImageView mImageView) {
		String folder = GridDetailActivity.getWarmFujianPath(this);
		String path = folder + "/" + (String) mImageView.getTag();
		File mfile = new File(path);
		// A name that resolves outside the cache folder is neither shown nor downloaded.
		if (!isInFolder(folder, mfile)) {
			return;
		}
		if (!mfile.exists()) {
			// Built from the host and port of the current connection, with the tag appended
			// unchanged.
			String url = "http://" + InternetOperations.getInstance().getmHost().getHostName() + ":"
					+ InternetOperations.getInstance().getmHost().getPort() + "/file/" + (String) mImageView.getTag();
			// If this URL is already queued, the call does nothing and the pending download calls
			// back.
			if (!durls.contains(url)) {
				durls.add(url);
				ImageNetTask mImageNetTask = new ImageNetTask(url, mHandle, this, EVENT_GRIDE_IMAGE, path, mImageView);
				NetTaskManager.getInstance().addDownloadTask(mImageNetTask);
			}
		} else {
			// decodeFile returns null for a file it cannot decode, which leaves the view empty.
			Bitmap bm = BitmapFactory.decodeFile(mfile.getPath());
			mImageView.setImageBitmap(bm);
			// The image opens on a tap only once it is cached.
			mImageView.setOnClickListener(mOpernImage);
		}
	}

	private View.OnClickListener mOpernImage = new View.OnClickListener() {
		public void onClick(View v) {
			String folder = GridDetailActivity.getWarmFujianPath(GridDetailActivity.this);
			File mfile = new File(folder + "/" + (String) v.getTag());
			// The same folder check as setImage before the file is handed to another app.
			if (isInFolder(folder, mfile) && mfile.exists()) {
				Intent intent = AppUtils.openfile(mfile);
				if (intent != null) {
					startActivity(intent);
				} else {
					AppUtils.showMessage(GridDetailActivity.this, "无法识别该文件");
				}
			}
		}
	};

	private View.OnClickListener mAttachmentListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(GridDetailActivity.this, AttachmentActivity.class);
			intent.putExtra("Module_Flag", module);
			// Uses the id read from the reply, not the extra.
			intent.putExtra("RecordID", recordID);
			startActivity(intent);
		}
	};

	/** Tags: 201 writes a mail, 202 dials, 203 offers the map apps. */
	private View.OnClickListener msimpleoperListener = new View.OnClickListener() {
		public void onClick(View v) {
			// An Integer tag set in initscollView for linkable fields only.
			int type = (Integer) v.getTag();
			// Stored in the field because the map popup's listeners read it later.
			address = ((TextView) v).getText().toString();
			switch (type) {
			case 201:
				Intent intent = new Intent(GridDetailActivity.this, MailEditActivity.class);
				intent.putExtra("mailaddress", address);
				intent.putExtra("maddresssend", true);
				startActivity(intent);
				break;
			case 202:
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + address)));
				break;
			case 203:
				showPopupWindow2(v);
				break;
			}
		}
	};

	private void showPopupWindow2(View mTextView) {
		if (!popupWindow2.isShowing()) {
			// Drops below the tapped text, offset by half its width; a tap while it is showing
			// closes it.
			popupWindow2.showAsDropDown(mTextView, mTextView.getWidth() / 2, 0);
		} else {
			popupWindow2.dismiss();
		}
	}

	private void initPopupWindow2() {
		mPopupWindowView2 = LayoutInflater.from(this).inflate(R.layout.mapmenu, null);
		TextView mtext = (TextView) mPopupWindowView2.findViewById(R.id.textview_gaoded);
		// For each map app: when it is installed, its row launches it and the download label is
		// hidden; otherwise the label opens the download page held in its tag.
		if (checkApkExist(this, "com.autonavi.minimap")) {
			mtext.setVisibility(View.INVISIBLE);
			RelativeLayout mRelativeLayout = (RelativeLayout) mPopupWindowView2.findViewById(R.id.gaodelayer);
			mRelativeLayout.setOnClickListener(mOpenGaodeListener);
		} else {
			mtext.setVisibility(View.VISIBLE);
			mtext.setOnClickListener(mOpenDownListener);
			mtext.setTag("http://mobile.amap.com/download.html");
		}
		mtext = (TextView) mPopupWindowView2.findViewById(R.id.textview_baidud);
		if (checkApkExist(this, "com.baidu.BaiduMap")) {
			mtext.setVisibility(View.INVISIBLE);
			RelativeLayout mRelativeLayout = (RelativeLayout) mPopupWindowView2.findViewById(R.id.baidulayer);
			mRelativeLayout.setOnClickListener(mOpenBaiduListener);
		} else {
			mtext.setVisibility(View.VISIBLE);
			mtext.setOnClickListener(mOpenDownListener);
			mtext.setTag("http://shouji.baidu.com/soft/item?docid=7943539&from=web_alad_6");
		}
		// Focusable and outside-touchable, so a tap elsewhere closes it.
		popupWindow2 = new PopupWindow(mPopupWindowView2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow2.setFocusable(true);
		popupWindow2.setOutsideTouchable(true);
		popupWindow2.setTouchable(true);
		popupWindow2.setBackgroundDrawable(getResources().getDrawable(R.color.navBarBkColor));
	}

	/** Opens the download page kept in the tag of the tapped label. */
	private View.OnClickListener mOpenDownListener = new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag())));
			popupWindow2.dismiss();
		}
	};

	private View.OnClickListener mOpenGaodeListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The address is URL-encoded into the keyword; a space becomes %20.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://keywordNavi?sourceApplication=bribevan&keyword=" + Uri.encode(address) + "&style=2"));
			intent.setPackage("com.autonavi.minimap");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			popupWindow2.dismiss();
		}
	};

	private View.OnClickListener mOpenBaiduListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Intent.getIntent parses the intent: URI; a syntax error is printed and the popup
				// still closes.
				startActivity(Intent.getIntent("intent://map/geocoder?address=" + Uri.encode(address)
						+ "&src=bribevan#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end"));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			popupWindow2.dismiss();
		}
	};

	public boolean checkApkExist(Context context, String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			// Throws NameNotFoundException when the package is absent; GET_UNINSTALLED_PACKAGES
			// also matches apps that were uninstalled but kept their data.
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	static class GridDetaiHandler extends Handler {
		WeakReference<GridDetailActivity> mActivity;

		GridDetaiHandler(GridDetailActivity activity) {
			mActivity = new WeakReference<GridDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GridDetailActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case EVENT_ININT_DATA:
				// kept as text until the editor layout has arrived
				theActivity.mtableinfo = ((JSONObject) msg.obj).toString();
				// The wait dialog stays up through the second request; GET_DETIAL_INFO hides it,
				// and so does getTableInfoData when there is no network.
				theActivity.getTableInfoData();
				break;
			case GET_DETIAL_INFO:
				theActivity.waitDialog.hide();
				// Order matters: the tabs and tableInfo must be in place before
				// parseWarnDetailInfoEx walks tableInfo.
				theActivity.praseTebHead((String) msg.obj);
				theActivity.tableInfo = AppUtils.parseTableInfo2((String) msg.obj);
				theActivity.parseWarnDetailInfoEx(theActivity.mtableinfo);
				break;
			case EVENT_SUB_DATA:
				theActivity.waitDialog.hide();
				theActivity.showSubRows((JSONObject) msg.obj);
				break;
			case EVENT_GRIDE_IMAGE:
				// Runs setImage again, which now finds the cached file and shows it.
				theActivity.setImage((ImageView) msg.obj);
				break;
			// Failure codes hide the dialog at whatever step the chain stopped.
			case 2001:
			case 2003:
			case 5003:
				theActivity.waitDialog.hide();
				AppUtils.showMessage(theActivity, "获取数据失败");
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy();
		// dismiss, not hide, so the dialog window is released with the activity.
		waitDialog.dismiss();
		if (popupWindow2.isShowing()) {
			popupWindow2.dismiss();
		}
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart; the flag keeps repeated starts from registering the receiver
		// twice.
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
		if (!isRegister) {
			isRegister = true;
			registerReceiver(mMsgReceiver, filter);
		}
		AppUtils.checkLoginFlag(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home button closes the screen, and the super call still runs.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the detector so swipes work over the scrolling fields; dispatch then
		// continues as usual.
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

	/** A mostly horizontal swipe to the right closes the screen. */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// dx 300 with dy 100 closes when verticalMinDistance is below 300; dx 300 with dy -320
		// does not.
		if (dx > verticalMinDistance && Math.abs(velocityX) > minVelocity && dx > Math.abs(dy)) {
			finish();
			return true;
		}
		return false;
	}
}
