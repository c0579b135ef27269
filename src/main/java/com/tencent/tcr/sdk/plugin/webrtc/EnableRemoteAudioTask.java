/*
 * Applies per-user enable flags to remote audio tracks. Each map entry pairs a user id key with a
 * Boolean value. The matching track in the client's remote audio map is found through
 * TrackIdMatcher and switched on or off. Users with no matching track are logged and skipped.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import java.util.Iterator;
import java.util.Map;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.utils.CollectionUtil;

import org.twebrtc.AudioTrack;

public class EnableRemoteAudioTask implements Runnable {

    public final PeerConnectionClient client;
    /**
     * This is a raw map, so keys must be String user ids and values Boolean, or the casts in run
     * throw ClassCastException.
     */
    public final Map trackEnableMap;

    public EnableRemoteAudioTask(PeerConnectionClient client, Map trackEnableMap) {
        this.client = client;
        this.trackEnableMap = trackEnableMap;
    }

    @Override
    public void run() {
        if (client.hasStopped) {
            LogUtils.warn("PeerConnectionClient", "enableRemoteAudioTrackInner() mHasStop");
            return;
        }
        Iterator iter = trackEnableMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry enableEntry = (Map.Entry) iter.next();
            final String userId = (String) enableEntry.getKey();
            final java.util.Map.Entry<String, AudioTrack> trackEntry =
                    CollectionUtil.findEntry(client.remoteAudioTracks, new TrackIdMatcher(client, userId));
            if (trackEntry == null) {
                LogUtils.warn("PeerConnectionClient", "enableRemoteAudioTrackInner() userId="
                        + userId + " track not found");
                continue;
            }
            // A null value passes the cast but throws NullPointerException when it is unboxed to
            // boolean.
            final boolean enable = (Boolean) enableEntry.getValue();
            trackEntry.getValue().setEnabled(enable);
            LogUtils.info("PeerConnectionClient", "enableRemoteAudioTrackInner() userId=" + userId
                    + " enable=" + enable + " trackId=" + trackEntry.getKey());
        }
    }
}
