/*
 * Binds DowanloadManager's mixed list of headers and transfer entries to two recyclable view
 * types, title rows and item rows. Item rows take their progress from a live worker when there is
 * one: a download's own Downloader, or, for an upload, the manager's single current Uploader
 * matched by record ID. Otherwise they use the sizes stored on the item. A RowListener cached in
 * each holder is re-pointed at the bound item on every bind. Edit mode is read from the manager's
 * isIsedit flag at bind time, so switching it shows only after a redraw.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.download.DowanloadManager;
import com.bribevan.download.Downloader;
import com.bribevan.entity.LoadItem;
import com.bribevan.fragment.DownloadFragment;
import com.bribevan.upload.Uploader;
import com.bribevan.utils.AppUtils;

import java.util.ArrayList;

/**
 * Rows of the transfer list over one of DowanloadManager's flat lists: section headers (types 2-5,
 * with their count) and download (0) or upload (1) rows with progress. Row buttons post to the
 * DownloadFragment handler: pause sends 307, start sends 320 after marking the item as the one the
 * service restarts, cancelling a pending upload sends 321 with the item. In edit mode each row
 * shows a check box instead of its button.
 */
public class LoadItemAdapter extends BaseAdapter {
	private static final int VIEW_TITLE = 0;
	private static final int VIEW_ITEM = 1;

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<LoadItem> mLoadItems;
	private Handler mHandler;

	public LoadItemAdapter(Context context, ArrayList<LoadItem> items, Handler handler) {
		mContext = context;
		mLoadItems = items;
		mHandler = handler;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mLoadItems.size();
	}

