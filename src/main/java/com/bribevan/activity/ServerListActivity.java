/*
 * Lists the servers stored through DBHelper under a fixed header row at position 0. Tapping a
 * server row opens ServerSettingsActivity with that ServerInfo. A long press offers to delete it
 * from both the list and the database, and the action-bar button opens the settings screen empty.
 * The list is rebuilt from the database on every resume, so changes made in the settings screen
 * show on return. The message receiver lives from onStart to onStop, and a right fling closes the
 * screen.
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
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.ServerListAdapter;
import com.bribevan.db.DBHelper;
import com.bribevan.entity.ServerInfo;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ServerListActivity extends Activity implements GestureDetector.OnGestureListener,View.OnTouchListener{
	
	/**
	 * Extra key under which the tapped ServerInfo is handed to ServerSettingsActivity.
	 */
	public static final String SERVER_INFO = "ServerInfo";
	private static final String TAG = "ServerListActivity";
	
	private ActionBar mActionBar;
	private ListView serverList;
	/**
	 * The same list object is shared with the adapter and refilled in place, so
	 * notifyDataSetChanged is enough to redraw it.
	 */
	private ArrayList<ServerInfo> info = new ArrayList<ServerInfo>();
	private ServerListAdapter adapter; 
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.server_list_activity);
		RelativeLayout mLinearLayout = (RelativeLayout)findViewById(R.id.server_list_activity);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, this.getResources().getString(R.string.serverList));
		
		// The button comes from the custom action-bar view; it opens the settings screen with no
		// SERVER_INFO extra.
		Button add = (Button) mActionBar.getCustomView().findViewById(R.id.navRightBtn);
		add.setVisibility(View.VISIBLE);
		add.setText(R.string.add);
		add.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ServerListActivity.this,ServerSettingsActivity.class);
				ServerListActivity.this.startActivity(intent);
			}});
		
		serverList = (ListView) findViewById(R.id.serverList);
		serverList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header row inserted in onResume, so it opens nothing.
				if(position>0){
					Intent intent = new Intent(ServerListActivity.this,ServerSettingsActivity.class);
					intent.putExtra(SERVER_INFO, (ServerInfo) adapter.getItem(position));
					ServerListActivity.this.startActivity(intent);
				}
			}
			
		});
		
		serverList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
				if(position>0){
					
				    final ServerInfo sInfo = (ServerInfo) adapter.getItem(position);
				    
					AlertDialog.Builder builder = new AlertDialog.Builder(ServerListActivity.this);
					builder.setMessage("确定删除?");
					builder.setTitle("提示");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The row is removed from the adapter first, then the ServerInfo
							// captured when the dialog opened is deleted from the database.
							adapter.remove(position);
							DBHelper.getInstance(ServerListActivity.this).deleteServer(sInfo);
						}});
					builder.create().show();
				}
				
				// A handled long press (on a server row) consumes the touch, so no item click
				// follows.
				return position>0;
			}});
		info.clear();
		// The adapter starts empty; onResume fills it before the screen shows.
		adapter = new ServerListAdapter(this,info);
		
		serverList.setAdapter(adapter);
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
		// Registered in onStart and unregistered in onStop, so each start has exactly one matching
		// stop.
		this.registerReceiver(mMsgReceiver, filter);
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		this.unregisterReceiver(mMsgReceiver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}
	
	@Override
	protected void onResume() {
		// Rebuilt from the database each time, then the header goes to index 0, so database row k
		// appears at list position k + 1.
		info.clear();
		List<ServerInfo> infos = DBHelper.getInstance(this).scanServer();
		for(int i=0;i<infos.size();i++){
			info.add(infos.get(i));
		}
		getResources();
		// 表头行
		info.add(0, new ServerInfo("名称","IP地址",
				"端口",null,true));
		adapter.notifyDataSetChanged();
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	
	private int verticalMinDistance =  AppUtils.mRightOutX;
	private int minVelocity = 0 ; 
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		boolean result = false;
		if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {  
	    }else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity)
		{
			// As on the photo screen, a right fling must be more horizontal than vertical (dx >
			// |dy|) to close the screen; a left fling does nothing.
			if(e2.getX()-e1.getX()>e2.getY()-e1.getY()&&e2.getX()-e1.getX()>e1.getY()-e2.getY()){
				result = true;
				finish();
			}
		}
		return result;
	}
	
}
