/*
 * Shows a list of contact cards that a worker thread loads into a shared static list, filters it
 * by the search box into the list the adapter shows, and lets the user tick cards and export them.
 * Each export, update, delete or fetch sends an encrypted JSON-wrapped SQL command as the Command
 * query parameter of a GET to SERVER_PATH. Results come back to the UI thread only as
 * BusinesHandler messages: 1001 filters and attaches the adapter, 1002 refreshes it, EVENT_SCHANGE
 * re-filters, and the upload codes end the wait dialog. A rightward horizontal fling anywhere on
 * screen closes the activity.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.maketion.uploadSdk.MkxActivityCamera;
import cn.maketion.uploadSdk.MkxCard;
import cn.maketion.uploadSdk.MkxServer;

import com.bribevan.R;
import com.bribevan.adapter.BusinesAdapter;
import com.bribevan.cache.Cache;
import com.bribevan.entity.IMkxCard;
import com.bribevan.entity.LoadItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.ContactTest;
import com.bribevan.utils.Encryption;
import com.bribevan.utils.NetListTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.widget.SlideBar;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinesActivity extends Activity implements
        GestureDetector.OnGestureListener, View.OnTouchListener {
    private ActionBar mActionBar;
    /**
     * Built at field initialisation with this activity; it holds only a weak reference, so
     * messages still queued after the activity is collected are dropped.
     */
    private BusinesHandler mBusinesHandler = new BusinesHandler(this);
	private ListView mListView;
	/**
	 * The rows actually shown; initlistdata rebuilds it from mBusinesItems with the same card
	 * objects, so a selection toggled here is seen in the full list.
	 */
	public ArrayList<IMkxCard> mtBusinesItems = new ArrayList<IMkxCard>();
	/**
	 * Static, so every instance and every worker thread shares one full card list; initData and
	 * addData clear it before refilling.
	 */
	public static ArrayList<IMkxCard> mBusinesItems = new ArrayList<IMkxCard>();
	private MkxServer server;
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	public static final int EVENT_GET_LATER = 502;
	public static final int EVENT_REUPDATA_DATA = 501;
	public static final int EVENT_SCANE_FAIL = 503;
	/**
	 * Passed to createURLString for every request this activity builds.
	 */
	public static final String SERVER_PATH = "App/Commander.html";
	private BusinesAdapter mBusinesAdapter;
	private EditText msearchView;
	private Dialog waitDialog;
	private IMkxCard mdBusinesItem;
	private SlideBar mSlideBar;
	/**
	 * One flag per letter A to Z, indexed by getletterpos, marking which section headers addData
	 * has already inserted.
	 */
	private boolean[] letters = new boolean[26];
	private static String letter26 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final int EVENT_SCHANGE = 528;
	public static final int EVENT_TIMEOUT = 526;
	public static final int EVENT_UPLOADFINISH = 527;
	public static final int EVENT_UPLOADFAIL = 529;
	public static String[] mIndexes;
	public static String[] mSearchIndexes;

	private EditText mSearchEdit;
	private BusinesAdapter mSearchBusinesAdapter;

	/**
	 * Chooses which adapter the handler refreshes or attaches.
	 */
	private boolean isShowSearch = false;
	/**
	 * Gates EVENT_TIMEOUT: the timeout message is shown only while this is set, and handling it
	 * clears the flag.
	 */
	private boolean timeout = false;

	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The cache is set up before any view or data work that may read it.
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_busines2);
		Cache.getInstance(getApplicationContext().getFilesDir().getAbsolutePath(), this);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_busines2);
		// Being long-clickable makes the layout keep receiving the rest of a touch sequence, so
		// the gesture detector can see whole flings.
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		// This activity is the gesture listener; onFling is the only callback that acts.
		mGestureDetector = new GestureDetector(this);
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, "名片列表");
		AppUtils.setBackListenr(mActionBar, mBackListener);
		AppUtils.setRightBtnText(mActionBar,mScanBusines,"导出");
		waitDialog = AppUtils.createLoadingDialog(this);
		// initView must run first because initData and registerCallback use the list view and
		// search box it looks up; initData also needs the wait dialog created just above.
		initView();
		initData();
		registerCallback();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	/**
	 * Rebuilds the shown list on the UI thread. An empty query copies every item, headers
	 * included; otherwise an item is kept when its name or pinyin contains the lower-cased query,
	 * so "Li" keeps an item whose pinyin is "lisi".
	 */
	private void initlistdata() {
		mtBusinesItems.clear();
		if(msearchView.getText().toString().length()!=0)
		{
			for(int i=0;i<mBusinesItems.size();i++)
			{
				if(mBusinesItems.get(i).name.contains(msearchView.getText().toString().toLowerCase())||mBusinesItems.get(i).getPingyin().contains(msearchView.getText().toString().toLowerCase()))
					mtBusinesItems.add(mBusinesItems.get(i));
			}
		}
		else
		{
			mtBusinesItems.addAll(mBusinesItems);
		}
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.busines_List);
		msearchView = (EditText) findViewById(R.id.sText);
		msearchView.setText("");
	}

	private void registerCallback() {
		mListView.setOnItemClickListener(mOnItemClickListener);
		msearchView.addTextChangedListener(mSearchWordChange);
	}

	private void initData() {
		mBusinesAdapter = new BusinesAdapter(this, mtBusinesItems,
				mBusinesHandler, server);
		((TextView)waitDialog.findViewById(R.id.text)).setText("正在努力加载中...");
		waitDialog.show();
		mBusinesItems.clear();
		// Contacts are read off the UI thread into the static list; message 1001 then filters and
		// attaches the adapter, so the list view has no adapter until loading ends.
		new Thread() {
			public void run() {
				ContactTest mContactTest = new ContactTest();
				mContactTest.testGetContact(BusinesActivity.this, mBusinesItems);
				mBusinesHandler.sendEmptyMessage(1001);
			}
		}.start();
	}

	private void scanBunsines() {
		Intent intent = new Intent(this, MkxActivityCamera.class);
		startActivity(intent);
	}

	private void dofinish() {
		finish();
	}
	public static boolean isscan = false;
	/**
	 * Builds one URL per card, each with an encrypted insert command stripped of whitespace, and
	 * hands them all to one NetListTask. The task reports EVENT_UPLOADFINISH or EVENT_UPLOADFAIL
	 * to the handler, which hides the dialog shown here. If encryption throws, that card's URL is
	 * built with no Command parameter.
	 */
	private void sendtoServer(final MkxCard[] cards) {
		waitDialog.show();

		ArrayList<String> murls = new ArrayList<>();
		for(int i =0; i<cards.length; i++)
		{
			InternetOperations.getInstance().getClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			try {
				nvps.add(new BasicNameValuePair("Command", replaceBlank(Encryption
						.encrypt(addCardSql(cards[i])))));
			}catch (Exception e)
			{
				e.printStackTrace();
			}

			String uri = InternetOperations.getInstance().createURLString(
					SERVER_PATH, URLEncodedUtils.format(nvps, HTTP.UTF_8));
			murls.add(uri);
		}
		NetListTask mNetListTask = new NetListTask(murls,"",mBusinesHandler,this,EVENT_UPLOADFINISH);
		mNetListTask.setmEvenFailCode(EVENT_UPLOADFAIL);
		NetTaskManager.getInstance().addDownloadTask(mNetListTask);
	}

	/**
	 * Runs the update commands on a MyRUhread so no network call blocks the UI thread.
	 */
	private void upreServer(MkxCard[] cards) {
		new MyRUhread(cards) {
		}.start();
	}

	/**
	 * Fetches all cards on a worker thread; when the reply has a success key, addData rebuilds the
	 * full list, then message 1001 re-filters and reattaches the adapter.
	 */
	private void getrefromServer() {
		new Thread() {
			public void run() {
				try {

					HttpClient mClient = InternetOperations.getInstance().getClient();
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("Command", replaceBlank(Encryption
							.encrypt(getCardSql()))));

					Encryption.desEncrypt(nvps.get(0).getValue()
							.toString());

					String uri = InternetOperations.getInstance().createURLString(
							SERVER_PATH, URLEncodedUtils.format(nvps, HTTP.UTF_8));
					HttpGet get = new HttpGet(uri);
					HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(),
							get, InternetOperations.getInstance().getMhttpcontext());
					int res = response.getStatusLine().getStatusCode();
					if (res != 200) {
						response.getEntity().consumeContent();
					}
					JSONObject jObject = new JSONObject(EntityUtils.toString(response.getEntity()));
					if (jObject.has("success")) {
						addData(jObject);
					}
					response.getEntity().consumeContent();
					if (mBusinesHandler != null) {
						mBusinesHandler.sendEmptyMessage(1001);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Runs the delete on a MyDhread, which always posts 1002 at the end.
	 */
	private void deletefromServer(final IMkxCard card) {
		new MyDhread(card) {
		}.start();

	}

	// Doubles single quotes so a value cannot end the SQL string literal early.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Inserts every text field escaped, uses LoadItem.getTime() for both Createtime and Updatetime
	 * and AppUtils.usernName for UserName, then wraps the SQL as {"type":"2","data":sql}. A name
	 * O'Neil becomes 'O''Neil' in the statement.
	 */
	private String addCardSql(MkxCard mMkxCard) {
		String data = "insert into BusinessCard (CardUuid,Name,Duty,Mobile1,Mobile2,Email," +
				"Tel1,Tel2,Fax,Cname,Address,Website,Createtime,UserName,Updatetime) values('"
				+ escapeSql(mMkxCard.carduuid)
				+ "','"
				+ escapeSql(mMkxCard.name)
				+ "','"
				+ escapeSql(mMkxCard.duty)
				+ "','"
				+ escapeSql(mMkxCard.mobile1)
				+ "','"
				+ escapeSql(mMkxCard.mobile2)
				+ "','"
				+ escapeSql(mMkxCard.email)
				+ "','"
				+ escapeSql(mMkxCard.tel1)
				+ "','"
				+ escapeSql(mMkxCard.tel2)
				+ "','"
				+ escapeSql(mMkxCard.fax)
				+ "','"
				+ escapeSql(mMkxCard.cname)
				+ "','"
				+ escapeSql(mMkxCard.address)
				+ "','"
				+ escapeSql(mMkxCard.website)
				+ "','"
				+ LoadItem.getTime()
				+ "','"
				+ escapeSql(AppUtils.usernName)
				+ "','"
				+ LoadItem.getTime() + "')";
		JSONObject mjson = new JSONObject();
		try {
			mjson.put("type", "2");
			mjson.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mjson.toString();
	}

	/**
	 * Uses the same type 2 envelope as addCardSql, with a statement keyed only by the escaped
	 * CardUuid.
	 */
	private String deleteCardSql(IMkxCard mMkxCard) {
		String data = "delete from  BusinessCard where CardUuid='"
				+ escapeSql(mMkxCard.carduuid) + "'";
		JSONObject mjson = new JSONObject();
		try {
			mjson.put("type", "2");
			mjson.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mjson.toString();
	}

	/**
	 * Unlike the other builders, the envelope also carries start 0 and limit 999, so a single
	 * request asks for at most 999 rows.
	 */
	private String getCardSql() {
		String data = "select * from BusinessCard";
		JSONObject mjson = new JSONObject();
		try {
			mjson.put("type", "2");
			mjson.put("data", data);
			mjson.put("start", "0");
			mjson.put("limit", "999");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mjson.toString();
	}

	/**
	 * Takes the same escaped values as addCardSql, without UserName, matched on carduuid, in the
	 * same type 2 envelope.
	 */
	private String upCardSql(MkxCard mMkxCard) {
		String data = "update BusinessCard set (CardUuid,Name,Duty,Mobile1,Mobile2,Email," +
				"Tel1,Tel2,Fax,Cname,Address,Website,Createtime,Updatetime) values('"
				+ escapeSql(mMkxCard.carduuid)
				+ "','"
				+ escapeSql(mMkxCard.name)
				+ "','"
				+ escapeSql(mMkxCard.duty)
				+ "','"
				+ escapeSql(mMkxCard.mobile1)
				+ "','"
				+ escapeSql(mMkxCard.mobile2)
				+ "','"
				+ escapeSql(mMkxCard.email)
				+ "','"
				+ escapeSql(mMkxCard.tel1)
				+ "','"
				+ escapeSql(mMkxCard.tel2)
				+ "','"
				+ escapeSql(mMkxCard.fax)
				+ "','"
				+ escapeSql(mMkxCard.cname)
				+ "','"
				+ escapeSql(mMkxCard.address)
				+ "','"
				+ escapeSql(mMkxCard.website)
				+ "','"
				+ LoadItem.getTime()
				+ "','"
				+ LoadItem.getTime() + ") where carduuid = '" + escapeSql(mMkxCard.carduuid) + "'";
		JSONObject mjson = new JSONObject();
		try {
			mjson.put("type", "2");
			mjson.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mjson.toString();
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
	}

	@Override
	public void onResume() {
		// The flag makes onResume, which runs on every return to the screen, register the receiver
		// only once per instance; onDestroy clears it when it unregisters.
		if (!isRegister) {
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			registerReceiver(mMsgReceiver, filter);
		}
		// The static flag is shared by every instance; while it is set, each resume shows the wait
		// message.
		if(isscan)
		{
			AppUtils.showMessage(this,"正在扫描请稍候...");
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy();
		// Dismissing rather than hiding releases the dialog window along with the activity.
		waitDialog.dismiss();
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
	}

	/**
	 * Removes every whitespace character; null gives an empty string. "ab c\n" becomes "abc". Each
	 * command is passed through here after encryption and before URL encoding.
	 */
	public static String replaceBlank(String source) {
		String dest = "";
		if (source != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(source);
			dest = m.replaceAll("");
		}
		return dest;
	}

	private View.OnClickListener mBackListener = new View.OnClickListener() {
		public void onClick(View v) {
			dofinish();
		}
	};

	/**
	 * Handler for the right action-bar button labelled export. With a network connection it
	 * collects ticked cards from the full list, not the filtered one, so ticks hidden by the
	 * current search are still exported. The assignment into MkxCard[] shows IMkxCard is a subtype
	 * of MkxCard. An empty selection shows a prompt and sends nothing.
	 */
	private View.OnClickListener mScanBusines = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(InternetOperations.checkNetWorkState(BusinesActivity.this))
			{
				ArrayList<IMkxCard> maddMkxCards = new ArrayList<>();
				for(int i=0;i<mBusinesItems.size();i++)
				{
					if(mBusinesItems.get(i).isselect)
					{
						maddMkxCards.add(mBusinesItems.get(i));
					}
				}
				MkxCard[] mMkxCards = new MkxCard[maddMkxCards.size()];
				for(int i=0;i<mMkxCards.length;i++)
				{
					mMkxCards[i] = maddMkxCards.get(i);
				}
				if(maddMkxCards.size()>0)
					sendtoServer(mMkxCards);
				else
					AppUtils.showMessage(BusinesActivity.this,"请选择导入名片");
			}
			else
			{
				AppUtils.showMessage(BusinesActivity.this,"请检查网络连接");
			}


		}
	};

	/**
	 * Sends one insert per card in turn on this thread. The handler can receive one message per
	 * card: EVENT_UPLOADFINISH when success is true, EVENT_UPLOADFAIL when the key is absent or
	 * the request throws, and nothing when success is false.
	 */
	public class MyUhread extends Thread {
		public MkxCard[] cards;

		public MyUhread(MkxCard[] icards) {
			cards = icards;
		}

		public void run() {
			for (int i = 0; i < cards.length; i++) {
				try {
					HttpClient mClient = InternetOperations.getInstance().getClient();
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("Command",
							replaceBlank(Encryption.encrypt(addCardSql(cards[i])))));
					String uri = InternetOperations.getInstance().createURLString(
							SERVER_PATH, URLEncodedUtils.format(nvps, HTTP.UTF_8));
					HttpGet get = new HttpGet(uri);
					HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(),
							get, InternetOperations.getInstance().getMhttpcontext());
					int res = response.getStatusLine().getStatusCode();
					if (res != 200) {
						response.getEntity().consumeContent();
					}
					JSONObject jObject = new JSONObject(EntityUtils.toString(response.getEntity()));
					if (jObject.has("success")) {
						if (jObject.getBoolean("success")) {
							if (mBusinesHandler != null) {
								mBusinesHandler.sendEmptyMessage(EVENT_UPLOADFINISH);
							}
						}
					} else {
						if (mBusinesHandler != null) {
							mBusinesHandler.sendEmptyMessage(EVENT_UPLOADFAIL);
						}
					}
				response.getEntity().consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
					if (mBusinesHandler != null) {
						mBusinesHandler.sendEmptyMessage(EVENT_UPLOADFAIL);
					}
				}
			}
		}
	}

	/**
	 * Sends one update per card; a failing card is logged and skipped, and EVENT_REUPDATA_DATA is
	 * posted once after the loop whatever the results.
	 */
	public class MyRUhread extends Thread {
		public MkxCard[] cards;

		public MyRUhread(MkxCard[] icard) {
			cards = icard;
		}

		public void run() {
			for (int i = 0; i < cards.length; i++) {
				try {
					HttpClient mClient = InternetOperations.getInstance().getClient();
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("Command", replaceBlank(Encryption
							.encrypt(upCardSql(cards[i])))));
					String uri = InternetOperations.getInstance().createURLString(
							SERVER_PATH, URLEncodedUtils.format(nvps, HTTP.UTF_8));
					HttpGet get = new HttpGet(uri);
					HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(),
							get, InternetOperations.getInstance().getMhttpcontext());
					int res = response.getStatusLine().getStatusCode();
					if (res != 200) {
						response.getEntity().consumeContent();
					}
					JSONObject jObject = new JSONObject(EntityUtils.toString(response.getEntity()));
					if (jObject.has("success")) {
						if (jObject.getBoolean("success")) {
							mBusinesItems.remove(cards);
						}
					}
					response.getEntity().consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (mBusinesHandler != null) {
				mBusinesHandler.sendEmptyMessage(EVENT_REUPDATA_DATA);
			}
		}
	}

	/**
	 * Sends a single delete; message 1002 is posted even when the request throws, so the wait
	 * dialog is always hidden and the adapter refreshed.
	 */
	public class MyDhread extends Thread {
		public IMkxCard cards;

		public MyDhread(IMkxCard icards) {
			cards = icards;
		}

		public void run() {
			try {
				HttpClient mClient = InternetOperations.getInstance().getClient();
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("Command", replaceBlank(Encryption
						.encrypt(deleteCardSql(cards)))));
				String uri = InternetOperations.getInstance().createURLString(
						SERVER_PATH, URLEncodedUtils.format(nvps, HTTP.UTF_8));
				HttpGet get = new HttpGet(uri);
				HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get,
						InternetOperations.getInstance().getMhttpcontext());
				int res = response.getStatusLine().getStatusCode();
				if (res != 200) {
					response.getEntity().consumeContent();
				}
				JSONObject jObject = new JSONObject(EntityUtils.toString(response.getEntity()));
				if (jObject.has("success")) {
					if (jObject.getBoolean("success")) {
						mBusinesItems.remove(cards);
					}
				}
				response.getEntity().consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mBusinesHandler.sendEmptyMessage(1002);
		}
	}

	/**
	 * Runs on the fetch thread. It clears the full list and the letter flags, then builds each
	 * card from the Data array with zeroed times, flag and logo and Audit parsed as an int. The
	 * first card whose pinyin starts with a given letter also adds a header row for that letter,
	 * and each row goes in by sorted insertion. For pinyin "zhang", getletterpos gives 25, so a
	 * "Z" header is added once.
	 */
	private void addData(JSONObject jObject) {
		try {
			JSONArray data = jObject.getJSONArray("Data");
			if (data != null) {
				mBusinesItems.clear();
				for (int j = 0; j < letters.length; j++) {
					letters[j] = false;
				}
				for (int i = 0; i < data.length(); i++) {
					JSONObject mcard = data.getJSONObject(i);
					MkxCard mMkxCard = new MkxCard();
					mMkxCard.cname = mcard.getString("Cname");
					mMkxCard.address = mcard.getString("Address");
					mMkxCard.audit = Integer.valueOf(mcard.getString("Audit"));
					mMkxCard.carduuid = mcard.getString("CardUuid");
					mMkxCard.createtime = 0;
					mMkxCard.duty = mcard.getString("Duty");
					mMkxCard.email = mcard.getString("Email");
					mMkxCard.fax = mcard.getString("Fax");
					mMkxCard.fields = mcard.getString("Fields");
					mMkxCard.flag = 0;
					mMkxCard.logo = "";
					mMkxCard.mobile1 = mcard.getString("Mobile1");
					mMkxCard.mobile2 = mcard.getString("Mobile2");
					mMkxCard.name = mcard.getString("Name");
					mMkxCard.tel1 = mcard.getString("Tel1");
					mMkxCard.tel2 = mcard.getString("Tel2");
					mMkxCard.updatetime = 0;
					mMkxCard.website = mcard.getString("Website");
					IMkxCard mIMkxCard = new IMkxCard(mMkxCard);
					int pos = getletterpos(mIMkxCard.pingyin);
					if (!letters[pos]) {
						letters[pos] = true;
						orderCustomer(
								mBusinesItems,
								new IMkxCard(
										mIMkxCard.pingyin.substring(0, 1).toUpperCase()));
					}
					orderCustomer(mBusinesItems, mIMkxCard);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Keeps the list ordered by pinyin, assuming it already is. Existing pinyins plus the new one
	 * are sorted, and the item goes in at the first index below the old size whose sorted value
	 * equals its pinyin, otherwise at the end. For [a, c] plus b the sorted array is [a, b, c], so
	 * it is inserted at 1. A duplicate lands before its equal. Each call rebuilds and sorts the
	 * static mIndexes array.
	 */
	public static void orderCustomer(ArrayList<IMkxCard> mCustomerItems,
									 IMkxCard mCustomerItem) {
		mIndexes = new String[mCustomerItems.size() + 1];
		for (int i = 0; i < mCustomerItems.size(); i++) {
			mIndexes[i] = mCustomerItems.get(i).pingyin;
		}
		mIndexes[mCustomerItems.size()] = mCustomerItem.pingyin;
		Arrays.sort(mIndexes);
		for (int i = 0; i < mCustomerItems.size(); i++) {
			if (mIndexes[i].equals(mCustomerItem.pingyin)) {
				mCustomerItems.add(i, mCustomerItem);
				return;
			}
		}
		mCustomerItems.add(mCustomerItem);
	}

	/**
	 * Same sorted insertion as orderCustomer, but it uses its own static mSearchIndexes so search
	 * ordering does not overwrite mIndexes.
	 */
	public static void orderSearchCustomer(ArrayList<IMkxCard> mCustomerItems,
										   IMkxCard mCustomerItem) {
		mSearchIndexes = new String[mCustomerItems.size() + 1];
		for (int i = 0; i < mCustomerItems.size(); i++) {
			mSearchIndexes[i] = mCustomerItems.get(i).pingyin;
		}
		mSearchIndexes[mCustomerItems.size()] = mCustomerItem.pingyin;
		Arrays.sort(mSearchIndexes);
		for (int i = 0; i < mCustomerItems.size(); i++) {
			if (mSearchIndexes[i].equals(mCustomerItem.pingyin)) {
				mCustomerItems.add(i, mCustomerItem);
				return;
			}
		}
		mCustomerItems.add(mCustomerItem);
	}

	/**
	 * Appends all 26 header rows A to Z with no check, so a second call adds a second set.
	 */
	public void addletters() {
		mBusinesItems.add(new IMkxCard("A"));
		mBusinesItems.add(new IMkxCard("B"));
		mBusinesItems.add(new IMkxCard("C"));
		mBusinesItems.add(new IMkxCard("D"));
		mBusinesItems.add(new IMkxCard("E"));
		mBusinesItems.add(new IMkxCard("F"));
		mBusinesItems.add(new IMkxCard("G"));
		mBusinesItems.add(new IMkxCard("H"));
		mBusinesItems.add(new IMkxCard("I"));
		mBusinesItems.add(new IMkxCard("J"));
		mBusinesItems.add(new IMkxCard("K"));
		mBusinesItems.add(new IMkxCard("L"));
		mBusinesItems.add(new IMkxCard("M"));
		mBusinesItems.add(new IMkxCard("N"));
		mBusinesItems.add(new IMkxCard("O"));
		mBusinesItems.add(new IMkxCard("P"));
		mBusinesItems.add(new IMkxCard("Q"));
		mBusinesItems.add(new IMkxCard("R"));
		mBusinesItems.add(new IMkxCard("S"));
		mBusinesItems.add(new IMkxCard("T"));
		mBusinesItems.add(new IMkxCard("U"));
		mBusinesItems.add(new IMkxCard("V"));
		mBusinesItems.add(new IMkxCard("W"));
		mBusinesItems.add(new IMkxCard("X"));
		mBusinesItems.add(new IMkxCard("Y"));
		mBusinesItems.add(new IMkxCard("Z"));
	}

	/**
	 * Returns the index in A to Z of the upper-cased first character, for example 0 for "an" and
	 * 25 for "zhang", and -1 when that character is not a Latin letter. An empty string throws.
	 */
	public int getletterpos(String l) {
		String sl = l.substring(0, 1);
		sl = sl.toUpperCase();
		int pos = letter26.indexOf(sl);
		return pos;
	}

	private TextWatcher mSearchWordChange = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// The change is handled by the handler's next pass instead of directly here;
			// onTextChanged fires after the text is updated, so initlistdata reads the new query.
			mBusinesHandler.sendEmptyMessage(EVENT_SCHANGE);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

			// The list shows the filtered items, so the position refers to mtBusinesItems.
			if (mtBusinesItems.get(position).type == 0) {
				if (mtBusinesItems.get(position).isselect)
					mtBusinesItems.get(position).isselect = false;
				else
					mtBusinesItems.get(position).isselect = true;
			}
			if(mBusinesHandler!=null)
			{
				mBusinesHandler.sendEmptyMessage(1002);
			}
		}
	};

	public static class BusinesHandler extends Handler {

		WeakReference<BusinesActivity> mActivity;

		BusinesHandler(BusinesActivity activity) {
			mActivity = new WeakReference<BusinesActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every case touches views, so nothing runs once the weak reference has been cleared.
			final BusinesActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
					case EVENT_SCHANGE:
						theActivity.initlistdata();
						if(theActivity.isShowSearch)
							theActivity.mSearchBusinesAdapter.notifyDataSetChanged();
						else
							theActivity.mBusinesAdapter.notifyDataSetChanged();
						break;
					case EVENT_UPLOADFINISH:
						((TextView)theActivity.waitDialog.findViewById(R.id.text)).setText("");
						theActivity.waitDialog.hide();
						AppUtils.showMessage(theActivity, "导入完成");
						break;
					case EVENT_TIMEOUT:
						if(theActivity.timeout) {
							((TextView)theActivity.waitDialog.findViewById(R.id.text)).setText("");
							theActivity.timeout = false;
							theActivity.waitDialog.hide();
							AppUtils.showMessage(theActivity, "网络链接超时");
						}
						break;
					// Sent when contact loading or a fetch ends: re-filter, hide the dialog and
					// attach the adapter, which also rebinds the list to the new rows.
					case 1001:
						((TextView)theActivity.waitDialog.findViewById(R.id.text)).setText("");
						theActivity.initlistdata();
						theActivity.waitDialog.hide();
						if(theActivity.isShowSearch)
							theActivity.mListView.setAdapter(theActivity.mSearchBusinesAdapter);
						else
							theActivity.mListView.setAdapter(theActivity.mBusinesAdapter);
						break;
					// Refresh only, with no re-filter, used after a selection toggle or a delete.
					case 1002:
						((TextView)theActivity.waitDialog.findViewById(R.id.text)).setText("");
						theActivity.waitDialog.hide();
						if (theActivity.isShowSearch)
							theActivity.mSearchBusinesAdapter.notifyDataSetChanged();
						else
							theActivity.mBusinesAdapter.notifyDataSetChanged();
						break;
					// 2003 and 5003 take the same failure path as EVENT_UPLOADFAIL.
					case 2003:
					case 5003:
					case EVENT_UPLOADFAIL:
						((TextView)theActivity.waitDialog.findViewById(R.id.text)).setText("");
						theActivity.waitDialog.hide();
						AppUtils.showMessage(theActivity, "导入失败");
						break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		}
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the detector before normal dispatch, so a fling works over the list
		// too; its result is ignored, so child views still get the events.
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Read from AppUtils.mRightOutX when the activity is constructed; a velocity floor of 0 lets
	 * any nonzero horizontal speed qualify.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		// A leftward fling past the threshold is matched but does nothing.
		if ((e1.getX() - e2.getX() > verticalMinDistance)
				&& (Math.abs(velocityX) > minVelocity)) {

		} else if ((e2.getX() - e1.getX() > verticalMinDistance)
				&& (Math.abs(velocityX) > minVelocity)) {
			// These two checks require horizontal travel to exceed vertical travel in either
			// direction. With a threshold of 150, going from (100,200) to (400,250) gives dx 300
			// and dy 50, so the activity closes; from (100,200) to (400,550) gives dy 350 and
			// nothing happens.
			if (e2.getX() - e1.getX() > e2.getY() - e1.getY()) {
				if (e2.getX() - e1.getX() > e1.getY() - e2.getY()) {
					dofinish();
					return true;
				}
			}
		}

		return false;
	}
}
