/*
 * Holds one process-wide exit reason, shared through StateHolder.INSTANCE. It keeps no history, so
 * each write replaces the previous reason.
 */
package com.tencent.tcr.sdk.plugin.manager;

import androidx.annotation.NonNull;

public class ExitReasonTracker {
    public @NonNull
    volatile ExitReason exitReason = ExitReason.UNKNOWN;

    public enum ExitReason {
        UNKNOWN,
        FIRST_FRAME_TIMEOUT,
        SERVER_DUPLICATE_CONNECT,
        SERVER_STOP_GAME,
        SERVER_EXIT,
        STOP_MANUALLY,
        RECONNECT_FAILED,
        UPDATE_SDP_FAILED;

        private ExitReason() {
        }
    }

    public static class StateHolder {
        public static final ExitReasonTracker INSTANCE = new ExitReasonTracker();
    }
}
