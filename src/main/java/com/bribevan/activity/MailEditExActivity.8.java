package com.bribevan.activity;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.MailPersonItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.upload.CustomMultipartEntity;
import com.bribevan.upload.FujianUploader;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.PostNetTask;
import com.bribevan.widget.MyLinearLayout;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MailEditExActivity extends Activity
							implements GestureDetector.OnGestureListener, View.OnTouchListener{


	private String BucketPath;
	private String RecordID;
	private boolean isRegister;
	private MyLinearLayout mShoujianContentLayer;
	private EditText mShoujian;
	private EditText mZhuti;
	private TextView mFajian;
	private MyLinearLayout mCcLayerContentLayer;
	private MyLinearLayout mBccLayerContentLayer;
	private EditText mCc;
	private EditText mBcc;
	private MyLinearLayout mLccLayerContentLayer;
	private EditText mLcc;
	private EditText mContent;
	private FujianUploader mFujianUploader;
	private String mSRecordID;
	private int mType;
	private RelativeLayout picture;
	private Dialog waitDialog;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private ArrayList<FuJianItem> mFuJianItems = new ArrayList<>();
	private ArrayList<MailPersonItem> mLccPesrons = new ArrayList<>();
	private ArrayList<MailPersonItem> mToPesrons = new ArrayList<>();
	private ArrayList<MailPersonItem> mCcPesrons = new ArrayList<>();
	private ArrayList<MailPersonItem> mBccPesrons = new ArrayList<>();
	private MailEditHandler mMailEditHandler = new MailEditHandler(this);


/**
 * Older save path: sends every field as a UTF-8 query string on a GET to Mail/SaveMail.html from a
 * background thread. When issend is false the mail is saved as a draft.
 */
private void dosend(boolean issend)
{
	// Text still typed in a recipient box is turned into a recipient and the box is cleared first,
	// so the checks below and the request see it.
	if(mShoujian.getText().toString().length()>0)
	{
		MailPersonItem mPesrons = new MailPersonItem(mShoujian.getText().toString());
		mShoujian.setText("");
		mToPesrons.add(mPesrons);
		onViewMeasure(mShoujianContentLayer,mPesrons,1);
	}
	if(mLcc.getText().toString().length()>0)
	{
		// A local-copy entry that matches a known local person is reused. Either way it is only
		// added when onViewMeasure returns true, unlike To, Cc and Bcc, which are always added.
		MailPersonItem mMailPersonItem = matchLocal(mLcc.getText().toString());
		if(mMailPersonItem!=null)
		{
			if(onViewMeasure(mLccLayerContentLayer,mMailPersonItem,4))
			{
				mLccPesrons.add(mMailPersonItem);
			}
		}
		else
		{
			MailPersonItem mPesrons = new MailPersonItem(mLcc.getText().toString());
			if(onViewMeasure(mLccLayerContentLayer,mPesrons,4))
			{
				mLccPesrons.add(mPesrons);
			}
		}
		mLcc.setText("");

	}
	if(mCc.getText().toString().length()>0)
	{
		MailPersonItem mPesrons = new MailPersonItem(mCc.getText().toString());
		mCc.setText("");
		mCcPesrons.add(mPesrons);
		onViewMeasure(mCcLayerContentLayer,mPesrons,2);
	}
	if(mBcc.getText().toString().length()>0)
	{
		MailPersonItem mPesrons = new MailPersonItem(mBcc.getText().toString());
		mBcc.setText("");
		mBccPesrons.add(mPesrons);
		onViewMeasure(mBccLayerContentLayer,mPesrons,3);
	}
	// A non-null uploader means an attachment upload is still running, so nothing is sent until it
	// finishes.
	if(mFujianUploader!=null)
	{
		AppUtils.showMessage(this, "正在上传附件");
	}
	else
	{
		if(!checkMailAddress())
		{
			AppUtils.showMessage(this, "存在格式不正确的邮箱地址");
		}
		else
		{
			// Only a real send needs a To or local-copy recipient. A draft may have none.
			if(measureMialPersonWord(mToPesrons,false).length()==0 && measureMialPersonWord(mLccPesrons,false).length()==0 && issend)
			{
				AppUtils.showMessage(this, "收件人不能为空");
			}
			// a local sender may only save drafts or send to local recipients
			else if((measureMialPersonWord(mToPesrons,false).length()<=0 && measureMialPersonWord(mCcPesrons,false).length()<=0 && measureMialPersonWord(mBccPesrons,false).length()<=0)
					|| !mFajian.getText().toString().contains("@local.com") || !issend)
			{
				if(InternetOperations.checkNetWorkState(this))
				{
					waitDialog.show();
					// Network I/O runs off the main thread. Every outcome goes back as a message
					// to mMailEditHandler, because views must only be touched on the main thread.
					new Thread() {
						public void run() {
							HttpClient mClient = InternetOperations.getInstance().getClient();

							List<NameValuePair> nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair("Send", String.valueOf(issend)));
							nvps.add(new BasicNameValuePair("SourceID", mSRecordID));
							if(mType==1)
							{
								nvps.add(new BasicNameValuePair("Action", "1"));
							}
							else
							{
								nvps.add(new BasicNameValuePair("Action", "0"));
							}

							nvps.add(new BasicNameValuePair("RecordID", RecordID));
							MailPersonManageer.getInstance().getmContentHtml();
							String content = mContent.getText().toString();

							// For mType 1, text from the first "-----" on is dropped and the HTML
							// from MailPersonManageer is appended in its place. Without that
							// marker, no HTML is appended.
							if(mType==1)
							{
								if(content.indexOf("-----")!=-1)
								{
									content = content.substring(0, content.indexOf("-----"));
									// Line breaks become <br> and spaces become &nbsp;, so "a
									// b\r\nc" is sent as "a&nbsp;b<br>c". A CRLF pair yields a
									// single <br>.
									content = content.replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
									content = content.replace(" ", "&nbsp;");
									nvps.add(new BasicNameValuePair("Content", content+MailPersonManageer.getInstance().getmContentHtml()));
								}
								else
								{
									String newString  = mContent.getText().toString().replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
									newString = newString.replace(" ", "&nbsp;");
									nvps.add(new BasicNameValuePair("Content", newString));
								}
							}
							else
							{
								content = content.replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
								content = content.replace(" ", "&nbsp;");
								nvps.add(new BasicNameValuePair("Content", content+MailPersonManageer.getInstance().getmContentHtml()));
							}
							nvps.add(new BasicNameValuePair("SendTime", ""));
							nvps.add(new BasicNameValuePair("Subject", mZhuti.getText().toString()));
							nvps.add(new BasicNameValuePair("From", mFajian.getText().toString()));
							nvps.add(new BasicNameValuePair("To", measureMialPersonWord(mToPesrons,false)));
							nvps.add(new BasicNameValuePair("Cc", measureMialPersonWord(mCcPesrons,false)));
							nvps.add(new BasicNameValuePair("Bcc", measureMialPersonWord(mBccPesrons,false)));
							nvps.add(new BasicNameValuePair("LocalCC", measureMialPersonWord(mLccPesrons,true)));
							nvps.add(new BasicNameValuePair("Charset", "UTF-8"));
							nvps.add(new BasicNameValuePair("Priority", "0"));
							nvps.add(new BasicNameValuePair("UserID", MailPersonManageer.getInstance().getmUserid()));

							String urlString = InternetOperations.getInstance().createURLString("Mail/SaveMail.html",
									URLEncodedUtils.format(nvps, "UTF-8"));
							HttpGet get = new HttpGet(urlString);
							Log.d("urlstring", urlString);
							try {
								HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get,InternetOperations.getInstance().getMhttpcontext());
								if (response.getStatusLine().getStatusCode() == 200) {
									String ms = EntityUtils.toString(response.getEntity());
									JSONObject jObject = new JSONObject(ms);
									// Success sends 210 with arg1 0 for a send and 1 for a draft.
									// A "not logined!!!" message or a non-200 status sends 1999.
									// Any other failure or exception sends 211.
									if(jObject.has("success"))
									{
										if(jObject.getBoolean("success"))
										{
											Message msg = new Message();
											msg.what = 210;
											if(issend)
											{
												msg.arg1 = 0;
											}
											else
											{
												msg.arg1 = 1;
											}
											mMailEditHandler.sendMessage(msg);
										}
										else
										{
											if(jObject.get("message").equals("not logined!!!"))
											{
												mMailEditHandler.sendEmptyMessage(1999);
											}
											else
											{
												mMailEditHandler.sendEmptyMessage(211);
											}
										}
									}
									else
									{
										mMailEditHandler.sendEmptyMessage(211);
									}
								}
								else
								{
									mMailEditHandler.sendEmptyMessage(1999);
								}
								// Reached only when no exception was thrown above.
								response.getEntity().consumeContent();
							} catch (IOException e) {
								mMailEditHandler.sendEmptyMessage(211);
							} catch (ParseException e) {
								e.printStackTrace();
								mMailEditHandler.sendEmptyMessage(211);
							} catch (JSONException e) {
								e.printStackTrace();
								mMailEditHandler.sendEmptyMessage(211);
							}
						}
					}.start();
				}
				else
				{
					AppUtils.showMessage(this, "请检查网络连接");
				}
			}
			else
			{
				AppUtils.showMessage(this, "无法发送外部邮件");
			}
		}
	}
}
/**
 * Multipart version of the save. It posts through a PostNetTask queued in NetTaskManager, with 210
 * as the success code and 211 as the failure code, and it carries new attachments. Unlike dosend,
 * the local-sender rule below also applies to drafts.
 */
