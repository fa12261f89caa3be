/*
 * Holds one countdown event as a mutable value that can be sorted by its days count and passed
 * between Android components in a Parcel. writeToParcel and the private Parcel constructor handle
 * the same eleven fields in the same order, and CREATOR calls that constructor when a Parcel is
 * unpacked.
 */
package com.belberix.days.core.modul;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One countdown event. id to memo are the stored columns; days, dateText and expired are filled
 * by DaysEventDao from the next occurrence. The natural order is by days, nearest first.
 */
public final class DaysEvent implements Parcelable, Comparable<DaysEvent> {
    public int id;
    public String title;
    public long date;
    /**
     * 1 is a solar date; any other value is lunar.
     */
    public int calendar = 1;
    public int category = 2;
    public int top;
    public int repeatType;
    /**
     * memo starts as an empty string rather than null, so a new event writes an empty string to
     * the Parcel.
     */
    public String memo = "";

    public int days;
    public String dateText;
    public boolean expired;

    public DaysEvent() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on only one side would shift every later value.
     */
    private DaysEvent(Parcel in) {
        id = in.readInt();
        title = in.readString();
        date = in.readLong();
        calendar = in.readInt();
        category = in.readInt();
        top = in.readInt();
        repeatType = in.readInt();
        memo = in.readString();
        days = in.readInt();
        dateText = in.readString();
        // expired is written as an int, 1 for true and 0 for false, so any other value reads back
        // as false.
        expired = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(title);
        out.writeLong(date);
        out.writeInt(calendar);
        out.writeInt(category);
        out.writeInt(top);
        out.writeInt(repeatType);
        out.writeString(memo);
        out.writeInt(days);
        out.writeString(dateText);
        out.writeInt(expired ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DaysEvent> CREATOR = new Creator<DaysEvent>() {
        @Override
        public DaysEvent createFromParcel(Parcel in) {
            return new DaysEvent(in);
        }

        @Override
        public DaysEvent[] newArray(int size) {
            return new DaysEvent[size];
        }
    };

    @Override
    public int compareTo(DaysEvent another) {
        // The result is negative when this event has fewer days, so a sort puts it first. For
        // example, days 3 against days 10 gives -7.
        return days - another.days;
    }

    @Override
    public String toString() {
        return "DaysEvent [id=" + id + ", title=" + title + ", date=" + date + ", calendar=" + calendar
                + ", category=" + category + ", top=" + top + ", repeatType=" + repeatType + ", memo=" + memo
                + ", days=" + days + ", dateText=" + dateText + ", expired=" + expired + "]";
    }
}
