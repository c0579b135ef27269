/*
 * Carries one user's id, seat index and mic status as an Android Parcelable, so it can cross
 * process or component boundaries. The Parcel constructor, reached through CREATOR, reads back
 * exactly the fields that writeToParcel writes. A nested Role enum gives lowercase string names
 * for the viewer and player roles.
 */
package com.tencent.tcr.sdk.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class MultiUser implements Parcelable {

    /**
     * Values expected in micStatus; the class itself never checks that micStatus holds one of
     * them.
     */
    public static final int MIC_STATUS_DISABLE = 0;
    public static final int MIC_STATUS_OFF = 1;
    public static final int MIC_STATUS_ON = 2;

    public String userID;

    public int seatIndex;

    public int micStatus;

    /**
     * Reads a string, then two ints, in the same order writeToParcel writes them; changing either
     * side alone shifts every later field.
     */
    public MultiUser(Parcel in) {
        userID = in.readString();
        seatIndex = in.readInt();
        micStatus = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "user:" + userID + " seat:" + seatIndex + " mic:" + micStatus;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userID);
        dest.writeInt(seatIndex);
        dest.writeInt(micStatus);
    }

    /**
     * Android looks up this static field by name to rebuild MultiUser objects and arrays from a
     * Parcel.
     */
    public static final Creator<MultiUser> CREATOR = new Creator<MultiUser>() {
        @Override
        public MultiUser createFromParcel(Parcel in) {
            return new MultiUser(in);
        }

        @Override
        public MultiUser[] newArray(int size) {
            return new MultiUser[size];
        }
    };

    public enum Role {
        VIEWER {
            @NonNull
            @Override
            public String toString() {
                return "viewer";
            }
        },
        PLAYER {
            @NonNull
            @Override
            public String toString() {
                return "player";
            }
        }
    }
}
