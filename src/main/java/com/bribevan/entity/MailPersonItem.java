package com.bribevan.entity;

import android.graphics.Color;
import android.widget.TextView;

import com.bribevan.utils.CharacterParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One mail person: a recipient chip, a row of a contact picker, a letter header of such a list
 * (type other than 0), or one of the user's own sender mailboxes (mMailRecordID set).
 * equals/hashCode stay those of Object, because chips and picker rows are found by identity.
 */
public class MailPersonItem {

	private String mName = "";
	private String mMailAddress = "";
	/** real name of an internal user; never null */
	private String mRName = "";
	private String mMailRecordID = "";
	private String pingyin = "";
	/** 0 = a person, 1 = a letter header */
	private int type = 0;
	/** set for internal (LocalCC) persons and for addresses parsed from the server */
	private boolean islocal = false;
	/** chip highlighted in an editor */
	private boolean isselect = false;
	/** row ticked in a picker, or the chosen sender */
	private boolean itemselect = false;
	private TextView mTextView;

	/**
	 * Text typed into a recipient box: either a bare address, or "name"&lt;address&gt;.
	 */
	public MailPersonItem(String text) {
		String t = text == null ? "" : text.trim();
		int lt = t.indexOf("<");
		int gt = t.lastIndexOf(">");
		if (lt != -1 && gt > lt) {
			mMailAddress = t.substring(lt + 1, gt).trim();
			mName = t.substring(0, lt).replace("\"", "").trim();
			if (mName.length() == 0) {
				mName = mMailAddress;
			}
		} else {
			mName = t;
			mMailAddress = t;
		}
		setPingyin();
	}

	public MailPersonItem(String name, String mailAddress, boolean local) {
		mName = name == null ? "" : name;
		mMailAddress = mailAddress == null ? "" : mailAddress;
		islocal = local;
		setPingyin();
	}

	/**
	 * A letter header of a picker list; letter is shown as is and its lowercase is the pingyin.
	 */
	public MailPersonItem(String letter, int type) {
		mName = letter;
		this.type = type;
		pingyin = letter.toLowerCase();
	}

	/**
	 * A sender mailbox: its address is shown as the From text, its id is the MailBoxID.
	 */
	public MailPersonItem(String mailAddress, String mailRecordID) {
		mName = mailAddress;
		mMailAddress = mailAddress;
		mMailRecordID = mailRecordID == null ? "" : mailRecordID;
		islocal = true;
		setPingyin();
	}

	/**
	 * The internal box: named by its owner's login name, the token by which internal persons go.
	 */
	public MailPersonItem(String name, String mailAddress, String mailRecordID) {
		this(mailAddress, mailRecordID);
		mName = name;
	}

	private void setPingyin() {
		if (mName != null && mName.length() > 0) {
			pingyin = CharacterParser.getInstance().getSelling(mName).toLowerCase();
		} else {
			pingyin = "";
		}
	}

	public String getmName() {
		return mName;
	}

	public String getMailAddress() {
		return mMailAddress;
	}

	public String getmRName() {
		return mRName;
	}

	public void setmRName(String mRName) {
		this.mRName = mRName == null ? "" : mRName;
		if (mTextView != null) {
			reSetmTextView();
		}
	}

	public String getMailRecordID() {
		return mMailRecordID;
	}

	public String getPingyin() {
		return pingyin;
	}

	public int getType() {
		return type;
	}

	/**
	 * Local and server-given persons are trusted; anything else must be a well-formed address.
	 */
	public boolean isAddressCurrect() {
		if (islocal) {
			return true;
		}
		Pattern pattern = Pattern
				.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
		Matcher matcher = pattern.matcher(mMailAddress);
		return matcher.matches();
	}

	public boolean isIsselect() {
		return isselect;
	}

	public void setIsselect(boolean isselect) {
		this.isselect = isselect;
	}

	public boolean isItemselect() {
		return itemselect;
	}

	public void setItemselect(boolean itemselect) {
		this.itemselect = itemselect;
	}

	public TextView getmTextView() {
		return mTextView;
	}

	/**
	 * Binds the chip and writes its text: the real name when there is one, else the name.
	 */
	public void setmTextView(TextView mTextView) {
		this.mTextView = mTextView;
		reSetmTextView();
	}

	/**
	 * Repaints the chip: white on blue while highlighted, blue on a light ground otherwise.
	 * A chip whose address fails the check is drawn in red.
	 */
	public void reSetmTextView() {
		if (mTextView == null) {
			return;
		}
		mTextView.setText(mRName.length() > 0 ? mRName : mName);
		if (isselect) {
			mTextView.setTextColor(Color.WHITE);
			mTextView.setBackgroundColor(Color.rgb(21, 101, 192));
		} else {
			mTextView.setTextColor(isAddressCurrect() ? Color.rgb(21, 101, 192) : Color.RED);
			mTextView.setBackgroundColor(Color.rgb(227, 238, 250));
		}
	}
}
