/*
 * Binds LocalDocumentItem rows for a folder browser, showing an icon chosen by type, the name, and
 * a checkbox for every type except folders. Rows are recycled through a ViewHolder whose
 * DocumentListener is re-pointed at the current position on each bind and attached to the
 * checkbox. A checkbox tap toggles the item's select flag, copies the path of a newly selected
 * item into the static AllFileActivity.filepath, and sends 1002 to the caller's handler.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.activity.AllFileActivity;
import com.bribevan.entity.LocalDocumentItem;
import com.bribevan.utils.AppUtils;

import java.util.ArrayList;

public class FoladerListAdapter extends BaseAdapter {
	private Context						mContext;
	private LayoutInflater				mInflater;
	private ArrayList<LocalDocumentItem>		mDocumentItems;
	private Handler mHandler;
	private boolean isEdit = false;

	public FoladerListAdapter(Context context, ArrayList<LocalDocumentItem> items, Handler handler) {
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
	public LocalDocumentItem getItem(int position) {
		return mDocumentItems.get( position );
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
		LocalDocumentItem mDocumentItem = getItem( position );
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate( R.layout.fload_item, null );
			holder.mName = (TextView) convertView.findViewById(R.id.item_name);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.mSelectIcon = (ImageView) convertView.findViewById(R.id.item_selecticon);
			holder.mListener=new DocumentListener( position );
			convertView.setTag( holder );
		}else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// Rebinding the position here keeps clicks on a recycled row tied to the item it now
		// shows.
		holder.mListener.setPosition( position );
		holder.mName.setText( mDocumentItem.getmName() );
		holder.mSelectIcon.setOnClickListener( holder.mListener );
		// Type 401 gets the back-to-parent icon; types not listed keep whatever icon the recycled
		// row had.
		switch(mDocumentItem.getmType()) {
			case 200: {
				// folder
				holder.mIcon.setImageResource( R.drawable.folder_icon );
				} break;
			case 202: {
				// file
				holder.mIcon.setImageResource( R.drawable.icon_list_unknown );
				AppUtils.setfileimg( holder.mIcon, mDocumentItem.getmName() );
				} break;
			case 401: {
				// back to parent
				holder.mIcon.setImageResource( R.drawable.backbefore );
				} break;
			default:
				break;
		}
		// Folders (200) hide the checkbox with INVISIBLE, which keeps its layout space; files and
		// the 401 parent entry show it, checked or unchecked from the item's own flag.
		if(mDocumentItem.getmType() != 200) {
			holder.mSelectIcon.setVisibility( View.VISIBLE );
			if(mDocumentItem.isSelect()) {
				holder.mSelectIcon.setImageResource( R.drawable.checkbox_checked );
			}else {
				holder.mSelectIcon.setImageResource( R.drawable.checkbox_unchecked );
			}
		}else {
			holder.mSelectIcon.setVisibility( View.INVISIBLE );
		}
		return convertView;
	}

	private static class ViewHolder {
		private TextView mName;
		private TextView mDate;
		private ImageView mIcon;
		private ImageView mSelectIcon;
		private DocumentListener mListener;
	}

	private class DocumentListener implements android.view.View.OnClickListener {
		int mPosition;

		public DocumentListener(int inPosition) {
			mPosition = inPosition;
		}

		public void setPosition(int inPosition) {
			mPosition = inPosition;
		}

		/**
		 * Selecting does not clear other items' flags, and deselecting leaves
		 * AllFileActivity.filepath at its last value. The handler receives 1002 on both paths when
		 * it is non-null.
		 */
		public void onClick(android.view.View v) {
			LocalDocumentItem mDocumentItem = getItem( mPosition );
			if(!mDocumentItem.isSelect()) {
				mDocumentItem.setSelect( true );
				AllFileActivity.filepath=mDocumentItem.getmPath();
			}else {
				mDocumentItem.setSelect( false );
			}
			if(mHandler!=null) {
				mHandler.sendEmptyMessage( 1002 );
			}
		}
	}
}
