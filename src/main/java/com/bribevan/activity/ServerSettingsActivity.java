package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.db.DBHelper;
import com.bribevan.entity.ServerInfo;
import com.bribevan.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Adds a server, or edits the one passed as extra "ServerInfo" (ServerListActivity.SERVER_INFO):
 * name, address and port. "保存" stores it in the SERVER table and closes the screen.
 */
public class ServerSettingsActivity extends Activity {

	private static final String TAG = "ServerSettingsActivity";

	private ActionBar mActionBar;
	private EditText mNameEdit;
	private EditText mAddressEdit;
	private EditText mPortEdit;
	/** The server being edited, or null for a new one. */
	private ServerInfo mServerInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.server_settings_activity);
		mNameEdit = (EditText) findViewById(R.id.serverNameEdit);
		mAddressEdit = (EditText) findViewById(R.id.serverAddressEdit);
		mPortEdit = (EditText) findViewById(R.id.serverPortEdit);

		mServerInfo = (ServerInfo) getIntent().getSerializableExtra(ServerListActivity.SERVER_INFO);
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		if (mServerInfo == null) {
			AppUtils.setTitle(mActionBar, getResources().getString(R.string.addServer));
		} else {
			AppUtils.setTitle(mActionBar, getResources().getString(R.string.editServer));
			mNameEdit.setText(mServerInfo.getName());
			mAddressEdit.setText(mServerInfo.getAddress());
			mPortEdit.setText(mServerInfo.getPort());
		}
		AppUtils.setRightBtnText(mActionBar, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		}, getResources().getString(R.string.saveServer));
	}

	/**
	 * Checks the fields and stores the server. An edited server whose name changed is stored
	 * under the new name and its old row is removed.
	 */
	private void save() {
		String name = mNameEdit.getText().toString().trim();
		String address = mAddressEdit.getText().toString().trim();
		String port = mPortEdit.getText().toString().trim();
		if (name.length() == 0) {
			AppUtils.showMessage(this, "请输入服务器名称");
			return;
		}
		if (address.length() == 0) {
			AppUtils.showMessage(this, "请输入服务器地址");
			return;
		}
		try {
			Integer.parseInt(port);
		} catch (NumberFormatException e) {
			AppUtils.showMessage(this, "请输入正确的端口");
			return;
		}
		DBHelper dbHelper = DBHelper.getInstance(this);
		String identifier = null;
		boolean pattern = true;
		if (mServerInfo != null) {
			identifier = mServerInfo.getEdentifiere();
			pattern = mServerInfo.isPattern();
			if (!mServerInfo.getName().equals(name)) {
				dbHelper.deleteServer(mServerInfo);
			}
		}
		dbHelper.addServer(new ServerInfo(name, address, port, identifier, pattern));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.removeActivity(this);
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
