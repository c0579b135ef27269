package com.pelnevia.m1.config;

/**
 * What SessionRequester and its callbacks report about the session.
 */
public interface SessionListener {
    /** An error; a fatal one tears the session down. */
    void onError(int code, boolean fatal, String content);

    /** The remote SDP. */
    void onRemoteSdp(String sdp);

    /** An informational event. */
    void onEvent(int code, String content);

    /** The session is in service. */
    void onInService();
}
