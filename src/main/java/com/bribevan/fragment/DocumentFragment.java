/*
 * Shows the document list of the hosting MainDocumentActivity, which owns the normal and search
 * item lists, the wait dialog and the current folder context (owner type, parent ID, shared flag).
 * User actions either ask that activity to reload the folder, send a keyword search to the server
 * through NetTaskManager, or open a file by starting another activity with an Intent. Network
 * results come back as Messages to DocumentHandler on the UI thread, which parses them, fills the
 * activity's lists and switches the ListView between the two adapters. onCreateView casts
 * getActivity() to MainDocumentActivity, so the fragment must be attached to that activity.
 */
package com.bribevan.fragment;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.activity.CreatFloadActivity;
import com.bribevan.activity.DocumentOperActivity;
import com.bribevan.activity.MainDocumentActivity;
import com.bribevan.adapter.DocumentAdapter;
import com.bribevan.download.DowanloadManager;
import com.bribevan.download.TDownloader;
import com.bribevan.entity.DocumentItem;
import com.bribevan.entity.FuJianItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetListTask;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.widget.PullToRefreshView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the header and the footer pull-to-refresh listener, and both simply reload the
 * current folder.
 */
public class DocumentFragment extends FragmentBase implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{

	public final static String HTTP_SEARCH_PATH = "App/Document/Search.html";



	/**
	 * Exposes the handler so other code can post the EVENT_ codes below into this fragment.
	 */
	public DocumentHandler getmHandler() {
		return mHandler;
	}

	public String getLastParentID() {
		return lastParentID;
	}


	public void setLastParentID(String lastParentID) {
		this.lastParentID = lastParentID;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	




	/**
	 * Created with the fragment, but none of the methods shown here register it.
	 */
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Two adapters over the activity's two lists; the one set on mListView decides which list is
	 * visible and which one item clicks read from.
	 */
	private DocumentAdapter mDocumentAdapter;
	private DocumentAdapter mDocumentSearchAdapter;
	private MainDocumentActivity mMainDocumentActivity;
	/**
	 * Created at field initialisation; it holds the fragment only through a WeakReference.
	 */
	private DocumentHandler mHandler = new DocumentHandler(this);


	/**
	 * Defaults to -1; the parent and last-folder fields are read and written only through the
	 * public accessors shown here.
	 */
	private int parentId = -1;
	private String parentName = null;
	private String lastOwnerType = "";
	private String lastParentID = "";
	private String lastOwnerID = "";
	private boolean lastShared = false;


	private EditText mSearchEdit;
	private ListView mListView;
	private ImageView mNew;
	private ImageView mSerach;
	/**
	 * Set by downloadTempFile and cleared by the EVENT_OPENFINISH case once the downloaded file
	 * has been opened.
	 */
	private TDownloader mtempDownloader;

	/**
	 * Message.what codes that DocumentHandler switches on; the network tasks and adapters get
	 * mHandler and report back with these values.
	 */
	public static final int EVENT_UPDATA_DATA = 303;
	public static final int EVENT_DOWNLOAD_START = 304;
	public static final int EVENT_DELETE_DATA = 305;
	public static final int EVENT_OPENFINISH = 306;
	public static final int EVENT_SHOWSEARCH = 307;
	public static final int EVENT_SHOWDATA = 308;
	public static final int EVENT_SHOW_FAIL = 309;
	public static final int EVENT_GET_FILE_FAIL = 310;
	public static final int EVENT_UPDATASEARCH = 311;
	public static final int EVENT_UPDATAPROGRESS = 312;
	public static final int EVENT_SEARCH_DELETE_FAIL = 313;
	public static final int EVENT_INIT_SEARCH_DATA = 314;


	/**
	 * The file entry last clicked. operfile, openfile and opendownloadfile build paths from it
	 * without a null check, so it must be set before any of them runs.
	 */
	private DocumentItem mOpenDocumentItem = null;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView must come first because registerCallback and initData use the views it finds.
		// The adapters need mMainDocumentActivity, so the cast comes before them.
		View mView =inflater.inflate(R.layout.fragment_document, container, false);
		initView(mView);
		mMainDocumentActivity = (MainDocumentActivity) getActivity();
		mDocumentAdapter = new DocumentAdapter(getActivity(),mMainDocumentActivity.getmDocumentItems(),mHandler);
		mDocumentSearchAdapter = new DocumentAdapter(getActivity(),mMainDocumentActivity.getmDocumentSearchItems(),mHandler);
		registerCallback();
		// Chooses the adapter from the activity's search flag, so a recreated view goes back to
		// showing search results if search mode was on.
		initData();
		return mView;
	}



