/*
 * Extends the upload SDK's MkxCard with pingyin, the lower-cased result of
 * CharacterParser.getSelling for the name, plus a type code, a selection flag and a count. Each
 * constructor fills pingyin from the name, or with an empty string when the name is null. setneame
 * recomputes pingyin whenever the name changes.
 */
package com.bribevan.entity;

import cn.maketion.uploadSdk.MkxCard;

import com.bribevan.utils.CharacterParser;

public class IMkxCard extends MkxCard {
	public String pingyin;
	public int type = 0;
	public boolean isselect = false;
	public int count = 0;

	public IMkxCard(MkxCard mMkxCard) {
		// Assigns the given card's fields one by one into this instance.
		this.address = mMkxCard.address;
		this.audit = mMkxCard.audit;
		this.carduuid = mMkxCard.carduuid;
		this.cname = mMkxCard.cname;
		this.createtime = mMkxCard.createtime;
		this.duty = mMkxCard.duty;
		this.email = mMkxCard.email;
		this.fax = mMkxCard.fax;
		this.fields = mMkxCard.fields;
		this.flag = mMkxCard.flag;
		this.logo = mMkxCard.logo;
		this.mobile1 = mMkxCard.mobile1;
		this.mobile2 = mMkxCard.mobile2;
		this.name = mMkxCard.name;
		this.tel1 = mMkxCard.tel1;
		this.tel2 = mMkxCard.tel2;
		this.updatetime = mMkxCard.updatetime;
		this.website = mMkxCard.website;
		if (this.name != null) {
			this.pingyin = CharacterParser.getInstance().getSelling(this.name);
			this.pingyin = this.pingyin.toLowerCase();
		} else {
			this.pingyin = "";
		}
		// Cards copied from an MkxCard get type 0, name-only cards get type 1, and the
		// two-argument constructor takes the type as given.
		type = 0;
	}

	public IMkxCard(String name) {
		this.name = name;
		if (this.name != null) {
			this.pingyin = CharacterParser.getInstance().getSelling(this.name);
			this.pingyin = this.pingyin.toLowerCase();
		} else {
			this.pingyin = "";
		}
		type = 1;
	}

	public IMkxCard(String name, int type) {
		this.name = name;
		if (this.name != null) {
			this.pingyin = CharacterParser.getInstance().getSelling(this.name);
			this.pingyin = this.pingyin.toLowerCase();
		} else {
			this.pingyin = "";
		}
		this.type = type;
	}

	public void setneame(String name) {
		this.name = name;
		// Unlike the constructors, this calls getSelling without first checking name for null.
		this.pingyin = CharacterParser.getInstance().getSelling(this.name);
		this.pingyin = this.pingyin.toLowerCase();
	}

	public String getPingyin() {
		return pingyin;
	}

	public void setPingyin(String pingyin) {
		this.pingyin = pingyin;
	}

	public boolean isIsselect() {
		return isselect;
	}

	public void setIsselect(boolean isselect) {
		this.isselect = isselect;
	}

}
