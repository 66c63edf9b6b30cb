/*
 * Shows one child-table row as a form of captioned fields and lets the user open that row's own
 * child tables. onCreate reads the row JSON, its column definitions and the flags JSON from the
 * intent. parseWarnDetailInfo pairs each column with the row's value, and initscollView inflates
 * one cell per visible column. praseTebHead adds a tab per child table. Tapping a tab queues a
 * SubQuery request; TaskDetaiHandler gets the reply on the main thread and starts another instance
 * of this same activity for the chosen row, so each level of drilling adds one page. Image cells
 * come from a local folder or are downloaded once and drawn when the handler reports back.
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
import com.bribevan.entity.CustomersTableColumnInfo;
import com.bribevan.entity.Function;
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
 * Acts as its own gesture and touch listener so that flings anywhere on the page reach onFling.
 */
public class GridSubDetailActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

	private String TAG = "TaskDetailActivity";
	private ActionBar mActionBar;
	private Intent mIntent;
	private GestureDetector mGestureDetector;
	private LinearLayout mTebLinearLayout;
	private HorizontalScrollView mHorizontalScrollView;
	private Function mFuncInfo;

	/**
	 * One entry per child-table tab, rebuilt on each praseTebHead call.
	 */
	private ArrayList<TaskTebHeadItem> mTaskTebHeadItems = new ArrayList<TaskTebHeadItem>();

	private HttpUtil mHttpUtil;
	/**
	 * Bound to the main thread, because it is created while the activity is constructed; every
	 * network task in this class reports to it.
	 */
	private TaskDetaiHandler mHandle = new TaskDetaiHandler(this);

	private static final int GET_DETIAL_INFO = 103;
	public static final String PATH = "Data/Task/GetRecord.html";
	public static final String PATH_SEND = "Data/Task/TaskFlowProceser.html";
	public static final String PATH_SUBDETIAL = "Data/Module/SubQuery.html";
	public static final String TASK_ID = "TaskId";
	private WarnDetailAdapter adapter;
	private ScrollView listscoll;
	/**
	 * Child_Flag extra: the title of this page and the module flag sent to AttachmentActivity.
	 */
	private String subName = "";
	private String detial = "";
	private String mtableinfo = "";
	private String jsonString1;
	private String jsonString2;
	private SendDataToSvr setter = null;
	public static final int EVENT_ININT_DATA = 100;
	public static final int EVENT_ININT_DETIAL_DATA = 101;
	public static final int EVENT_FINISH = 102;
	public static final String APPROVAL_ENABLED = "ApprovalEnabled";
	public static final String TRANSMIT_ENABLED = "TransmitEnabled";
	public static final String BACK_ENABLED = "BackEnabled";
	Button accept;
	Button back;
	Button summit;
	Button veto;
	/**
	 * brecordID comes from Data in the flags JSON, recordID from the row's own RecordID key (sent
	 * with SubQuery), and RecordID from the column whose field name is RecordID (sent to
	 * AttachmentActivity).
	 */
	String brecordID;
	String recordID;
	private boolean isedit = false;
	private LinearLayout mScrollView;
	/**
	 * Text of the last tapped link, read by the map launchers after the popup is shown.
	 */
	protected String address = "";

	private boolean Attachment = false;
	private String RecordID = "";

	private ArrayList<CustomersTableColumnInfo> tableInfo;
	private PopupWindow popupWindow2;
	private View mPopupWindowView2;
	/**
	 * URLs already queued for download; setImage queues a URL only when it is not listed here.
	 */
	private ArrayList<String> durls = new ArrayList<String>();

	private String module;

	public  static final int EVENT_GRIDE_IMAGE = 107;

	/**
	 * The three parse calls depend on the extras read just before them: the row JSON and tableinfo
	 * must both be set, or parseWarnDetailInfo builds no cells.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.warn_sub_detail_activity);
		RelativeLayout mLinearLayout = (RelativeLayout) this
				.findViewById(R.id.task_detail_activity);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector((GestureDetector.OnGestureListener) this);
		mHttpUtil = HttpUtil.getInstanceFirst(this);
		mActionBar = getActionBar();
		mIntent = this.getIntent();
		mTebLinearLayout = (LinearLayout) this.findViewById(R.id.tebs);
		mHorizontalScrollView = (HorizontalScrollView) this
				.findViewById(R.id.scrollView1);

		mFuncInfo = mIntent.getParcelableExtra("Task_Info");
		subName = mIntent.getStringExtra("Child_Flag");
		detial = mIntent.getStringExtra("detial");
		tableInfo = mIntent.getParcelableArrayListExtra("tableinfo");
		mtableinfo = mIntent.getStringExtra("mtableinfo");
		Attachment = mIntent.getBooleanExtra("Attachment", false);
		module = mIntent.getStringExtra("Module");
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, subName);
		// Attachment defaults to false, so pages opened through opensubdetial, which never sets
		// it, show no attachment button.
		if (Attachment)
			AppUtils.setRightBtnText(mActionBar, mAttachmentListener, "附件");
		// Created before any request can run, since getsubdetial shows it and the handler hides
		// it.
		waitDialog = AppUtils.createLoadingDialog(GridSubDetailActivity.this);
		mScrollView = (LinearLayout) findViewById(R.id.warnList);
		listscoll = (ScrollView) findViewById(R.id.listscoll);
		parseWarnDetailInfoex(mtableinfo);
		parseWarnDetailInfo(detial);
		praseTebHead(detial);
	}

	/**
	 * Reads the three permission flags and Data.RecordID from the flags JSON passed by the caller.
	 */
	private void parseWarnDetailInfoex(String jString) {
		List<BussinessWarnDetailItem> data = new ArrayList<BussinessWarnDetailItem>();
		try {

			JSONObject jo = new JSONObject(jString);
			// getBoolean throws when a key is absent, so a missing flag skips every later flag and
			// leaves brecordID unset.
			boolean backEnabled = jo.getBoolean(BACK_ENABLED);
			if (backEnabled == false && back != null) {
				back.setClickable(false);
				back.setTextColor(Color.GRAY);
			}
			boolean transmitEnabled = jo.getBoolean(TRANSMIT_ENABLED);

			if (transmitEnabled == false && summit != null) {
				summit.setClickable(false);
				summit.setTextColor(Color.GRAY);
			}
			boolean approvalEnabled = jo.getBoolean(APPROVAL_ENABLED);

			if (approvalEnabled == false && accept != null && veto != null) {

				accept.setTextColor(Color.GRAY);
				accept.setClickable(false);
				veto.setTextColor(Color.GRAY);
				veto.setClickable(false);

			}

			JSONObject data2 = jo.getJSONObject("Data");
			brecordID = data2.getString("RecordID");

		} catch (JSONException e) {
			Log.e(TAG, "Parse Warn Detail info Error:" + e.toString());
			return;
		}

	}

	private void parseWarnDetailInfo(String jString) {
		List<BussinessWarnDetailItem> data = new ArrayList<BussinessWarnDetailItem>();

		try {
			JSONObject jo = new JSONObject(jString);
			// A row without RecordID fails here, logs, and returns before initscollView, so the
			// page stays empty.
			recordID = jo.getString("RecordID");
			for (CustomersTableColumnInfo item : tableInfo) {
				// A column whose field the row lacks throws inside this inner try and is skipped;
				// the other columns still build.
				try {
					String name = item.getCaption();
					// Kept for the attachment button; it stays an empty string when no column is
					// named RecordID.
					if (item.getFieldName().equals("RecordID")) {
						RecordID = jo.getString(item.getFieldName());
					}
					String value;
					if (item.getFildtype().equals("dtInteger")
							|| item.getFildtype().equals("dtFloat")) {
						value = jo.get(item.getFieldName()).toString();
					} else {
						value = jo.get(item.getFieldName()).toString();
					}
					BussinessWarnDetailItem mBussinessWarnDetailItem = new BussinessWarnDetailItem(
							name, value);
					mBussinessWarnDetailItem.setStype(item.getFildtype());
					mBussinessWarnDetailItem.setReadonly(item.isReadonly());
					mBussinessWarnDetailItem.setVisiable(item.isVisiable());
					// columns without a caption of their own stay hidden
					if (name.equals(item.getFieldName())) {
						mBussinessWarnDetailItem.setVisiable(false);
					}
					mBussinessWarnDetailItem.setFildname(item.getFieldName());
					data.add(mBussinessWarnDetailItem);
				} catch (JSONException mE) {
					continue;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Parse Warn Detail info Error:" + e.toString());
			return;
		}
		// Cells follow the order of tableInfo, not the key order of the row JSON.
		initscollView(data);
	}

	/**
	 * Compares canonical paths, which resolves ".." segments and symbolic links. The separator is
	 * appended so that a folder "/a/b" does not accept "/a/bc/x": the base becomes "/a/b/", which
	 * "/a/bc/x" does not start with.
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
	 * Called twice per missing image: first to queue the download, then from the handler with the
	 * same ImageView once the task reports. On the second call the URL is already in durls, so a
	 * file that is still missing is not requested again and the cell stays blank.
	 */
	private void setImage(ImageView mImageView) {
		String folder = GridDetailActivity.getWarmFujianPath(this);
		String path = folder + "/"
				+ (String) mImageView.getTag();
		File mfile = new File(path);
		// A tag such as "../x" resolves outside the attachment folder and is neither read nor
		// downloaded.
		if (!isInFolder(folder, mfile)) {
			return;
		}

		if (!mfile.exists()) {
			// The download URL is the file name under /file/ on the host and port held by
			// InternetOperations.
			final String url = "http://"
					+ InternetOperations.getInstance().getmHost().getHostName()
					+ ":"
					+ InternetOperations.getInstance().getmHost().getPort()
					+ "/file/" + (String) mImageView.getTag();
			boolean has = false;
			for (int i = 0; i < durls.size(); i++) {
				if (durls.get(i).toString().equals(url)) {
					has = true;
					break;
				}
			}

			// each image is requested only once; the handler calls back here when it arrives
			if (has == false) {
				durls.add(url);
				ImageNetTask mImageNetTask = new ImageNetTask(url, mHandle,
						this, EVENT_GRIDE_IMAGE, path, mImageView);
				NetTaskManager.getInstance().addDownloadTask(mImageNetTask);
			}
			return;
		}
		// Only a cell whose file is on disk becomes clickable; mOpernImage rebuilds the same path
		// from the tag.
		Bitmap bm = BitmapFactory.decodeFile(mfile.getPath());
		mImageView.setImageBitmap(bm);
		mImageView.setOnClickListener(mOpernImage);
	}

	/**
	 * Rebuilds the field list from scratch; hidden items get no cell, and each shown cell is
	 * followed by a divider line.
	 */
	private void initscollView(List<BussinessWarnDetailItem> data) {
		mScrollView.removeAllViews();
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).isVisiable()) {
				BussinessWarnDetailItem item = data.get(i);
				View mView = null;
				View line = mInflater.inflate(R.layout.bussiness_warn_cell_line,
						null);
				if (isedit == false) {
					// Types compare in lower case, so "dtMemo" and "DTMEMO" both select the memo
					// layout, whose value view is an EditText.
					if (item.getStype().toLowerCase()
							.equals("dtmemo")) {
						mView = mInflater
								.inflate(
										R.layout.bussiness_warn_detail_memo_cell,
										null);
					} else if (item.getStype().toLowerCase()
							.equals("dtimage")) {
						mView = mInflater
								.inflate(
										R.layout.bussiness_warn_detail_image_cell,
										null);
					} else {
						mView = mInflater.inflate(
								R.layout.bussiness_warn_detail_cell, null);
					}

					TextView name = (TextView) mView.findViewById(R.id.name);
					TextView value = null;
					EditText memoValue = null;
					ImageView imageValue = null;
					if (item.getStype().toLowerCase()
							.equals("dtmemo")) {
						memoValue = (EditText) mView.findViewById(R.id.value);
					} else if (item.getStype().toLowerCase()
							.equals("dtimage")) {
						imageValue = (ImageView) mView.findViewById(R.id.value);
					} else {
						value = (TextView) mView.findViewById(R.id.value);
					}
					// The caption gets a trailing colon, e.g. "Name" shows as "Name:".
					name.setText(item.getName() + ":");

					if (item.getStype().toLowerCase()
							.equals("dtmemo")) {
						memoValue.setText(item.getValue());
					} else if (item.getStype().toLowerCase()
							.equals("dtimage")) {
						imageValue.setTag(item.getValue());
						setImage(imageValue);
					} else {
						// Email, phone and address values are drawn underlined in a link colour
						// and tagged 201, 202 or 203; msimpleoperListener switches on that tag.
						if (item.getStype().length() != 0) {
							if (item.getStype()
									.toLowerCase()
									.equals("email")) {
								// fromHtml turns the <u> markup into a span, so
								// getText().toString() in the listener yields the plain value
								// without tags.
								value.setText(Html.fromHtml("<u>"
										+ item.getValue() + "</u>"));
								value.setTextColor(Color.rgb(79, 191, 232));
								value.setTag(201);
								value.setOnClickListener(msimpleoperListener);
							} else if (item.getStype().toLowerCase()
									.equals("phone")) {
								value.setText(Html.fromHtml("<u>"
										+ item.getValue() + "</u>"));
								value.setTextColor(Color.rgb(79, 191, 232));
								value.setTag(202);
								value.setOnClickListener(msimpleoperListener);
							} else if (item
									.getStype()
									.toLowerCase()
									.equals("address")) {

								value.setText(Html.fromHtml("<u>"
										+ item.getValue() + "</u>"));
								value.setTextColor(Color.rgb(79, 191, 232));
								value.setTag(203);
								value.setOnClickListener(msimpleoperListener);
							} else if (item.getStype().toLowerCase()
									.equals("dtboolean")) {

								// Only the exact text "true" shows 是; "True", "1" or anything else
								// shows 否.
								if (item.getValue().equals("true")) {
									value.setText("是");
								} else {
									value.setText("否");
								}
							} else {
								value.setText(item.getValue());
							}
						} else {
							if (item.getStype().toLowerCase()
									.equals("dtboolean")) {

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
				// The cell and its divider are added together, so the list never ends with an
				// orphan divider.
				if (mView != null) {
					mScrollView.addView(mView);
					mScrollView.addView(line);
				}
			}
		}
	}

	/**
	 * Toggles the map menu: a tap while it is showing dismisses it instead of showing it again.
	 */
	private void showPopupWindow2(View mTextView) {
		if (popupWindow2 == null) {
			initPopupWindow2();
		}
		if (!popupWindow2.isShowing()) {
			// The offset uses the view's layout-params width, not its measured width.
			int xpos = mTextView.getLayoutParams().width / 2;
			popupWindow2.showAsDropDown(mTextView, xpos, 0);
		} else {
			popupWindow2.dismiss();
		}
	}

	/**
	 * Builds the popup once; the background drawable is what lets taps outside the popup dismiss
	 * it on older platform versions.
	 */
	private void initPopupWindow2() {
		this.initPopupWindowView2();
		// 创建PopupWindow对象，指定宽度和高度
		popupWindow2 = new PopupWindow(mPopupWindowView2, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow2.setFocusable(true);
		// 点其他地方消失
		popupWindow2.setOutsideTouchable(true);
		popupWindow2.setTouchable(true);
		popupWindow2.setBackgroundDrawable(getResources().getDrawable(
				R.color.navBarBkColor));
		popupWindow2.update();

		popupWindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				popupWindow2.dismiss();
			}
		});
	}

	/**
	 * For each map app: if its package is installed, the download hint is hidden and its row
	 * launches the app; otherwise the hint is shown and leads to a download page.
	 */
	private void initPopupWindowView2() {
		// 获取自定义布局文件mapmenu的视图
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
	 * Returns false for a null or empty name and when the package manager reports the package
	 * unknown.
	 */
	public boolean checkApkExist(Context context, String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			context.getPackageManager()
					.getApplicationInfo(packageName, 8192);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Reads the Children array of the row JSON. Each child becomes a tab carrying its name,
	 * caption and column definitions. With no Children key or an empty array, the tab strip is
	 * hidden and the list is anchored to the parent's top.
	 */
	public void praseTebHead(String jString) {
		try {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			JSONObject jo = new JSONObject(jString);
			if (jo.has("Children")) {
				JSONArray mtebs = jo.getJSONArray("Children");

				// Cleared first so that a second call, as from GET_DETIAL_INFO, replaces the tabs
				// instead of doubling them.
				mTebLinearLayout.removeAllViews();
				mTaskTebHeadItems.clear();
				if (mtebs.length() == 0) {
					mHorizontalScrollView.setVisibility(View.GONE);
					RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) listscoll
							.getLayoutParams();
					mFajianLayerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					listscoll.setLayoutParams(mFajianLayerParams);
				} else {
					for (int i = 0; i < mtebs.length(); i++) {
						JSONObject item = (JSONObject) mtebs.get(i);
						TaskTebHeadItem mTaskTebHeadItem = new TaskTebHeadItem(
								item.getString("Name"),
								item.getString("Caption"),
								AppUtils.parseTableInfoex(item.toString()));
						mTaskTebHeadItems.add(mTaskTebHeadItem);
						View mView = mInflater.inflate(R.layout.taskheadtab,
								null);
						TextView mtext = (TextView) mView
								.findViewById(R.id.tebtext);
						mtext.setText("  " + item.getString("Name") + "  ");
						mtext.setOnClickListener(new HeadTeblistener(
								mTaskTebHeadItem));
						mTebLinearLayout.addView(mView);
					}
				}
			} else {
				mHorizontalScrollView.setVisibility(View.GONE);
				RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) listscoll
						.getLayoutParams();
				mFajianLayerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				listscoll.setLayoutParams(mFajianLayerParams);
			}
		} catch (JSONException e) {
			// A parse error partway through leaves the tabs built so far in place.
			e.printStackTrace();
		}
	}

	private static final int EVENT_SUB_DATA = 104;
	/**
	 * Only the most recently tapped tab is kept, so a SubQuery reply is shown under whichever tab
	 * was tapped last.
	 */
	private TaskTebHeadItem mSubTeb;

	/** A child tab first fetches that table's rows under this record (SubQuery), then opens one. */
	private void getsubdetial(TaskTebHeadItem mTaskTebHeadItem) {
		mSubTeb = mTaskTebHeadItem;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("Module_Flag", module));
		nvps.add(new BasicNameValuePair("Child_Flag", mTaskTebHeadItem.getName()));
		nvps.add(new BasicNameValuePair("RecordID", recordID));
		waitDialog.show();
		// The query names the module, the child table and this row's recordID; the reply arrives
		// as EVENT_SUB_DATA.
		NetTaskManager.getInstance().addDownloadTask(new NetTask(InternetOperations.getInstance().createURLString(PATH_SUBDETIAL, URLEncodedUtils.format(nvps, "UTF-8")), mHandle, this, EVENT_SUB_DATA));
	}

	/** One row opens at once; several are offered by number first. */
	private void showSubRows(JSONObject reply) {
		// The reply must arrive as a JSONObject, since the handler casts it; a missing or
		// non-array Data counts as no rows.
		final JSONArray rows = reply.optJSONArray("Data");
		if (rows == null || rows.length() == 0) {
			AppUtils.showMessage(this, getResources().getString(R.string.noInfoFind));
		} else if (rows.length() == 1) {
			opensubdetial(mSubTeb, rows.optJSONObject(0));
		} else {
			// Rows have no titles, so they are numbered: three rows of tab "Items" are listed as
			// "Items 1", "Items 2", "Items 3", and the index tapped picks the row.
			String[] names = new String[rows.length()];
			for (int i = 0; i < names.length; i++) {
				names[i] = mSubTeb.getName() + " " + (i + 1);
			}
			new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					opensubdetial(mSubTeb, rows.optJSONObject(which));
				}
			}).create().show();
		}
	}

	private void opensubdetial(TaskTebHeadItem mTaskTebHeadItem, JSONObject row) {
		// Reuses this activity for the chosen row, passing on the same function, module and flags
		// JSON, so the new page parses exactly as this one did.
		Intent intent = new Intent(this, GridSubDetailActivity.class);
		intent.putExtra("Task_Info", mFuncInfo);
		intent.putExtra("Child_Flag", mTaskTebHeadItem.getName());
		intent.putExtra("detial", row.toString());
		intent.putExtra("recordid", recordID);
		intent.putExtra("mtableinfo", mtableinfo);
		intent.putExtra("Module", module);
		Bundle bundle = new Bundle();
		// The column definitions come from the tab, not from this page, because the child table
		// has its own columns.
		bundle.putParcelableArrayList("tableinfo",
				mTaskTebHeadItem.getmCustomersTableColumnInfo());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Removes this page from the list kept by AppUtils and dismisses the loading dialog so it does
	 * not outlive the window.
	 */
	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy();
		waitDialog.dismiss();
	}

	/**
	 * Runs the login check each time the page becomes visible, including on return from a child
	 * page.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AppUtils.checkLoginFlag(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * The analytics and push SDKs are told when the page leaves and re-enters the foreground.
	 */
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

	/**
	 * Opens the attachments for this row under the child table's flag.
	 */
	private View.OnClickListener mAttachmentListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(GridSubDetailActivity.this,
					AttachmentActivity.class);
			intent.putExtra("Module_Flag", subName);
			intent.putExtra("RecordID", RecordID);
			GridSubDetailActivity.this.startActivity(intent);

		}
	};

	/**
	 * Rechecks that the path is inside the folder and exists before asking AppUtils for an intent
	 * that can open it; when none is returned, a message is shown.
	 */
	private View.OnClickListener mOpernImage = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String folder = GridDetailActivity.getWarmFujianPath(GridSubDetailActivity.this);
			String path = folder + "/" + (String)v.getTag();
			File mfile = new File(path);
			if(isInFolder(folder, mfile) && mfile.exists())
			{
				Intent mIntent = AppUtils.openfile(mfile);
				if(mIntent != null)
				{
					GridSubDetailActivity.this.startActivity(mIntent);
				}
				else
				{
					AppUtils.showMessage(GridSubDetailActivity.this, "无法识别该文件");
				}
			}
		}
	};

	/**
	 * The tag set in initscollView selects the action: 201 opens the mail editor with the address,
	 * 202 the dialler and 203 the map menu.
	 */
	private View.OnClickListener msimpleoperListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int texttype = (Integer) v.getTag();
			// Saved before the switch because the map listeners run on a later tap and read it
			// then.
			address = ((TextView) v).getText().toString();
			switch (texttype) {
			case 201:
				Intent intent = new Intent(GridSubDetailActivity.this, MailEditActivity.class);
				intent.putExtra("mailaddress",((TextView)v).getText().toString());
				intent.putExtra("maddresssend", true);
				startActivity(intent);
				break;
			case 202:
				// ACTION_DIAL only opens the dialler with the number filled in; the user still
				// places the call.
				Uri uri = Uri.parse("tel:"+ ((TextView)v).getText().toString());
				Intent  mIntent = new Intent(Intent.ACTION_DIAL, uri);
		        GridSubDetailActivity.this.startActivity(mIntent);
				break;
			case 203:
				showPopupWindow2(v);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Used when the map app is not installed: opens its download page in a browser and closes the
	 * menu.
	 */
	private View.OnClickListener mOpenBaiduDownListener = new View.OnClickListener() {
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
	 * Sends the tapped address, URI-encoded, as a navigation keyword; setPackage makes only that
	 * app receive the intent.
	 */
	private View.OnClickListener mOpenGaodeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("androidamap://keywordNavi?sourceApplication=bribevan&keyword="
							+ Uri.encode(address) + " &style=2"));
			intent.setPackage("com.autonavi.minimap");
			intent.addCategory("android.intent.category.DEFAULT");
			startActivity(intent);
			popupWindow2.dismiss();
		}

	};

	private View.OnClickListener mOpenGaodeDownListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = "http://mobile.amap.com/download.html";
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			popupWindow2.dismiss();
		}

	};

	private View.OnClickListener mOpenBaiduListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			try {
				// Parses an intent: URI into an intent aimed at that map package, carrying the
				// encoded address.
				intent = Intent
						.getIntent("intent://map/geocoder?address=" + Uri.encode(address)
								+ "&src=bribevan#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");

			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			popupWindow2.dismiss();
		}
	};

	/**
	 * Each tab holds its own item, so a tap queries that tab's child table.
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
	 * Holds the activity weakly so that a late network reply neither keeps a closed page in memory
	 * nor touches it; such a reply is dropped.
	 */
	static class TaskDetaiHandler extends Handler {
		WeakReference<GridSubDetailActivity> mActivity;

		TaskDetaiHandler(GridSubDetailActivity activity) {
			mActivity = new WeakReference<GridSubDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GridSubDetailActivity theActivity = mActivity.get();
			if (theActivity != null) {
				// Any message, including an image arrival, hides the loading dialog before the
				// switch.
				theActivity.waitDialog.hide();
				switch (msg.what) {
				case 1001:
					// When the reply indicates the user is not logged in, the handler posts 1999
					// and returns without parsing.
					if (AppUtils.isnologined((String) msg.obj)) {
						if (theActivity.mHandle != null) {
							theActivity.mHandle
									.sendEmptyMessage(1999);
						}
						return;
					}
					theActivity.parseWarnDetailInfo((String) msg.obj);
					break;
				case GET_DETIAL_INFO:
					if (AppUtils.isnologined((String) msg.obj)) {
						if (theActivity.mHandle != null) {
							theActivity.mHandle
									.sendEmptyMessage(1999);
						}
						return;
					}
					theActivity.parseWarnDetailInfo((String) msg.obj);
					// Unlike 1001, this reply also rebuilds the tabs from the same JSON.
					theActivity.praseTebHead((String) msg.obj);
					break;
				case EVENT_SUB_DATA:
					theActivity.showSubRows((JSONObject) msg.obj);
					break;
				case EVENT_GRIDE_IMAGE:
					// The download task returns the ImageView it was given, so setImage now finds
					// the saved file and draws it.
					theActivity.setImage((ImageView) msg.obj);
					break;
				case EVENT_FINISH:
					Intent mIntent = new Intent(theActivity,TaskExamineActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing TaskExamineActivity and closes
					// every page above it, including all drill-down levels.
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					theActivity.startActivity(mIntent);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Every event goes to the detector before normal dispatch, so a fling is seen even when a
	 * child such as the scroll view consumes the touch.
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
	 * These callbacks return false so that taps, presses and scrolls keep their normal handling.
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
	 * Minimum horizontal travel in pixels for a fling to count; minVelocity of 0 accepts a fling
	 * of any nonzero speed.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;
	/**
	 * Loading dialog shown while a SubQuery request runs.
	 */
	private Dialog waitDialog;

	// a mainly horizontal fling to the right closes the page
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A leftward fling past the threshold is reported as unhandled and does nothing.
		if (e1.getX() - e2.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			return false;
		} else if (e2.getX() - e1.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			// The horizontal distance must exceed the vertical distance in either direction. A
			// move of 200 px right and 150 px up passes, since 200 > -150 and 200 > 150; 200 px
			// right and 250 px down fails, since 200 < 250.
			if (e2.getX() - e1.getX() > e2.getY() - e1.getY()
					&& e2.getX() - e1.getX() > e1.getY() - e2.getY()) {

				dofinish();
				return true;
			}
		}
		return false;
	}

	/**
	 * Closes only this page, which returns to the parent row when this page was opened through a
	 * child tab.
	 */
	private void dofinish() {
		finish();
	}
}