private void dosend2(boolean issend)
{
	if(mShoujian.getText().toString().length()>0)
	{
		MailPersonItem mPesrons = new MailPersonItem(mShoujian.getText().toString());
		mShoujian.setText("");
		mToPesrons.add(mPesrons);
		onViewMeasure(mShoujianContentLayer,mPesrons,1);
	}
	if(mLcc.getText().toString().length()>0)
	{
		MailPersonItem mMailPersonItem = matchLocal(mLcc.getText().toString());
		if(mMailPersonItem!=null)
		{
			if(onViewMeasure(mLccLayerContentLayer,mMailPersonItem,4))
			{
				mLccPesrons.add(mMailPersonItem);
			}
		}
		else
		{
			MailPersonItem mPesrons = new MailPersonItem(mLcc.getText().toString());
			if(onViewMeasure(mLccLayerContentLayer,mPesrons,4))
			{
				mLccPesrons.add(mPesrons);
			}
		}
		mLcc.setText("");

	}
	if(mCc.getText().toString().length()>0)
	{
		MailPersonItem mPesrons = new MailPersonItem(mCc.getText().toString());
		mCc.setText("");
		mCcPesrons.add(mPesrons);
		onViewMeasure(mCcLayerContentLayer,mPesrons,2);
	}
	if(mBcc.getText().toString().length()>0)
	{
		MailPersonItem mPesrons = new MailPersonItem(mBcc.getText().toString());
		mBcc.setText("");
		mBccPesrons.add(mPesrons);
		onViewMeasure(mBccLayerContentLayer,mPesrons,3);
	}
	if(mFujianUploader!=null)
	{
		AppUtils.showMessage(this, "正在上传附件");
	}
	else
	{
		if(!checkMailAddress())
		{
			AppUtils.showMessage(this, "存在格式不正确的邮箱地址或不存在的内部收件人");
		}
		else
		{
			// Here the local-copy list is measured with true, the same flag used when it is sent
			// as LocalCC.
			if(measureMialPersonWord(mToPesrons,false).length()==0 && measureMialPersonWord(mLccPesrons,true).length()==0 && issend)
			{
				AppUtils.showMessage(this, "收件人不能为空");
			}
			// a local sender may only send to local recipients
			else if((measureMialPersonWord(mToPesrons,false).length()<=0 && measureMialPersonWord(mCcPesrons,false).length()<=0 && measureMialPersonWord(mBccPesrons,false).length()<=0)
					|| !mFajian.getText().toString().contains("@local.com"))
			{
				if(InternetOperations.checkNetWorkState(this))
				{

					String urlString = InternetOperations.getInstance().createURLString("Mail/SaveMail.html");
					CustomMultipartEntity multipartContent = new CustomMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE ,mProgressListener);
					try {
						multipartContent.addPart("Send", new StringBody(String.valueOf(issend), Charset.forName("UTF-8")));
						String cid = mSRecordID;
						multipartContent.addPart("SourceID", new StringBody(mSRecordID, Charset.forName("UTF-8")));
						if(mType==1)
						{
							multipartContent.addPart("Action", new StringBody("1", Charset.forName("UTF-8")));
						}
						else
						{
							multipartContent.addPart("Action", new StringBody("0", Charset.forName("UTF-8")));
						}

						multipartContent.addPart("RecordID", new StringBody(RecordID, Charset.forName("UTF-8")));
						MailPersonManageer.getInstance().getmContentHtml();
						String content = mContent.getText().toString();

						if(mType==1)
						{
							if(content.indexOf("-----")!=-1)
							{
								content = content.substring(0, content.indexOf("-----"));
								content = content.replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
								content = content.replace(" ", "&nbsp;");
								multipartContent.addPart("Content", new StringBody(content+MailPersonManageer.getInstance().getmContentHtml(), Charset.forName("UTF-8")));
							}
							else
							{
								String newString  = mContent.getText().toString().replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
								newString = newString.replace(" ", "&nbsp;");
								multipartContent.addPart("Content", new StringBody(newString, Charset.forName("UTF-8")));
							}
						}
						else
						{
							content = content.replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
							content = content.replace(" ", "&nbsp;");
							multipartContent.addPart("Content", new StringBody(content+MailPersonManageer.getInstance().getmContentHtml(), Charset.forName("UTF-8")));
						}
						multipartContent.addPart("SendTime", new StringBody("", Charset.forName("UTF-8")));
						multipartContent.addPart("Subject", new StringBody(mZhuti.getText().toString(), Charset.forName("UTF-8")));
						if(mFajian.getText().toString().contains("内部箱"))
						{
							String addres = "";
							if(MailPersonManageer.getInstance().getmSelectMailPersonItem().getMailRecordID().equals(AppUtils.usernRecordid))
							{
								if(AppUtils.usernRName.length()!=0)
								{
									addres = "\""+AppUtils.usernRName+"\"<"+AppUtils.usernName+"@local.com>";
								}
								else
								{
									addres = "\""+AppUtils.usernName+"\"<"+AppUtils.usernName+"@local.com>";
								}
							}
							else
							{
								if(MailPersonManageer.getInstance().getmName().length()!=0)
								{
									addres = "\""+MailPersonManageer.getInstance().getmName()+"\" <"+MailPersonManageer.getInstance().geteName()+"@local.com>";
								}
								else
								{
									addres = "\""+MailPersonManageer.getInstance().geteName()+"\" <"+MailPersonManageer.getInstance().geteName()+"@local.com>";
								}
							}
							multipartContent.addPart("From", new StringBody(addres, Charset.forName("UTF-8")));
						}
						else
						{
							multipartContent.addPart("From", new StringBody(mFajian.getText().toString(), Charset.forName("UTF-8")));
						}

						multipartContent.addPart("To", new StringBody(measureMialPersonWord(mToPesrons,false), Charset.forName("UTF-8")));
						multipartContent.addPart("Cc", new StringBody(measureMialPersonWord(mCcPesrons,false), Charset.forName("UTF-8")));
						multipartContent.addPart("Bcc", new StringBody(measureMialPersonWord(mBccPesrons,false), Charset.forName("UTF-8")));
						multipartContent.addPart("LocalCC", new StringBody(measureMialPersonWord(mLccPesrons,true), Charset.forName("UTF-8")));
						multipartContent.addPart("Charset", new StringBody("UTF-8", Charset.forName("UTF-8")));
						multipartContent.addPart("Priority", new StringBody("0", Charset.forName("UTF-8")));
						multipartContent.addPart("UserID", new StringBody(MailPersonManageer.getInstance().getmUserid(), Charset.forName("UTF-8")));
						// Only attachments not flagged as old are uploaded. The part name uses the
						// index in the whole list, so with one old item followed by a new one, the
						// new part is "file1".
						for(int i = 0 ; i <mFuJianItems.size();i++)

						{
							if(!mFuJianItems.get(i).isIsold())
							{
								File mfile = new File(mFuJianItems.get(i).getmFuJianPath());
								// The file name is URL-encoded so that non-ASCII names survive the
								// multipart header.
								multipartContent.addPart("file" + String.valueOf(i), new FileBody(mfile, URLEncoder.encode(mfile.getName(), "UTF-8"), "application/octet-stream", "UTF-8"));
							}
						}

						PostNetTask mPostNetTask = new PostNetTask(urlString,multipartContent,mMailEditHandler,this,210);
						mPostNetTask.setIssend(issend);
						mPostNetTask.setmEvenFailCode(211);
						NetTaskManager.getInstance().addDownloadTask(mPostNetTask);
						waitDialog.show();
					} catch (IOException e) {
						if(mMailEditHandler!=null)
						{
							mMailEditHandler.sendEmptyMessage(211);
						}

					}
					waitDialog.show();


				}
				else
				{
					AppUtils.showMessage(this, "请检查网络连接");
				}
			}
			else
			{
				AppUtils.showMessage(this, "无法发送外部邮件");
			}
		}
	}
}

