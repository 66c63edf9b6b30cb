/*
 * Lists folder entries as rows with a name and a type icon, and tracks selection through a click
 * listener on each row. Each inflated row gets a ViewHolder with its own DocumentListener. On
 * every bind the listener is repointed at the current position, so a recycled row acts on the item
 * it now shows. A click toggles the item's select flag, puts the path of a newly selected item
 * into AllFileActivity's static filepath field, and sends message 1002 to the optional Handler.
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

public class SaveFoladerListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private boolean isEdit = false;
	private Handler mHandler;
	private ArrayList<LocalDocumentItem> mDocumentItems;

	public SaveFoladerListAdapter(Context context,
			ArrayList<LocalDocumentItem> inImages, Handler inHandler) {
		mContext = context;
		mDocumentItems = inImages;
		mHandler = inHandler;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mDocumentItems.size();
	}

	@Override
	public LocalDocumentItem getItem(int position) {
		return mDocumentItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LocalDocumentItem mDocumentItem = getItem(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fload_item, null);
			holder.mName = (TextView) convertView.findViewById(R.id.item_name);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.mSelectIcon = (ImageView) convertView
					.findViewById(R.id.item_selecticon);
			// Created once per row view; setPosition below keeps it in step when the row is reused
			// for another item.
			holder.mListener = new DocumentListener(position);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mListener.setPosition(position);
		holder.mName.setText(mDocumentItem.getmName());
		holder.mSelectIcon.setOnClickListener(holder.mListener);
		// 200: folder, 202: document, 401: go up one level
		switch (mDocumentItem.getmType()) {
		// Type values other than these three set no icon, so a recycled row keeps the icon of the
		// item it showed before.
		case 200:
			holder.mIcon.setImageResource(R.drawable.folder_icon);
			break;
		case 202:
			holder.mIcon.setImageResource(R.drawable.icon_list_unknown);
			AppUtils.setfileimg(holder.mIcon,mDocumentItem.getmName());
			break;
		case 401:
			holder.mIcon.setImageResource(R.drawable.backbefore);
			break;
		}

		// The select icon is hidden on every bind, whatever the item's select flag.
		holder.mSelectIcon.setVisibility(View.INVISIBLE);
		return convertView;
	}

	private class DocumentListener implements View.OnClickListener {

		int mPosition;

		public DocumentListener(int inPosition) {
			mPosition = inPosition;
		}

		public void setPosition(int inPosition) {
			mPosition = inPosition;
		}

		@Override
		public void onClick(View v) {
			LocalDocumentItem mDocumentItem = getItem(mPosition);
			if (!mDocumentItem.isSelect()) {
				mDocumentItem.setSelect(true);
				// Deselecting leaves filepath holding the last selected path.
				AllFileActivity.filepath=mDocumentItem.getmPath();
			} else {
				mDocumentItem.setSelect(false);
			}

			// The Handler is optional; when it is null the toggle still happens but no message is
			// sent.
			if (mHandler != null)
				mHandler.sendEmptyMessage(1002);
		}

	}

	private static class ViewHolder {
		private TextView mName;
		private TextView mDate;
		private ImageView mIcon;
		private DocumentListener mListener;
		private ImageView mSelectIcon;
	}

}
