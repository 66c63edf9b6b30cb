/*
 * Describes one table column by its names, caption, field and table names, width, visibility,
 * read-only state and field type, and lets it travel between Android components as a Parcelable.
 * writeToParcel and CREATOR must list the values in the same order, since a Parcel is read back
 * strictly in the order written. The two booleans cross the parcel as text, and the constructor
 * turns them back into booleans.
 */
package com.bribevan.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomersTableColumnInfo implements Parcelable{

    /**
     * Key strings for column attributes; this class declares them but does not read them itself.
     */
    public static final String NAME = "name";
    public static final String NAME_CN = "Name";
    public static final String CAPTION = "Caption";
    public static final String FIELD_NAME = "FieldName";
    public static final String TABLE_NAME = "TableName";
    public static final String WIDTH = "Width";
    public static final String FIELDS = "Fields";

    public static final Parcelable.Creator<CustomersTableColumnInfo> CREATOR = new Creator<CustomersTableColumnInfo>() {

        @Override
        public CustomersTableColumnInfo[] newArray(int size) {
            return new CustomersTableColumnInfo[size];
        }

        @Override
        public CustomersTableColumnInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads run in the order of
            // writeToParcel: five strings, the width, then visibility, read-only and field type.
            return new CustomersTableColumnInfo(in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(),
                    in.readInt(),in.readString(),in.readString(),in.readString());
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(nameCN);
        dest.writeString(caption);
        dest.writeString(fieldName);
        dest.writeString(tableName);
        dest.writeInt(width);
        // Written as "true" or "false" so that the constructor's Boolean.valueOf can restore it.
        dest.writeString(String.valueOf(visiable));
        dest.writeString(String.valueOf(readonly));
        dest.writeString(fildtype);

    }

    private String name;
    private String nameCN;
    private String caption;
    private String fieldName;
    private String tableName;
    private int width;
    private boolean visiable;
    private boolean readonly;
    private String fildtype;
    public CustomersTableColumnInfo(String name,String nameCN, String caption,
            String fieldName, String tableName, int width,String visiable,String readonly,String fildtype) {
        super();
        this.name = name;
        this.nameCN = nameCN;
        this.caption = caption;
        this.fieldName = fieldName;
        this.tableName = tableName;
        this.width = width;
        // Boolean.valueOf(String) gives true only for "true" in any letter case; null or any other
        // text gives false.
        this.visiable = Boolean.valueOf(visiable);
        this.readonly = Boolean.valueOf(readonly);
        this.fildtype = fildtype;
    }

    public String getName() {
        return name;
    }

    public String getNameCN() {
        return nameCN;
    }

    public String getCaption() {
        return caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getTableName() {
        return tableName;
    }

    public int getWidth() {
        return width;
    }

    public boolean isVisiable() {
        return visiable;
    }

    public void setVisiable(boolean visiable) {
        this.visiable = visiable;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String getFildtype() {
        return fildtype;
    }

    public void setFildtype(String fildtype) {
        this.fildtype = fildtype;
    }
}