	@Override
	public LoadItem getItem(int position) {
		return mLoadItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Only download and upload entries become item rows; the header types and any other type
		// value map to the title view.
		int type = getItem(position).getmType();
		return (type == LoadItem.LOADTYPE_DOWNLOAD || type == LoadItem.LOADTYPE_UPLOAD) ? VIEW_ITEM : VIEW_TITLE;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are disabled, so only transfer rows respond as list items.
		return getItemViewType(position) == VIEW_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LoadItem mLoadItem = getItem(position);
		// A recycled title view always carries a TitleHolder tag, because the recycler only hands
		// back views of the same type.
		if (getItemViewType(position) == VIEW_TITLE) {
			TitleHolder titleHolder;
			if (convertView == null) {
				titleHolder = new TitleHolder();
				convertView = mInflater.inflate(R.layout.load_title_item, null);
				titleHolder.mTitle = (TextView) convertView.findViewById(R.id.load_title);
				convertView.setTag(titleHolder);
			} else {
				titleHolder = (TitleHolder) convertView.getTag();
			}
			titleHolder.mTitle.setText(getTitle(mLoadItem));
			return convertView;
		}

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.load_item, null);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.load_icon);
			holder.mName = (TextView) convertView.findViewById(R.id.load_name);
			holder.mInfo = (TextView) convertView.findViewById(R.id.load_info);
			holder.mProgress = (ProgressBar) convertView.findViewById(R.id.load_progress);
			holder.mButton = (TextView) convertView.findViewById(R.id.load_btn);
			holder.mSelect = (ImageView) convertView.findViewById(R.id.load_select);
			// One listener per view serves both the button and the check box; onClick tells them
			// apart by view ID.
			holder.mListener = new RowListener();
			holder.mButton.setOnClickListener(holder.mListener);
			holder.mSelect.setOnClickListener(holder.mListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The listener follows the row the recycled view now shows.
		holder.mListener.mItem = mLoadItem;
		holder.mName.setText(mLoadItem.getmName());
		if (mLoadItem.isFinished()) {
			AppUtils.setfileimgfinish(holder.mIcon, mLoadItem.getmName());
		} else {
			AppUtils.setfileimg(holder.mIcon, mLoadItem.getmName());
		}

		if (mLoadItem.getmType() == LoadItem.LOADTYPE_DOWNLOAD) {
			bindDownload(holder, mLoadItem);
		} else {
			bindUpload(holder, mLoadItem);
		}

		// Edit mode replaces the row's button by its check box.
		if (DowanloadManager.getInstance().isIsedit()) {
			holder.mButton.setVisibility(View.GONE);
			holder.mSelect.setVisibility(View.VISIBLE);
			holder.mSelect.setImageResource(mLoadItem.isSelect() ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
		} else {
			// Outside edit mode the check box is hidden, and the button keeps the visibility that
			// bindDownload or bindUpload gave it.
			holder.mSelect.setVisibility(View.GONE);
		}
		return convertView;
	}

	private void bindDownload(ViewHolder holder, LoadItem mLoadItem) {
		// A finished download shows its total size and date, with no progress bar or button. The
		// early return leaves check-box handling to getView.
		if (mLoadItem.isFinished()) {
			holder.mProgress.setVisibility(View.GONE);
			holder.mButton.setVisibility(View.GONE);
			holder.mInfo.setText(formatSize(mLoadItem.getmTotalSize()) + "  " + mLoadItem.getmDete());
			return;
		}
		long finish;
		long total;
		Downloader mDownloader = mLoadItem.getmDownloader();
		// A Downloader reports live byte counts. Without one, the finished and total sizes stored
		// on the item are used.
		if (mDownloader != null) {
			finish = mDownloader.getmFinishsize();
			total = mDownloader.getmFileSize();
		} else {
			finish = mLoadItem.getmFinishSize();
			total = mLoadItem.getmTotalSize();
		}
		holder.mProgress.setVisibility(View.VISIBLE);
		holder.mProgress.setProgress(percent(finish, total));
		holder.mButton.setVisibility(View.VISIBLE);
		// A started item shows the pause button and reads as waiting until its Downloader is
		// actually downloading. A stopped item shows the start button and its paused progress.
		if (mLoadItem.isStart()) {
			holder.mButton.setText("暂停");
			if (mDownloader != null && mDownloader.isDownloading()) {
				holder.mInfo.setText(formatSize(finish) + "/" + formatSize(total));
			} else {
				holder.mInfo.setText("等待下载");
			}
		} else {
			holder.mButton.setText("开始");
			holder.mInfo.setText("已暂停  " + formatSize(finish) + "/" + formatSize(total));
		}
	}

	private void bindUpload(ViewHolder holder, LoadItem mLoadItem) {
		if (mLoadItem.isFinished()) {
			holder.mProgress.setVisibility(View.GONE);
			holder.mButton.setVisibility(View.GONE);
			holder.mInfo.setText(formatSize(mLoadItem.getmTotalSize()) + "  " + mLoadItem.getCreation());
			return;
		}
		holder.mProgress.setVisibility(View.VISIBLE);
		holder.mButton.setVisibility(View.VISIBLE);
		holder.mButton.setText("取消");
		Uploader mUploader = DowanloadManager.getInstance().mUpDownloader;
		// Only the upload whose record ID matches the manager's current Uploader shows live
		// progress. Every other unfinished upload reads as waiting, at 0.
		if (mUploader != null && mUploader.getRecordID().equals(mLoadItem.getRecordID())) {
			holder.mProgress.setProgress(percent(mUploader.getmFinishsize(), mUploader.getmFileSize()));
			holder.mInfo.setText(formatSize(mUploader.getmFinishsize()) + "/" + formatSize(mUploader.getmFileSize()));
		} else {
			holder.mProgress.setProgress(0);
			holder.mInfo.setText("等待上传");
		}
	}

	private String getTitle(LoadItem mLoadItem) {
		switch (mLoadItem.getmType()) {
		case LoadItem.LOADTYPE_TITLE_DOWN:
			return "正在下载（" + mLoadItem.getCount() + "）";
		case LoadItem.LOADTYPE_TITLE_UP:
			return "正在上传（" + mLoadItem.getCount() + "）";
		case LoadItem.LOADTYPE_TITLE_DOWN_F:
			return "已下载（" + mLoadItem.getCount() + "）";
		case LoadItem.LOADTYPE_TITLE_UP_F:
			return "已上传（" + mLoadItem.getCount() + "）";
		default:
			return "";
		}
	}

	/**
	 * A zero or negative total gives 0 instead of dividing by zero. For 512 of 2048 bytes, 512 *
	 * 100 / 2048 = 25. The product is computed in long, so large byte counts are not truncated to
	 * int before the division.
	 */
	private static int percent(long finish, long total) {
		if (total <= 0) {
			return 0;
		}
		return (int) (finish * 100 / total);
	}

	/**
	 * The unit is chosen by threshold: 3145728 bytes gives "3.00M", 1536 gives "1.5K" and 900
	 * gives "900B". String.format uses the default locale, so the decimal separator can vary.
	 */
	private static String formatSize(long size) {
		if (size >= 1024 * 1024) {
			return String.format("%.2fM", size / 1048576.0);
		} else if (size >= 1024) {
			return String.format("%.1fK", size / 1024.0);
		}
		return size + "B";
	}

	private static class TitleHolder {
		private TextView mTitle;
	}

	private static class ViewHolder {
		private ImageView mIcon;
		private TextView mName;
		private TextView mInfo;
		private ProgressBar mProgress;
		private TextView mButton;
		private ImageView mSelect;
		private RowListener mListener;
	}

	private class RowListener implements View.OnClickListener {
		/**
		 * Reassigned on every bind, because a recycled view's holder outlives the item it first
		 * showed.
		 */
		private LoadItem mItem;

		@Override
		public void onClick(View v) {
			// A check-box tap toggles selection. A button tap cancels an upload, or on a download
			// pauses a started item or starts a stopped one.
			if (v.getId() == R.id.load_select) {
				toggleSelect(mItem);
			} else if (mItem.getmType() == LoadItem.LOADTYPE_UPLOAD) {
				// Cancels a pending or running upload and removes its row.
				Message msg = new Message();
				msg.what = DownloadFragment.EVENT_DELETE_SIGNAL_UPLOAD;
				msg.obj = mItem;
				if (mHandler != null) {
					mHandler.sendMessage(msg);
				}
			} else if (mItem.isStart()) {
				// Pausing sets the worker's pause flag when a worker exists and always clears the
				// item's start flag, so the next bind shows the item as paused even without a
				// worker.
				if (mItem.getmDownloader() != null) {
					mItem.getmDownloader().setPause();
				}
				mItem.setStart(false);
				if (mHandler != null) {
					mHandler.sendEmptyMessage(DownloadFragment.EVENT_STOP_DOWNLOAD);
				}
			} else {
				// DownloadService type 4 restarts the item the manager holds as operated.
				DowanloadManager.getInstance().setmOperLoadItem(mItem);
				mItem.setStart(true);
				if (mHandler != null) {
					mHandler.sendEmptyMessage(DownloadFragment.EVENT_START_DOWNLOAD_EX);
				}
				// The list is redrawn at once, so the button reads pause and the info reads
				// waiting until the Downloader reports that it is downloading.
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Edit mode: toggles the row's selection, keeps the manager's selection count in step and asks
	 * the fragment to redraw the list (303 downloads, 304 uploads).
	 */
	private void toggleSelect(LoadItem mItem) {
		DowanloadManager manager = DowanloadManager.getInstance();
		// Each select adds one to the manager's count and each deselect subtracts one, so the
		// count matches the selected items only while every toggle goes through here.
		boolean select = !mItem.isSelect();
		mItem.setSelect(select);
		if (mItem.getmType() == LoadItem.LOADTYPE_DOWNLOAD) {
			manager.setDownSeleccount(manager.getDownSeleccount() + (select ? 1 : -1));
			if (mHandler != null) {
				mHandler.sendEmptyMessage(DownloadFragment.EVENT_UPDATA_DOWN);
			}
		} else {
			manager.setUpSeleccount(manager.getUpSeleccount() + (select ? 1 : -1));
			if (mHandler != null) {
				mHandler.sendEmptyMessage(DownloadFragment.EVENT_UPDATA_UP);
			}
		}
	}
}
