/*
 * Matches the remote audio track ids that belong to one user.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.tcr.sdk.plugin.utils.CollectionUtil;

public class TrackIdMatcher implements CollectionUtil.Matcher {
    public final String userId;

    public TrackIdMatcher(PeerConnectionClient client, String userId) {
        this.userId = userId;
    }

    // Matches audio track ids of the form "<prefix>|<userId>A".
    @Override
    public boolean matches(Object key) {
        String id = (String) key;
        // The regex requires a '|' before the final A, so the split always has an element at index
        // 1. Only the segment after the first '|' is compared; for example, "a|u1A" matches user
        // u1.
        return id.matches(".*[|].*A") && id.split("[|]")[1].equals(userId + "A");
    }
}
