package com.pelnevia.m1.config;

/**
 * What SessionRequester and its callbacks report about the session.
 */
public interface SessionListener {
    /** An error; a fatal one tears the session down. */
    void onStatusChanged(int code, boolean fatal, String content);

    /** The remote SDP. */
    void onMessage(String sdp);

    /** An informational event. */
    void onErrorReceived(int code, String content);

    /** The session is in service. */
    void onClosed();
}
