/*
 * Binds the shared MailItem list to mail rows. No holder is kept, so each bind looks up the row's
 * views again, and every text and visibility is reset from the item, which keeps recycled rows
 * from showing stale data. getShowName turns a semicolon-separated address list into display
 * names; it is public and static and needs no adapter instance.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.MailItem;

import java.util.ArrayList;

/**
 * Rows of one mail box: sender, date, subject, a plain-text preview, an unread dot, a clip for
 * attachments and a tick for mails selected in edit mode. The list is shared with
 * MailDetialActivity, which calls notifyDataSetChanged after every change.
 */
public class MailItemAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<MailItem> mMailItems;
    private Handler mHandler;

    public MailItemAdapter(Context mContext, ArrayList<MailItem> mMailItems, Handler mHandler) {
        this.mContext = mContext;
        this.mMailItems = mMailItems;
        this.mHandler = mHandler;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mMailItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mMailItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mail_item, null);
        }
        MailItem mMailItem = mMailItems.get(position);
        TextView mFrom = (TextView) convertView.findViewById(R.id.mail_item_from);
        TextView mDate = (TextView) convertView.findViewById(R.id.mail_item_date);
        TextView mSubject = (TextView) convertView.findViewById(R.id.mail_item_subject);
        TextView mContent = (TextView) convertView.findViewById(R.id.mail_item_content);
        ImageView mUnread = (ImageView) convertView.findViewById(R.id.mail_item_unread);
        ImageView mFujian = (ImageView) convertView.findViewById(R.id.mail_item_fujian);
        ImageView mSelect = (ImageView) convertView.findViewById(R.id.mail_item_select);

        mFrom.setText(getShowName(mMailItem.getmUserName()));
        mDate.setText(mMailItem.getmDate());
        mSubject.setText(mMailItem.getmMailName());
        // A null body shows as empty. Otherwise the HTML is reduced to its text, so tags and
        // entities do not appear in the preview.
        String content = mMailItem.getmContent() == null ? "" : Html.fromHtml(mMailItem.getmContent()).toString();
        // Runs of whitespace, including line breaks left by the HTML, collapse to single spaces:
        // "Hi\n\n  there " becomes "Hi there".
        mContent.setText(content.replaceAll("\\s+", " ").trim());
        // INVISIBLE keeps the dot's space on read mail, while the clip and the tick use GONE and
        // give up their space when not shown.
        mUnread.setVisibility(mMailItem.isReaded() ? View.INVISIBLE : View.VISIBLE);
        mFujian.setVisibility(mMailItem.ismHaveAttachment() ? View.VISIBLE : View.GONE);
        mSelect.setVisibility(mMailItem.isIsselect() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * "name"&lt;address&gt; lists show their names only, joined by commas.
     */
    public static String getShowName(String persons) {
        if (persons == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Entries are split on ';' and blank ones are skipped, so trailing or doubled separators
        // add no empty names or stray commas.
        String[] parts = persons.split(";");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.length() == 0) {
                continue;
            }
            int lt = p.indexOf("<");
            // Text before a '<' that is not at index 0 is taken as the name, with its quotes
            // removed. Otherwise the whole entry is kept without its angle brackets. For example,
            // "\"Sales\" <a>;<b>" gives "Sales, b".
            String name = lt > 0 ? p.substring(0, lt).replace("\"", "").trim() : p.replace("<", "").replace(">", "");
            // A name that is empty after quote removal, such as "" <a>, falls back to the entry
            // without angle brackets.
            if (name.length() == 0) {
                name = p.replace("<", "").replace(">", "");
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name);
        }
        return sb.toString();
    }
}
