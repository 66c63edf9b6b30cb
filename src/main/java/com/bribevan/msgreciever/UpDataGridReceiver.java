/*
 * Turns three grid broadcasts into Handler messages: grid_updata becomes 106 and grid_add 206,
 * each carrying the json extra, while grid_delete becomes 205 carrying the RecordID extra; any
 * other action is ignored.
 */
package com.bribevan.msgreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class UpDataGridReceiver extends BroadcastReceiver {

	private Handler mHandler;

	/**
	 * The Handler must be non-null, since every handled action sends to it without a check.
	 */
	public UpDataGridReceiver(Handler h) {
		mHandler = h;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("grid_updata")) {
			Message msg = new Message();
			msg.what = 106;
			msg.obj = intent.getStringExtra("json");
			mHandler.sendMessage(msg);

		} else if (intent.getAction().equals("grid_delete")) {
			Message msg = new Message();
			msg.what = 205;
			msg.obj = intent.getStringExtra("RecordID");
			mHandler.sendMessage(msg);
		}else if (intent.getAction().equals("grid_add")) {
			Message msg = new Message();
			msg.what = 206;
			msg.obj = intent.getStringExtra("json");
			mHandler.sendMessage(msg);
		}
	}

}
