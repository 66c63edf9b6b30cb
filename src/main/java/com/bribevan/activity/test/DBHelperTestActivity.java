/*
 * Runs DBHelperTest's insert, query and update checks, in that order, when the activity is
 * created, without setting any layout of its own.
 */
package com.bribevan.activity.test;

import android.app.Activity;
import android.os.Bundle;

import com.bribevan.db.DBHelperTest;

public class DBHelperTestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//测试添加
		DBHelperTest hTest=new DBHelperTest(this);
		hTest.TestInsert();
		hTest.TestQeury();
		hTest.TestUpdate();
	}
}
