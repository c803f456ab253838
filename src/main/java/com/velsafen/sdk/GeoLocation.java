/*
 * Gets its position from GlobalVariable.location, the field GPSTracker writes, and makes no
 * platform location request of its own. doInBackground only reads that field. All writing to
 * VelsafenData and the starting of the follow-up task happen in onPostExecute on the main thread.
 * A null location leaves geo_info at the value it held before, and the follow-up still runs.
 */
package com.velsafen.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

/**
 * Reads the last stored location, writes it into VelsafenData.geo_info, then starts the single
 * follow-up task this instance was built with. Each constructor sets at most one; with none,
 * onPostExecute does nothing.
 */
class GeoLocation extends AsyncTask<Void, Void, Location> {

    /**
     * Application context.
     */
    private Context context;

    /**
     * Gps enabled status.
     */
    private boolean gps_enabled = false;

    /**
     * Network enabled status.
     */
    private boolean network_enabled = false;

    /**
     * Location manager.
     */
    private LocationManager locationManager;

    /**
     * Dialog.
     */
    private ProgressDialog dialog;

    /**
     * Payment data.
     */
    private String paymentData;

    /**
     * FGS task.
     */
    private GetFGS fgsTask;

    /**
     * Network task.
     */
    private NetworkTask networkTask;

    /**
     * Transaction task.
     */
    CashChequeTransaction cashChequeTransactionTask;
    private Transaction transaction;

    /**
     * Current location.
     */
    private Location cur_loc;

    /**
     * Location availability status.
     */
    private boolean locationAvailable;

    /**
     * Maximum tries.
     */
    private final int MAX_TRIES = 7;

    /**
     * Delay time.
     */
    private final int DELAY_TIME = 1000;

    public GeoLocation(Context context) {
        this.context = context;
        cur_loc = null;
        locationAvailable = canGetLocation();
    }

    public GeoLocation(Context context, GetFGS task) {
        this.context = context;
        cur_loc = null;
        locationAvailable = canGetLocation();
        this.fgsTask = task;
    }

    /**
     * The payment string is kept here and is extended with geo and FGS fields in onPostExecute
     * before it is sent.
     */
    public GeoLocation(Context context, NetworkTask task, String paymentData) {
        this.context = context;
        cur_loc = null;
        locationAvailable = canGetLocation();
        this.networkTask = task;
        this.paymentData = paymentData;
    }

    public GeoLocation(Context context, CashChequeTransaction task) {
        this.context = context;
        cur_loc = null;
        locationAvailable = canGetLocation();
        this.cashChequeTransactionTask = task;
    }

    public GeoLocation(Context context, Transaction task) {
        this.context = context;
        cur_loc = null;
        locationAvailable = canGetLocation();
        this.transaction = task;
    }

    /**
     * Checks location availability.
     *
     * @return Geo location status.
     */
    private boolean canGetLocation() {
        return GlobalVariable.location != null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Location doInBackground(Void... params) {
        // Returns the shared field as it is at this moment; a fix that arrives later through
        // GPSTracker.onLocationChanged is not seen by this run.
        return GlobalVariable.location;
    }

    @Override
    protected void onPostExecute(Location location) {
        cur_loc = location;
        // The task fields are tested in this fixed order, and only the first non-null one is acted
        // on. Each constructor sets at most one, so the branch taken matches the constructor used.
        if (transaction != null) {
            if (cur_loc != null) {
                setGeoInfo(cur_loc.getLatitude(), cur_loc.getLongitude());
            }

            Helper.executeTask(transaction);
        } else if (fgsTask != null) {
            if (cur_loc != null) {
                setGeoInfo(cur_loc.getLatitude(), cur_loc.getLongitude());
            }

            Helper.executeTask(fgsTask);
        } else if (networkTask != null) {
            if (cur_loc != null) {
                setGeoInfo(cur_loc.getLatitude(), cur_loc.getLongitude());
            }

            // Example: with paymentData "amt=5" and geo_info "1.5,103.25", the string becomes
            // "amt=5&geo_info=1.5,103.25".
            paymentData = paymentData + "&geo_info=" + VelsafenData.getInstance().geo_info;
            // fgs_message is added only when the device is activated with FGS. It holds the value
            // last stored by GetFGS or by the Vellero callbacks.
            if (VelsafenInterface.getInstance().isActivatedWithFGS(context)) {
                paymentData = paymentData + "&fgs_message=" + VelsafenData.getInstance().fgs_message;
            }

            // This task is not started through Helper.executeTask; its SendDataToNetwork method is
            // called directly with the finished string.
            networkTask.SendDataToNetwork(paymentData);
        } else if (cashChequeTransactionTask != null) {
            if (cur_loc != null) {
                setGeoInfo(cur_loc.getLatitude(), cur_loc.getLongitude());
            }

            Helper.executeTask(cashChequeTransactionTask);
        }

    }

    /**
     * Sets geo location information.
     *
     * @param latitude  Latitude.
     * @param longitude Longitude.
     */
    private void setGeoInfo(double latitude, double longitude) {
        // Concatenating the doubles gives Java's default decimal form, e.g. 1.5 and 103.25 become
        // "1.5,103.25".
        VelsafenData.getInstance().geo_info = latitude + "," + longitude;
    }

}
