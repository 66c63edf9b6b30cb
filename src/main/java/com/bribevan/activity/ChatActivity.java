/*
 * Shows one conversation from the local database and sends new messages. onCreate hands
 * ChatHandler to the receiver and does the first load. Later loads come from the receiver's 2201
 * message or from a successful send callback. Each load re-reads the whole conversation into the
 * list the adapter already holds, so the adapter learns of changes only through
 * notifyDataSetChanged. The receiver is registered in onResume and released in onDestroy, guarded
 * by isRegister.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.ChatListViewAdapter;
import com.bribevan.db.DBHelper;
import com.bribevan.entity.UserMessage;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.net.SendMessageToSvr;
import com.bribevan.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversation with one partner (extra "Partner Name" = the partner's user name). Shows the
 * stored messages of both directions, sends new ones through SendMessageToSvr and stores them
 * once the server took them. Messages from the partner are marked read while the screen shows
 * them; new ones arrive through the receiver (stored by it) and message 2201.
 */
public class ChatActivity extends Activity {

	private static final String TAG = "ChatActivity";

	/**
	 * ChatHandler reloads only for this code and ignores any other.
	 */
	public static final int EVENT_UPDATA_DATA_COUNT = 2201;

	private ActionBar mActionBar;
	private String mPartnerName;
	private String mUserName;
	private ListView mChatList;
	private EditText mInput;
	/**
	 * Backing list of the adapter: loadMessages refills it in place instead of replacing it,
	 * because the adapter keeps this exact reference.
	 */
	private List<UserMessage> mMessages = new ArrayList<UserMessage>();
	private ChatListViewAdapter mAdapter;
	/**
	 * Keeps the receiver registered at most once and unregistered only when it was registered.
	 */
	private boolean isRegister = false;
	private NormalMsgReceiver mMsgReceiver = new NormalMsgReceiver();
	private ChatHandler mChatHandler = new ChatHandler(this);

	/**
	 * Holds the activity weakly, so a message that arrives after the activity is gone is dropped.
	 */
	static class ChatHandler extends Handler {
		WeakReference<ChatActivity> mActivity;

		ChatHandler(ChatActivity activity) {
			mActivity = new WeakReference<ChatActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChatActivity theActivity = mActivity.get();
			if (theActivity != null && msg.what == EVENT_UPDATA_DATA_COUNT) {
				theActivity.loadMessages();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.chat_activity);
		mPartnerName = getIntent().getStringExtra(PartnerListActivity.PARTNER_NAME);
		mUserName = AppUtils.getUserName(this);

		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, mPartnerName);

		mChatList = (ListView) findViewById(R.id.chatList);
		mInput = (EditText) findViewById(R.id.chatInput);
		mAdapter = new ChatListViewAdapter(this, R.layout.chatting_item_msg_text_left, mMessages);
		mChatList.setAdapter(mAdapter);
		findViewById(R.id.chatSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		// The receiver stores incoming messages and then reports 2201 here.
		mMsgReceiver.setmHandler(mChatHandler);
		loadMessages();
	}

	/**
	 * Marks the partner's messages read and shows the whole conversation, newest last.
	 */
	private void loadMessages() {
		DBHelper dbHelper = DBHelper.getInstance(this);
		// Runs before readMsg, so the rows read back already carry the updated state.
		dbHelper.updateMsgState(mPartnerName);
		mMessages.clear();
		mMessages.addAll(dbHelper.readMsg(mUserName, mPartnerName));
		mAdapter.notifyDataSetChanged();
		if (mMessages.size() > 0) {
			// Scrolls to the newest row; with 5 messages the selection is 4. An empty list skips
			// this so -1 is never passed.
			mChatList.setSelection(mMessages.size() - 1);
		}
	}

	private void sendMessage() {
		String text = mInput.getText().toString();
		// Whitespace-only input is refused, but the message that is sent keeps the untrimmed text.
		if (TextUtils.isEmpty(text.trim())) {
			return;
		}
		if (!InternetOperations.checkNetWorkState(this)) {
			AppUtils.showMessage(this, getResources().getString(R.string.checkNetworkState));
			return;
		}
		// The timestamp is taken when the user taps send, before the server replies.
		UserMessage msg = new UserMessage(mUserName, mPartnerName, text, AppUtils.getDateString());
		new SendMessageToSvr(new SendMessageToSvr.OnMsgSend() {
			@Override
			public void onMsgSend(UserMessage sent) {
				// A null result means the send failed: nothing is stored and the input text is
				// kept for another try.
				if (sent != null) {
					DBHelper.getInstance(ChatActivity.this).insertMsg(sent);
					mInput.setText("");
					loadMessages();
				} else {
					AppUtils.showMessage(ChatActivity.this, "发送失败");
				}
			}
		}).execute(msg);
	}

	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy();
		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// hence the flag check.
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		AppUtils.dissMissDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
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
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
		// onResume runs on every return to the screen and onPause does not unregister, so the flag
		// stops a second registration.
		if (!isRegister) {
			isRegister = true;
			registerReceiver(mMsgReceiver, filter);
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}
}
