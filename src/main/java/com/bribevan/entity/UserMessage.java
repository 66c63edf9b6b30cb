/*
 * Holds one message between two named users, with a read flag, and lets it pass between Android
 * components as a Parcelable. Its three public constructors differ in which identifiers they fill
 * and in the starting read state. The parcel constructor restores all seven fields in the order
 * writeToParcel writes them. genMsgItems separately builds the JSON text for an outgoing message
 * as a list of name, type and value entries.
 */
package com.bribevan.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMessage implements Parcelable {

    private String _ID;
    private String msgID;
    private String msgText;
    private String sendTime;
    private String toName;
    private String fromName;
    private boolean read;

    /**
     * Android uses this to rebuild instances from a Parcel; single objects go through the private
     * parcel constructor.
     */
    public static final Parcelable.Creator<UserMessage> CREATOR = new Creator<UserMessage>() {


        @Override
        public UserMessage createFromParcel(final Parcel in) {
            return new UserMessage(in);
        }

        @Override
        public UserMessage[] newArray(final int size) {
            return new UserMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._ID);
        dest.writeString(this.msgID);
        dest.writeString(this.fromName);
        dest.writeString(this.toName);
        dest.writeString(this.msgText);
        dest.writeString(this.sendTime);
        // The flag travels as the text "true" or "false"; Boolean.valueOf turns it back on
        // reading, and any other text or null gives false.
        dest.writeString(String.valueOf(this.read));
    }

    /**
     * Reads _ID, msgID, fromName, toName, msgText, sendTime, then read, which is exactly the write
     * order; changing one order without the other shifts every value into the wrong field.
     */
    private UserMessage(Parcel in) {
        this._ID = in.readString();
        this.msgID = in.readString();
        this.fromName = in.readString();
        this.toName = in.readString();
        this.msgText = in.readString();
        this.sendTime = in.readString();
        this.read = Boolean.valueOf(in.readString());
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public String get_ID() {
        return _ID;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }



    /**
     * Leaves _ID and msgID null and starts the message as already read.
     */
    public UserMessage(String from, String to, String msgText, String sendTime) {
        super();
        this.msgText = msgText;
        this.sendTime = sendTime;
        this.fromName = from;
        this.toName = to;
        this.read = true;
    }

    public enum MsgField {
        type, MessageID, From, Time, To, Name
    }

    public enum MsgType {
        udisconnected, uconnected, kickout, message, MESSAGE, UNKNOWN_MESSAGE, RECIEVE_MESSAGE, sysmessage,
    }

    /**
     * Sets msgID but leaves _ID null, and starts the message unread.
     */
    public UserMessage(String MessageId, String From, String To, String msgText, String sendTime) {
        super();
        this.msgID = MessageId;
        this.msgText = msgText;
        this.sendTime = sendTime;
        this.fromName = From;
        this.toName = To;
        this.read = false;
    }

    /**
     * Fills every field, including both identifiers and the given read state.
     */
    public UserMessage(String _ID, String msgID, String msgText, String sendTime, String fromName,
                       String toName, boolean read) {
        super();
        this._ID = _ID;
        this.msgID = msgID;
        this.toName = toName;
        this.msgText = msgText;
        this.sendTime = sendTime;
        this.fromName = fromName;
        this.read = read;
    }

    /**
     * Builds four entries in fixed order: MessageID with DataType 3 and Value 0, then From, To and
     * Message, each with DataType 1. For example, genMsgItems("a", "b", "hi") yields an array
     * whose From entry holds "a", whose To entry holds "b" and whose Message entry holds "hi". If
     * any put throws JSONException, the method returns null.
     */
    static public String genMsgItems(String From, String To, String text) {
        JSONArray ja = new JSONArray();
        try {
            JSONObject jo = new JSONObject();
            jo.put("Name", "MessageID");
            jo.put("DataType", 3);
            jo.put("Value", 0);
            ja.put(jo);
            JSONObject jo1 = new JSONObject();
            jo1.put("Name", "From");
            jo1.put("DataType", 1);
            jo1.put("Value", From);
            ja.put(jo1);
            JSONObject jo2 = new JSONObject();
            jo2.put("Name", "To");
            jo2.put("DataType", 1);
            jo2.put("Value", To);
            ja.put(jo2);
            JSONObject jo3 = new JSONObject();
            jo3.put("Name", "Message");
            jo3.put("DataType", 1);
            jo3.put("Value", text);
            ja.put(jo3);
        } catch (JSONException e) {
            return null;
        }
        return ja.toString();

    }
}
