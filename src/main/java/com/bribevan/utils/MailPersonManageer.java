package com.bribevan.utils;

import android.content.Context;
import android.os.Handler;

import com.bribevan.entity.MailPersonItem;
import com.bribevan.net.InternetOperations;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process-wide holder of the mail accounts, contact lists and the current mail user;
 * clean() drops everything when a user logs in.
 *
 * Sender mailboxes: index 0 is always the internal box (its address holds "内部箱" and
 * "@local.com", its name is the owner's login name, its record id is the owner's user id); the
 * external accounts follow.
 * Internal users carry their login name as address: that is the token sent in LocalCC.
 */
public class MailPersonManageer {

    public static final String GET_RECIPIENTS = "Mail/GetRecipients.html";
    public static final String GET_LOCAL_USERS = "Mail/GetLocalUsers.html";
    public static final String GET_USER_MAILBOXES = "Mail/GetUserMailBoxes.html";
    public static final String GET_USER_IDS = "Mail/GetUserIDs.html";
    public static final String GET_READ_COUNT = "Mail/GetReadCount.html";

    private static MailPersonManageer instance;

    private ArrayList<MailPersonItem> mUserMailItems = new ArrayList<MailPersonItem>();
    private MailPersonItem mSelectMailPersonItem;
    private ArrayList<MailPersonItem> mMailPersonItems = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mHeadMailPersonItems = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mSampleMailPersonItems = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mLHeadMailPersonItems = new ArrayList<MailPersonItem>();
    /** users whose mailboxes the login user may view: address = user id, name = login name */
    private ArrayList<MailPersonItem> mUserItems = new ArrayList<MailPersonItem>();
    /** "" while the login user's own mailbox is shown */
    private String mUserid = "";
    private String mName = "";
    private String eName = "";
    private String mContentHtml = "";
    private Context mContext;
    private int mReadCountCode = 103;

    public static synchronized MailPersonManageer getInstance() {
        if (instance == null) {
            instance = new MailPersonManageer();
        }
        return instance;
    }

    public static synchronized void clean() {
        instance = null;
    }

    /**
     * Never empty: the internal box is made on first use from the login user's data.
     */
    public ArrayList<MailPersonItem> getmUserMailItems() {
        if (mUserMailItems.size() == 0) {
            mUserMailItems.add(createLocalBox());
        }
        return mUserMailItems;
    }

    private MailPersonItem createLocalBox() {
        String id = mUserid.length() != 0 ? mUserid : AppUtils.usernRecordid;
        String name = mUserid.length() != 0 ? eName : AppUtils.usernName;
        return new MailPersonItem(name, "内部箱<" + name + "@local.com>", id);
    }

    public void clearUserMailSelect() {
        for (int i = 0; i < getmUserMailItems().size(); i++) {
            mUserMailItems.get(i).setItemselect(false);
        }
    }

    public MailPersonItem getmSelectMailPersonItem() {
        if (mSelectMailPersonItem == null) {
            mSelectMailPersonItem = getmUserMailItems().get(getmUserMailItems().size() > 1 ? 1 : 0);
        }
        return mSelectMailPersonItem;
    }

    public void setmSelectMailPersonItem(MailPersonItem mSelectMailPersonItem) {
        this.mSelectMailPersonItem = mSelectMailPersonItem;
    }

    public ArrayList<MailPersonItem> getmMailPersonItems() {
        return mMailPersonItems;
    }

    public ArrayList<MailPersonItem> getmHeadMailPersonItems() {
        return mHeadMailPersonItems;
    }

    public ArrayList<MailPersonItem> getmSampleMailPersonItems() {
        return mSampleMailPersonItems;
    }

    public ArrayList<MailPersonItem> getmLHeadMailPersonItems() {
        return mLHeadMailPersonItems;
    }

    public ArrayList<MailPersonItem> getmUserItems() {
        return mUserItems;
    }

