package com.bribevan.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import cn.maketion.uploadSdk.MkxCard;

import com.bribevan.activity.BusinesActivity;
import com.bribevan.entity.IMkxCard;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Reads the phone's contacts as business cards (needs READ_CONTACTS). Runs on a worker thread.
 */
public class ContactTest {

	public ContactTest() {
	}

	/**
	 * Adds one card per contact to items, in pinyin order, with a letter header (type 1) before
	 * the first card of each letter; names that do not start with a letter go under "#". Every
	 * text field is "" when the contact has none, because the export writes them into SQL.
	 */
	public void testGetContact(Context context, ArrayList<IMkxCard> items) {
		ContentResolver resolver = context.getContentResolver();
		ArrayList<String> headers = new ArrayList<String>();
		Cursor contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
				null, null, null);
		if (contacts == null) {
			return;
		}
		try {
			while (contacts.moveToNext()) {
				String id = contacts.getString(0);
				MkxCard card = newCard();
				card.name = notNull(contacts.getString(1));
				readPhones(resolver, id, card);
				readData(resolver, id, card);
				if (card.name.length() == 0) {
					// a contact without a name is listed by its number, or not at all
					card.name = card.mobile1.length() != 0 ? card.mobile1 : card.tel1;
				}
				if (card.name.length() == 0) {
					continue;
				}
				IMkxCard item = new IMkxCard(card);
				String letter = item.pingyin.length() == 0 ? "#" : item.pingyin.substring(0, 1).toUpperCase();
				if (letter.charAt(0) < 'A' || letter.charAt(0) > 'Z') {
					letter = "#";
				}
				if (!headers.contains(letter)) {
					headers.add(letter);
					BusinesActivity.orderCustomer(items, new IMkxCard(letter));
				}
				BusinesActivity.orderCustomer(items, item);
			}
		} finally {
			contacts.close();
		}
	}

	private static MkxCard newCard() {
		MkxCard card = new MkxCard();
		card.carduuid = UUID.randomUUID().toString();
		card.name = "";
		card.duty = "";
		card.mobile1 = "";
		card.mobile2 = "";
		card.email = "";
		card.tel1 = "";
		card.tel2 = "";
		card.fax = "";
		card.cname = "";
		card.address = "";
		card.website = "";
		card.fields = "";
		card.logo = "";
		return card;
	}

	private static String notNull(String s) {
		return s == null ? "" : s.trim();
	}

	/** Mobile numbers fill mobile1/mobile2, fax numbers fax, any other number tel1/tel2. */
	private static void readPhones(ContentResolver resolver, String contactId, MkxCard card) {
		Cursor c = resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE },
				Phone.CONTACT_ID + "=?", new String[] { contactId }, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				String number = notNull(c.getString(0));
				int type = c.getInt(1);
				if (number.length() == 0) {
					continue;
				}
				if (type == Phone.TYPE_MOBILE || type == Phone.TYPE_WORK_MOBILE) {
					if (card.mobile1.length() == 0) {
						card.mobile1 = number;
					} else if (card.mobile2.length() == 0) {
						card.mobile2 = number;
					}
				} else if (type == Phone.TYPE_FAX_WORK || type == Phone.TYPE_FAX_HOME || type == Phone.TYPE_OTHER_FAX) {
					if (card.fax.length() == 0) {
						card.fax = number;
					}
				} else if (card.tel1.length() == 0) {
					card.tel1 = number;
				} else if (card.tel2.length() == 0) {
					card.tel2 = number;
				}
			}
		} finally {
			c.close();
		}
	}

	/** The first e-mail, company, title, postal address and web site of the contact. */
	private static void readData(ContentResolver resolver, String contactId, MkxCard card) {
		Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA4 },
				ContactsContract.Data.CONTACT_ID + "=?", new String[] { contactId }, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				String mime = c.getString(0);
				String data1 = notNull(c.getString(1));
				if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
					if (card.email.length() == 0) {
						card.email = data1;
					}
				} else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
					// Organization.COMPANY is DATA1 and Organization.TITLE is DATA4
					if (card.cname.length() == 0) {
						card.cname = data1;
					}
					if (card.duty.length() == 0) {
						card.duty = notNull(c.getString(2));
					}
				} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
					if (card.address.length() == 0) {
						card.address = data1;
					}
				} else if (Website.CONTENT_ITEM_TYPE.equals(mime)) {
					if (card.website.length() == 0) {
						card.website = data1;
					}
				}
			}
		} finally {
			c.close();
		}
	}
}