	private void initView(View mView)
	{
		mListView = (ListView)mView.findViewById(com.bribevan.R.id.document_List);
		mNew = (ImageView)mView.findViewById(R.id.item_new);
		mSerach = (ImageView)mView.findViewById(R.id.item_search);
		mSearchEdit = (EditText)mView.findViewById(R.id.item_search_edit);
		mPullToRefreshView = (PullToRefreshView) mView.findViewById(com.bribevan.R.id.mail_pull_refresh_view);
	}

	private void registerCallback()
	{
		mListView.setOnItemClickListener(mOnItemClickListener);
		mNew.setOnClickListener(onNewListener);
		mSerach.setOnClickListener(onSearchListener);
		mSearchEdit.setOnEditorActionListener(mOnEditorActionListener);
		mSearchEdit.setOnClickListener(oneditListener);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mSearchEdit.setOnFocusChangeListener(mOnFocusChangeListener2);
	}

	public void showsearch() {
		// An empty keyword leaves search mode by posting EVENT_SHOWDATA. Otherwise the search runs
		// only when the activity's isIsupload is false, and a message is shown instead when it is
		// true.
		if (mSearchEdit.getText().toString().length()==0) {
			if(mHandler!=null)
				mHandler.sendEmptyMessage(EVENT_SHOWDATA);
		} else {
			if (!((MainDocumentActivity) getActivity()).isIsupload()) {
				onSearch();
			} else {
				AppUtils.showMessage(getActivity(), "请检查网络连接");
			}
		}
	}

