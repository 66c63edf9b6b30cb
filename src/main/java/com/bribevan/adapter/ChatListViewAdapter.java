/*
 * Renders chat messages, placing a message on the right-hand layout when its sender equals the
 * stored user name and on the left-hand one otherwise. Each row shows the message text and its
 * send time.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.UserMessage;
import com.bribevan.utils.AppUtils;

import java.util.List;

public class ChatListViewAdapter extends ArrayAdapter<UserMessage> {
	private Context		mContext;
	private LayoutInflater	mInflater;

	public ChatListViewAdapter(Context context, int resource, List<UserMessage> objects) {
		super( context, resource, objects );
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserMessage msg=getItem( position );
		LinearLayout item;
		int resourceID;
		// The user name is fetched through AppUtils on every bind, so a change to the stored name
		// affects which side later rows use.
		if(msg.getFromName().equals( AppUtils.getUserName( mContext ) )){
			resourceID=R.layout.chatting_item_msg_text_right;
		}else{
			resourceID=R.layout.chatting_item_msg_text_left;
		}

		// convertView is ignored; each call inflates a new row from the chosen layout, so a row
		// never keeps the other side's layout.
		item = (LinearLayout) mInflater.inflate( resourceID, null );
		TextView msgT = (TextView) item.findViewById( R.id.tv_chatcontent );
		msgT.setText( msg.getMsgText() );
		TextView time=(TextView) item.findViewById( R.id.tv_sendtime );
		time.setText( msg.getSendTime() );
		return item;
	}


}
