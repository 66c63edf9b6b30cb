/*
 * Parses the offline-message reply, returns the user messages for display, saves system messages
 * to the local database and then reports back to the server. The reply must hold a Data object
 * with user and sys arrays. User entries become UserMessage objects, sys entries are stored
 * through DBHelper, and every ID from both arrays is sent to MessageReaded. The largest system
 * message ID then goes to the notice page as SerialID.
 */
package com.bribevan.dataparser;

import android.util.Log;

import com.bribevan.activity.MainFuncsActivity;
import com.bribevan.db.DBHelper;
import com.bribevan.entity.SystemMessage;
import com.bribevan.entity.UserMessage;
import com.bribevan.net.InternetOperations;
import com.bribevan.net.MessageReaded;
import com.bribevan.net.SendDataToSvr;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffLineMsgParser {

	public static final String TAG = "OffLineMsgParser";
	
	public static final String IS_ONLINE = "IsOnline";
	public static final String REAL_NAME = "realName";
	public static final String ID = "id";
	public static final String TEXT = "text";
	public static final String CHILDREN = "children";
	public static final String RECORD_ID = "RecordID";
	public static final String DATA = "Data";
	public static final String USER = "user";
	public static final String SYS = "sys";
	public static final String SENT = "Sent";
	public static final String CONTENT = "Content";
	public static final String NOTICE_PATH="Message/NoticeReceived.html";
	public List<UserMessage> parse(String jString) {
		List<UserMessage> msgList = new ArrayList<UserMessage>();
		try {
			Log.i(TAG, jString);
			JSONObject jTmp = new JSONObject(jString);
			JSONObject jObject = jTmp.getJSONObject(DATA);
			JSONArray ja = jObject.getJSONArray(USER);
			JSONObject jo;
			List<String> readIDs = new ArrayList<String>();
			
			for (int i = 0; i < ja.length(); i++) {
				String msgID;
				String fromName;
				String msgText;
				String toName;
				jo = ja.getJSONObject(i);
				
				// Keys are the string forms of the UserMessage enum constants, and the text comes
				// from the key MsgType.message.
				msgID = jo.getString(String.valueOf(UserMessage.MsgField.MessageID));
				fromName = jo.getString(String.valueOf(UserMessage.MsgField.From));
				toName = jo.getString(String.valueOf(UserMessage.MsgField.To));
				String time =jo.getString(String.valueOf(UserMessage.MsgField.Time)) ;
				// Every V in the time string becomes a hyphen.
				time = time.replaceAll("V", "-");
				msgText = jo.getString(String.valueOf(UserMessage.MsgType.message));
				UserMessage msg = new UserMessage(msgID, fromName, toName, msgText, time);
				msgList.add(msg);
				// Mark-read requests go out only after all entries have been parsed.
				readIDs.add(msgID);
			}
			
			
			
			List<SystemMessage> sysList = new ArrayList<SystemMessage>();
			ja = jObject.getJSONArray(SYS);
			if(ja.length()>0){
				// A null entry separates user messages from system ones whenever a system message
				// exists, so callers must accept nulls in the list. System messages themselves are
				// not added to the list.
				msgList.add(null);
			}
			String max="0";
			for (int i = 0; i < ja.length(); i++) {
				String msgID;
				String send;
				String cotent;
				jo = ja.getJSONObject(i);
				msgID = jo.getString(String.valueOf(UserMessage.MsgField.MessageID));
				send = jo.getString(SENT);
				cotent = jo.getString(CONTENT);
				SystemMessage sMsg = new SystemMessage(msgID, send, cotent);
				sysList.add(sMsg);
				// Each system message is inserted at once. A JSON error on a later entry leaves
				// the earlier ones stored, while the method returns null and sends no read or
				// SerialID requests.
				DBHelper.getInstance(MainFuncsActivity.c).insertSMsg(sMsg);
				readIDs.add(msgID);
				// IDs are compared as integers, so "12" beats "9". A non-numeric ID throws
				// NumberFormatException, which the JSONException catch does not handle. With no
				// system messages, SerialID stays "0".
				if(Integer.valueOf(max)<Integer.valueOf(msgID)){
					max=msgID;
				}
			}
			for (String readID : readIDs) {
				new MessageReaded().execute(readID);
			}
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("SerialID",max));
			// The send result is ignored.
			new SendDataToSvr(new SendDataToSvr.OnMsgSend() {
				
				@Override
				public void onMsgSend(boolean reasslt) {
					
				}
			}). execute(InternetOperations.getInstance().createURLString(NOTICE_PATH, URLEncodedUtils.format(nvps, "UTF-8")));
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
			return null;
		}
		return msgList;
	}

}
