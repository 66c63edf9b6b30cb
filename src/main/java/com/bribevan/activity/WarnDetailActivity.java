package com.bribevan.activity;

import android.content.Intent;

import com.bribevan.entity.BussinessWarnDetailItem;
import com.bribevan.entity.BussinessWarnItem;

import java.util.List;

/**
 * One business reminder (extra "WarnInfo"): its subject and memo, then the record it points at
 * (module getModule(), record getParentID()) shown as GridDetailActivity shows a record. A tab
 * opens a row of a detail table in WarnSubDetailActivity.
 */
public class WarnDetailActivity extends GridDetailActivity {

	private BussinessWarnItem tInfo;

	@Override
	protected String readRecord(Intent intent) {
		tInfo = (BussinessWarnItem) intent.getParcelableExtra(BussinessWarnActivity.WARN_INFO);
		module = tInfo.getModule();
		mRecordID = tInfo.getParentID();
		return tInfo.getCaption();
	}

	@Override
	protected Intent subDetailIntent() {
		Intent intent = new Intent(this, WarnSubDetailActivity.class);
		intent.putExtra("Task_Info", tInfo);
		return intent;
	}

	/** The reminder's own lines, shown above the record's fields. */
	@Override
	protected List<BussinessWarnDetailItem> headItems() {
		List<BussinessWarnDetailItem> data = super.headItems();
		data.add(new BussinessWarnDetailItem("主题", tInfo.getSubject()));
		data.add(new BussinessWarnDetailItem("内容", tInfo.getMemo()));
		data.add(new BussinessWarnDetailItem("时间", tInfo.getStartTime()));
		return data;
	}
}
