/*
 * Gson-mapped SDK options from the server, holding only the software decoding settings and
 * printing them for logs.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class SdkConfig {
    @SerializedName("software_decoding")
    public SoftwareDecoding softwareDecoding;

    @Override
    @NonNull
    public String toString() {
        // Printed inside ServerSession.toString through its sdkConfig field.
        return "SdkConfig{" +
            "+ softwareDecoding=" + softwareDecoding +
            '}';
    }
}
