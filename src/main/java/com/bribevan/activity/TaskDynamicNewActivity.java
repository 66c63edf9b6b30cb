/*
 * Screen for adding one progress entry (a "dynamic") to a task: the user fills in the content,
 * hours, cost and new progress, and attaches files. Files picked elsewhere arrive through the
 * static mAddFuJianItems list, which onResume drains into mFuJianItems and the attachment row.
 * They then upload one at a time, driven by messages to TaskDynamicNewHandler on the main thread.
 * The finish button validates the fields and has newDynamic send one batch of requests for the
 * entry, its attachment records and any deletions. When that batch replies, upDataTaskProgress may
 * update the task and walk up finished parent tasks before broadcasting refreshes and closing.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.SampleDynamicItem;
import com.bribevan.entity.SampleTaskItem;
import com.bribevan.entity.TaskItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.upload.TaskFujianUploader;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.Encryption;
import com.bribevan.utils.NetListTask;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.NetUtil;
import com.bribevan.utils.TaskSqlUtil;
import com.bribevan.widget.MyLinearLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskDynamicNewActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {
	private MyLinearLayout mAttachmentContent;
	private EditText mContent;
	private EditText mAcost;
	private EditText mAtime;
	private EditText mProgress;
	/**
	 * Relative server path that the file-delete requests in newDynamic and deleteAttachmentOnly
	 * are built against.
	 */
	private static final String EVENT_DELETE_UP_FILE = "App/Delete.html";
	/**
	 * Message codes handled by TaskDynamicNewHandler. Code 0, used for fire-and-forget requests,
	 * matches no case, so those replies are ignored.
	 */
	public static final int EVENT_NEW_DYNAMIC = 203;
	public static final int EVENT_UPDATE_UPLOAD_FINISH = 204;
	public static final int EVENT_UPDATE_UPLOAD_FAIL = 205;
	public static final int EVENT_UPDATE_UPLOAD_IMF = 206;
	public static final int EVENT_UPLOAD_FUJIAN = 207;
	public static final int EVENT_SAVE_UPLOAD_SUCCESS = 208;
	public static final int EVENT_SAVE_UPLOAD_FAIL = 209;
	public static final int EVENT_DELETE_UPLOAD_SUCCESS = 210;
	public static final int EVENT_DELETE_UPLOAD_FAIL = 211;
	public static final int EVENT_TASK_FINISH = 212;
	public static final int EVENT_TASK_FINISH_ALL = 213;
	public static final int EVENT_UPDATA_PROGRESS_FINISH = 214;
	/**
	 * Static hand-off list shared with other screens; onResume copies new entries into
	 * mFuJianItems and then clears it, so each entry is consumed at most once.
	 */
	public static ArrayList<FuJianItem> mAddFuJianItems = new ArrayList<FuJianItem>();
	/**
	 * Item picked in the delete dialog; EVENT_DELETE_UPLOAD_SUCCESS removes this same item from
	 * mFuJianItems.
	 */
	private FuJianItem mDeleteFuJianItem;

	/**
	 * Id of the dynamic being created, generated once in onCreate; the dynamic row and every
	 * attachment row sent for it use this id.
	 */
	private String mRecordid;
	private Dialog waitDialog;
	/**
	 * The single upload in progress, or null when idle; uploadattachment starts a new one only
	 * while this is null.
	 */
	private TaskFujianUploader mFujianUploader;
	private ActionBar mActionBar;
	/**
	 * Guards the broadcast receiver so onResume registers it at most once and onDestroy
	 * unregisters only what was registered.
	 */
	private boolean isRegister = false;
	private TaskItem mTaskItem;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private TaskDynamicNewHandler mTaskDynamicNewHandler = new TaskDynamicNewHandler(this);
	/**
	 * Attachments shown on screen, in the same order as the first children of mAttachmentContent,
	 * so index i here is also child view i.
	 */
	private ArrayList<FuJianItem> mFuJianItems = new ArrayList<FuJianItem>();
	/**
	 * Already-uploaded attachments the user removed; newDynamic turns each into a file delete plus
	 * a record delete.
	 */
	private ArrayList<FuJianItem> malldeleteFuJianItems = new ArrayList<FuJianItem>();
	/**
	 * Attachments whose file upload finished; newDynamic adds a record for each, and leaving by
	 * back or fling deletes their files from the server instead.
	 */
	private ArrayList<FuJianItem> malladdFuJianItems = new ArrayList<FuJianItem>();
	private boolean isReconnectOpered = true;
	/**
	 * Timestamp of the dynamic as sent by newDynamic; the broadcasts reuse it so the list shows
	 * the same time the server stored.
	 */
	private String cdete;
	private GestureDetector mGestureDetector;
	/**
	 * 滑动返回所需的最小滑动距离
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	/**
	 * With zero, any fling with a non-zero horizontal speed passes the speed test in onFling.
	 */
	private int minVelocity = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_task_dynamic_new);
		mActionBar = getActionBar();
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_task_dynamic_new);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		// The task arrives as a serialized SampleTaskItem extra and is wrapped in a TaskItem that
		// this screen updates and later re-serializes.
		mTaskItem = new TaskItem((SampleTaskItem) getIntent().getSerializableExtra("taskitem"));
		mRecordid = AppUtils.getguid();
		// Fed from dispatchTouchEvent; this activity is its listener, so swipes reach onFling.
		mGestureDetector = new GestureDetector(this);
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, "添加动态");
		AppUtils.setBackListenr(mActionBar, mBackListener);
		AppUtils.setRightBtnText(mActionBar, mFinishListener, "  完成  ");
		waitDialog = AppUtils.createLoadingDialog(this);
		initView();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}
	/**
	 * Progress gets focus first, and its hint shows the task's current progress; mFinishListener
	 * copies that hint into the field when left empty.
	 */
	private void initView() {
		mAtime = (EditText) findViewById(R.id.atime_text);
		mAcost = (EditText) findViewById(R.id.acost_text);
		mProgress = (EditText) findViewById(R.id.progress_text);
		mContent = (EditText) findViewById(R.id.dynamic_text);
		mAttachmentContent = (MyLinearLayout) findViewById(R.id.attactment_content);
		mAtime.clearFocus();
		mAtime.setOnFocusChangeListener(mOnAtimeFocusChangeListener);
		mAcost.clearFocus();
		mAcost.setOnFocusChangeListener(mOnAcostFocusChangeListener);
		mContent.clearFocus();
		mProgress.setHint(String.valueOf(mTaskItem.getmProgress()));
		mProgress.setOnFocusChangeListener(mOnProgressFocusChangeListener);
		mProgress.requestFocus();
		initAddTextView();
	}

	private void initAddTextView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.task_fujian_item_add_up, null);
		ImageView mTextView = (ImageView) mView.findViewById(R.id.add_title);
		mTextView.setOnClickListener(mAddAttachementListener);
		mAttachmentContent.addView(mView);
	}
	/**
	 * On focus loss, normalises the hours text through int parsing, for example "007" becomes "7".
	 */
	private View.OnFocusChangeListener mOnAtimeFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				if(mAtime.getText().toString().length()>0) {
					String data = String.format("%d",Integer.valueOf(mAtime.getText().toString()));
					mAtime.setText(data);
				}
			}
		}

	};
	/**
	 * On focus loss, rewrites the cost with two decimals, for example "12.5" becomes "12.50" and
	 * "3" becomes "3.00".
	 */
	private View.OnFocusChangeListener mOnAcostFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				if(mAcost.getText().toString().length()>0) {
					String data1 = mAcost.getText().toString();
					String data = String.format("%.2f",Float.valueOf(data1));
					mAcost.setText(data);
				}
			}
		}

	};
	/**
	 * On focus loss, clamps progress into 0..100 and drops leading zeros: "150" becomes "100",
	 * "-5" becomes "0", "042" becomes "42".
	 */
	private View.OnFocusChangeListener mOnProgressFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				if(mProgress.getText().toString().length()>0) {
					String data = String.format("%d",Integer.valueOf(mProgress.getText().toString()));
					int data2 = Integer.valueOf(data);
					if (data2 < 0) {
						mProgress.setText("0");
					} else {
						if (data2 > 100) {
							mProgress.setText("100");
						} else {
							mProgress.setText(String.valueOf(data2));
						}
					}
				}
			}
		}

	};
	/**
	 * Delete dialog for an attachment tile; the tile's tag holds its FuJianItem, set in
	 * addAttachmentView.
	 */
	private View.OnClickListener mAttachementListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mDeleteFuJianItem = (FuJianItem) v.getTag();
			new AlertDialog.Builder(TaskDynamicNewActivity.this).setTitle("删除附件")
					.setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// An uploaded file only leaves the screen now; its server file and record are
					// deleted later by newDynamic through malldeleteFuJianItems. A file not yet
					// uploaded is just dropped from the screen, unless it is the one the uploader
					// is sending.
					if (mDeleteFuJianItem.isIsupload()) {
						deleteAttachmentView(mDeleteFuJianItem);
						malldeleteFuJianItems.add(mDeleteFuJianItem);
					} else if (!mDeleteFuJianItem.getmGuid().equals(mFujianUploader.getmUpDocumentItems().getmGuid())) {
						// 正在上传的附件不能删除
						deleteAttachmentView(mDeleteFuJianItem);
					}
				}
			}).setNegativeButton("取消", null).show();
		}
	};
	private View.OnClickListener mAddAttachementListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startAdd();
		}

	};

	/**
	 * Checks in order: no upload pending, content present, then hours, cost and progress each
	 * present either as text or as a hint. Empty fields then take their hint before newDynamic
	 * reads them, so a blank progress field submits the task's current progress.
	 */
	private View.OnClickListener mFinishListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			for (int i = 0; i < mFuJianItems.size(); i++) {
				if (!mFuJianItems.get(i).isIsupload()) {
					AppUtils.showMessage(TaskDynamicNewActivity.this, "存在正在上传中的附件");
					return;
				}
			}
			if (mContent.getText().toString().length() == 0) {
				AppUtils.showMessage(TaskDynamicNewActivity.this, "动态内容不能为空");
				} else {
					if (mAtime.getText().toString().length() == 0 && mAtime.getHint().toString().length() == 0) {
						AppUtils.showMessage(TaskDynamicNewActivity.this, "实际工时不能为空");
					} else {
						if (mAcost.getText().toString().length() == 0 && mAcost.getHint().toString().length() == 0) {
							AppUtils.showMessage(TaskDynamicNewActivity.this, "实际花费不能为空");
						} else {
							if (mProgress.getText().toString().length() == 0 && mProgress.getHint().toString().length() == 0) {
								AppUtils.showMessage(TaskDynamicNewActivity.this, "进度不能为空");
							} else {
								if (mProgress.getText().toString().length() == 0) {
									mProgress.setText(mProgress.getHint().toString());
								}
								if (mAtime.getText().toString().length() == 0) {
									mAtime.setText(mAtime.getHint().toString());
								}
								if (mAcost.getText().toString().length() == 0) {
									mAcost.setText(mAcost.getHint().toString());
								}
								newDynamic();
							}
						}

					}
				}
			}
	};
	/**
	 * Action-bar back: while online, queues server deletes for files uploaded on this screen,
	 * since no record will point at them, then closes either way.
	 */
	private View.OnClickListener mBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (InternetOperations.checkNetWorkState(TaskDynamicNewActivity.this)) {
				ArrayList<String> murls = new ArrayList<String>();
				for (int i = 0; i < malladdFuJianItems.size(); i++) {
                    deleteAttachmentOnly(malladdFuJianItems.get(i), murls);
				}
				NetTaskManager.getInstance().addDownloadTask(new NetListTask(murls, "", mTaskDynamicNewHandler, TaskDynamicNewActivity.this, 0));
			}
			finish();
		}
	};

	/**
	 * Opens the file picker screen with istask=false; any picks come back through mAddFuJianItems
	 * in onResume.
	 */
	private void startAdd() {
		Intent mIntent = new Intent();
		mIntent.setClass(this, TaskAllFileActivity.class);
		mIntent.putExtra("istask", false);
		startActivity(mIntent);
	}

	/**
	 * Builds one attachment tile. Its progress bar runs 0..1000 for finer steps and shows only
	 * while the item is not uploaded. The tile is inserted before the last child, so the add
	 * button from initAddTextView always stays at the end.
	 */
	private void addAttachmentView(FuJianItem mAFuJianItem) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.task_fujian_item_up, null);
		mAFuJianItem.setmProgressBar((ProgressBar) mView.findViewById(R.id.task_fujian_progress));
		mAFuJianItem.getmProgressBar().setMax(1000);
		mAFuJianItem.getmProgressBar().setProgress(0);
		if (!mAFuJianItem.isIsupload()) {
			mAFuJianItem.getmProgressBar().setVisibility(View.VISIBLE);
		}
		ImageView micon = (ImageView) mView.findViewById(R.id.fujian_img_big);
		AppUtils.setfileimg(micon, mAFuJianItem.getmName());
		RelativeLayout mRelativeLayout = (RelativeLayout) mView.findViewById(R.id.file_item_layer);
		mRelativeLayout.setTag(mAFuJianItem);
		mRelativeLayout.setOnClickListener(mAttachementListener);
		TextView mTextView = (TextView) mView.findViewById(R.id.fujian_title);
		mTextView.setText(mAFuJianItem.getmName());
		mAttachmentContent.addView(mView, mAttachmentContent.getChildCount() - 1);
	}

	/**
	 * Builds the whole submission as an ordered URL list and sends it as one NetListTask that
	 * replies with EVENT_NEW_DYNAMIC. The list holds the dynamic row first, then one record per
	 * uploaded attachment, then a file delete and a record delete for each removed attachment.
	 */
	private void newDynamic() {
		if (InternetOperations.checkNetWorkState(TaskDynamicNewActivity.this)) {
			ArrayList<String> murls = new ArrayList<String>();
			Calendar c = Calendar.getInstance();
			// Progress is clamped again here and written back, because the finish button can be
			// pressed without the field ever losing focus.
			int newprogress = Integer.valueOf(mProgress.getText().toString());
			if (newprogress < 0) {
				newprogress = 0;
			} else if (newprogress > 100) {
				newprogress = 100;
			}
			mProgress.setText(String.valueOf(newprogress));
			// Calendar.MONTH is zero-based, so the +1 makes March print as 03; the pattern gives
			// yyyy-MM-dd HH:mm:ss.
			cdete = String.format("%04d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			String urlString = NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().addDynamic(mTaskItem.getmId(), mRecordid, AppUtils.usernRecordid,
							mContent.getText().toString(), cdete, mAtime.getText().toString(), mAcost.getText().toString(), mTaskItem.getmProgress(), newprogress));
			murls.add(urlString);

			for (int i = 0; i < malladdFuJianItems.size(); i++) {
				// getmDete holds the slash form set in onResume; one argument is converted to
				// dashes, the other is passed as stored.
				String dete = malladdFuJianItems.get(i).getmDete().replaceAll("/", "-");
				String url = NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().addAttachment(mRecordid,
						malladdFuJianItems.get(i).getmName(), dete, (int) (malladdFuJianItems.get(i).getmSize()),
						malladdFuJianItems.get(i).getmGuid(), malladdFuJianItems.get(i).getmDete()));
				murls.add(url);
			}
			for (int i = 0; i < malldeleteFuJianItems.size(); i++) {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				// The server file name is the item's source path, "@" and a fresh guid, encrypted
				// and stripped of whitespace by replaceBlank before URL encoding.
				String name = malldeleteFuJianItems.get(i).getSourcePath() + "@" + AppUtils.getguid();
				try {
					nvps.add(new BasicNameValuePair("FileName", replaceBlank(Encryption.encrypt(name))));
				} catch (Exception e) {
					e.printStackTrace();
				}
				String url = InternetOperations.getInstance().createURLString(EVENT_DELETE_UP_FILE,
						URLEncodedUtils.format(nvps, "UTF-8"));
				murls.add(url);
				String url2 = NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().deleteAttachment(malldeleteFuJianItems.get(i).getmGuid()));
				murls.add(url2);
			}
			// The dialog stays up until EVENT_NEW_DYNAMIC arrives.
			waitDialog.show();
			NetTaskManager.getInstance()
					.addDownloadTask(new NetListTask(murls, urlString, mTaskDynamicNewHandler, this, EVENT_NEW_DYNAMIC));
		}
		else
		{
			AppUtils.showMessage(this,"请检查网络连接");
		}
	}

	/**
	 * Sends one attachment record on its own. The reply code is 0, so the handler ignores its
	 * outcome; EVENT_SAVE_UPLOAD_FAIL calls this again to retry.
	 */
	private void saveAttachment(FuJianItem mAFuJianItem) {
		String dete = mAFuJianItem.getmDete().replaceAll("/", "-");
		String urlString = NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().addAttachment(mRecordid, mAFuJianItem.getmName(),
						dete, (int) mAFuJianItem.getmSize(), mAFuJianItem.getmGuid(), mAFuJianItem.getmDete()));
		NetTask mNetTask = new NetTask(urlString, mTaskDynamicNewHandler, this, 0);
		NetTaskManager.getInstance().addDownloadTask(mNetTask);
	}

    /**
     * Appends to urls the server delete request for one file's stored copy, built like the delete
     * part of newDynamic; the caller sends the list.
     */
    private void deleteAttachmentOnly(FuJianItem mAFuJianItem,ArrayList<String> urls) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        String name = mAFuJianItem.getSourcePath() + "@" + AppUtils.getguid();
        try {
            nvps.add(new BasicNameValuePair("FileName", replaceBlank(Encryption.encrypt(name))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = InternetOperations.getInstance().createURLString(EVENT_DELETE_UP_FILE,
                URLEncodedUtils.format(nvps, "UTF-8"));
        urls.add(url);
    }

	/**
	 * Removes the first item with the same guid from both the list and the layout; this works only
	 * because list index and child index match (see mFuJianItems). An unknown guid changes
	 * nothing.
	 */
	private void deleteAttachmentView(FuJianItem mAFuJianItem) {
		for (int i = 0; i < mFuJianItems.size(); i++) {
			if (mFuJianItems.get(i).getmGuid().equals(mAFuJianItem.getmGuid())) {
				mFuJianItems.remove(i);
				mAttachmentContent.removeViewAt(i);
				i -= 1;
				return;
			}
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a closed screen alive; each message
	 * is dropped once the activity is collected.
	 */
	static class TaskDynamicNewHandler extends Handler {
		WeakReference<TaskDynamicNewActivity> mActivity;

		TaskDynamicNewHandler(TaskDynamicNewActivity activity) {
			mActivity = new WeakReference<TaskDynamicNewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TaskDynamicNewActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				// Reply to the task progress update. It refreshes the list and main screens and
				// sends the detail screen the updated task, the new dynamic and its attachments,
				// but does not close; closing follows from EVENT_TASK_FINISH_ALL.
				case TaskDynamicNewActivity.EVENT_UPDATA_PROGRESS_FINISH: {
					Intent intent = new Intent();
					intent.setAction("task_upadat_list");
					theActivity.sendBroadcast(intent);

					Intent intent2 = new Intent();
					intent2.setAction("task_upadat_detial");
					intent2.putExtra("acost",theActivity.mAcost.getText().toString());
					intent2.putExtra("atime",theActivity.mAtime.getText().toString());
					Intent intent11 = new Intent();
					intent11.setAction("task_upadat_main");
					theActivity.sendBroadcast(intent11);
					intent2.putExtra("uppopwindow", true);
					Bundle bundle2 = new Bundle();

					// Counts the new dynamic and stores the submitted progress before the task is
					// copied into the serializable snapshot.
					theActivity.mTaskItem.setmDynamiCount(theActivity.mTaskItem.getmDynamiCount() + 1);
					theActivity.mTaskItem.setmProgress(Integer.valueOf(theActivity.mProgress.getText().toString()));
					SampleTaskItem mSampleTaskItem2 = new SampleTaskItem(theActivity.mTaskItem);
					bundle2.putSerializable("taskitem", mSampleTaskItem2);
					intent2.putExtras(bundle2);
					Bundle bundle21 = new Bundle();
					SampleDynamicItem mSampleDynamicItem = new SampleDynamicItem(theActivity.mTaskItem.getmId(), theActivity.mRecordid,
							AppUtils.usernRecordid, theActivity.mContent.getText().toString(), theActivity.cdete);
					mSampleDynamicItem.setmUserName(AppUtils.usernName);
					mSampleDynamicItem.setmRUserName(AppUtils.usernRName);
					bundle21.putSerializable("dynamicItem", mSampleDynamicItem);
					intent2.putExtras(bundle21);
					if (theActivity.mFuJianItems.size() > 0) {
						for (int i = 0; i < theActivity.mFuJianItems.size(); i++) {
							// Clears the ProgressBar reference, since a View is not Serializable
							// and the list goes into the intent as a Serializable. Each file's
							// local path and save name (guid followed by name) are set to match
							// the download folder.
							theActivity.mFuJianItems.get(i).setmProgressBar(null);
							theActivity.mFuJianItems.get(i).setmFuJianPath(theActivity.getTaskFujianPath());
							theActivity.mFuJianItems.get(i).setmSaveName(theActivity.mFuJianItems.get(i).getmGuid() + theActivity.mFuJianItems.get(i).getmName());
						}
						Bundle bundle22 = new Bundle();
						bundle22.putSerializable("fujianItems", theActivity.mFuJianItems);
						intent2.putExtras(bundle22);
					}
					intent2.putExtra("dynamicup", true);
					theActivity.sendBroadcast(intent2);
					break;
				}
				case TaskDynamicNewActivity.EVENT_DELETE_UPLOAD_SUCCESS:
					theActivity.waitDialog.hide();
					// Removes by object identity, so this works only while mDeleteFuJianItem still
					// refers to the listed instance.
					theActivity.mFuJianItems.remove(theActivity.mDeleteFuJianItem);
					break;
				case TaskDynamicNewActivity.EVENT_NEW_DYNAMIC:

					theActivity.waitDialog.hide();
					// upDataTaskProgress returns false when progress is 0. Only then does this
					// branch broadcast and close right away; otherwise the progress-update chain
					// sends the refresh and the close.
					if (!theActivity.upDataTaskProgress()) {

						Intent intent = new Intent();
						intent.setAction("task_upadat_list");
						theActivity.sendBroadcast(intent);

						Intent intent3 = new Intent();
						intent3.setAction("task_upadat_detial");
						intent3.putExtra("acost",theActivity.mAcost.getText().toString());
						intent3.putExtra("atime",theActivity.mAtime.getText().toString());
						Bundle bundle2 = new Bundle();

						theActivity.mTaskItem.setmDynamiCount(theActivity.mTaskItem.getmDynamiCount() + 1);
						theActivity.mTaskItem.setmProgress(Integer.valueOf(theActivity.mProgress.getText().toString()));
						SampleTaskItem mSampleTaskItem2 = new SampleTaskItem(theActivity.mTaskItem);
						bundle2.putSerializable("taskitem", mSampleTaskItem2);
						intent3.putExtras(bundle2);
						Bundle bundle21 = new Bundle();
						SampleDynamicItem mSampleDynamicItem = new SampleDynamicItem(theActivity.mTaskItem.getmId(), theActivity.mRecordid,
								AppUtils.usernRecordid, theActivity.mContent.getText().toString(), theActivity.cdete);
						mSampleDynamicItem.setmUserName(AppUtils.usernName);
						mSampleDynamicItem.setmRUserName(AppUtils.usernRName);
						bundle21.putSerializable("dynamicItem", mSampleDynamicItem);
						intent3.putExtras(bundle21);
						if (theActivity.mFuJianItems.size() > 0) {
							for (int i = 0; i < theActivity.mFuJianItems.size(); i++) {
								theActivity.mFuJianItems.get(i).setmProgressBar(null);
								theActivity.mFuJianItems.get(i).setmFuJianPath(theActivity.getTaskFujianPath());
								theActivity.mFuJianItems.get(i).setmSaveName(theActivity.mFuJianItems.get(i).getmGuid() + theActivity.mFuJianItems.get(i).getmName());
							}
							Bundle bundle22 = new Bundle();
							bundle22.putSerializable("fujianItems", theActivity.mFuJianItems);
							intent3.putExtras(bundle22);
						}
						intent3.putExtra("dynamicup", true);
						theActivity.sendBroadcast(intent3);
						theActivity.finish();
					}
					break;

				case TaskDynamicNewActivity.EVENT_SAVE_UPLOAD_SUCCESS:
					theActivity.waitDialog.hide();
					// Marks the current file done, hides its bar and frees the uploader slot;
					// uploadattachment then starts the next file not yet uploaded, if any.
					if (theActivity.mFujianUploader != null) {
						theActivity.mFujianUploader.getmUpDocumentItems().setIsupload(true);
						theActivity.mFujianUploader.getmUpDocumentItems().getmProgressBar().setVisibility(View.INVISIBLE);
						theActivity.mFujianUploader = null;
						theActivity.uploadattachment();
					}
					break;
				case TaskDynamicNewActivity.EVENT_SAVE_UPLOAD_FAIL:
					// Retries the record save for the file still held by the uploader.
					if (theActivity.mFujianUploader != null) {
						theActivity.saveAttachment(theActivity.mFujianUploader.getmUpDocumentItems());

					}
					break;
				case TaskDynamicNewActivity.EVENT_DELETE_UPLOAD_FAIL:
					AppUtils.showMessage(theActivity, "删除失败，请检查网络");
					break;
				case TaskDynamicNewActivity.EVENT_UPDATE_UPLOAD_FINISH:
					if (theActivity.mFujianUploader != null) {
						// Records the finished file so newDynamic adds its record, then goes
						// through the same completion path as a successful save.
						theActivity.malladdFuJianItems.add(theActivity.mFujianUploader.getmUpDocumentItems());
						theActivity.mTaskDynamicNewHandler.sendEmptyMessage(TaskDynamicNewActivity.EVENT_SAVE_UPLOAD_SUCCESS);
					}
					break;
				case TaskDynamicNewActivity.EVENT_UPDATE_UPLOAD_FAIL:
					// A failed file is reported and taken off the screen, and the queue moves on
					// to the next one.
					if (theActivity.mFujianUploader != null) {
						AppUtils.showMessage(theActivity, "上传" + theActivity.mFujianUploader.getmUpDocumentItems().getmName() + "失败");
						theActivity.deleteAttachmentView(theActivity.mFujianUploader.getmUpDocumentItems());
						theActivity.mFujianUploader = null;
						theActivity.uploadattachment();
					}
					break;
				case TaskDynamicNewActivity.EVENT_UPDATE_UPLOAD_IMF:
					if (theActivity.mFujianUploader != null && theActivity.mFujianUploader.getmFileSize() > 0) {
						// Scales to the 0..1000 bar; for example 250 of 1000 bytes gives 250. The
						// 1000L keeps the product in long arithmetic, and the size check above
						// avoids dividing by zero.
						theActivity.mFujianUploader.getmUpDocumentItems().getmProgressBar()
								.setProgress((int) (theActivity.mFujianUploader.getmFinishsize() * 1000L / theActivity.mFujianUploader.getmFileSize()));
					}
					break;
				case TaskDynamicNewActivity.EVENT_UPLOAD_FUJIAN:
					theActivity.uploadattachment();
					break;
				case TaskDynamicNewActivity.EVENT_TASK_FINISH:
					// Reply carries a task row; getSubjson decides whether to climb further up the
					// parent chain.
					theActivity.getSubjson((JSONObject) msg.obj);
					break;
				case TaskDynamicNewActivity.EVENT_TASK_FINISH_ALL:
					theActivity.waitDialog.hide();
					theActivity.finish();
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	/** The folder task attachments are downloaded to, as in TaskItemDetialActivity. */
	private String getTaskFujianPath() {
		// Falls back to the app's internal files folder when external storage is not mounted; the
		// folder is created if missing, and the path is returned either way.
		String dir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			dir = Environment.getExternalStorageDirectory() + "/Bribevan/Task/Fujian";
		else
			dir = getApplicationContext().getFilesDir() + "/Bribevan/Task/Fujian";
		File f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
		}
		return dir;
	}

	/**
	 * Runs uploads one at a time: when idle, it starts the first listed file not yet uploaded and
	 * returns. The reply messages clear mFujianUploader and call this again, which walks the whole
	 * list.
	 */
	private void uploadattachment() {
		if (mFujianUploader == null) {
			for (int i = 0; i < mFuJianItems.size(); i++) {
				FuJianItem mFuJianItem = mFuJianItems.get(i);
				if (!mFuJianItem.isIsupload()) {
					mFuJianItem.getmProgressBar().setVisibility(View.VISIBLE);
					mFujianUploader = new TaskFujianUploader(TaskDynamicNewActivity.this, mTaskDynamicNewHandler, mFuJianItems.get(i));
					mFujianUploader.doUpload();
					return;
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AppUtils.removeActivity(this);
		// Unregisters only when onResume registered, since unregistering a receiver that is not
		// registered throws.
		if (isRegister) {
			isRegister = false;
			this.unregisterReceiver(mMsgReceiver);
		}
		waitDialog.dismiss();
	}

	@Override
	public void onResume() {
		if (!isRegister) {
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			this.registerReceiver(mMsgReceiver, filter);
		}
		// Takes picks from the static hand-off list. A pick whose local path is already listed is
		// skipped, including a repeat within the same batch. New ones get today's yyyy/MM/dd date,
		// a fresh guid and a server path "Attachment/<date>/<guid>.iAttachment".
		if (mAddFuJianItems.size() > 0) {
			Calendar c = Calendar.getInstance();
			String cdete = String.format("%04d/%02d/%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH));
			for (int i = 0; i < mAddFuJianItems.size(); i++) {
				FuJianItem mAFuJianItem = mAddFuJianItems.get(i);
				boolean has = false;
				for (int j = 0; j < mFuJianItems.size(); j++) {
					FuJianItem mFuJianItem = mFuJianItems.get(j);
					if (mFuJianItem.getmFuJianPath().equals(mAFuJianItem.getmFuJianPath())) {
						has = true;
					}
				}
				if (!has) {
					mAFuJianItem.setmDete(cdete);
					mAFuJianItem.setmGuid(AppUtils.getguid());
					mAFuJianItem.setSourcePath("Attachment/" + cdete + "/" + mAFuJianItem.getmGuid() + ".iAttachment");
					mFuJianItems.add(mAFuJianItem);
					addAttachmentView(mAFuJianItem);
				}
			}
			// Starting the queue through a message lets onResume finish first; with an upload
			// already running, uploadattachment does nothing.
			if (mFuJianItems.size() > 0) {
				mTaskDynamicNewHandler.sendEmptyMessage(TaskDynamicNewActivity.EVENT_UPLOAD_FUJIAN);
			}
			mAddFuJianItems.clear();
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Hardware back, handled the same way as the action-bar back listener.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (InternetOperations.checkNetWorkState(TaskDynamicNewActivity.this)) {
                ArrayList<String> murls = new ArrayList<String>();
                for (int i = 0; i < malladdFuJianItems.size(); i++) {
                    deleteAttachmentOnly(malladdFuJianItems.get(i), murls);
                }
                NetTaskManager.getInstance().addDownloadTask(new NetListTask(murls, "", mTaskDynamicNewHandler, this, 0));
            }
            finish();
			return true;

        }else
		{
			return super.onKeyDown(keyCode, event);
		}
    }
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every touch before normal dispatch, so a swipe is noticed even over
		// the edit fields, and the event still reaches the views.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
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
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A left swipe does nothing. A right swipe longer than verticalMinDistance closes the
		// screen only if its horizontal travel beats the vertical travel either way. For example
		// dx 300 with dy 120 closes; dx 300 with dy 350 does not. This path skips the server
		// cleanup that back performs.
		if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {

		} else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
			// 防止在倾斜时候 返回

			if ((e2.getX() - e1.getX()) > (e2.getY() - e1.getY()) && (e2.getX() - e1.getX()) > (e1.getY() - e2.getY())) {
				finish();
				return true;
			}
		}
		return false;
	}

	/**
	 * Requests one task row by id; the reply comes back as EVENT_TASK_FINISH to getSubjson.
	 */
	private void getParenttask(String parentid) {
		NetUtil.getInstance().getNetDataAll(mTaskDynamicNewHandler, NetUtil.getInstance().setSqlNetNvs
				(TaskSqlUtil.getInstance().getTask(parentid)),EVENT_TASK_FINISH);
	}

	/**
	 * If the first returned task is at 100, its parent is fetched next, which repeats up the
	 * chain. A row below 100, or an empty Data array, ends the chain with EVENT_TASK_FINISH_ALL.
	 * When offline, nothing is sent, and a malformed reply is only logged.
	 */
	private void getSubjson(JSONObject jObject) {
		try {
			final JSONArray data = jObject.getJSONArray("Data");
			if (InternetOperations.checkNetWorkState(TaskDynamicNewActivity.this)) {
				new Thread() {
					public void run() {
						if (data.length() > 0) {
							try {
								JSONObject mJSONObject = (JSONObject) data.get(0);
								if (mJSONObject.getInt("Progress") == 100) {
									getParenttask(mJSONObject.getString("ParentID"));
								} else {
									mTaskDynamicNewHandler.sendEmptyMessage(EVENT_TASK_FINISH_ALL);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							mTaskDynamicNewHandler.sendEmptyMessage(EVENT_TASK_FINISH_ALL);
						}
					}
				}.start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true whenever the new progress is above 0; the network work then runs on a
	 * background thread. When the task is in state 0, it first moves to state 1 with today as its
	 * actual start date, and the old progress is sent as 0. At 100, a finish notice is sent and
	 * the parent chain is checked. Below 100, closing follows directly, and only the state-0
	 * branch also sends a start notice.
	 */
	private boolean upDataTaskProgress() {
		boolean ischange = false;
		int newprogress = Integer.valueOf(mProgress.getText().toString());
		Calendar c = Calendar.getInstance();
		final String cdete = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH));
		if (mTaskItem.getmState() == 0) {
			if (newprogress > 0) {
				mTaskItem.setmActualStartTime(cdete);
				mTaskItem.setmState(1);
				ischange = true;
				// When offline, no request runs and no closing message is queued, although true is
				// still returned.
				if (InternetOperations.checkNetWorkState(TaskDynamicNewActivity.this)) {
					waitDialog.show();
					final int mnewprogress = newprogress;
						new Thread() {
							public void run() {
								// The update's reply comes as EVENT_UPDATA_PROGRESS_FINISH, which
								// broadcasts the refreshes.
								NetUtil.getInstance().getNetDataAll(mTaskDynamicNewHandler, NetUtil.getInstance().setSqlNetNvs
										(TaskSqlUtil.getInstance().updatataskprogress(mTaskItem.getmId(),mTaskItem.getmParentId(),0,
																mnewprogress,mAtime.getText().toString(),mAcost.getText().toString(),cdete))
										,EVENT_UPDATA_PROGRESS_FINISH);
								if (mnewprogress == 100) {
									sendfinishtask();
									getParenttask(mTaskItem.getmParentId());
								} else {
									sendStarttask();
									mTaskDynamicNewHandler.sendEmptyMessage(EVENT_TASK_FINISH_ALL);
								}
							}
						}.start();
				}
			}
		} else {
			if (newprogress > 0) {
				ischange = true;
				if (InternetOperations.checkNetWorkState(TaskDynamicNewActivity.this)) {
					waitDialog.show();
					final int mnewprogress = newprogress;
					new Thread() {
						public void run() {
							NetUtil.getInstance().getNetDataAll(mTaskDynamicNewHandler, NetUtil.getInstance().setSqlNetNvs
									(TaskSqlUtil.getInstance().updatataskprogress(mTaskItem.getmId(),mTaskItem.getmParentId(),mTaskItem.getmProgress(),
											mnewprogress,mAtime.getText().toString(),mAcost.getText().toString(),cdete))
									,EVENT_UPDATA_PROGRESS_FINISH);
							if (mnewprogress == 100) {
								sendfinishtask();
								getParenttask(mTaskItem.getmParentId());
							} else {
								mTaskDynamicNewHandler.sendEmptyMessage(EVENT_TASK_FINISH_ALL);
							}
						}
					}.start();

				}
			}
		}
		return ischange;
	}

	/**
	 * Sends a notice with message type 4006 about this task to its creator; reply code 0 means the
	 * handler ignores the answer.
	 */
	private void sendStarttask() {
		NetUtil.getInstance().getNetDataAll(mTaskDynamicNewHandler, NetUtil.getInstance().setMsgNetNvs(
				NetUtil.getInstance().genTaskMsgItems(4006, mTaskItem.getmCreator(), mTaskItem.getmId(), mTaskItem.getmName()))
				,0);
	}

	/**
	 * Same as sendStarttask but with message type 4005; it is sent when progress reaches 100.
	 */
	private void sendfinishtask() {
		NetUtil.getInstance().getNetDataAll(mTaskDynamicNewHandler, NetUtil.getInstance().setMsgNetNvs(
				NetUtil.getInstance().genTaskMsgItems(4005, mTaskItem.getmCreator(), mTaskItem.getmId(), mTaskItem.getmName()))
				,0);
	}
	/**
	 * Removes every whitespace character, so "ab\ncd" becomes "abcd". Null gives an empty string.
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
