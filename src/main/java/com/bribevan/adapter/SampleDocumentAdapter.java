/*
 * Binds a list of DocumentItem to recycled rows holding an icon, a name and a date in a tag
 * holder; the icon is chosen from the item's type.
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
import com.bribevan.entity.DocumentItem;
import com.bribevan.utils.AppUtils;

import java.util.ArrayList;

/**
 * Plain listing of cloud folders and files for the folder pickers: icon, name and date, with no
 * selection. Row taps are handled by the owning activity. It holds the caller's list itself.
 */
public class SampleDocumentAdapter extends BaseAdapter {
	private Context						mContext;
	private LayoutInflater				mInflater;
	private ArrayList<DocumentItem>		mDocumentItems;
	private Handler mHandler;

	public SampleDocumentAdapter(Context context, ArrayList<DocumentItem> items, Handler handler) {
		mContext = context;
		mDocumentItems = items;
		mHandler = handler;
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
		// Every row reports ID 0, so rows are told apart by position, not by ID.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DocumentItem mDocumentItem = getItem( position );
		ViewHolder holder;
		// Rows are inflated and their views found once; recycled rows reuse the holder from their
		// tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate( R.layout.sample_document_item, null );
			holder.mName = (TextView) convertView.findViewById(R.id.item_name);
			holder.mDate = (TextView) convertView.findViewById(R.id.item_date);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.item_icon);
			convertView.setTag( holder );
		}else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// 200 is a folder and 202 a file.
		switch(mDocumentItem.getmType()) {
		case 200:
			holder.mIcon.setImageResource( R.drawable.folder_icon );
			break;
		case 202:
			// Setting the generic icon first replaces a recycled row's folder icon before
			// AppUtils.setfileimg is given the file name.
			holder.mIcon.setImageResource( R.drawable.icon_list_unknown );
			AppUtils.setfileimg( holder.mIcon, mDocumentItem.getmName() );
			break;
		default:
			break;
		}
		holder.mName.setText( mDocumentItem.getmName() );
		// Name and date are set on every bind, whatever the type.
		holder.mDate.setText( mDocumentItem.getmDate() );
		return convertView;
	}

	private static class ViewHolder {
		private TextView mName;
		private TextView mDate;
		private ImageView mIcon;
	}
}
