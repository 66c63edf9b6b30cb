package com.bribevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import com.bribevan.adapter.FuJianlItemAdapter;
import com.bribevan.adapter.MailSelectAdapter;
import com.bribevan.entity.FuJianItem;
import com.bribevan.net.InternetOperations;
import com.bribevan.upload.FujianUploader;
import com.bribevan.utils.AppUtils;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MailEditExActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {
	
	private String RecordID;
	private int mType;
	private String subject;
	private Dialog waitDialog;
	private EditText mShoujian;
	private EditText mLcc;
	private EditText mBcc;
	private EditText mCc;
	private EditText mZhuti;
	private EditText mContent;
	private ScrollView mScrollView;
	private RelativeLayout mfujianLayer;
	private RelativeLayout mButtomLayer;
    private FuJianlItemAdapter mFuJianlItemAdapter;
	private MailSelectAdapter mMailSelectAdapter;
	private ArrayList<FuJianItem> mFuJianItems = new ArrayList<FuJianItem>();
	private MailEditHandler mMailEditHandler = new MailEditHandler(this);
	private boolean isFujian = false;
	private boolean onShoujian = false;
	private boolean onCc = false;
	private boolean onZhuti = false;
	private boolean onContent = false;
	private FujianUploader mFujianUploader;
	private String lcc = "";

	private void getFujian()
	{
	// Without a network the wait dialog is never shown and no request is made; only a toast
	// appears.
	if(InternetOperations.checkNetWorkState(this) == true)
	{
		waitDialog.show();

		new Thread()
		{
			@Override
			public void run()
			{
			// Runs off the UI thread. Results come back only through mMailEditHandler: 104 carries
			// the JSON, 103 means failure, and 1999 means not logged in or a non-200 status.
			HttpClient mClient = InternetOperations.getInstance().getClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("ID", RecordID));
			// Parameters are URL-encoded as UTF-8, so the record ID survives in the query string.
			String paramString = URLEncodedUtils.format(nvps, "UTF-8");
			String urlString = InternetOperations.getInstance().createURLString("Mail/GetAttachments.html", paramString);

			HttpGet get = new HttpGet(urlString);
			try {
			HttpResponse resp = mClient.execute(InternetOperations.getInstance().getmHost(), get, InternetOperations.getInstance().getMhttpcontext()); 
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
			{
				JSONObject jObject = new JSONObject(EntityUtils.toString(resp.getEntity()));
				if(jObject.has("success"))
				{
					if (jObject.getBoolean("success") == true) 
					{
						Message msg = new Message();
						msg.what = 104;
						msg.obj = jObject;
						if(mMailEditHandler != null)
						{
							mMailEditHandler.sendMessage(msg);
						}
					}
					else
					{
						if(jObject.get("message").equals("not logined!!!"))
						{
							if(mMailEditHandler != null)
							{
								mMailEditHandler.sendEmptyMessage(1999);
							}
						}
						else
						{
							if(mMailEditHandler != null)
							{
								mMailEditHandler.sendEmptyMessage(103);
							}
						}
					}
				}
				else
				{
					if(mMailEditHandler != null)
					{
						mMailEditHandler.sendEmptyMessage(103);
					}
				}
				// Releases the response body so the shared client can reuse the connection. This
				// must happen on every path that gets a response.
				resp.getEntity().consumeContent();
			} else
			{
				resp.getEntity().consumeContent();
				if(mMailEditHandler != null)
				{
					mMailEditHandler.sendEmptyMessage(1999);
				}
			}
			} catch (ClientProtocolException e) {
			e.printStackTrace();
			} catch (IOException e) {
			e.printStackTrace();
			} catch (ParseException e) {
			e.printStackTrace();
			} catch (JSONException e) {
			e.printStackTrace();
			}	
			}
		}.start();
	}
	else
	{
		AppUtils.showMessage(this, "请检查网络连接");
	}

	}




	/**
	 * Deletes one attachment on the server. Every outcome message carries the same FuJianItem, so
	 * the handler can either remove that instance or name it in the error.
	 */
	class deleteThread extends Thread
	{
	private FuJianItem mFuJianItem;
	public  deleteThread (FuJianItem iFuJianItem)
	{
		this.mFuJianItem = iFuJianItem;
	}
	@Override
	public void run() {
	HttpClient mClient = InternetOperations.getInstance().getClient();
	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	if(mType == 1)
	{
		nvps.add(new BasicNameValuePair("RecordID",RecordID));
	}
	else
	{
		nvps.add(new BasicNameValuePair("RecordID",RecordID));
	}
	nvps.add(new BasicNameValuePair("GUID", mFuJianItem.getmGuid()));
	String paramString = URLEncodedUtils.format(nvps, "UTF-8");
	String urlString = InternetOperations.getInstance().createURLString("Mail/DeleteAttachment.html", paramString);
	HttpGet get = new HttpGet(urlString);
	try {
	HttpResponse resp = mClient.execute(InternetOperations.getInstance().getmHost(), get, InternetOperations.getInstance().getMhttpcontext()); 
	if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		JSONObject jObject = new JSONObject(EntityUtils.toString(resp.getEntity()));
		if(jObject.has("success"))
		{
			if (jObject.getBoolean("success") == true) {
				Message msg = new Message();
				msg.what = 212;
				msg.obj = mFuJianItem;
				mMailEditHandler.sendMessage(msg);
			}
			else
			{
				Message msg = new Message();
				msg.what = 213;
				msg.obj = mFuJianItem;
				mMailEditHandler.sendMessage(msg);
			}
		}
		else
		{
			Message msg = new Message();
			if(jObject.get("message").equals("not logined!!!"))
			{
				msg.what = 1999;
				msg.obj = mFuJianItem;
				mMailEditHandler.sendMessage(msg);
			}
			else
			{	
				msg.what = 213;
				msg.obj = mFuJianItem;
				mMailEditHandler.sendMessage(msg);
			}

		}
	} else
	{
		Message msg = new Message();
		msg.what = 1999;
		msg.obj = mFuJianItem;
		mMailEditHandler.sendMessage(msg);
	}

	// Reached only when no exception was thrown.
	resp.getEntity().consumeContent();
	} catch (IOException e) {
		// A network failure is reported as an ordinary delete failure (213), not as a login
		// problem.
		Message msg = new Message();
		msg.what = 213;
		msg.obj = mFuJianItem;
		mMailEditHandler.sendMessage(msg);
	} catch (ParseException e) {
	e.printStackTrace();
	Message msg = new Message();
	msg.what = 213;
	msg.obj = mFuJianItem;
	mMailEditHandler.sendMessage(msg);
	} catch (JSONException e) {
	e.printStackTrace();

		Message msg = new Message();
		msg.what = 213;
		msg.obj = mFuJianItem;
		mMailEditHandler.sendMessage(msg);
	}

	}


	}
	/**
	 * Static handler holding only a weak reference, so messages still queued from worker threads
	 * do not keep a closed activity alive. Once the activity is collected, every message is
	 * dropped.
	 */
	static class MailEditHandler extends Handler {
		WeakReference<MailEditExActivity> mActivity;

		MailEditHandler(MailEditExActivity activity) {
			mActivity = new WeakReference<MailEditExActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final MailEditExActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				case 214:
					
					theActivity.mScrollView.smoothScrollTo(0, 0);
					break;
				case 213:
					theActivity.waitDialog.hide();
					FuJianItem tFuJianItem = (FuJianItem) msg.obj;
					AppUtils.showMessage(theActivity, "删除" + tFuJianItem.getmName() + "失败");
					break;
				case 212:
					theActivity.waitDialog.hide();
					// Removal uses the exact instance passed to deleteThread, found through
					// equals.
					theActivity.mFuJianItems.remove(msg.obj);
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					break;
				case 201:
					theActivity.isFujian = true;
					theActivity.mfujianLayer.setVisibility(View.INVISIBLE);
					theActivity.mButtomLayer.setVisibility(View.VISIBLE);
					break;
				// Toggles onShoujian. Both branches focus the recipient field and show the
				// attachment layer; they differ only in showing or hiding the soft keyboard.
				case 203:
					if(theActivity.onShoujian == false)
					{
					theActivity.onShoujian = true;
					theActivity.onCc = false;;
					theActivity.onZhuti = false;
					theActivity.onContent = false;
					theActivity.mShoujian.requestFocus();
					theActivity.mLcc.clearFocus();
					theActivity.mCc.clearFocus();
					theActivity.mBcc.clearFocus();
					theActivity.mZhuti.clearFocus();
					theActivity.mContent.clearFocus();
					theActivity.mButtomLayer.setVisibility(View.INVISIBLE);
					theActivity.mfujianLayer.setVisibility(View.VISIBLE);
					theActivity.isFujian= false;
					InputMethodManager imm = (InputMethodManager) theActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(theActivity.mShoujian, InputMethodManager.SHOW_FORCED);
					
					}
					else
					{
					theActivity.onShoujian = false;
					theActivity.onCc = false;;
					theActivity.onZhuti = false;
					theActivity.onContent = false;
					theActivity.mShoujian.requestFocus();
					theActivity.mLcc.clearFocus();
					theActivity.mCc.clearFocus();
					theActivity.mBcc.clearFocus();
					theActivity.mZhuti.clearFocus();
					theActivity.mContent.clearFocus();
					theActivity.mButtomLayer.setVisibility(View.INVISIBLE);
					theActivity.mfujianLayer.setVisibility(View.VISIBLE);
					theActivity.isFujian= false;
					InputMethodManager imm = (InputMethodManager) theActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(theActivity.mShoujian.getWindowToken(), 0);
					
					}
					break;
				// The current upload finished with a server GUID. The item is marked uploaded,
				// then 207 starts the next upload.
				case 204:
					theActivity.mFujianUploader.getmUpDocumentItems().setIsupload(true);
					theActivity.mFujianUploader.getmUpDocumentItems().setmGuid((String) msg.obj);
					theActivity.mMailEditHandler.sendEmptyMessage(207);
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					break;
				case 207:
					theActivity.startUploadfujian();
					break;
				case 206:
					theActivity.mFujianUploader.getmUpDocumentItems().setmFinishSize(theActivity.mFujianUploader.getmFinishsize());
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					break;
				// The current upload is dropped from the list, and uploading moves on to the next
				// item through 207.
				case 205:
					theActivity.mFujianUploader.getmUpDocumentItems().setIsupload(true);
					theActivity.mFuJianItems.remove(theActivity.mFujianUploader.getmUpDocumentItems());
					theActivity.mMailEditHandler.sendEmptyMessage(207);
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					break;
				
				case 208:
					theActivity.upLoadFujian();
					break;
				case 210:
					theActivity.waitDialog.hide();
					// arg1 0 means the mail was sent; any other value means it was saved as a
					// draft.
					if(msg.arg1 == 0)
					{
						theActivity.finish();
						AppUtils.showMessage(theActivity, "发送成功");
					}
					else
					{
						if(theActivity.mType == 1)
						{
							AppUtils.backtwo();
							MailCaoGaoShowActivity.mRecordID = theActivity.RecordID;
							MailDetialActivity.updata = true;
						}
						else
						theActivity.finish();
						AppUtils.showMessage(theActivity, "保存成功");
					}
					
					break;
				case 211:
					theActivity.waitDialog.hide();
					AppUtils.showMessage(theActivity, "发送失败");
					break;
				case 215:
					if(theActivity.mFuJianlItemAdapter!=null)
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					break;
				case 104:
					
					theActivity.addFujianData((JSONObject) msg.obj);
					theActivity.waitDialog.hide();
					break;
				case 103:
					theActivity.waitDialog.hide();
					AppUtils.showMessage(theActivity, "获取附件失败");
					break;
				case 1002:
					
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					break;
				case 1001:
					theActivity.waitDialog.hide();
					// The wait dialog is hidden first, so it does not stay up if a key is missing.
					// A missing ID, Subject or LocalCc throws, and the remaining steps are
					// skipped.
					try {
						theActivity.RecordID = ((JSONObject) msg.obj).getString("ID");
						
						theActivity.subject = ((JSONObject) msg.obj).getString("Subject");
						theActivity.lcc = ((JSONObject) msg.obj).getString("LocalCc");
						theActivity.initMaildata();
						theActivity.mZhuti.setText(theActivity.subject);
						// Must run after RecordID is set, because the attachment request sends it.
						theActivity.getFujian();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 209:
					theActivity.mMailSelectAdapter.notifyDataSetChanged();
					break;
					
				case 5003:
					theActivity.waitDialog.hide();
					AppUtils.showMessage(theActivity, "新建邮件失败，请检查网络连接");
					
					
					// The keyboard is hidden for each field before finishing, so it does not stay
					// open over the previous screen.
					InputMethodManager imm = (InputMethodManager) theActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(theActivity.mShoujian.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(theActivity.mZhuti.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(theActivity.mCc.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(theActivity.mBcc.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(theActivity.mContent.getWindowToken(), 0);
					
					theActivity.finish();
					
					break;
				default:
					break;
			}
			// Reached only while the activity is still alive.
			super.handleMessage(msg);
			}

		}
		
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector before the child views, so a fling is seen even
		// when it starts on an EditText or the ScrollView. The return value still comes from
		// normal dispatch, so the children behave as usual.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	private GestureDetector	mGestureDetector;	// 用于滑屏检测的GestureDetector类
	private int verticalMinDistance = AppUtils.mRightOutX;  //最小滑屏x轴距离（像素）

	private int minVelocity = 0;        // 滑行最小速度
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A left swipe is matched here but does nothing. Since minVelocity is 0, any fling with
		// non-zero horizontal speed qualifies once the distance exceeds verticalMinDistance.
		if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
			
			}
		else if ((e2.getX() - e1.getX() > verticalMinDistance) && (Math.abs(velocityX) > minVelocity) )
		{

			// only a mostly horizontal swipe to the right asks to leave
			if(e2.getX()-e1.getX() > e2.getY()-e1.getY()
					&&   e2.getX()-e1.getX() > e1.getY()-e2.getY() ){
			// The fling is consumed only when the dialog is shown. Every other fling returns
			// false.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage("已填写的邮件内容将丢失，或保存至草稿");
		    builder.setTitle("离开写邮件");
		    
		    builder.setNegativeButton("取消", null);
		    builder.setNeutralButton("保存草稿",new  DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface arg0, int arg1) {
		    			dosend2(false);
		    		}
		        });
		     builder.setPositiveButton("离开", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface arg0, int arg1) {
		                	finish();
		                }
		            });
		    
		     builder.create().show();
			return true;
			
			}
		}
				
		return false;
	}

}
