/*
 * Holds one path entry: owner type, parent id, name, owner id, and two flags, Shared and
 * Sharedlist. The constructor sets all six fields. getShared returns the Shared flag and
 * isSharedlist returns the Sharedlist flag.
 */
package com.bribevan.entity;

public class NetPathItem {

	private String OwnerType;
	private String ParentID ;
	private boolean Shared ;
	private String mName;
	private boolean Sharedlist;
	private String OwnerId;
	
	/**
	 * Arguments run owner type, parent id, name, owner id, Shared, isSharedlist. The two booleans
	 * sit next to each other, so passing them in the wrong order compiles silently.
	 */
	public NetPathItem(String OwnerType,String ParentID,String Name,String OwnerId,boolean Shared,boolean isSharedlist) {
		this.OwnerType=OwnerType;
		this.ParentID=ParentID;
		this.Shared=Shared;
		this.mName=Name;
		this.OwnerId=OwnerId;
		this.Sharedlist=isSharedlist;
	}
	
	public String getOwnerType() {
		return OwnerType;
	}

	public void setOwnerType(String ownerType) {
		OwnerType = ownerType;
	}

	public String getParentID() {
		return ParentID;
	}

	public void setParentID(String parentID) {
		ParentID = parentID;
	}

	public boolean getShared() {
		return Shared;
	}

	public void setShared(boolean shared) {
		Shared = shared;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getOwnerId() {
		return OwnerId;
	}

	public void setOwnerId(String ownerId) {
		OwnerId = ownerId;
	}

	public boolean isSharedlist() {
		return Sharedlist;
	}

	public void setSharedlist(boolean sharedlist) {
		Sharedlist = sharedlist;
	}

}
