/*
 * Shared holder for two Partner lists that callers store and read back. Both are null until set,
 * and each setter keeps the list passed in, not a copy.
 */
package com.bribevan.utils;

import com.bribevan.entity.Partner;

import java.util.List;

public class TaskPartenter {
	private List<Partner> mPartnerList;
	private List<Partner> mImPartnerList;
	private static TaskPartenter mTaskPartenter;
	public synchronized static TaskPartenter getInstance(){
		if(mTaskPartenter == null){
			mTaskPartenter = new TaskPartenter ();
		}
		return mTaskPartenter ;
	}
	public List<Partner> getmPartnerList() {
		return mPartnerList;
	}
	public void setmPartnerList(List<Partner> mPartnerList) {
		this.mPartnerList = mPartnerList;
	}
	public List<Partner> getmImPartnerList() {
		return mImPartnerList;
	}
	public void setmImPartnerList(List<Partner> mImPartnerList) {
		this.mImPartnerList = mImPartnerList;
	}

}
