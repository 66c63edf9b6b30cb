package com.bribevan.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.MailPersonItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.widget.MyLinearLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * Edit screen for mail that is prefilled from an earlier message. Recipients are kept in four
 * lists, To, CC, BCC and LCC, each mirrored by a row of person views. Each view is tagged with its
 * MailPersonItem so the click listeners can find the item.
 */
public class MailEditExActivity extends Activity implements
		GestureDetector.OnGestureListener, View.OnTouchListener {

	/**
	 * Static, so its contents persist across instances of this activity until removed elsewhere.
	 */
	public static ArrayList<FuJianItem> mAddFuJianItems = new ArrayList<FuJianItem>();

	private int mType;
	private Dialog waitDialog;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private boolean isRegister;

	private ArrayList<FuJianItem> mFuJianItems = new ArrayList<FuJianItem>();
	private ArrayList<MailPersonItem> mLccPesrons = new ArrayList<MailPersonItem>();

	private ArrayList<MailPersonItem> mToPesrons = new ArrayList<MailPersonItem>();

	private ArrayList<MailPersonItem> mCcPesrons = new ArrayList<MailPersonItem>();
	private ArrayList<MailPersonItem> mBccPesrons = new ArrayList<MailPersonItem>();

	private MailEditHandler mMailEditHandler = new MailEditHandler(this);

	private MyLinearLayout mCcLayerContentLayer;

	private MyLinearLayout mShoujianContentLayer;
	private MyLinearLayout mLccLayerContentLayer;

	private Uri fileUri = null;
	private String to;
	private boolean islocalbox;
	/**
	 * Starts empty rather than null, so the mType 1 branch that reads it always gets a string.
	 */
	private String lcc = "";

	/**
	 * Fills the To, CC and LCC layouts with the persons taken from the
	 * original mail, depending on the edit type (2 or 1) and on whether
	 * the mail comes from the local box.
	 */
	private void initMaildataEx() {
		// The same buffer list is cleared and refilled for each header, so entries from one header
		// never leak into the next.
		LayoutInflater mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<MailPersonItem> maddMailPersonItems = new ArrayList<MailPersonItem>();
		MailPersonItem mMailPersonItem;
		
		int i;
		
		if(!islocalbox){
			if (this.mType == 2) {
				
				if (this.getIntent().getBooleanExtra("isallrepeat", false)) {
					maddMailPersonItems.clear();

					String oldto = this.getIntent().getStringExtra("oldto");
					gethtmMialPersons(maddMailPersonItems, oldto);
					String oldfrom = this.getIntent().getStringExtra("oldfrom");
					if(oldfrom!=null){
						gethtmMialPersons(maddMailPersonItems, oldfrom);
						
						// drop the sender again if it is already among the recipients
						boolean has = false;
						// The loop stops before the last entry because that entry is the one being
						// checked: it is compared against every earlier entry and dropped if its
						// address already appears.
						for (i = 0; i < maddMailPersonItems.size() - 1; i++) {
							if (maddMailPersonItems
									.get(maddMailPersonItems.size() - 1)
									.getMailAddress()
									.equals(maddMailPersonItems.get(i)
											.getMailAddress())) {
								has = true;
								break;
							}
						}
						if (has) {
							maddMailPersonItems
									.remove(maddMailPersonItems.size() - 1);
						}
					}
		
					
					// skip the currently selected own mail account
					for (i = 0; i < maddMailPersonItems.size(); i++) {
						mMailPersonItem = maddMailPersonItems.get(i);
						// getmSelectMailPersonItem() is dereferenced on every iteration, so an
						// account must be selected before this runs.
						if (!mMailPersonItem
								.getMailAddress()
								.equals(MailPersonManageer.getInstance()
										.getmSelectMailPersonItem()
										.getMailAddress())) {
							mToPesrons.add(mMailPersonItem);
							View mView = mInflater.inflate(R.layout.mailperson,
									null);
							mMailPersonItem.setmTextView((TextView) mView
									.findViewById(R.id.person_text));
							// Inserting at getChildCount() - 1 keeps the layout's last child at
							// the end, so every person view goes before it. The layout must
							// already hold at least one child, or the index is -1.
							mShoujianContentLayer.addView(mView,
									mShoujianContentLayer.getChildCount() - 1);
							mMailPersonItem.getmTextView().setOnClickListener(
									mPersonTextClickListener1);
							mMailPersonItem.getmTextView().setTag(
									mMailPersonItem);
						}
					}
				} else {
					gethtmMialPersons(maddMailPersonItems, to);
					for (i = 0; i < maddMailPersonItems.size(); i++) {
						mMailPersonItem = maddMailPersonItems.get(i);
						mToPesrons.add(mMailPersonItem);
						View mView = mInflater.inflate(R.layout.mailperson, null);
						mMailPersonItem.setmTextView((TextView) mView
								.findViewById(R.id.person_text));
						mShoujianContentLayer.addView(mView,
								mShoujianContentLayer.getChildCount() - 1);
						mMailPersonItem.getmTextView().setOnClickListener(
								mPersonTextClickListener1);
						mMailPersonItem.getmTextView().setTag(mMailPersonItem);
					}
				}
			} else if (this.mType == 1) {
				String oldto = this.getIntent().getStringExtra("oldto");
				gethtmMialPersons(maddMailPersonItems, oldto);
				for (i = 0; i < maddMailPersonItems.size(); i++) {
					mMailPersonItem = maddMailPersonItems.get(i);
					mToPesrons.add(mMailPersonItem);
					View mView = mInflater.inflate(R.layout.mailperson, null);
					mMailPersonItem.setmTextView((TextView) mView
							.findViewById(R.id.person_text));
					mShoujianContentLayer.addView(mView,
							mShoujianContentLayer.getChildCount() - 1);
					mMailPersonItem.getmTextView().setOnClickListener(
							mPersonTextClickListener1);
					mMailPersonItem.getmTextView().setTag(mMailPersonItem);
				}
			}
			
		}else{
			if (this.mType == 2) {
				
					// For local-box mail the recipients go into the LCC list and layout rather
					// than To. They get mPersonTextClickListener4 instead of
					// mPersonTextClickListener1.
					localboxtoperson(maddMailPersonItems, to);
					for (i = 0; i < maddMailPersonItems.size(); i++) {
						mMailPersonItem = maddMailPersonItems.get(i);
						mLccPesrons.add(mMailPersonItem);
						View mView = mInflater.inflate(R.layout.mailperson, null);
						mMailPersonItem.setmTextView((TextView) mView
								.findViewById(R.id.person_text));
						mLccLayerContentLayer.addView(mView,
								mLccLayerContentLayer.getChildCount() - 1);
						mMailPersonItem.getmTextView().setOnClickListener(
								mPersonTextClickListener4);
						mMailPersonItem.getmTextView().setTag(mMailPersonItem);
					}

				
			} else if (this.mType == 1) {
				String oldto = this.getIntent().getStringExtra("oldto");
				localboxtoperson(maddMailPersonItems, oldto);
				
				for (i = 0; i < maddMailPersonItems.size(); i++) {
					mMailPersonItem = maddMailPersonItems.get(i);
					mLccPesrons.add(mMailPersonItem);
					View mView = mInflater.inflate(R.layout.mailperson, null);
					mMailPersonItem.setmTextView((TextView) mView
							.findViewById(R.id.person_text));
					mLccLayerContentLayer.addView(mView,
							mLccLayerContentLayer.getChildCount() - 1);
					mMailPersonItem.getmTextView().setOnClickListener(
							mPersonTextClickListener4);
					mMailPersonItem.getmTextView().setTag(mMailPersonItem);
				}

			}
		}
		// CC persons come from "oldcc" only when "isallrepeat" is set or mType is 1. With the flag
		// set, the own selected account is left out, as it is for the To list.
		if (this.getIntent().getBooleanExtra("isallrepeat", false)||this.mType == 1) {
			maddMailPersonItems.clear();
			String oldcc = this.getIntent().getStringExtra("oldcc");
			gethtmMialPersons(maddMailPersonItems, oldcc);

			if (this.getIntent().getBooleanExtra("isallrepeat", false)) {
				for (i = 0; i < maddMailPersonItems.size(); i++) {
					mMailPersonItem = maddMailPersonItems.get(i);
					if (!mMailPersonItem
							.getMailAddress()
							.equals(MailPersonManageer.getInstance()
									.getmSelectMailPersonItem()
									.getMailAddress())) {
						mCcPesrons.add(mMailPersonItem);
						View mView = mInflater.inflate(R.layout.mailperson,
								null);
						mMailPersonItem.setmTextView((TextView) mView
								.findViewById(R.id.person_text));
						mCcLayerContentLayer.addView(mView,
								mCcLayerContentLayer.getChildCount() - 1);
						mMailPersonItem.getmTextView().setOnClickListener(
								mPersonTextClickListener2);
						mMailPersonItem.getmTextView().setTag(
								mMailPersonItem);
					}
				}
			} else {
				for (i = 0; i < maddMailPersonItems.size(); i++) {
					mMailPersonItem = maddMailPersonItems.get(i);
					mCcPesrons.add(mMailPersonItem);
					View mView = mInflater.inflate(R.layout.mailperson, null);
					mMailPersonItem.setmTextView((TextView) mView
							.findViewById(R.id.person_text));
					mCcLayerContentLayer.addView(mView,
							mCcLayerContentLayer.getChildCount() - 1);
					mMailPersonItem.getmTextView().setOnClickListener(
							mPersonTextClickListener2);
					mMailPersonItem.getmTextView().setTag(mMailPersonItem);
				}

			}
		}
		 // The LCC list is filled when "isallrepeat" is set or mType is 2. The CC block above uses
		 // mType 1 instead, so with the flag set both blocks run.
		 if (this.getIntent().getBooleanExtra("isallrepeat", false)||this.mType == 2) {
			 maddMailPersonItems.clear();
			String oldlcc = this.getIntent().getStringExtra("oldlcc");
			gethtmLMialPersonsex(maddMailPersonItems, oldlcc);
			String oldfrom = this.getIntent().getStringExtra("oldfrom");
			// a sender without an address part is looked up among the known persons by name
			if(!oldfrom.contains("<")||!oldfrom.contains(">")){
				for(int j = 0;j<MailPersonManageer.getInstance().getmSampleMailPersonItems().size();j++){
					MailPersonItem mMailPersonItemss = (MailPersonItem) MailPersonManageer.getInstance().getmSampleMailPersonItems().get(j);
					if(mMailPersonItemss.getmName().equals(oldfrom)||mMailPersonItemss.getmRName().equals(oldfrom)){
						boolean has =true;
						for(int k = 0;k<maddMailPersonItems.size();k++){
							if(maddMailPersonItems.get(k).getmName().equals(oldfrom)||maddMailPersonItems.get(k).getmRName().equals(oldfrom)){
								has = false;
							}
						}
						if(!has){
							maddMailPersonItems.add(mMailPersonItemss);
						}
					}
				}
				
			}
			for (i = 0; i < maddMailPersonItems.size(); i++) {
				mMailPersonItem = maddMailPersonItems.get(i);
				mLccPesrons.add(mMailPersonItem);
				View mView = mInflater.inflate(R.layout.mailperson, null);
				mMailPersonItem.setmTextView((TextView) mView
						.findViewById(R.id.person_text));
				mLccLayerContentLayer.addView(mView,
						mLccLayerContentLayer.getChildCount() - 1);

					mMailPersonItem.getmTextView().setOnClickListener(
							mPersonTextClickListener4);
				
				mMailPersonItem.getmTextView().setTag(mMailPersonItem);
			}
		} else {
			if (this.mType == 1) {
				maddMailPersonItems.clear();
				gethtmLMialPersons(maddMailPersonItems,lcc);
				for (i = 0; i < maddMailPersonItems.size(); i++) {
					mMailPersonItem = maddMailPersonItems.get(i);
					mLccPesrons.add(mMailPersonItem);
					View mView = mInflater.inflate(R.layout.mailperson, null);
					mMailPersonItem.setmTextView((TextView) mView
							.findViewById(R.id.person_text));
					mLccLayerContentLayer.addView(mView,
							mLccLayerContentLayer.getChildCount() - 1);
					mMailPersonItem.getmTextView().setOnClickListener(
							mPersonTextClickListener4);

					mMailPersonItem.getmTextView().setTag(mMailPersonItem);
				}
			}
		}
	}

	
	private void deleteFujian(final FuJianItem mFuJianItem) {

		// The network is checked before the wait dialog is shown, so the dialog is never left open
		// without a running delete thread.
		if (InternetOperations.checkNetWorkState(this)) {
			this.waitDialog.show();
			new deleteThread(mFuJianItem).start();

		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}

	}

	private void showDeletedialog(final FuJianItem mFuJianItem) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setMessage("是否删除附件？");
		builder.setTitle("删除附件");

		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// already uploaded attachments are deleted on the server
						if (mFuJianItem.isIsolduped()) {
							deleteFujian(mFuJianItem);
						} else {
							// An item that was never uploaded only needs local removal. Message
							// 215 makes the handler refresh the attachment view.
							mFuJianItems.remove(mFuJianItem);
							mMailEditHandler.sendEmptyMessage(215);
						}

					}

				});
		builder.create().show();
	}

	private void poernimf(MailPersonItem mMailPersonItem, boolean islocal) {

		// The flag keeps unregisterReceiver from being called twice. A second call on a receiver
		// that is not registered throws IllegalArgumentException.
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		Intent mIntent = new Intent();
		mIntent.setClass(this, ShowMailAddressActivity.class);
		mIntent.putExtra("name", mMailPersonItem.getmName());
		mIntent.putExtra("mail", mMailPersonItem.getMailAddress());
		mIntent.putExtra("islocal", islocal);
		this.startActivity(mIntent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 1:

			// resultCode is not checked. The file's existence at fileUri decides whether an
			// attachment is added, so fileUri must be set before the request with code 1 is
			// started.
			File mFile = new File(this.fileUri.getPath());
			if (mFile.exists()) {
				// The attachment goes into the static list, which is shared by all instances and
				// outlives this activity. Message 1002 tells the handler to pick it up.
				mAddFuJianItems.add(new FuJianItem(mFile.getPath(), false,
						false));
				mMailEditHandler.sendEmptyMessage(1002);
			}

			break;
		default:
			break;

		}

	}

	

	private String measureMialPersonWord(ArrayList<MailPersonItem> mPesrons,
			boolean locol) {
		String mail = "";
		for (int i = 0; i < mPesrons.size(); i++) {
			if (locol) {
				mail += mPesrons.get(i).getMailAddress().toString() + ";";
			} else {
				mail += "\"" + mPesrons.get(i).getmName() + "\"" + "<"
						+ mPesrons.get(i).getMailAddress().toString() + ">" + ";";
			}
		}
		return mail;
	}

	/**
	 * Every list is scanned in full without stopping at the first bad address. Empty lists leave
	 * the result true.
	 */
	private boolean checkMailAddress() {
		boolean iscurrect = true;
		int i;
		for (i = 0; i < this.mToPesrons.size(); i++) {
			if (!this.mToPesrons.get(i).isAddressCurrect()) {
				iscurrect = false;
			}
		}
		for (i = 0; i < this.mCcPesrons.size(); i++) {
			if (!this.mCcPesrons.get(i).isAddressCurrect()) {
				iscurrect = false;
			}
		}
		for (i = 0; i < this.mBccPesrons.size(); i++) {
			if (!this.mBccPesrons.get(i).isAddressCurrect()) {
				iscurrect = false;
			}
		}
		for (i = 0; i < this.mLccPesrons.size(); i++) {
			if (!this.mLccPesrons.get(i).isAddressCurrect()) {
				iscurrect = false;
			}
		}
		return iscurrect;
	}
}
