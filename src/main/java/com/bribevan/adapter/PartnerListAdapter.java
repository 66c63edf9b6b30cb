/*
 * Shows partners in a list with an unread-message badge and an online or offline marker, and
 * filters them by text. getView reads each partner's unread count from the DBHelper singleton on
 * every bind. getFilter lazily creates one PartnerFilter over the list held at that moment. The
 * filter's results replace mList and trigger notifyDataSetChanged, so getCount, getItem and
 * getView then work on the narrowed list. The nested receiver only forwards a matching broadcast
 * to a Handler as message 210.
 */
package com.bribevan.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.db.DBHelper;
import com.bribevan.entity.Partner;
import com.bribevan.utils.CharacterParser;

import java.util.ArrayList;
import java.util.List;

public class PartnerListAdapter extends BaseAdapter implements Filterable{

	private DBHelper dbHelper;
	
	/**
	 * Partners currently displayed; starts as the constructor's list and is swapped for each
	 * filter result.
	 */
	private List<Partner> mList;
	private LayoutInflater mInflater;
	/**
	 * Created on the first getFilter call and reused afterwards.
	 */
	private Filter mFilter;
	
	public PartnerListAdapter(Context context, List<Partner> objects){
		dbHelper = DBHelper.getInstance(context);
		mList = objects;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Partner pTmp = (Partner)getItem(position);
		RelativeLayout view = null;
		
		if (convertView == null) {
			view = (RelativeLayout)mInflater.inflate(R.layout.partner_cell, null);

		} else {
			view = (RelativeLayout)convertView;
		}
		if(pTmp != null){
			TextView name = (TextView) view.findViewById(R.id.partnerName);
			// The label is the id, with the real name appended in parentheses when it is non-empty
			// and differs from the id; id "li" with real name "Li Lei" gives "li(Li Lei)".
			String n = pTmp.getId();
			if(!n.equals(pTmp.getRealName()) && pTmp.getRealName() != null && pTmp.getRealName() != null && pTmp.getRealName().length() != 0)
				n = n + "(" + pTmp.getRealName() + ")";
			name.setText(n);
			
			TextView noreadCount = (TextView) view.findViewById(R.id.msgNum);
			// Hidden first so that a recycled row never keeps a previous partner's badge; it is
			// shown again only for a positive count.
			noreadCount.setVisibility(View.GONE);
			int count = dbHelper.noReadMsgCount(pTmp.getId());
			if(count > 0){
				noreadCount.setText(String.valueOf(count));
				noreadCount.setVisibility(View.VISIBLE);
			}
			Log.i(pTmp.getId() + "count", String.valueOf(count));
			ImageView stickerImg = (ImageView) view.findViewById(R.id.rowImg);
			if (pTmp.isOnline()){
				stickerImg.setBackgroundResource(R.drawable.online);
			} else {
				stickerImg.setBackgroundResource(R.drawable.offline);
			}
		}
		return view;
	}

	@Override
	public Filter getFilter() {
		if(mFilter == null)
			mFilter = new PartnerFilter(mList);
		
		return mFilter;
	}
	
	private class PartnerFilter extends Filter{
		private List<Partner> original;
		public PartnerFilter(List<Partner> list){
			original = list;
		}
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			 FilterResults results = new FilterResults();
	            // A null or empty query publishes the original list itself, which restores the
	            // full view.
	            if (prefix == null || prefix.length() == 0) {
	                List<Partner> list = original;
	                results.values = list;
	                results.count = list.size();
	            } else {
	                List<Partner> list = new ArrayList<Partner>();
	                // Match on id, real name, or the pinyin spelling of the real name
	                for (Partner p: original) {
	                	// The id and real-name checks are case-sensitive; only the pinyin
	                	// comparison lowercases both sides, so the query "ZH" matches a real name
	                	// whose pinyin contains "zh".
	                	if(p.getId().contains(prefix))
	                		list.add(p);
	                	else {
	                		if(p.getRealName() != null && (p.getRealName().contains(prefix) 
	                				 || CharacterParser.getInstance().getSelling(p.getRealName()).toLowerCase().contains(prefix.toString().toLowerCase())))
	                				list.add(p);
						}
	                	
					}
	                
	                results.values = list;
	                results.count = list.size();
	            }

	            return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Filter delivers results on the UI thread, and replacing mList here keeps getCount
			// and getView consistent with the new results.
			mList = (List<Partner>)results.values;
			notifyDataSetChanged();
			
		}
		
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Any other action delivered to this receiver is ignored; the Handler passed in decides what
	 * message 210 causes.
	 */
	public class PartentUpDataMsgReceiver extends BroadcastReceiver {
		private Handler mHandler;
		public PartentUpDataMsgReceiver(Handler inHandler) {
			mHandler = inHandler;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("task_upadat_main")) {
				mHandler.sendEmptyMessage(210);
			}
		}
	}
}