    private List<NameValuePair> userParams() {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("UserID", mUserid));
        return nvps;
    }

    private void get(Context context, Handler handler, String path, List<NameValuePair> nvps, int code, boolean array) {
        String urlString = InternetOperations.getInstance().createURLString(path,
                URLEncodedUtils.format(nvps, HTTP.UTF_8));
        NetTask mNetTask = new NetTask(urlString, handler, context, code);
        if (array) {
            mNetTask.setmArrayCode(code);
        }
        NetTaskManager.getInstance().addDownloadTask(mNetTask);
    }

    /**
     * External contacts; the reply {"success":true,"Data":[{"Name","Mail"}]} comes as 702.
     */
    public void getUserRecipients(Context context, Handler handler) {
        get(context, handler, GET_RECIPIENTS, userParams(), 702, false);
    }

    public void addGuestData(JSONObject jObject) {
        mMailPersonItems.clear();
        mHeadMailPersonItems.clear();
        try {
            JSONArray data = jObject.getJSONArray("Data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                String mail = o.optString("Mail");
                String name = o.optString("Name");
                mMailPersonItems.add(new MailPersonItem(name.length() > 0 ? name : mail, mail, false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeHeads(mMailPersonItems, mHeadMailPersonItems);
    }

    /**
     * Internal users; the reply is a bare array [{"Name","RName"}] and comes as 705 with the text.
     */
    public void getSampleUserRecipients(Context context, Handler handler) {
        get(context, handler, GET_LOCAL_USERS, new ArrayList<NameValuePair>(), 705, true);
    }

    public void addSampleGuestData(String json) {
        mSampleMailPersonItems.clear();
        mLHeadMailPersonItems.clear();
        try {
            JSONArray data = new JSONArray(json);
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                MailPersonItem item = new MailPersonItem(o.getString("Name"), o.getString("Name"), true);
                item.setmRName(o.optString("RName"));
                mSampleMailPersonItems.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeHeads(mSampleMailPersonItems, mLHeadMailPersonItems);
    }

    /**
     * One header per first letter (A-Z, else "#") of the persons' pingyin.
     */
    private void makeHeads(ArrayList<MailPersonItem> persons, ArrayList<MailPersonItem> heads) {
        for (int i = 0; i < persons.size(); i++) {
            String py = persons.get(i).getPingyin();
            String letter = "#";
            if (py.length() > 0 && py.charAt(0) >= 'a' && py.charAt(0) <= 'z') {
                letter = py.substring(0, 1).toUpperCase();
            }
            boolean has = false;
            for (int j = 0; j < heads.size(); j++) {
                if (heads.get(j).getmName().equals(letter)) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                heads.add(new MailPersonItem(letter, 1));
            }
        }
    }

    /**
     * The sender accounts of the current user; the reply
     * {"success":true,"Data":[{"RecordID","Address"}]} comes as 703.
     */
    public void getFirstUserMailBox(Context context, Handler handler) {
        get(context, handler, GET_USER_MAILBOXES, userParams(), 703, false);
    }

    public void addUData(JSONObject jObject) {
        mUserMailItems.clear();
        mUserMailItems.add(createLocalBox());
        try {
            JSONArray data = jObject.getJSONArray("Data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                mUserMailItems.add(new MailPersonItem(o.getString("Address"), o.getString("RecordID")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSelectMailPersonItem = null;
    }

    /**
     * The users whose mailboxes the login user may view; the reply
     * {"success":true,"Data":[{"RecordID","Name","RName"}]} comes as 704.
     */
    public void getuserids(Context context, Handler handler) {
        get(context, handler, GET_USER_IDS, new ArrayList<NameValuePair>(), 704, false);
    }

    public void addData(JSONObject jObject) {
        mUserItems.clear();
        try {
            JSONArray data = jObject.getJSONArray("Data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                MailPersonItem item = new MailPersonItem(o.getString("Name"), o.getString("RecordID"), true);
                item.setmRName(o.optString("RName"));
                mUserItems.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the mailbox of another user (id "" = the login user's own); the sender list
     * and the selection are rebuilt when the mailboxes are loaded again.
     */
    public void setCurrentUser(String userid, String name, String ename) {
        mUserid = userid;
        mName = name;
        eName = ename;
        mUserMailItems.clear();
        mSelectMailPersonItem = null;
    }

    /**
     * Box counts of the current user; the reply {"success":true,"TotalRecordCount",...} comes as
     * what.
     */
    public void getreadcount(Context context, Handler handler, int what) {
        mContext = context.getApplicationContext();
        mReadCountCode = what;
        get(context, handler, GET_READ_COUNT, userParams(), what, false);
    }

    /**
     * Asks again with the context and code of the last request.
     */
    public void getreadcount(Handler handler) {
        if (mContext != null) {
            get(mContext, handler, GET_READ_COUNT, userParams(), mReadCountCode, false);
        }
    }

    public String getmUserid() {
        return mUserid;
    }

    public String getmName() {
        return mName;
    }

    public String geteName() {
        return eName;
    }

    public String getmContentHtml() {
        return mContentHtml;
    }

    public void setmContentHtml(String mContentHtml) {
        this.mContentHtml = mContentHtml == null ? "" : mContentHtml;
    }

    /**
     * The quote head of a reply or forward; its five %s take from, to, cc, date and subject.
     */
    public String getheadrepead(Context context) {
        return "<BLOCKQUOTE style=\"PADDING-LEFT: 5px; MARGIN-LEFT: 5px; BORDER-LEFT: #1565c0 2px solid\">"
                + "<DIV>-----&nbsp;Original Message&nbsp;-----</DIV>"
                + "<DIV><B>From:</B>&nbsp;%s</DIV>"
                + "<DIV><B>To:</B>&nbsp;%s</DIV>"
                + "<DIV><B>Cc:</B>&nbsp;%s</DIV>"
                + "<DIV><B>Sent:</B>&nbsp;%s</DIV>"
                + "<DIV><B>Subject:</B>&nbsp;%s</DIV><BR>";
    }
}
