/*
 * Hosts three actions on the settings screen: opening the about screen, clearing the caches and
 * logging out. The last two go through one confirm dialog and run only on its positive button.
 * Clearing the caches reaches into the download manager singleton and the main board activity,
 * touching each only when it currently exists. A NormalMsgReceiver is registered in onStart and
 * unregistered in onStop, and the analytics and push hooks follow onResume and onPause.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.download.DowanloadManager;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Settings from the main board: about, clearing the offline caches (downloaded task and
 * attachment files) and logging out. The static readers report the free storage space that the
 * download screens check.
 */
public class SettingsActivity extends Activity {

	private static final String TAG = "SettingsActivity";

	private ActionBar mActionBar;
	/**
	 * The same instance is registered in onStart and unregistered in onStop, which it must be for
	 * unregisterReceiver to find it.
	 */
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();

	/**
	 * Free space, in MB, of the storage downloads go to.
	 */
	public static long readSDCard2() {
		// Integer division by 1024 turns KB into MB and drops the remainder, so 1,572,863 KB reads
		// as 1535 MB.
		return readSDCard3() / 1024;
	}

	/**
	 * Free space, in KB, of the storage downloads go to: the external storage when it is
	 * mounted, else the internal data storage.
	 */
	public static long readSDCard3() {
		File path;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			path = Environment.getExternalStorageDirectory();
		} else {
			path = Environment.getDataDirectory();
		}
		StatFs sf = new StatFs(path.getPath());
		// The cast to long comes before the multiply, so the byte count cannot overflow int. For
		// example, 2,000,000 blocks × 4096 bytes is 8,192,000,000, which divides to 8,000,000 KB.
		return (long) sf.getAvailableBlocks() * sf.getBlockSize() / 1024;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.settings_activity);
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, getResources().getString(R.string.settingsTitle));

		findViewById(R.id.settings_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
			}
		});
		findViewById(R.id.settings_clear_cache).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cache is cleared only when the positive button is pressed.
				confirm("确定清除缓存?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearCache();
					}
				});
			}
		});
		findViewById(R.id.settings_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm("确定注销登录?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.exitLogin(SettingsActivity.this);
					}
				});
			}
		});
	}

	private void confirm(String title, DialogInterface.OnClickListener onOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// A null listener means the cancel button only closes the dialog.
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", onOk);
		builder.create().show();
	}

	/**
	 * Empties the task download folder and the two attachment folders of the main board.
	 */
	private void clearCache() {
		// Files are deleted through the download manager only when getInstance returns an
		// instance.
		if (DowanloadManager.getInstance() != null) {
			DowanloadManager.getInstance().deleteTownloadFile();
		}
		// instanceof is also false for null, so this skips the call when no main board activity is
		// available.
		if (MainFuncsActivity.getInstance() instanceof MainFuncsActivity) {
			((MainFuncsActivity) MainFuncsActivity.getInstance()).deleteTFile();
		}
		AppUtils.showMessage(this, "缓存已清除");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.removeActivity(this);
		AppUtils.dissMissDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
		// The receiver is registered before the login flag is checked.
		registerReceiver(mMsgReceiver, filter);
		AppUtils.checkLoginFlag(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mMsgReceiver);
	}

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
}
