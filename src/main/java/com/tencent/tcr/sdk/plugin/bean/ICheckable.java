package com.tencent.tcr.sdk.plugin.bean;

/**
 * A parsed message that can tell whether it holds what its kind needs.
 */
public interface ICheckable {
    boolean isValid();
}
