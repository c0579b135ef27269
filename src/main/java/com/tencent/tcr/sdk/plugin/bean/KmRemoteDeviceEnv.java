/*
 * Gson model of a remote device environment snapshot: screen size and offset, CPU and GPU usage
 * strings, cursor visibility, a millisecond value and orientation. isValid requires a positive
 * screen size and both usage strings. equals compares two snapshots field by field, so reports
 * with the same content compare equal.
 */
package com.tencent.tcr.sdk.plugin.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class KmRemoteDeviceEnv implements ICheckable {

    @SerializedName("screen_width")
    public int width;

    @SerializedName("screen_height")
    public int height;

    @SerializedName("screen_left")
    public int left;
    @SerializedName("screen_top")
    public int top;

    @SerializedName("cpu_usage")
    public String cpu;
    @SerializedName("gpu_usage")
    public String gpu;

    @SerializedName("cursor_showing")
    public boolean cursorShowing;

    @SerializedName("millisecond")
    public long millisecond;

    @SerializedName("orientation")
    public int orientation;

    /**
     * orientation is not compared, so snapshots that differ only in orientation count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        KmRemoteDeviceEnv other = (KmRemoteDeviceEnv) obj;
        if (width != other.width) {
            return false;
        }
        if (height != other.height) {
            return false;
        }
        if (left != other.left) {
            return false;
        }
        if (top != other.top) {
            return false;
        }
        // Null-safe string comparison: two nulls match, while null against text does not.
        if (cpu == null) {
            if (other.cpu != null) {
                return false;
            }
        } else if (!cpu.equals(other.cpu)) {
            return false;
        }
        if (gpu == null) {
            if (other.gpu != null) {
                return false;
            }
        } else if (!gpu.equals(other.gpu)) {
            return false;
        }
        if (cursorShowing != other.cursorShowing) {
            return false;
        }
        // millisecond is compared, so two snapshots with different millisecond values are never
        // equal, even when their screen data is identical.
        if (millisecond != other.millisecond) {
            return false;
        }
        return true;
    }

    /**
     * For example, width 1920, height 1080, cpu "12" and gpu "30" is valid, while width 0 or an
     * empty gpu makes it invalid. left, top, cursor and orientation are not checked.
     */
    @Override
    public boolean isValid() {
        return (width > 0 && height > 0 && !TextUtils.isEmpty(cpu) && !TextUtils.isEmpty(gpu));
    }

    @Override
    public String toString() {
        // The log label is "KmPcEnv" rather than the class name.
        return "KmPcEnv{" +
                "width=" + width +
                ", height=" + height +
                ", left=" + left +
                ", top=" + top +
                ", cpu='" + cpu + '\'' +
                ", gpu='" + gpu + '\'' +
                ", cursorShowing=" + cursorShowing +
                ", millisecond=" + millisecond +
                ", orientation=" + orientation +
                '}';
    }
}
