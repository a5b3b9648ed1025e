/*
 * Parcelable value object for one user note: its last-modified time, its text, and the pearl and
 * flagged markers. Fields are public and mutable, and a new note starts stamped with the current
 * time and empty text.
 */
package ca.garribex.fmstudyguide;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.GregorianCalendar;

/**
 * A class which contains a note that a user has written
 */

public class Note implements Parcelable
{
    public GregorianCalendar modified = null;
    public String text = "";
    public boolean pearl = false;
    public boolean flagged = false;

    public Note()
    {
        modified = new GregorianCalendar();
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Fields go out as time in milliseconds, then text, then the two booleans as single bytes;
     * createFromParcel must read them back in exactly this order.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(modified.getTimeInMillis());
        dest.writeString(text);
        dest.writeByte((byte)(pearl ? 1 : 0));
        dest.writeByte((byte)(flagged ? 1 : 0));
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        // A null parcel yields a blank note stamped with the current time; any nonzero flag byte
        // reads back as true.
        public Note createFromParcel(Parcel src)
        {
            Note output = new Note();
            if(src != null)
            {
                output.modified.setTimeInMillis(src.readLong());
                output.text = src.readString();
                output.pearl = (src.readByte() != 0);
                output.flagged = (src.readByte() != 0);
            }
            return output;
        }

        public Note[] newArray(int size)
        {
            return new Note[size];
        }
    };
}
