/*
 * Receives broadcasts, stores incoming user messages and hands every other action to
 * AppUtils.handleOtherMsg, passing along an optional Handler set through setmHandler.
 */
package com.bribevan.msgreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.bribevan.db.DBHelper;
import com.bribevan.entity.UserMessage;
import com.bribevan.utils.AppUtils;

public class NormalMsgReceiver extends BroadcastReceiver {

	private static final String TAG = "MsgReciever";
	private Handler mHandler = null;

	/**
	 * The no-argument constructor lets the system create the receiver; the Handler stays null
	 * until setmHandler is called.
	 */
	public NormalMsgReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG, "收到消息" + intent.getAction() + context.toString());
		// A user message is saved to the database first, then a short toast at the top of the
		// screen names its sender, and finally message 2201 goes to the Handler if one is set.
		if (intent.getAction().equals(String.valueOf(UserMessage.MsgType.RECIEVE_MESSAGE))) {
			UserMessage msg = intent.getParcelableExtra(String
					.valueOf(UserMessage.MsgType.MESSAGE));
			Log.i(TAG, "收到消息exxxxxxxxxxxxx" + intent.getAction() + context.toString());
			DBHelper db = DBHelper.getInstance(context);
			db.insertMsg(msg);

			String str = "收到来自" + msg.getFromName() + "的消息";
			Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
			if (mHandler != null) {
				mHandler.sendEmptyMessage(2201);
			}

		}else {
			AppUtils.handleOtherMsg(context, intent,mHandler);
		}
	}

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler m) {
		this.mHandler = m;
	}
}
