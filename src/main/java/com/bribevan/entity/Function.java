/*
 * Describes one function entry with its names, icon name, hint count and catalogue name, and can
 * hold child Function entries in a list. Only name, typeName, iconName, eName, hintCount and
 * mCatalogueName cross a Parcel. In an unparceled copy, type, the child list, btnsize and the
 * BadgeView hint start at their defaults.
 */
package com.bribevan.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.bribevan.custclass.BadgeView;

import java.util.ArrayList;

public class Function implements Parcelable {
	public final static String BAR = "barchart";// 柱状图
	public final static String COLUMN = "column";// 条状图
	public final static String PIE = "pie";// 饼状图
	public final static String FUNNEL = "funnelchart";
	public final static String LINE = "linechart";
	public final static String GRID = "grid";
	private boolean type = false;
	/**
	 * Key strings declared for callers; nothing in this class reads them.
	 */
	public final static String LABEL = "label";
	public final static String URL = "url";
	public final static String TYPE = "type";

	private ArrayList<Function> mFunctions = new ArrayList<Function>();
	
	private String mCatalogueName = "";
	private String name;
	private String typeName;
	private String iconName;
	private String eName;
	private int btnsize;
	private int hintCount;
	private BadgeView hint;

	/**
	 * Reads in exactly the order writeToParcel writes: four strings, the int, then the catalogue
	 * name. Changing one side alone shifts every later value.
	 */
	private Function(Parcel in) {
		name = in.readString();
		typeName = in.readString();
		iconName = in.readString();
		eName = in.readString();
		hintCount = in.readInt();
		mCatalogueName = in.readString();
	}

	public Function() {
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(typeName);
		dest.writeString(iconName);
		dest.writeString(eName);
		dest.writeInt(hintCount);
		dest.writeString(mCatalogueName);
	}

	public static final Parcelable.Creator<Function> CREATOR = new Parcelable.Creator<Function>() {

		@Override
		public Function[] newArray(int size) {
			return new Function[size];
		}

		@Override
		public Function createFromParcel(Parcel in) {
			return new Function(in);
		}
	};

	/**
	 * type is a plain boolean flag, separate from the TYPE key constant and from the typeName
	 * string.
	 */
	public boolean isType() {
		return type;
	}

	public void setType(boolean type) {
		this.type = type;
	}

	public ArrayList<Function> getmFunctions() {
		return mFunctions;
	}

	/**
	 * Appends without checking for duplicates, so the same child can be added more than once.
	 */
	public void addmFunctions(Function id) {
		this.mFunctions.add(id);
	}

	public String getmCatalogueName() {
		return mCatalogueName;
	}
	public void setmCatalogueName(String mCatalogueName) {
		this.mCatalogueName = mCatalogueName;
	}
	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getIconName() {
		return iconName;
	}
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String geteName() {
		return eName;
	}
	public void seteName(String eName) {
		this.eName = eName;
	}

	public int getHintCount() {
		return hintCount;
	}
	public void setHintCount(int hintCount) {
		this.hintCount = hintCount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BadgeView getHint() {
		return hint;
	}

	public void setHint(BadgeView hint) {
		this.hint = hint;
	}
}
