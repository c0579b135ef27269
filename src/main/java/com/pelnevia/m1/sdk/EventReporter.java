/*
 * Sends client events to a server. reportEvent builds a JSON payload on the caller's thread, then
 * hands the HTTP post to a cached thread pool. Each post gets its own EventCallback, which carries
 * the event type, code and listener. The single instance lives in a nested holder class, so it is
 * created on the first getInstance call.
 */
package com.pelnevia.m1.sdk;

import com.pelnevia.baselib.utils.DeviceUtils;
import com.pelnevia.m1.base.http.HttpClient;
import com.pelnevia.m1.config.SessionListener;
import com.pelnevia.m1.utils.SafeJsonUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class EventReporter {

    /**
     * A cached pool can run concurrent reports on separate threads, so posts may finish in any
     * order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private EventReporter() {
    }

    public static class EventReporterHolder {
        private static final EventReporter INSTANCE = new EventReporter();

        public static EventReporter getInstance() {
            return INSTANCE;
        }
    }

    public static EventReporter getInstance() {
        return EventReporterHolder.getInstance();
    }

    /**
     * Each argument goes under the key of its name. If a put throws, the partly filled object is
     * still returned.
     */
    private String buildEventJson(long sid, int evtCode, String evtType, String uid, long tid, String costMs, String msg) {
        JSONObject content = new JSONObject();

        try {
            // evtTs is the time the payload was built, not the time it is posted.
            JSONObject top = content.put("sid", sid).put("evtCode", evtCode).put("evtType", evtType).put("evtFrom", "client")
                    .put("evtTs", System.currentTimeMillis());

            JSONObject detail = new JSONObject();
            // clientType is the constant 2 in every payload.
            detail.put("uid", uid).put("tid", tid).put("devId", DeviceUtils.getDeviceId()).
                    put("clientType", 2).put("costMs", costMs).put("msg", msg);

            top.put("detail", detail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content.toString();
    }

    private void postEvent(String url, String authToken, String payload, String eventName, SessionListener listener, int eventCode) {
        // SafeJsonUtils turns the token into request headers. The reply goes only to the new
        // EventCallback, never back to reportEvent.
        HttpClient.post(url, SafeJsonUtils.buildTokenHeader(authToken), payload, new EventCallback(this, eventName, listener, eventCode));
    }

    public synchronized void reportEvent(long sid, int evtCode, String evtType, String uid, long tid, String costMs, String msg, String authToken, String endpoint, SessionListener listener) {
        String payload = buildEventJson(sid, evtCode, evtType, uid, tid, costMs, msg);
        // evtType becomes the callback's event name and evtCode its event code.
        executor.execute(() -> postEvent(endpoint, authToken, payload, evtType, listener, evtCode));
    }
}
