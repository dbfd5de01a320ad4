/*
 * Process-wide holder of the host Application, a lazily opened Database and the most recently
 * created or resumed Activity. init binds it to an Application and registers lifecycle callbacks
 * that keep currentActivity up to date. Binding to another Application unregisters the callbacks
 * from the old one and drops the database and the activity reference. Until init runs, getContext
 * and getApplication return null and getSdkContext has no Application to call.
 */
package com.alrebex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.alrebex.rcommonlib.freeza.Database;

import java.lang.ref.WeakReference;

public class SdkCore {

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile SdkCore instance;

    private Application application;

    private Database database;

    /**
     * Weak so the SDK does not keep a finished Activity alive; it starts empty.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    currentActivity = new WeakReference<>(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    currentActivity = new WeakReference<>(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Cleared only when the destroyed activity is the current one, so destroying
                    // an older activity after a newer one resumed keeps the newer reference.
                    if (currentActivity.get() == activity) {
                        currentActivity = new WeakReference<>(null);
                    }
                }
            };

    private SdkCore() {
    }

    public static SdkCore getInstance() {
        if (instance == null) {
            synchronized (SdkCore.class) {
                if (instance == null) {
                    instance = new SdkCore();
                }
            }
        }
        return instance;
    }

    public synchronized void init(Application application) {
        // Calling again with the same Application is a no-op, which keeps the database and the
        // single registration.
        if (this.application == application) {
            return;
        }
        if (this.application != null) {
            this.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        this.application = application;
        // Dropped so that the next getDatabase opens a Database on the new Application.
        this.database = null;
        this.currentActivity = new WeakReference<>(null);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public Context getContext() {
        return application;
    }

    public Context getSdkContext() {
        return application.getApplicationContext();
    }

    public Application getApplication() {
        return application;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public synchronized Database getDatabase() {
        // synchronized so concurrent first calls create only one Database.
        if (database == null) {
            database = new Database(application);
        }
        return database;
    }
}
