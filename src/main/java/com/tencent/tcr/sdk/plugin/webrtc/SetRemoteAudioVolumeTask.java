/*
 * Sets the playback volume of one remote audio track. The track is chosen by running the given
 * matcher over the keys of the client's remote audio map. Nothing happens once the client has
 * stopped or when no key matches.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.utils.CollectionUtil;

import org.twebrtc.AudioTrack;

public class SetRemoteAudioVolumeTask implements Runnable {
    public final PeerConnectionClient client;
    public final CollectionUtil.Matcher trackMatcher;
    /**
     * Passed straight to AudioTrack.setVolume, with no range check here.
     */
    public final float volume;

    public SetRemoteAudioVolumeTask(PeerConnectionClient client, CollectionUtil.Matcher trackMatcher, float volume) {
        this.client = client;
        this.trackMatcher = trackMatcher;
        this.volume = volume;
    }

    @Override
    public void run() {
        if (client.hasStopped) {
            LogUtils.warn("PeerConnectionClient", "setRemoteAudioPlayVolumeInner() mHasStop");
            return;
        }
        final java.util.Map.Entry<String, AudioTrack> entry =
                CollectionUtil.findEntry(client.remoteAudioTracks, trackMatcher);
        if (entry == null) {
            LogUtils.warn("PeerConnectionClient", "setRemoteAudioPlayVolumeInner() entry not found");
            return;
        }
        LogUtils.debug("PeerConnectionClient", "setRemoteAudioPlayVolumeInner() trackId=" + entry.getKey()
                + " volume=" + volume);
        entry.getValue().setVolume(volume);
    }
}
