/*
 * Flattens a JSON array of groups, each holding a children array, into one Partner list with
 * online partners at the front. Input that is not a JSON array, or any entry missing a required
 * field, makes the whole result null.
 */
package com.bribevan.dataparser;

import com.bribevan.entity.Partner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartnerListParser {

	public static final String IS_ONLINE = "IsOnline";
	public static final String REAL_NAME = "realName";
	public static final String ID = "id";
	public static final String TEXT = "text";
	public static final String CHILDREN = "children";
	public static final String RECORD_ID = "RecordID";

	public List<Partner> parse(String jString) {
		List<Partner> partnerList = new ArrayList<Partner>();
		JSONArray tmp;
		try {
			tmp = new JSONArray(jString);
		} catch (JSONException e) {
			return null;
		}
		try {
			// throws for an empty list, which then yields null
			tmp.getJSONObject(0);
			for (int i = 0; i < tmp.length(); i++) {
				JSONObject jObject = tmp.getJSONObject(i);
				JSONArray jArray = jObject.getJSONArray(CHILDREN);
				for (int j = 0; j < jArray.length(); j++) {
					JSONObject jo = jArray.getJSONObject(j);
					Partner partner = new Partner();
					try {
					// realName is optional; id, IsOnline, RecordID and text are required, and a
					// missing one fails the whole parse with null.
					partner.setRealName(jo.getString(REAL_NAME));
					} catch (JSONException e) {
						partner.setRealName(null);
					}
					partner.setId(jo.getString(ID));
					partner.setOnline(jo.getBoolean(IS_ONLINE));
					partner.setRecordId(jo.getString(RECORD_ID));
					partner.setText(jo.getString(TEXT));
					if (partner.isOnline()) {
						// Online partners are inserted at the front, so they appear in reverse
						// input order while offline ones keep theirs: A online, B offline, C
						// online gives C, A, B.
						partnerList.add(0, partner);
					} else {
						partnerList.add(partner);
					}
				}
			}
		} catch (JSONException e) {
			return null;
		}
		return partnerList;
	}
}
