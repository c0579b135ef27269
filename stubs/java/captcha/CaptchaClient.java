/*
 * Stand-in for the captcha client behind MainActivity.getCaptchaClient() (a sign-in-like
 * verification service, not rebuilt): a plain client whose verification ends with the outcome the
 * start or a test sets with answer() or fail(). verifyWithCaptcha() opens a verification; it ends
 * once an outcome is there (one set before is used at once) and its listener is called on the main
 * thread. Each outcome ends one verification.
 */
package captcha;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class CaptchaClient {
    public interface OnSuccessListener {
        /** The user finished the check: whether it passed, and the service's message. */
        void onSuccess(boolean success, String message);
    }

    public interface OnFailureListener {
        /** The check could not run (e.g. no network). */
        void onFailure(String error);
    }

    /** {Boolean passed, message}, or {null, error}. */
    private static Object[] outcome;
    private static CaptchaClient open;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnSuccessListener successListener;
    private OnFailureListener failureListener;

    public CaptchaClient(Context context) {
    }

    public CaptchaClient addOnSuccessListener(OnSuccessListener listener) {
        successListener = listener;
        return this;
    }

    public CaptchaClient addOnFailureListener(OnFailureListener listener) {
        failureListener = listener;
        return this;
    }

    public void verifyWithCaptcha() {
        synchronized (CaptchaClient.class) {
            open = this;
            finish();
        }
    }

    /** The next verification is finished by the user, passed or not, with the service's message. */
    public static synchronized void answer(boolean passed, String message) {
        outcome = new Object[]{passed, message};
        finish();
    }

    /** The next verification fails with the error. */
    public static synchronized void fail(String error) {
        outcome = new Object[]{null, error};
        finish();
    }

    private static void finish() {
        if (open == null || outcome == null) {
            return;
        }
        CaptchaClient client = open;
        Object[] result = outcome;
        open = null;
        outcome = null;
        client.mainHandler.post(() -> {
            if (result[0] == null) {
                if (client.failureListener != null) {
                    client.failureListener.onFailure((String) result[1]);
                }
            } else if (client.successListener != null) {
                client.successListener.onSuccess((Boolean) result[0], (String) result[1]);
            }
        });
    }
}
