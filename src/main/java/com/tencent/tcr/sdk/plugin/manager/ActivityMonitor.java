/*
 * Tracks whether one chosen activity is in the foreground and tells observers when that changes.
 * The lifecycle callbacks only fire once registered with an Application. Of them, only started and
 * stopped act, and only for the activity held in monitoredActivity, compared by identity. Each
 * transition sets foreground, notifies observers with 0 for foreground or 1 for background, and
 * records a foreground_chg event in the shared TcrReporter. State is shared through
 * MonitorHolder.INSTANCE.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.tencent.component.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Observable;

public class ActivityMonitor extends Observable {
    public static final int INITIAL_STATE = 0;
    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                    Logger.debug("ActivityMonitor", "onActivityCreated:" + activity);
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                    Logger.debug("ActivityMonitor", "onActivityDestroyed:" + activity);

                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                    Logger.debug("ActivityMonitor", "onActivityPaused:" + activity);
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    Logger.debug("ActivityMonitor", "onActivityResumed:" + activity);
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                    Logger.debug("ActivityMonitor", "onActivitySaveInstanceState:" + activity);
                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                    // A null or cleared weak reference yields null, which never equals the
                    // non-null activity, so no event fires.
                    Activity monitored = monitoredActivity == null ? null :
                            monitoredActivity.get();
                    Logger.debug("ActivityMonitor", "onActivityStarted() " +
                            "monitoredActivity=" + monitored + " activity=" + activity);
                    if (monitored == activity) {
                        Logger.info("ActivityMonitor", "mIsForeground=true");
                        foreground = true;
                        // Observable ignores notifyObservers unless setChanged was called first,
                        // so this order is required.
                        setChanged();
                        // Observers get an Integer, 0 here and 1 on stop, and the same code goes
                        // to the reporter.
                        notifyObservers(0);
                        TcrReporter.Holder.INSTANCE.addEventRecord("foreground_chg", 0L);
                    }
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                    Activity monitored = monitoredActivity == null ? null :
                            monitoredActivity.get();
                    Logger.debug("ActivityMonitor", "onActivityStopped() " +
                            "monitoredActivity=" + monitored + " activity=" + activity);
                    if (monitored == activity) {
                        Logger.info("ActivityMonitor", "mIsForeground=false");
                        foreground = false;
                        setChanged();
                        notifyObservers(1);
                        TcrReporter.Holder.INSTANCE.addEventRecord("foreground_chg", 1L);
                    }
                }
            };
    /**
     * Held weakly so the monitor does not keep a destroyed activity alive; it must be set for any
     * foreground change to be reported.
     */
    public volatile WeakReference<Activity> monitoredActivity;
    public volatile Application application;
    /**
     * Starts true, so before the first stop it reports foreground even if no activity is
     * monitored.
     */
    public volatile boolean foreground = true;

    public static final class MonitorHolder {
        public static final ActivityMonitor INSTANCE = new ActivityMonitor();
    }

}