	/**
	 * Search-mode delete: sends the delete URLs, then the current search again, in one task, so the
	 * new results arrive (as EVENT_INIT_SEARCH_DATA) only after the deletes.
	 */
	public void showsearch(ArrayList<String> deleteUrls) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("OwnerType", mMainDocumentActivity.getGetOwnerType()));
		nvps.add(new BasicNameValuePair("KeyWord",mSearchEdit.getText().toString()));
		nvps.add(new BasicNameValuePair("CatalogueID", mMainDocumentActivity.getGetParentID()));
		String urlString = InternetOperations.getInstance().createURLString(HTTP_SEARCH_PATH , URLEncodedUtils.format(nvps, HTTP.UTF_8));
		// Appends to the caller's list, so the search URL is also the last entry of deleteUrls as
		// well as being passed on its own.
		deleteUrls.add(urlString);
		NetTaskManager.getInstance().addDownloadTask(new NetListTask(deleteUrls, urlString, mHandler, getActivity(), EVENT_INIT_SEARCH_DATA));
	}

	private void newDocument() {
		// Creation is refused when there is no owner type, or when the owner type is "(User)" and
		// the folder is shared. For example, an empty owner type or ("(User)", shared=true) shows
		// the refusal message, while ("(User)", shared=false) opens CreatFloadActivity.
		if(mMainDocumentActivity.getGetOwnerType().length()==0||(mMainDocumentActivity.getGetOwnerType().equals("(User)")&&mMainDocumentActivity.isGetShared()))
		{
			AppUtils.showMessage(getActivity(), "此处不可新建文件夹");
		}
		else
		{
			Intent mIntent = new Intent();
			// Passes the current folder context so the create screen knows where the new folder
			// belongs.
			mIntent.putExtra("OwnerType",mMainDocumentActivity.getGetOwnerType());
			mIntent.putExtra("ParentID",mMainDocumentActivity.getGetParentID());
			mIntent.putExtra("getOwnerID",mMainDocumentActivity.getGetOwnerID());
			mIntent.setClass(getActivity(), CreatFloadActivity.class);
			startActivity(mIntent);
			mMainDocumentActivity.unregister();
		}

	}

	private View.OnFocusChangeListener mOnFocusChangeListener2 = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// The same message code goes to the activity's handler on edit-box focus, edit-box
				// click, the new button and, in edit mode, the search button.
				mMainDocumentActivity.getmHandler().sendEmptyMessage(407);
			}
		}
	};

	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener(){
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			// Only the IME search action is handled, using the same rules as showsearch().
			if (actionId==EditorInfo.IME_ACTION_SEARCH)
			{
				if (mSearchEdit.getText().toString().length() == 0) {
					if (mHandler != null)
						mHandler.sendEmptyMessage(EVENT_SHOWDATA);
				} else {
					if (!((MainDocumentActivity) getActivity()).isIsupload()) {
						onSearch();
					} else {
						AppUtils.showMessage(getActivity(), "请检查网络连接");
					}
				}
			}
			// Returns true for every action id, so the editor action is consumed even when it is
			// not a search.
			return true;
		}
	};

	private View.OnClickListener oneditListener = new View.OnClickListener(){
		public void onClick(View v) {
			mMainDocumentActivity.getmHandler().sendEmptyMessage(407);
		}
	};

	private View.OnClickListener onNewListener = new View.OnClickListener(){
		public void onClick(View v) {
			mMainDocumentActivity.getmHandler().sendEmptyMessage(407);
			newDocument();
		}
	};

	private View.OnClickListener onSearchListener = new View.OnClickListener(){
		public void onClick(View v) {
			if (mSearchEdit.getText().toString().length() == 0) {
				if (mHandler != null)
					mHandler.sendEmptyMessage(EVENT_SHOWDATA);
			} else {
				if (!((MainDocumentActivity) getActivity()).isIsupload()) {
					// Runs the same search either way; edit mode only adds the message to the
					// activity's handler first.
					if (MainDocumentActivity.edit) {
						mMainDocumentActivity.getmHandler().sendEmptyMessage(407);
						onSearch();
					} else
					onSearch();
				} else {
					AppUtils.showMessage(getActivity(), "请检查网络连接");
				}
			}
		}
	};
	
	
	private void onSearch()
	{
		// With no network nothing is queued and the wait dialog is not shown, so there is nothing
		// to hide later.
		if(InternetOperations.checkNetWorkState(getActivity()))
		{
			mMainDocumentActivity.getWaitDialog().show();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("OwnerType", mMainDocumentActivity.getGetOwnerType()));
			nvps.add(new BasicNameValuePair("KeyWord",mSearchEdit.getText().toString()));
			nvps.add(new BasicNameValuePair("CatalogueID", mMainDocumentActivity.getGetParentID()));
			// The query is URL-encoded as UTF-8. For example, OwnerType "(User)", KeyWord "a b"
			// and CatalogueID "5" become OwnerType=%28User%29&KeyWord=a+b&CatalogueID=5 after the
			// search path.
			String urlString = InternetOperations.getInstance().createURLString(HTTP_SEARCH_PATH , URLEncodedUtils.format(nvps, HTTP.UTF_8));
			// Tagged with EVENT_INIT_SEARCH_DATA, the DocumentHandler case that pulls the "Files"
			// array out of the search result.
			NetTask mNetTask=new NetTask(urlString, mHandler, getActivity(), EVENT_INIT_SEARCH_DATA);
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		}
		else
		{
			AppUtils.showMessage(getActivity(), "请检查网络连接");
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads the current folder, for example on return from CreatFloadActivity
		// or DocumentOperActivity.
		reflashlist();
	}

	public void reflashlist() {
		Log.d("document", "SSSSSSSSSSSSS");
		// In search mode a refresh does nothing, so pulling to refresh never replaces the search
		// results.
		if(!mMainDocumentActivity.isShowsearch()) {
			if (InternetOperations.checkNetWorkState(getActivity())) {
				Log.d("document", "WWWWWWWWWWW");
				// The dialog is shown before the load request; the hide calls are in the activity
				// and in the handler cases.
				mMainDocumentActivity.getWaitDialog().show();
				((MainDocumentActivity) getActivity()).getNetDocument();
			} else {
				AppUtils.showMessage(getActivity(), "请检查网络连接");
			}
		}
	}

	private void initData()
	{
		if(mMainDocumentActivity.isShowsearch())
		{
			mListView.setAdapter(mDocumentSearchAdapter);
		}
		else {
			mListView.setAdapter(mDocumentAdapter);
		}
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DocumentItem mDocumentItem;
			if(!mMainDocumentActivity.isShowsearch())
			{
				 // The position has to be read from the adapter currently set on the list, which
				 // follows the activity's search flag.
				 mDocumentItem = mDocumentAdapter.getItem(position);
			}
			else {
				 mDocumentItem = mDocumentSearchAdapter.getItem(position);
			}

			// In edit mode a click does nothing here.
			if(MainDocumentActivity.edit)
			{
			}
			else {
				// types 200 and 203 are folder entries; any other type is a file
				if (mDocumentItem.getmType() == 200 || mDocumentItem.getmType() == 203) {
					if (mDocumentItem.getmType() == 200) {
						// Folder entries of type 200 open only when the activity's isIsupload is
						// false and there is a network. The activity is given the item as its new
						// folder and then reloads, and type 203 entries do nothing.
						if (!((MainDocumentActivity) getActivity()).isIsupload()) {
							if (InternetOperations.checkNetWorkState(getActivity())) {
								mMainDocumentActivity.getWaitDialog().show();
								((MainDocumentActivity) getActivity()).setgetdata(mDocumentItem);
								((MainDocumentActivity) getActivity()).getNetDocument();
							} else {
								AppUtils.showMessage(getActivity(), "请检查网络连接");
							}
						}
					}
				} else {
					// Must be assigned before operfile, which builds its paths from
					// mOpenDocumentItem rather than from its parameter.
					mOpenDocumentItem = mDocumentItem;
					operfile(mDocumentItem);
				}
			}
		}
	};
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. For example, base
	 * "/sdcard/dl" with path "/sdcard/dl/../x" becomes "/sdcard/x" and is rejected. A separator is
	 * appended to the base so that "/sdcard/dl2/a" does not match "/sdcard/dl". An IOException
	 * counts as outside.
	 */
	private static boolean isInsideDirectory(String base, String path)
	{
		try {
			String basePath = new File(base).getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void operfile(DocumentItem mDocumentItem)
	{
		// Both target paths have to stay inside their base directories. A name such as "../../x"
		// fails either check and ends the attempt with EVENT_GET_FILE_FAIL before any directory is
		// created.
		if (!isInsideDirectory(DowanloadManager.getInstance().getDirectory(), DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getRecordID()+"/"+mOpenDocumentItem.getmName())
				|| !isInsideDirectory(DowanloadManager.getInstance().getTDirectory(), DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName())) {
			mHandler.sendEmptyMessage(EVENT_GET_FILE_FAIL);
			return;
		}
		FuJianItem mFuJianItem = new FuJianItem(mDocumentItem.getmName(),0L,mDocumentItem.getRecordID(),DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getRecordID()+"/"+mOpenDocumentItem.getmName(),0,true,true);
		File mfile = new File(DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getRecordID());
		// mkdir creates only the RecordID level, so the download directory itself must already
		// exist.
		if(!mfile.exists())
			mfile.mkdir();
		// Long.valueOf throws NumberFormatException when the item's size string is not a decimal
		// number.
		mFuJianItem.setmSize(Long.valueOf(mDocumentItem.getmSize()));
		mFuJianItem.setmFuJianPath2(DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName());
		// RecordID and name are joined with no separator, so RecordID "17" and name "a.pdf" give
		// the save name "17a.pdf".
		mFuJianItem.setmSaveName(""+mOpenDocumentItem.getRecordID()+mOpenDocumentItem.getmName());
		Intent mIntent = new Intent();
		mIntent.setClass(getActivity(), DocumentOperActivity.class);
		mIntent.putExtra("url",mDocumentItem.getmUrl());
		Bundle bundle = new Bundle();
		bundle.putSerializable("fuJianItem", mFuJianItem);
		mIntent.putExtras(bundle);
		startActivity(mIntent);
	}
	
	private void downloadTempFile()
	{
		if(InternetOperations.checkNetWorkState(getActivity()))
		{
			mMainDocumentActivity.getWaitDialog().show();
			if(mOpenDocumentItem!=null)
			{
				if (!isInsideDirectory(DowanloadManager.getInstance().getTDirectory(), DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName())) {
					mHandler.sendEmptyMessage(EVENT_GET_FILE_FAIL);
					return;
				}
				// The temporary copy goes directly into the temp directory under the file name,
				// without a RecordID subfolder.
				mtempDownloader = new TDownloader(mOpenDocumentItem.getmUrl(), 
						DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName(), 1, getActivity(),mHandler,mOpenDocumentItem.getRecordID());	
					// The size lookup and the download run on a new thread. Results reach the UI
					// only through mHandler, which TDownloader is given.
					new Thread()
					{
						public void run()
						{
							mtempDownloader.getDownloaderInfors();
							 // A reported size of zero or less skips the download and reports
							 // failure, which hides the wait dialog.
							 if (mtempDownloader.getmFileSize()>0)
								mtempDownloader.doDownload();
							 else 
								 mHandler.sendEmptyMessage(EVENT_GET_FILE_FAIL);
						};
					}.start();
			}
		}
		else 
		{
			mMainDocumentActivity.getWaitDialog().hide();
			AppUtils.showMessage(getActivity(), "请检查网络连接");
		}

	}

	private void openfile()
	{
		Intent mopenten = null;
		if (!isInsideDirectory(DowanloadManager.getInstance().getTDirectory(), DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName())) {
			AppUtils.showMessage(getActivity(), "获取文件失败");
			return;
		}
		// AppUtils.getFileType maps the lower-cased name to a code, and each code picks the
		// matching AppUtils intent builder for the temp-directory file.
		switch (AppUtils.getFileType(mOpenDocumentItem.getmName().toLowerCase())) {
		case 305:
			mopenten=AppUtils.getWordFileIntent(new File(DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 301:
			mopenten=AppUtils.getImageFileIntent(new File(DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 310:
			mopenten=AppUtils.getApkFileIntent(new File(DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 308:
			mopenten=AppUtils.getAudioFileIntent(new File(DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 306:
			mopenten=AppUtils.getExcelFileIntent(new File(DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 309:
			mopenten=AppUtils.getHtmlFileIntent(new File(DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 307:
			mopenten=AppUtils.getPdfFileIntent(new File(DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 304:
			mopenten=AppUtils.getPPTFileIntent(new File(DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 302:
			mopenten=AppUtils.getTextFileIntent(new File(DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 303:
			mopenten=AppUtils.getVideoFileIntent(new File(DowanloadManager.getInstance().getTDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		}
		// A code that no case matches leaves the intent null, and the user gets a message saying
		// the file cannot be opened.
		if(mopenten!=null)
			startActivity(mopenten);
		else 
			AppUtils.showMessage(getActivity(), "无法打开此类文件");
	}
	
	
	private void opendownloadfile()
	{
		Intent mopenten = null;
		// Reads from the download directory root under the file name, not from the RecordID
		// subfolder that operfile prepares.
		if (!isInsideDirectory(DowanloadManager.getInstance().getDirectory(), DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getmName())) {
			AppUtils.showMessage(getActivity(), "获取文件失败");
			return;
		}
		switch (AppUtils.getFileType(mOpenDocumentItem.getmName().toLowerCase())) {
		case 305:
			mopenten=AppUtils.getWordFileIntent(new File(DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 301:
			mopenten=AppUtils.getImageFileIntent(new File(DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;	
		case 310:
			mopenten=AppUtils.getApkFileIntent(new File(DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 308:
			mopenten=AppUtils.getAudioFileIntent(new File(DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 306:
			mopenten=AppUtils.getExcelFileIntent(new File(DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 309:
			mopenten=AppUtils.getHtmlFileIntent(new File(DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 307:
			mopenten=AppUtils.getPdfFileIntent(new File(DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 304:
			mopenten=AppUtils.getPPTFileIntent(new File(DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 302:
			mopenten=AppUtils.getTextFileIntent(new File(DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		case 303:
			mopenten=AppUtils.getVideoFileIntent(new File(DowanloadManager.getInstance().getDirectory()+"/"+mOpenDocumentItem.getmName()));
			break;
		}
		if(mopenten!=null)
			startActivity(mopenten);
		else 
			AppUtils.showMessage(getActivity(), "无法打开此类文件");
	}
	
	/**
	 * Processes every result of this fragment on the thread whose Looper it was created on. The
	 * WeakReference keeps pending messages from holding a destroyed fragment.
	 */
	public static class DocumentHandler extends Handler
	{
		WeakReference<DocumentFragment> mActivity;
		
		DocumentHandler(DocumentFragment activity) {
			mActivity = new WeakReference<DocumentFragment>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			DocumentFragment theActivity = mActivity.get();
			if(theActivity==null)
				return;
			// Every message is dropped once the fragment is gone or detached, so the cases below
			// can use the activity without checking it again.
			MainDocumentActivity theMainActivity = (MainDocumentActivity) theActivity.getActivity();
			if(theMainActivity==null)
				return;
			switch (msg.what) {
			case EVENT_UPDATASEARCH:
				if( theMainActivity!= null) {
					theMainActivity.getWaitDialog().hide();
					theActivity.mDocumentSearchAdapter.notifyDataSetChanged();
				}
				break;
			case EVENT_UPDATA_DATA:
					theActivity.mDocumentAdapter.notifyDataSetChanged();
					theActivity.mMainDocumentActivity.setMoreselect();
				break;
			case EVENT_OPENFINISH:
				theMainActivity.getWaitDialog().hide();
				// The temporary downloader's doDelete is called with its URL before the file is
				// opened. Clearing the field afterwards means a later EVENT_OPENFINISH only opens
				// the file.
				if (theActivity.mtempDownloader!=null)
				{
					theActivity.mtempDownloader.doDelete(theActivity.mtempDownloader.getmUrlstr());	
					theActivity.openfile();
					theActivity.mtempDownloader = null;
				}
				else 
				theActivity.openfile();
				break;
			case EVENT_SHOWSEARCH:

				// Search mode is switched on and the old results are cleared before parsing, so
				// only the new results remain afterwards.
				theActivity.mMainDocumentActivity.setShowsearch(true);
				theActivity.mMainDocumentActivity.getmDocumentSearchItems().clear();

					try {
						for (int i = 0; i < ((JSONArray)msg.obj).length(); i++) {
							String mSerialID;
							JSONObject mfile = ((JSONArray)msg.obj).getJSONObject(i);
							// SerialID is optional and defaults to an empty string, but the other
							// fields use getString, which throws when a key is missing.
							if (mfile.has("SerialID"))
							mSerialID = mfile.getString("SerialID");
							else
								mSerialID = "";
							String mOwnerType = theActivity.mMainDocumentActivity.getGetOwnerType();
							// A missing RecordID, FileName, Size or LastWrite ends the loop in the
							// catch. Items already added stay, and the dialog is still hidden and
							// the search list shown.
							String mRecordID = mfile.getString("RecordID");
							String mName = mfile.getString("FileName");
							String size = mfile.getString("Size");
							boolean isShare = theActivity.mMainDocumentActivity.isGetShared();
							String mDete = mfile.getString("LastWrite");
							// Search hits are built with type 202, so a click on one goes down the
							// file path rather than the folder path.
							DocumentItem mDocumentItem = new DocumentItem(202,mSerialID,mName,mRecordID,mOwnerType,isShare);
							mDocumentItem.setmDate(mDete);
							mDocumentItem.setmSize(size);
							List<NameValuePair> nvps2 = new ArrayList<NameValuePair>();
							nvps2.add(new BasicNameValuePair("RecordID", mDocumentItem.getRecordID()));
							// Each hit gets its own download URL carrying only its RecordID.
							mDocumentItem.setmUrl(InternetOperations.getInstance().createURLString("App/Document/Download.html" , URLEncodedUtils.format(nvps2, HTTP.UTF_8)));
							theActivity.mMainDocumentActivity.getmDocumentSearchItems().add(mDocumentItem);
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				((MainDocumentActivity) theActivity.getActivity()).getWaitDialog().hide();
				// The search adapter is set as the list adapter here, after parsing, so the list
				// shows the new results.
				theActivity.mListView.setAdapter(theActivity.mDocumentSearchAdapter);
				((MainDocumentActivity) theActivity.getActivity()).getnowserchcount();

				break;
			case EVENT_SHOWDATA:
				if ((MainDocumentActivity) theActivity.getActivity() != null) {
					// Switches back to the folder list and adapter, used when the keyword is
					// empty.
					theActivity.mMainDocumentActivity.setShowsearch(false);
					theActivity.mListView.setAdapter(theActivity.mDocumentAdapter);
					((MainDocumentActivity) theActivity.getActivity()).getnowdatacount();
				}
				break;
			case EVENT_SHOW_FAIL:
				if ((MainDocumentActivity) theActivity.getActivity() != null) {
					((MainDocumentActivity) theActivity.getActivity()).getWaitDialog().hide();
					AppUtils.showMessage(theActivity.getActivity(), "搜索失败请检查网络");
				}
				break;
			case EVENT_GET_FILE_FAIL:
				if ((MainDocumentActivity) theActivity.getActivity() != null) {
					AppUtils.showMessage(theActivity.getActivity(), "获取文件失败");
					((MainDocumentActivity) theActivity.getActivity()).getWaitDialog().hide();
				}
				break;
			case EVENT_SEARCH_DELETE_FAIL:
				// msg.obj is put into the failure message as a string.
				AppUtils.showMessage(theActivity.getActivity(),"删除"+msg.obj+"失败");
				break;
			case 429:
				if ((MainDocumentActivity) theActivity.getActivity() != null) {
					((MainDocumentActivity) theActivity.getActivity()).getWaitDialog().hide();
					((MainDocumentActivity) theActivity.getActivity()).addData((JSONObject) msg.obj);
					theActivity.mDocumentAdapter.notifyDataSetChanged();
				}
				break;
			// getJSONArray throws when "Files" is absent, which is reported as a search failure. The
			// array is passed on as a separate EVENT_SHOWSEARCH message, so parsing happens in a
			// later handler pass.
			case EVENT_INIT_SEARCH_DATA:
				JSONObject obj = (JSONObject)msg.obj;
				JSONArray file = null;
				try {
					file = obj.getJSONArray("Files");
					if(file!=null)
					{
						if(theActivity.mHandler!=null)
						{
							// A new Message is needed because msg is recycled after this handler
							// returns. The JSON is parsed when the queue reaches EVENT_SHOWSEARCH.
							Message msg2 = new Message();
							msg2.what = EVENT_SHOWSEARCH;
							msg2.obj = file;
							theActivity.mHandler.sendMessage(msg2);
						}
						
					}
					else
					{
						if(theActivity.mHandler!=null)
							theActivity.mHandler.sendEmptyMessage(EVENT_SHOW_FAIL);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					if(theActivity.mHandler!=null)
						theActivity.mHandler.sendEmptyMessage(EVENT_SHOW_FAIL);
				}
				break;
			case 5003:
				{
					if ((MainDocumentActivity) theActivity.getActivity() != null) {
						((MainDocumentActivity) theActivity.getActivity()).getWaitDialog().hide();
						AppUtils.showMessage(theActivity.getActivity(), "网络连接错误");
					}
				}
				break;
			default:
				break;
			}
			// Also runs for codes that no case handles.
			super.handleMessage(msg);
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		reflashlist();;
		// The refresh indicator is closed right after reflashlist returns, whether or not a reload
		// was started.
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		reflashlist();;
		// Behaves exactly like the footer refresh.
		mPullToRefreshView.onHeaderRefreshComplete();
	}
}
