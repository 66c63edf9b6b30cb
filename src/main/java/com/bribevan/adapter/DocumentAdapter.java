/*
 * Binds a list of DocumentItem rows for MainDocumentActivity, drawing a folder or file icon, the
 * name, the date and a selection mark, and turns taps on the selection area into selection
 * changes. getView reuses rows through a ViewHolder whose single DocumentListener is re-pointed at
 * the current position on each bind. File icons depend on isDownloaded, which scans the
 * DowanloadManager singleton's download list. Clicks flip the item's select flag, keep the
 * activity's select count in step, and send handler messages chosen from the activity's search and
 * upload state and its static edit flag.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.activity.MainDocumentActivity;
import com.bribevan.download.DowanloadManager;
import com.bribevan.entity.DocumentItem;
import com.bribevan.entity.LoadItem;
import com.bribevan.utils.AppUtils;

import java.util.ArrayList;

public class DocumentAdapter extends BaseAdapter {
	private Context						mContext;
	private LayoutInflater				mInflater;
	private ArrayList<DocumentItem>		mDocumentItems;
	private boolean						isEdit	= false;
	/**
	 * Handler supplied by the caller; it receives 303 or 311 from clicks while
	 * MainDocumentActivity.edit is set.
	 */
	private Handler mHandler;

	public DocumentAdapter(Context context, ArrayList<DocumentItem> items, Handler handler) {
		mContext = context;
		mDocumentItems = items;
		mHandler=handler;
		mInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
	public int getCount() {
		return mDocumentItems.size();
	}

	@Override
	public DocumentItem getItem(int position) {
		return mDocumentItems.get( position );
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
		DocumentItem mDocumentItem = getItem( position );
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate( R.layout.document_item, null );
			holder.mName = (TextView) convertView.findViewById(R.id.item_name);
			holder.mDate = (TextView) convertView.findViewById(R.id.item_date);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.mSelectIcon = (ImageView) convertView.findViewById(R.id.item_selecticon);
			holder.mSelectlayer = (RelativeLayout) convertView.findViewById(R.id.item_selecticon_layer);
			// The listener is created once per inflated row and rebound through setPosition on
			// each bind, so clicks on a recycled row act on the item it now shows.
			holder.mListener=new DocumentListener( position );
			convertView.setTag( holder );
		}else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Type 200 is drawn as a folder and 202 as a file; any other type leaves the icon and
		// select-icon visibility as the recycled row had them.
		switch(mDocumentItem.getmType()) {
		case 200: {
			// folder
			holder.mIcon.setImageResource( R.drawable.folder_icon );
			holder.mSelectIcon.setVisibility( View.VISIBLE );
		}break;
		case 202: {
			// file
			if(isDownloaded( mDocumentItem.getRecordID() )) {
				holder.mIcon.setImageResource( R.drawable.icon_list_unknown2 );
				holder.mSelectIcon.setVisibility( View.VISIBLE );
				AppUtils.setfileimgfinish( holder.mIcon, mDocumentItem.getmName() );
			} else {
				holder.mIcon.setImageResource( R.drawable.icon_list_unknown );
				holder.mSelectIcon.setVisibility( View.VISIBLE );
				AppUtils.setfileimg( holder.mIcon, mDocumentItem.getmName() );
			}
		}break;
		default:
			break;
		}
		holder.mListener.setPosition( position );
		holder.mName.setText( mDocumentItem.getmName() );
		holder.mDate.setText( mDocumentItem.getmDate() );
		holder.mSelectlayer.setOnClickListener( holder.mListener );
		// Selection state lives on the DocumentItem rather than the view, so it is reapplied on
		// every bind.
		if(mDocumentItem.isSelect()) {
			holder.mSelectIcon.setImageResource( R.drawable.bselect );
		}else {
			holder.mSelectIcon.setImageResource( R.drawable.bunselect );
		}
		// Items with an empty record id get an INVISIBLE selection area, which keeps its layout
		// space while showing nothing.
		if(mDocumentItem.getRecordID().length()==0) {
			holder.mSelectlayer.setVisibility( View.INVISIBLE );
		}else {
			holder.mSelectlayer.setVisibility( View.VISIBLE );
		}
		return convertView;
	}

	private static class ViewHolder {
		private TextView mName;
		private TextView mDate;
		private ImageView mIcon;
		private ImageView mSelectIcon;
		private RelativeLayout mSelectlayer;
		private DocumentListener mListener;
	}

	/**
	 * True only when a download entry has type 0, is finished and carries the same record id; a
	 * null recordid returns false without scanning. The scan is linear over the whole download
	 * list on every bind of a file row.
	 */
	private boolean isDownloaded(String recordid) {
		if(recordid!=null) {
			for(int i=0;i<DowanloadManager.getInstance().mDownDocumentItems.size();i++) {
				LoadItem mLoadItem=DowanloadManager.getInstance().mDownDocumentItems.get( i );
				if(mLoadItem.getmType()== 0&&mLoadItem.isFinished()){
					if(mLoadItem.getRecordID()!=null&&mLoadItem.getRecordID().equals( recordid )) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * One instance per row view; mPosition must be refreshed on each bind because the same view is
	 * shown for other positions.
	 */
	private class DocumentListener implements android.view.View.OnClickListener {
		int mPosition;

		public DocumentListener(int inPosition) {
			mPosition = inPosition;
		}

		public void setPosition(int inPosition) {
			mPosition = inPosition;
		}

		/**
		 * Casts mContext, so the adapter must be built with a MainDocumentActivity. In upload mode
		 * nothing happens. Otherwise the select flag toggles and the activity's count moves by
		 * one; a deselect that brings the count to 0 also sends 407 to the activity's handler.
		 * Then 406 goes to the activity's handler when MainDocumentActivity.edit is false, else
		 * the adapter's handler gets 303. Example: count 1, tap a selected item, count becomes 0,
		 * then 407 and 406 (or 303) are sent.
		 */
		public void onClick(android.view.View v) {
			MainDocumentActivity mMainDocumentActivity = (MainDocumentActivity) mContext;
			DocumentItem mDocumentItem = getItem( mPosition );
			if(!mMainDocumentActivity.isShowsearch()) {
				if(!mMainDocumentActivity.isIsupload()) {
					if(mDocumentItem.isSelect()) {
						mDocumentItem.setSelect( false );
						mMainDocumentActivity.setSelectcount( mMainDocumentActivity.getSelectcount() - 1 );
						if(mMainDocumentActivity.getSelectcount() == 0) {
							if(mMainDocumentActivity.getmHandler()!= null) {
								mMainDocumentActivity.getmHandler().sendEmptyMessage( 407 );
							}
						}
					}else {
						mDocumentItem.setSelect( true );
						mMainDocumentActivity.setSelectcount( mMainDocumentActivity.getSelectcount() + 1 );
					}
					if(!MainDocumentActivity.edit) {
						if(mMainDocumentActivity.getmHandler() != null) {
							mMainDocumentActivity.getmHandler().sendEmptyMessage( 406 );
						}
					}else {
						if(mHandler!=null) {
							mHandler.sendEmptyMessage( 303 );
						}
					}
				}
			}else {
				// Same steps as the non-search path, except that the adapter's handler gets 311
				// instead of 303.
				if(mMainDocumentActivity.isShowsearch()&&!mMainDocumentActivity.isIsupload()) {
					if(mDocumentItem.isSelect()) {
						mDocumentItem.setSelect( false );
						mMainDocumentActivity.setSelectcount( mMainDocumentActivity.getSelectcount() - 1 );
						if(mMainDocumentActivity.getSelectcount() == 0) {
							if(mMainDocumentActivity.getmHandler()!= null) {
								mMainDocumentActivity.getmHandler().sendEmptyMessage( 407 );
							}
						}
					}else {
						mDocumentItem.setSelect( true );
						mMainDocumentActivity.setSelectcount( mMainDocumentActivity.getSelectcount() + 1 );
					}
					if(!MainDocumentActivity.edit) {
						if(mMainDocumentActivity.getmHandler()!= null) {
							mMainDocumentActivity.getmHandler().sendEmptyMessage( 406 );
						}
					}else {
						if(mHandler!=null) {
							mHandler.sendEmptyMessage( 311 );
						}
					}
				}
			}
		}
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}
}
