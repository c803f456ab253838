package com.velsafen.sdk;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Runs Vellero initialisation off the main thread. The outcome does not come back as this task's
 * result; it arrives through Vellero's initSucceeded or initFailed callbacks.
 */
public class FGSInitializationTask extends AsyncTask<Void, Void, Void> {
    /**
     * Application activity.
     */
    public Activity activity;

    /**
     * FGS authentication url.
     */
    public String authurl;

    /**
     * Creates fgs initialization task.
     *
     * @param activity Application activity.
     * @param authurl FGS authentication url.
     */
    public FGSInitializationTask(Activity activity, String authurl) {
        this.activity = activity;
        this.authurl = authurl;
    }

    /**
     * Performs Fgs Initialization.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        Vellero.getInstance().init(activity, authurl);

        return null;
    }
}