/**
 * Builds a photo path under BucketPath named PHOTO_yyyyMMdd_HHmmss.jpg. Two calls within the same
 * second give the same name.
 */
private Uri getOutputMediaFileUri() {

	Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
 
	// Create a media file name
	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
	.format(new Date());
	File videoFile = new File(BucketPath + "/",
	"PHOTO_" + timeStamp + ".jpg");
	
	Uri mUri = Uri.fromFile(videoFile);
 
	return mUri;
}

/**
 * Opens the video screen with type 1 and releases the broadcast receiver while it is away.
 */
private void Video()  {
		
	Intent mainIntent = new Intent();
	mainIntent.putExtra("type", 1);
	mainIntent.setClass(this, MailVideoActivity.class);
	startActivity(mainIntent);
	unregister();
}

/**
 * Opens the album picker in mail mode with type 1. The receiver is released here as well.
 */
private void picture()  {
	
	
	Intent mainIntent = new Intent();
	mainIntent.putExtra("ismail", true);
	mainIntent.putExtra("type", 1);
	mainIntent.setClass(this, AlbumExActivity.class);
	startActivity(mainIntent);
	unregister();

}

/**
 * The isRegister flag keeps unregisterReceiver from running twice. Android throws
 * IllegalArgumentException when a receiver that is not registered is unregistered.
 */
public void unregister()
{
	if(isRegister)
	{
		isRegister = false;
		unregisterReceiver(mMsgReceiver);
	}


}

/**
 * Upload progress is passed to the multipart entity but ignored here.
 */
private CustomMultipartEntity.ProgressListener mProgressListener = new CustomMultipartEntity.ProgressListener() {

	@Override
	public void transferred(long num) {

	}
};
}
