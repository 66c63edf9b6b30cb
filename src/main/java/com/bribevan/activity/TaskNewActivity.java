/*
 * Drives a form screen that either creates a task, optionally as a child of a parent task, or
 * edits an existing task passed in the launching intent, together with its attachments.
 * Attachments picked on another screen arrive through the static mAddFuJianItems list and are
 * merged in onResume. A single TaskFujianUploader uploads them one at a time and reports progress
 * and outcome as messages to TaskNewHandler. The finish button validates the fields; a background
 * thread then sends the create or edit request, saves the new attachment records, deletes the
 * removed ones and posts a result message. The handler then sends notifications, updates a parent
 * task's progress for child tasks, broadcasts refresh actions and closes the screen.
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
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.Partner;
import com.bribevan.entity.SampleTaskItem;
import com.bribevan.entity.TaskItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.upload.TaskFujianUploader;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.DoubleDatePickerDialog;
import com.bribevan.utils.DoubleDatePickerDialog.OnDateSetListener;
import com.bribevan.utils.Encryption;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskNewActivity extends Activity implements OnGestureListener,OnTouchListener{

	/**
	 * Guards the message receiver so onResume registers it once and onDestroy unregisters it only
	 * if it was registered.
	 */
	private boolean isRegister = false; 
	/**
	 * Holds the one upload in progress; it is null when nothing is uploading, and uploadattachment
	 * starts a new upload only while it is null.
	 */
	private TaskFujianUploader mFujianUploader;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	/**
	 * Created with the activity itself so every background request and upload can post its result
	 * back to the UI thread.
	 */
	private TaskNewHandler mTaskNewHandler = new TaskNewHandler(this);


	/**
	 * Public and static so a file picking screen can fill it; onResume moves its items into
	 * mFuJianItems and then clears it.
	 */
	public static ArrayList<FuJianItem> mAddFuJianItems = new ArrayList<FuJianItem>();
	/**
	 * Attachments shown on the form, in the same order as their views in mAttachmentContent, which
	 * deleteAttachmentView relies on when it removes a view by index.
	 */
	private ArrayList<FuJianItem> mFuJianItems = new ArrayList<FuJianItem>();
	/**
	 * Public and static so the selected responsible person can be set from outside; onCreate
	 * resets it so an earlier choice does not carry over.
	 */
	public  static Partner mDutyPartner = null;
	/**
	 * Already uploaded attachments the user removed; the server records are deleted only after the
	 * task is saved.
	 */
	private ArrayList<FuJianItem> malldeleteFuJianItems = new ArrayList<FuJianItem>();
	/**
	 * Attachments whose upload finished in this session; their records are saved with the task, or
	 * their files are deleted again if the user leaves without saving.
	 */
	private ArrayList<FuJianItem> malladdFuJianItems = new ArrayList<FuJianItem>();
	private FuJianItem mDeleteFuJianItem;
	/**
	 * Empty for a root task; otherwise the parent id, which makes the new task a child and
	 * triggers the parent progress update after creation.
	 */
	private String mPaerentTaskid = "";
	/**
	 * Id generated for a new task in onCreate; it is sent both in the create request and in the
	 * attachment records, which links them.
	 */
	private String guid;
	/**
	 * Sent with every create and edit request; initData sets it from the edited task's public
	 * flag.
	 */
	private boolean allSee = true;
	private Dialog waitDialog;
	private String mPaerentPaerentTaskid = "";
	private int mPaerentProgress = 0;
	private TaskItem mTaskItem = null;
	private boolean isEdit = false;//标记当前activity是否为编辑
	/**
	 * Record id of the responsible person when editing began, used to tell the previous holder
	 * when the holder changes.
	 */
	private String oldholdrecord;
	/**
	 * Set by editTask when the chosen responsible person differs from the task's holder, so the
	 * edit success handler notifies both people.
	 */
	private boolean dutychange=false;
	private boolean isReconnectOpered = true;
	private GestureDetector mGestureDetector;//为了检测手势

	private ActionBar mActionBar;
	private MyLinearLayout mAttachmentContent;
	private EditText mTitleEdit;
	private TextView mDutypersonText;//负责人
	private EditText mWorkTimeEdit;
	private TextView mBeginText;
	private TextView mEndText;
	private EditText mCostEdit;
	private EditText mContentEdit;

	/**
	 * Normalises the work time once focus leaves, e.g. "007" becomes "7"; an empty field is left
	 * empty so the hint can serve as its default.
	 */
	private OnFocusChangeListener mOnAtimeFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(!hasFocus)
			{
				if(mWorkTimeEdit.getText().toString().length()>0)
				{
					String data = String.format("%d",Integer.valueOf(mWorkTimeEdit.getText().toString()));
					mWorkTimeEdit.setText(data);
				}
			}
		}
	};
	/**
	 * Normalises the cost to two decimals once focus leaves, e.g. "3.5" becomes "3.50".
	 */
	private OnFocusChangeListener mOnAcostFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(!hasFocus)
			{
				if(mCostEdit.getText().toString().length()>0)
				{
					String data1 = mCostEdit.getText().toString();
					String data = String.format("%.2f", Float.valueOf(data1));
					mCostEdit.setText(data);
				}
			}
		}
	};
	/**
	 * Each attachment row carries its FuJianItem as its tag, so the dialog knows which item to
	 * delete.
	 */
	private OnClickListener mAttachementListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mDeleteFuJianItem = (FuJianItem) v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(TaskNewActivity.this);
			builder.setTitle("删除附件")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An uploaded item is only hidden and queued, and its server record is
							// deleted when the task is saved, so cancelling the form keeps it.
							if(mDeleteFuJianItem.isIsupload())
							{
								deleteAttachmentView(mDeleteFuJianItem);
								malldeleteFuJianItems.add(mDeleteFuJianItem);
							}
							else 
							{
								// An item that is not yet uploaded is removed unless it is the one
								// the uploader is sending now, which keeps the running upload's
								// item and view in place.
								if(!mDeleteFuJianItem.getmGuid().equals(mFujianUploader.getmUpDocumentItems().getmGuid()))
								{
									deleteAttachmentView(mDeleteFuJianItem);
								}
							}
						}
					})
					.setNegativeButton("取消",null).show();
		}
	};
	private OnClickListener mAddAttachementListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			startAdd();
		}
	};
	private OnClickListener mDutypersonTextListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			startDuaySelect();
		}
	};
	private OnClickListener mStartTextListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showBeginTimeDialog();
		}
	};
	private OnClickListener mEndTextListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showEndTimeDialog();
		}
	};
	private OnClickListener mFinishListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Saving waits until every attachment is uploaded, because only finished uploads are
			// in malladdFuJianItems and get saved with the task.
			for(int i = 0;i<mFuJianItems.size();i++)
			{
				if(!mFuJianItems.get(i).isIsupload())
				{
					AppUtils.showMessage(TaskNewActivity.this, "存在正在上传中的附件");
					return;
				}
			}
			// Checks run in order and only the first empty required field is reported.
			if(mTitleEdit.getText().toString().length()==0)
			{
				AppUtils.showMessage(TaskNewActivity.this, "任务标题不能为空");
			}
			else if(mContentEdit.getText().toString().length()==0)
			{
				AppUtils.showMessage(TaskNewActivity.this, "任务描述不能为空");
			}
			else if(mDutypersonText.getText().toString().length()==0)
			{
				AppUtils.showMessage(TaskNewActivity.this, "负责人不能为空");
			}
			else if(mBeginText.getText().toString().length()==0)
			{
				AppUtils.showMessage(TaskNewActivity.this, "计划开始不能为空");
			}
			else if(mEndText.getText().toString().length()==0)
			{
				AppUtils.showMessage(TaskNewActivity.this, "计划完成不能为空");
			}
			else if(mWorkTimeEdit.getText().toString().length()==0&&mWorkTimeEdit.getHint().toString().length()==0)
			{
				AppUtils.showMessage(TaskNewActivity.this, "计划工时不能为空");
			}
			else if(mCostEdit.getText().toString().length()==0&&mCostEdit.getHint().toString().length()==0)
			{
				AppUtils.showMessage(TaskNewActivity.this, "计划花费不能为空");
			}
			else {
				// Both branches copy the hints into empty fields first, because the requests read
				// the values from the text fields.
				if(!isEdit)
				{
					if(mWorkTimeEdit.getText().toString().length()==0)
					{
						mWorkTimeEdit.setText(mWorkTimeEdit.getHint().toString());
					}
					if(mCostEdit.getText().toString().length()==0)
					{
						mCostEdit.setText(mCostEdit.getHint().toString());
					}
					newtask();
				}
				else
				{
					if(mWorkTimeEdit.getText().toString().length()==0)
					{
						mWorkTimeEdit.setText(mWorkTimeEdit.getHint().toString());
					}
					if(mCostEdit.getText().toString().length()==0)
					{
						mCostEdit.setText(mCostEdit.getHint().toString());
					}
					editTask();
				}
			}
		}
	};
	/**
	 * Before closing, deletes the files uploaded in this session from the server on a background
	 * thread, since their records were never saved; without a network the screen closes and the
	 * files stay.
	 */
	private OnClickListener mBackListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(InternetOperations.checkNetWorkState(TaskNewActivity.this))
			{
				new Thread(){
					public void run() {
						for(int i = 0;i<malladdFuJianItems.size();i++)
						{
							deleteAttachmentOnly(malladdFuJianItems.get(i));
						}
			}
	}.start();
			}
			finish();
		
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_task_newex);
		mActionBar = getActionBar();
		mDutyPartner = null;
		// The intent's isroot flag defaults to true, so an intent without it makes a root task and
		// the parent fields stay empty.
		if(!(getIntent().getBooleanExtra("isroot",true)))
		{
			mPaerentTaskid = getIntent().getStringExtra("taskid");
			mPaerentPaerentTaskid = getIntent().getStringExtra("ptaskid");
			mPaerentProgress = getIntent().getIntExtra("progress", 0);
		}
		else
		{
			mPaerentTaskid = "";
		}
		if(getIntent().getBooleanExtra("isedit",false))
		{
			isEdit = true;
			// In edit mode the task and its attachments come from the intent; the local list is
			// copied into the field of the same name.
			mTaskItem = new TaskItem((SampleTaskItem) getIntent().getSerializableExtra("taskitem"));
			ArrayList<FuJianItem> mFuJianItems  = (ArrayList<FuJianItem>) getIntent().getSerializableExtra("taskfujian");
			this.mFuJianItems.addAll(mFuJianItems);
		}
		else
		{
			isEdit = false;
			// Only new tasks get a generated id; an edited task keeps its own id from mTaskItem.
			guid = AppUtils.getguid();
		}

		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_task_new);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true); 
		// The layout is made long clickable and given this activity as touch listener; the
		// gestures themselves are fed to the detector from dispatchTouchEvent.
		mGestureDetector = new GestureDetector(this);
		AppUtils.setDefaultActionBar(this,mActionBar);
		if(isEdit==false)
		{
			AppUtils.setTitle(mActionBar, "新建任务");
		}
		else
		{
			AppUtils.setTitle(mActionBar, "编辑任务");
		}

		AppUtils.setBackListenr(mActionBar,mBackListener);
		AppUtils.setRightBtnText(mActionBar,mFinishListener,"  完成  ");

		// One loading dialog is shared by all requests; each result branch in the handler hides
		// it.
		waitDialog =  AppUtils.createLoadingDialog(this);

		// Views must be found before listeners are registered and before initData fills them.
		initView();
		registerCallback();
		if(isEdit)
			initData();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	    
		JPushInterface.onPause(this);
	}
	/**
	 * Looks up the form fields and adds the attachment adder row, which stays the last child of
	 * the attachment container.
	 */
	private void initView()
	{
		mTitleEdit = (EditText) findViewById(R.id.tasktitle_edit);
		mDutypersonText = (TextView) findViewById(R.id.dutyperson_edit);
		mWorkTimeEdit = (EditText) findViewById(R.id.worktime_edit);
		mBeginText = (TextView) findViewById(R.id.begin_edit);
		mEndText = (TextView) findViewById(R.id.end_edit);
		mCostEdit = (EditText) findViewById(R.id.cast_edit);
		mContentEdit = (EditText) findViewById(R.id.describe_edit);
		mAttachmentContent = (MyLinearLayout) findViewById(R.id.attactment_content);
		initAddTextView();
	}
	/**
	 * This row must be added first: addAttachmentView inserts each attachment just before the last
	 * child, so the add button stays at the end.
	 */
	private void initAddTextView()
	{
		LayoutInflater mLinter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View mView = mLinter.inflate(R.layout.task_fujian_item_add_up, null);
		ImageView mTextView = (ImageView) mView.findViewById(R.id.add_title);
		mTextView.setOnClickListener(mAddAttachementListener);
		mAttachmentContent.addView(mView);
	}
	private void registerCallback()
	{  
		mDutypersonText.setOnClickListener(mDutypersonTextListener);
		TextView mtemp = (TextView) findViewById(R.id.begin_edit);
		mtemp.setOnClickListener(mStartTextListener);
		TextView mtemp1 = (TextView) findViewById(R.id.end_edit);
		mtemp1.setOnClickListener(mEndTextListener);
		mWorkTimeEdit.setOnFocusChangeListener(mOnAtimeFocusChangeListener);
		mCostEdit.setOnFocusChangeListener(mOnAcostFocusChangeListener);
	}
	/**
	 * Fills the form from the task being edited and shows its existing attachments.
	 */
	private void initData()
	{
		mDutyPartner =  new Partner(mTaskItem.getmHolderUserName(),"",mTaskItem.getmHolderRUserName(),mTaskItem.getmHolder(),true);
		oldholdrecord  = mTaskItem.getmHolder();
		mTitleEdit.setText(mTaskItem.getmName());
		// Falls back to the partner id when there is no real name, the same rule onResume uses.
		if(mDutyPartner.getRealName().length()==0)
			mDutypersonText.setText(mDutyPartner.getId());
		else 
			mDutypersonText.setText(mDutyPartner.getRealName());
		mWorkTimeEdit.setText(String.format("%d", Integer.valueOf(mTaskItem.getmPlanWorkingDays())));
		mBeginText.setText(mTaskItem.getmPlanStartTime());
		mEndText.setText(mTaskItem.getmPlanFinishTime());
		mCostEdit.setText(String.format("%.2f", Float.valueOf(mTaskItem.getmPlanCost())));
		mContentEdit.setText(mTaskItem.getmDescription());
		if(mTaskItem.isPublic())
			allSee = true;
		else allSee = false;
		// Existing attachments are marked uploaded, so the finish check does not block on them and
		// no progress bar is shown.
		for(int i = 0;i<mFuJianItems.size();i++)
		{
			mFuJianItems.get(i).setIsupload(true);
			addAttachmentView(mFuJianItems.get(i));
		}
	}
	/**
	 * Opens the responsible person picker; the choice is read back from mDutyPartner in onResume.
	 */
	private void startDuaySelect()
	{
		Intent mIntent = new Intent();
		mIntent.setClass(TaskNewActivity.this,DutyListActivity.class);
		startActivity(mIntent);
	}
	/**
	 * Opens the file picker; picked files are read back from mAddFuJianItems in onResume.
	 */
	private void startAdd()
	{
		Intent mIntent = new Intent();
		mIntent.setClass(TaskNewActivity.this,TaskAllFileActivity.class);
		startActivity(mIntent);
	}

	/**
	 * Shows a date picker starting at the current date and time and writes the picked date as
	 * year-month-day.
	 */
	private void showBeginTimeDialog() {
		Calendar c = Calendar.getInstance();
		new DoubleDatePickerDialog(TaskNewActivity.this, "开始时间", 0, 
				new OnDateSetListener() {
					public void onDateSet(DatePicker startDatePicker,
							int startYear, int startMonthOfYear, int startDayOfMonth, int hour, int mimiute) {

						// The picker's month is zero based, so month 0 is shown as "01".
						String textString = String.format("%04d-%02d-%02d", startYear,startMonthOfYear + 1, startDayOfMonth );
						mBeginText.setText(textString);
					}

				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),true,true).show();

	}
	/**
	 * Same as the start dialog, but fills the planned finish date.
	 */
	private void showEndTimeDialog() {
		Calendar c = Calendar.getInstance();

		new DoubleDatePickerDialog(TaskNewActivity.this, "完成时间", 0, 
				new OnDateSetListener() {
					public void onDateSet(DatePicker startDatePicker,
							int startYear, int startMonthOfYear, int startDayOfMonth, int hour, int mimiute) {

						String textString = String.format("%04d-%02d-%02d", startYear,startMonthOfYear + 1, startDayOfMonth);
						mEndText.setText(textString);
					}

				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),true,true).show();

	}
	/**
	 * Sends the create request on a background thread; the loading dialog stays up until the
	 * handler receives the result.
	 */
	private void newtask()
	{
		if(InternetOperations.checkNetWorkState(TaskNewActivity.this))
		{
			waitDialog.show();
			new Thread(){
				public void run() {
					Calendar c = Calendar.getInstance();
					// Creation time stamp as year-month-day hour:minute, with the zero based month
					// raised by one.
					String cdete = String.format("%04d-%02d-%02d %02d:%02d", c.get(Calendar.YEAR),
							c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
					boolean created;
					// The two requests differ only in the parent id: empty for a root task,
					// mPaerentTaskid for a child task.
					if(mPaerentTaskid.length()==0)
					{
						created = NetUtil.getInstance().getNetDataAll(mTaskNewHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().newTask(guid, "",mTitleEdit.getText().toString(),
								mContentEdit.getText().toString(), mBeginText.getText().toString(),mEndText.getText().toString(),
								mWorkTimeEdit.getText().toString(),mCostEdit.getText().toString(),
								AppUtils.usernRecordid, mDutyPartner.getRecordId(),cdete,allSee,0,0)),0);
					}
					else
					{
						created = NetUtil.getInstance().getNetDataAll(mTaskNewHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().newTask(guid, mPaerentTaskid,mTitleEdit.getText().toString(),
								mContentEdit.getText().toString(), mBeginText.getText().toString(),mEndText.getText().toString(),
								mWorkTimeEdit.getText().toString(),mCostEdit.getText().toString(),
								AppUtils.usernRecordid, mDutyPartner.getRecordId(),cdete,allSee,0,0)),0);
					}
					// A refused or failed request keeps the form and its attachments.
					if(!created)
					{
						mTaskNewHandler.sendEmptyMessage(EVENT_NEW_TASK_FAIL);
						return;
					}
					// Attachment records are saved only after the task exists, and removals are
					// applied after that; both use the task id shared through guid.
					for(int i = 0;i<malladdFuJianItems.size();i++)
					{
						saveAttachment(malladdFuJianItems.get(i));
					}
					for(int i = 0;i<malldeleteFuJianItems.size();i++)
					{
						deleteAttachment(malldeleteFuJianItems.get(i));
					}
					mTaskNewHandler.sendEmptyMessage(EVENT_NEW_TASK_SUCCESS);
				}
				}.start();
		}
		else AppUtils.showMessage(this, "请检查网络连接");
	}
	/**
	 * Sends the edit request, then the attachment changes, on a background thread, and posts
	 * EVENT_EDIT_TASK_SUCCESS when they are done.
	 */
	private void editTask()
	{
		if(InternetOperations.checkNetWorkState(TaskNewActivity.this))
		{
			waitDialog.show();
			// Compared on the UI thread before the request, so the handler can later tell whether
			// the holder changed.
			if(!mTaskItem.getmHolder().equals(mDutyPartner.getRecordId()))
				dutychange = true;
			new Thread(){
				public void run() {
					if(!NetUtil.getInstance().getNetDataAll(mTaskNewHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().editTask(mTaskItem.getmId(),mTitleEdit.getText().toString(),
							mContentEdit.getText().toString(), mBeginText.getText().toString(),mEndText.getText().toString(),
							mWorkTimeEdit.getText().toString(),mCostEdit.getText().toString(),
							mDutyPartner.getRecordId(),allSee)),EVENT_EDIT_TASK_SUCCESS1))
					{
						// A failed edit posts 5003, which the handler reports as a failed
						// operation, and attachment changes are skipped.
						mTaskNewHandler.sendEmptyMessage(5003);
						return;
					}
					for(int i = 0;i<malladdFuJianItems.size();i++)
					{
						saveAttachment(malladdFuJianItems.get(i));
					}
					for(int i = 0;i<malldeleteFuJianItems.size();i++)
					{
						deleteAttachment(malldeleteFuJianItems.get(i));
					}
					mTaskNewHandler.sendEmptyMessage(EVENT_EDIT_TASK_SUCCESS);
				}
				}.start();
		}
		else AppUtils.showMessage(this, "请检查网络连接");
	}
	/**
	 * For a child task, asks the server for the parent's new progress; the result comes back as
	 * EVENT_UPDATA_TASK_PROGRESS and continues in upDataTaskProgress.
	 */
	private void getupDataTaskProgress()
	{
		if(mPaerentTaskid.length()!=0)
		{		
			NetUtil.getInstance().getNetData(mTaskNewHandler,TaskNewActivity.this,
					NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().setParentProgress(mPaerentTaskid)),
					EVENT_UPDATA_TASK_PROGRESS,waitDialog);
		}
	}
	/**
	 * Sends the parent's new progress, with the grandparent id and the old progress from the
	 * intent, and a time stamp; the result comes back as EVENT_UPDATA_TASK_PROGRESS_FINISH.
	 */
	private void upDataTaskProgress(int newvalue)
	{
		if(mPaerentTaskid.length()!=0)
		{
			Calendar c = Calendar.getInstance();
			String cdete = String.format("%04d-%02d-%02d %02d:%02d", c.get(Calendar.YEAR),
					c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
			if(mTaskItem!=null)
				mTaskItem.setmProgress(newvalue);
			NetUtil.getInstance().getNetData(mTaskNewHandler,TaskNewActivity.this,
					NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().updatataskprogress(mPaerentTaskid,mPaerentPaerentTaskid,mPaerentProgress,newvalue,"","",cdete)),
					EVENT_UPDATA_TASK_PROGRESS_FINISH,waitDialog);
		}
	}
	/**
	 * Reads NewProgress from the first element of the Data array; if parsing fails it returns 0,
	 * so the parent would be set to 0.
	 */
	private int getprogress(JSONObject jObject)
	{
		int progress = 0;
		try {
			JSONArray jArray  = jObject.getJSONArray("Data");
			JSONObject item = (JSONObject) jArray.get(0);
			progress = item.getInt("NewProgress");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return progress;
	}
	/**
	 * Starts the next upload only when none is running, picking the first attachment not yet
	 * uploaded; the handler calls it again after each success or failure, so the list is uploaded
	 * in order, one file at a time.
	 */
	private void uploadattachment()
	{
		if(mFujianUploader==null)
		{
			for(int i = 0;i<mFuJianItems.size();i++)
			{
				FuJianItem mFuJianItem = mFuJianItems.get(i);
				if(!mFuJianItem.isIsupload())
				{
					mFuJianItem.getmProgressBar().setVisibility(View.VISIBLE);
					mFujianUploader = new TaskFujianUploader(TaskNewActivity.this,mTaskNewHandler,mFuJianItems.get(i));
					mFujianUploader.doUpload();
					return;
				}
			}
		}
	}
	/**
	 * Builds a row for one attachment and stores the row's progress bar in the item so upload
	 * messages can update it.
	 */
	private void addAttachmentView(FuJianItem mAFuJianItem)
	{
		LayoutInflater mLinter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View mView = mLinter.inflate(R.layout.task_fujian_item_up, null);
		mAFuJianItem.setmProgressBar((ProgressBar) mView.findViewById(R.id.task_fujian_progress));
		// The bar counts in thousandths, matching the progress the handler works out.
		mAFuJianItem.getmProgressBar().setMax(1000);
		mAFuJianItem.getmProgressBar().setProgress(0);
		if(!mAFuJianItem.isIsupload())
			mAFuJianItem.getmProgressBar().setVisibility(View.VISIBLE);
		ImageView micon = (ImageView) mView.findViewById(R.id.fujian_img_big);
		AppUtils.setfileimg(micon, mAFuJianItem.getmName());
		RelativeLayout mRelativeLayout = (RelativeLayout) mView.findViewById(R.id.file_item_layer);
		mRelativeLayout.setTag(mAFuJianItem);
		mRelativeLayout.setOnClickListener(mAttachementListener);
		TextView mTextView = (TextView) mView.findViewById(R.id.fujian_title);
		mTextView.setText(mAFuJianItem.getmName());
		// Inserting at childCount - 1 places the row before the add button; with the button as the
		// only child the row goes to index 0.
		mAttachmentContent.addView(mView,mAttachmentContent.getChildCount()-1);
	}
	/**
	 * Removes the first attachment with the same guid, from the list and the view at the same
	 * index, which holds because rows are added in list order before the add button.
	 */
	private void deleteAttachmentView(FuJianItem mAFuJianItem)
	{
		for(int i = 0;i<mFuJianItems.size();i++)
		{
			FuJianItem mFuJianItem = mFuJianItems.get(i);
			if(mFuJianItem.getmGuid().equals(mAFuJianItem.getmGuid()))
			{
				mFuJianItems.remove(i);
				mAttachmentContent.removeViewAt(i);
				i--;
				break;
			}
		}
	}


	/**
	 * Saves one attachment record under the task id: the edited task's id, or guid for a new task;
	 * the date is sent with slashes turned into dashes and also as stored.
	 */
	private void saveAttachment(FuJianItem mAFuJianItem)
	{
		// Dates stored in onResume use slashes, e.g. "yyyy/MM/dd" becomes "yyyy-MM-dd" here.
		String dete = mAFuJianItem.getmDete().replaceAll("/", "-");
		if(isEdit)
				NetUtil.getInstance().getNetDataAll(mTaskNewHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().addAttachment(mTaskItem.getmId(),mAFuJianItem.getmName(),
						dete,(int)mAFuJianItem.getmSize(),mAFuJianItem.getmGuid(),mAFuJianItem.getmDete())),0);
		else 
				NetUtil.getInstance().getNetDataAll(mTaskNewHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().addAttachment(guid,mAFuJianItem.getmName(),
						dete,(int)mAFuJianItem.getmSize(),mAFuJianItem.getmGuid(),mAFuJianItem.getmDete())),0);
	}
	/**
	 * Deletes an attachment fully: first the stored file through the delete page, then its record
	 * by guid.
	 */
	private void deleteAttachment(FuJianItem mAFuJianItem)
	  {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(); 
			// The file name is the source path joined with a freshly generated id by "@",
			// encrypted, stripped of whitespace and URL encoded as the FileName parameter.
			String name = mAFuJianItem.getSourcePath()+"@"+AppUtils.getguid();
			try {
				nvps.add(new BasicNameValuePair("FileName", replaceBlank(Encryption.encrypt(name))));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = InternetOperations.getInstance().createURLString(EVENT_DELETE_UP_FILE,URLEncodedUtils.format(nvps, HTTP.UTF_8));
			NetUtil.getInstance().getNetDataAll(mTaskNewHandler,url, EVENT_DELETE_FILE_UPLOAD_SUCCESS);
			NetUtil.getInstance().getNetDataAll(mTaskNewHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().deleteAttachment(mAFuJianItem.getmGuid())), EVENT_DELETE_UPLOAD_SUCCESS);
	  }
	/**
	 * Deletes only the stored file and not a record, for uploads whose records were never saved.
	 */
	private void deleteAttachmentOnly(FuJianItem mAFuJianItem)
	  {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(); 
			String name = mAFuJianItem.getSourcePath()+"@"+AppUtils.getguid();
			try {
				nvps.add(new BasicNameValuePair("FileName", replaceBlank(Encryption.encrypt(name))));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = InternetOperations.getInstance().createURLString(EVENT_DELETE_UP_FILE,URLEncodedUtils.format(nvps, HTTP.UTF_8));
			NetUtil.getInstance().getNetDataAll(mTaskNewHandler,url, EVENT_DELETE_FILE_UPLOAD_SUCCESS);
	  }
	/**
	 * Notifies the responsible person of the new task with code 4001, using the new task's guid
	 * and title.
	 */
	private void sendNewtask() {
		if (InternetOperations.checkNetWorkState(TaskNewActivity.this)) {
			new Thread() {
				@Override
				public void run() {
					NetUtil.getInstance().getNetDataAll(mTaskNewHandler,
							NetUtil.getInstance().setMsgNetNvs(
									NetUtil.getInstance().genTaskMsgItems(4001,
											mDutyPartner.getRecordId(),
											guid, mTitleEdit.getText().toString())),0);
				}
			}.start();
		}
	}
	/**
	 * Same code 4001 notification for an edited task whose holder changed, sent to the new holder
	 * with the task's own id.
	 */
	private void sendNewtaskEdit() {
		if (InternetOperations.checkNetWorkState(TaskNewActivity.this)) {
			new Thread() {
				@Override
				public void run() {
					NetUtil.getInstance().getNetDataAll(mTaskNewHandler,
							NetUtil.getInstance().setMsgNetNvs(
									NetUtil.getInstance().genTaskMsgItems(4001,
											mDutyPartner.getRecordId(),
											mTaskItem.getmId(), mTitleEdit.getText().toString())),0);
				}
			}.start();
		}
	}
	
	/**
	 * Sends code 4004 to the previous holder recorded in oldholdrecord, with the task's id and
	 * stored name.
	 */
	private void sendDeletetask() {
		if (InternetOperations.checkNetWorkState(TaskNewActivity.this)) {
			new Thread() {
				@Override
				public void run() {
					NetUtil.getInstance().getNetDataAll(mTaskNewHandler,
							NetUtil.getInstance().setMsgNetNvs(
									NetUtil.getInstance().genTaskMsgItems(4004,
											oldholdrecord,
											mTaskItem.getmId(), mTaskItem.getmName())),0);
				}
			}.start();
		}
	}
	/**
	 * Unregisters the receiver only if onResume registered it, and dismisses the loading dialog.
	 */
	public void onDestroy() {
		super.onDestroy();
		AppUtils.removeActivity(this);
		if(isRegister == true)
		{
			isRegister =false;
			unregisterReceiver(mMsgReceiver);
		}
		waitDialog.dismiss();
	}
	public void onResume()
	{
		if(isRegister == false)
		{
			isRegister=true;
			IntentFilter mFilter = new IntentFilter();
			AppUtils.setupFilter(mFilter);
			registerReceiver(mMsgReceiver, mFilter);
		}
		// Refreshes the responsible person label, which may have been set by the picker while this
		// screen was paused.
		if(mDutyPartner!=null)
		{
			if(mDutyPartner.getRealName().length()==0)
				mDutypersonText.setText(mDutyPartner.getId());
			else
				mDutypersonText.setText(mDutyPartner.getRealName());
		}
		// Merges newly picked files: a file whose path is already on the form is skipped, and each
		// new one gets today's date, a fresh guid and a server source path.
		if(mAddFuJianItems.size()>0)
		{
			Calendar c = Calendar.getInstance();
			String cdete = String.format("%04d/%02d/%02d",c.get(Calendar.YEAR),
					c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH));
			for(int i = 0;i<mAddFuJianItems.size();i++)
			{
				FuJianItem mAFuJianItem = mAddFuJianItems.get(i);
				boolean has = false;
				for(int j = 0;j<mFuJianItems.size();j++)
				{
					FuJianItem mFuJianItem = mFuJianItems.get(j);
					if(mFuJianItem.getmFuJianPath().equals(mAFuJianItem.getmFuJianPath()))
					{
						has = true;
					}
				}
				if(has == false)
				{
					mAFuJianItem.setmDete(cdete);
					mAFuJianItem.setmGuid(AppUtils.getguid());
					// For example a file with guid G picked today is stored as "Attachment/<today
					// as yyyy/MM/dd>/G.iAttachment".
					mAFuJianItem.setSourcePath("Attachment/"+cdete+"/"+mAFuJianItem.getmGuid()+".iAttachment");
					mFuJianItems.add(mAFuJianItem);
					addAttachmentView(mAFuJianItem);
				}
			}
			// Posting the upload message starts uploadattachment, which does nothing if an upload
			// is already running.
			if(mFuJianItems.size()>0)
			mTaskNewHandler.sendEmptyMessage(EVENT_UPLOAD_FUJIAN);
			// The static list is cleared so the same picks are not merged twice on the next
			// resume.
			mAddFuJianItems.clear();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	    
		JPushInterface.onResume(this);
	}
	/**
	 * Mirrors the back button: removes files uploaded in this session when the network is up, then
	 * closes and consumes the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if(InternetOperations.checkNetWorkState(TaskNewActivity.this))
			{
				new Thread(){
					public void run() {
						for(int i = 0;i<malladdFuJianItems.size();i++)
						{
							deleteAttachmentOnly(malladdFuJianItems.get(i));
						}
			}
	}.start();
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	 /**
	  * Every touch goes through the gesture detector before normal dispatch, so a fling is seen
	  * even when a child view handles the touch.
	  */
	 @Override
	 public boolean dispatchTouchEvent(MotionEvent ev) {
	  mGestureDetector.onTouchEvent(ev);
	  return super.dispatchTouchEvent(ev);
	 }
	 /**
	  * Minimum horizontal distance in pixels for a fling to close the screen; the velocity limit
	  * of 0 accepts any fling with horizontal speed.
	  */
	 private int verticalMinDistance = AppUtils.mRightOutX;
	 private int minVelocity         = 0;
	 @Override
	 public boolean onTouch(View v, MotionEvent event) {
	  return false;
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
	  * Only a rightward fling closes the screen, without the attachment cleanup done by the back
	  * paths; leftward flings are ignored.
	  */
	 @Override
	 public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	   float velocityY) {
	  if (e1.getX() - e2.getX() > verticalMinDistance
	    && Math.abs(velocityX) > minVelocity) {
	   return false;
	  } else if (e2.getX() - e1.getX() > verticalMinDistance
	    && Math.abs(velocityX) > minVelocity) { // 向右滑动时关闭页面
	   // The two checks require the horizontal move to exceed the vertical move in either
	   // direction, e.g. from (100,200) to (400,260) gives 300 against 60 and closes if the
	   // minimum distance is below 300.
	   if(e2.getX() - e1.getX() > e2.getY() - e1.getY())
	    if(e2.getX() - e1.getX() > e1.getY() - e2.getY())
	    {
	     finish();
	     return true;
	    }
	  }
	  return false;
	 }

		/**
		 * Returns the local attachment folder under external storage, or under the app's files
		 * directory if external storage is not mounted, and creates it if missing.
		 */
		private String getTaskFujianPath()
		{
			String dir;
			if (getSDPath()==null) {
				dir = getApplicationContext().getFilesDir()+"/Bribevan/Task/Fujian";
			}
			else dir = getSDPath() + "/Bribevan/Task/Fujian";
			File f = new File(dir);
			if (!f.exists()) {
				f.mkdirs();
			}
			return dir;
		}

		/**
		 * Returns the external storage directory when its state is mounted, otherwise null.
		 */
		public String getSDPath() {
			File sdDir = null;
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				sdDir = Environment.getExternalStorageDirectory();
			}
			if (sdDir != null) {
				return sdDir.toString();
			} else
				return null;
		}
		/**
		 * Removes every whitespace character, e.g. "a b\n" becomes "ab"; null gives an empty
		 * string.
		 */
		public static String replaceBlank(String str) {
			String dest = "";
			if (str != null) {
				 Pattern p = Pattern.compile("\\s*|\t|\r|\n");
				 Matcher m = p.matcher(str);
				    dest = m.replaceAll("");
			}
			return dest;
	}
		/**
		 * Server page for file deletion, passed to createURLString with the encoded query.
		 */
		private static final String EVENT_DELETE_UP_FILE = "App/Delete.html";
		/**
		 * Message codes handled by TaskNewHandler; several are also passed as request codes to
		 * NetUtil and the uploader.
		 */
		public static final int EVENT_SAVE_UPLOAD_SUCCESS = 208;
		public static final int EVENT_UPDATA_TASK_PROGRESS_FINISH = 212;
		public static final int EVENT_DELETE_UPLOAD_SUCCESS = 210;
		public static final int EVENT_DELETE_UPLOAD_FAIL = 211;
		public static final int EVENT_DELETE_FILE_UPLOAD_SUCCESS = 213;
		public static final int EVENT_DELETE_FILE_UPLOAD_FILE = 214;
		public static final int EVENT_DO_BACK = 215;
		public static final int EVENT_NEW_TASK_SUCCESS = 101;
		public static final int EVENT_NEW_TASK_FAIL = 102;
		public static final int EVENT_UPDATA_TASK_PROGRESS = 103;
		public static final int EVENT_EDIT_TASK_SUCCESS = 104;
		public static final int EVENT_EDIT_TASK_SUCCESS1 = 105;
		public static final int EVENT_UPDATE_UPLOAD_FINISH = 204;
		public static final int EVENT_UPDATE_UPLOAD_FAIL = 205;
		public static final int EVENT_UPDATE_UPLOAD_IMF = 206;
		public static final int EVENT_UPLOAD_FUJIAN = 207;
	/**
	 * Holds the activity through a weak reference, so pending messages do not keep a closed screen
	 * in memory; messages that arrive after it is gone are ignored.
	 */
	static class TaskNewHandler extends Handler {
		WeakReference<TaskNewActivity> mActivity;
		TaskNewHandler(TaskNewActivity activity) {
			mActivity = new WeakReference<TaskNewActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			TaskNewActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				case 5003:
					theActivity.waitDialog.hide();
					AppUtils.showMessage(theActivity, "操作失败，请检查网络");
					break;
				// A finished upload is recorded for saving with the task, then
				// EVENT_SAVE_UPLOAD_SUCCESS marks it done and starts the next one.
				case EVENT_UPDATE_UPLOAD_FINISH:
					if(theActivity.mFujianUploader!=null)
					{
						theActivity.malladdFuJianItems.add(theActivity.mFujianUploader.getmUpDocumentItems());
						theActivity.mTaskNewHandler.sendEmptyMessage(EVENT_SAVE_UPLOAD_SUCCESS);
					}
					break;
					// A failed upload is reported, its server file and record are deleted, its row
					// is removed, and the queue moves on to the next attachment.
					case EVENT_UPDATE_UPLOAD_FAIL:
						String msg0 = "上传" +  theActivity.mFujianUploader.getmUpDocumentItems().getmName() +"失败";
						AppUtils.showMessage(theActivity, msg0);
						theActivity.mDeleteFuJianItem = theActivity.mFujianUploader.getmUpDocumentItems();
						theActivity.deleteAttachment(theActivity.mFujianUploader.getmUpDocumentItems());
						theActivity.deleteAttachmentView(theActivity.mDeleteFuJianItem);
						theActivity.mFujianUploader = null;
						theActivity.uploadattachment();
						break;
					// Progress in thousandths: 250 of 1000 bytes gives 250 * 1000 / 1000 = 250;
					// the 1000L keeps the product in long arithmetic, and a zero file size is
					// skipped.
					case EVENT_UPDATE_UPLOAD_IMF:
						if (theActivity.mFujianUploader != null && theActivity.mFujianUploader.getmFileSize() > 0) 
							{
							theActivity.mFujianUploader.getmUpDocumentItems().getmProgressBar()
							.setProgress((int) (theActivity.mFujianUploader.getmFinishsize()
									* 1000L / (theActivity.mFujianUploader.getmFileSize())));
							}
						break;
					case EVENT_DELETE_UPLOAD_SUCCESS:
						theActivity.waitDialog.hide();
						theActivity.deleteAttachmentView(theActivity.mDeleteFuJianItem);
						break;
					case EVENT_DELETE_UPLOAD_FAIL:
						theActivity.waitDialog.hide();
						AppUtils.showMessage(theActivity, "删除失败，请检查网络");
						break;
					case EVENT_UPLOAD_FUJIAN:
						theActivity.uploadattachment();
						break;
					// Marks the current item uploaded and hides its bar; the uploader is cleared
					// before uploadattachment so it can start the next file.
					case EVENT_SAVE_UPLOAD_SUCCESS:
						theActivity.waitDialog.hide();
						if(theActivity.mFujianUploader!=null)
						{
							theActivity.mFujianUploader.getmUpDocumentItems().setIsupload(true);
							theActivity.mFujianUploader.getmUpDocumentItems().getmProgressBar().setVisibility(View.INVISIBLE);
							theActivity.mFujianUploader = null;
							theActivity.uploadattachment();
						}
						break;
				// A child task continues with the parent progress update, which broadcasts and
				// closes later; a root task broadcasts the list refreshes and closes now.
				case EVENT_NEW_TASK_SUCCESS:
						theActivity.sendNewtask();
						if(theActivity.mPaerentTaskid.length()!=0)
							theActivity.getupDataTaskProgress();
						else
						{
							Intent intent = new Intent();
							intent.setAction("task_upadat_list");
							theActivity.sendBroadcast(intent);
							Intent intent1 = new Intent();
							intent1.setAction("task_upadat_main");
							theActivity.sendBroadcast(intent1);
							AppUtils.showMessage(theActivity, "创建任务成功");
							theActivity.waitDialog.hide();
							theActivity.finish();
						}
						break;
					case EVENT_NEW_TASK_FAIL:
						theActivity.waitDialog.hide();
						AppUtils.showMessage(theActivity, "创建任务失败");
						break;
					// Feeds the parsed progress into the update request; the dialog is hidden
					// between the two requests.
					case EVENT_UPDATA_TASK_PROGRESS:
						theActivity.waitDialog.hide();
						theActivity.upDataTaskProgress(theActivity.getprogress((JSONObject) msg.obj));
						break;
					// A new child task broadcasts the list refreshes; in edit mode the task and
					// its attachments are broadcast for the detail view instead.
					case EVENT_UPDATA_TASK_PROGRESS_FINISH:
						theActivity.waitDialog.hide();
						if (theActivity.isEdit==false) {
							Intent intent = new Intent();
							intent.setAction("task_upadat_list");
							theActivity.sendBroadcast(intent);
							Intent intent1 = new Intent();
							intent1.setAction("task_upadat_main");
							theActivity.sendBroadcast(intent1);
							
							AppUtils.showMessage(theActivity, "创建任务成功");
						}
						else
						{
							theActivity.waitDialog.hide();
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							SampleTaskItem mSampleTaskItem = new SampleTaskItem(theActivity.mTaskItem);
							bundle.putSerializable("taskitem",mSampleTaskItem);
							intent.putExtras(bundle);
							intent.setAction("task_upadat_detial");
							if(theActivity.mFuJianItems.size()>0)
	    					{
	    						for(int i = 0;i<theActivity.mFuJianItems.size();i++)
	    						{
	    							// Each item's view reference is cleared and its local save
	    							// path and name, guid plus file name, are set before the list
	    							// is put in the bundle.
	    							theActivity.mFuJianItems.get(i).setmProgressBar(null);
	    							theActivity.mFuJianItems.get(i).setmFuJianPath(theActivity.getTaskFujianPath());
	    							theActivity.mFuJianItems.get(i).setmSaveName(theActivity.mFuJianItems.get(i).getmGuid() + theActivity.mFuJianItems.get(i).getmName());
	    						}
	    						Bundle bundle1 = new Bundle();
	    						bundle1.putSerializable("fujianItems",theActivity.mFuJianItems);
	    						intent.putExtras(bundle1);
	    					}
	    					theActivity.sendBroadcast(intent);
						}
						theActivity.finish();
						break;
					// Broadcasts the list refresh, notifies the new and old holders if the holder
					// changed, copies the form values into mTaskItem, then broadcasts it for the
					// detail view.
					case EVENT_EDIT_TASK_SUCCESS:
						theActivity.waitDialog.hide();
						Intent intent = new Intent();
						intent.setAction("task_upadat_list");
						theActivity.sendBroadcast(intent);
						
						if(theActivity.dutychange)
						{
							theActivity.sendNewtaskEdit();
							theActivity.sendDeletetask();
						}
						if(theActivity.mTaskItem!=null)
						{
							// mTaskItem now matches what was sent, so the SampleTaskItem built
							// from it below carries the edited values.
							theActivity.mTaskItem.setmHolder(mDutyPartner.getRecordId());
							theActivity.mTaskItem.setmName(theActivity.mTitleEdit.getText().toString());
							theActivity.mTaskItem.setmDescription(theActivity.mContentEdit.getText().toString());
							theActivity.mTaskItem.setmPlanCost(theActivity.mCostEdit.getText().toString());
							theActivity.mTaskItem.setmPlanWorkingDays(theActivity.mWorkTimeEdit.getText().toString());
							theActivity.mTaskItem.setmPlanStartTime(theActivity.mBeginText.getText().toString());
							theActivity.mTaskItem.setmPlanFinishTime(theActivity.mEndText.getText().toString());
							theActivity.mTaskItem.setmHolderRUserName(mDutyPartner.getRealName());
							theActivity.mTaskItem.setmHolderUserName(mDutyPartner.getId());
						}
						Intent intent1 = new Intent();
						Bundle bundle = new Bundle();
						SampleTaskItem mSampleTaskItem = new SampleTaskItem(theActivity.mTaskItem);
						bundle.putSerializable("taskitem",mSampleTaskItem);
						intent1.putExtras(bundle);
						intent1.setAction("task_upadat_detial");
						if(theActivity.mFuJianItems.size()>0)
						{
							for(int i = 0;i<theActivity.mFuJianItems.size();i++)
							{
								theActivity.mFuJianItems.get(i).setmProgressBar(null);
								theActivity.mFuJianItems.get(i).setmFuJianPath(theActivity.getTaskFujianPath());
								theActivity.mFuJianItems.get(i).setmSaveName(theActivity.mFuJianItems.get(i).getmGuid() + theActivity.mFuJianItems.get(i).getmName());
							}
    						// The hsfujian flag is only set when attachments are sent along.
    						intent1.putExtra("hsfujian", true);
    						Bundle bundle2 = new Bundle();
    						bundle2.putSerializable("fujianItems",theActivity.mFuJianItems);
    						intent1.putExtras(bundle2);
    					}
						theActivity.sendBroadcast(intent1);
						
						
						
						
						theActivity.finish();
						break;
					default:
						break;
					}
				super.handleMessage(msg);
			}
		}
	}
}
