/*
 * Tracks the device position through the platform LocationManager and resolves a country code from
 * a latitude and longitude. getLocationUpdates registers this object for network and GPS updates
 * and seeds GlobalVariable.location from the last known fix. onLocationChanged then overwrites
 * that field with each new fix, and GeoLocation reads it from there. getCountryCode tries the
 * platform Geocoder first and falls back to an HTTPS call to the Maps geocoding web service, whose
 * JSON reply getCountryCodeFromGoogleApi scans for the country component. stopUsingGPS stops only
 * the updates of the instance it is called on.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GPSTracker implements LocationListener {

    /**
     * Application Context
     */
    private final Context mContext;

    /**
     * flag for GPS status
     */
    private boolean isGPSEnabled = false;

    /**
     * flag for network status
     */
    private boolean isNetworkEnabled = false;

    /**
     * flag for location availability
     */
    private boolean canGetLocation = false;

    private Location location; // location
    private double latitude; // latitude
    private double longitude; // longitude


    private static String country_code;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 200; // 200 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 10; // 10 minute

    // Declaring a Location Manager
    private static LocationManager locationManager;

    /**
     * Creates Gps tracker.
     *
     * @param context Application context.
     */
    public GPSTracker(Context context) {
        this.mContext = context;
    }

    /**
     * Sets location update.
     *
     * @return Always null; the last known location is stored in GlobalVariable.location.
     */
    public final Location getLocationUpdates() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, nothing is registered, canGetLocation stays false and
            // GlobalVariable.location is not touched.
            if (isGPSEnabled || isNetworkEnabled) {

                this.canGetLocation = true;

                // Both providers are registered whichever of them is enabled. This object is the
                // listener for each, so fixes from either end up in onLocationChanged.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                // When both are on, the network provider's last fix is used; the GPS provider's
                // last fix is read only when network is off.
                if (isNetworkEnabled) {
                    GlobalVariable.location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // If no last fix exists, getLastKnownLocation returns null and the next call
                    // throws. The catch below then ends the method with GlobalVariable.location
                    // left null until onLocationChanged delivers a fix.
                    latitude = GlobalVariable.location.getLatitude();
                    longitude = GlobalVariable.location.getLongitude();
                } else {
                    // if GPS Enabled get lat/long using GPS Services
                    GlobalVariable.location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    latitude = GlobalVariable.location.getLatitude();
                    longitude = GlobalVariable.location.getLongitude();
                }
            }

        } catch (Exception e) {
            // Any exception, including a SecurityException when location permission is missing, is
            // printed and the method still returns normally.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stop using GPS.
     */
    public final void stopUsingGPS() {
        // locationManager stays null until getLocationUpdates has run in this process.
        if (locationManager != null) {
            locationManager.removeUpdates(GPSTracker.this);
        }
    }

    /**
     * Check if geo location is available.
     *
     * @return Geo location availability status.
     */
    public final boolean isLocationAvailable() {
        return GlobalVariable.location != null;
    }

    /**
     * Check if GPS enabled.
     *
     * @return GPS enable status.
     */
    public final boolean isGSPEnabled() {
        // The && binds before ?:, so the providers are checked only when a location is stored and
        // the manager exists. For example, GPS on but no fix yet gives false.
        return isLocationAvailable() && locationManager != null ? (locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                : false;
    }

    /**
     * Gets country code.
     *
     * @param lat Latitude.
     * @param lng Longitude.
     * @return Country code.
     */
    public final String getCountryCode(double lat, double lng) {
        String result = "";

        // A lookup runs only while GlobalVariable.country_code is empty; otherwise
        // VelsafenData.geo_country_code is returned with no lookup.
        if (TextUtils.isEmpty(GlobalVariable.country_code)) {
            // Geo coder is what we use to determine our location by using lat, long
            Geocoder coder = new Geocoder(mContext, Locale.getDefault());

            try {
                // Asks for at most one address. Geocoder can throw IOException when its backend is
                // unreachable, which leaves result empty.
                List<Address> geoResults = coder.getFromLocation(lat, lng, 1);
                if (geoResults != null && !geoResults.isEmpty()) {
                    result = geoResults.get(0).getCountryCode();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The web lookup runs both after an IOException and when the address has no country
            // code.
            if (TextUtils.isEmpty(result)) {
                result = getCountryCodeFromGoogleApi(lat, lng);
            }

            // Whatever was found is stored in VelsafenData, even an empty string.
            VelsafenData.getInstance().geo_country_code = result;

        } else {
            result = VelsafenData.getInstance().geo_country_code;
        }

        return result;
    }

    /**
     * Gets country code from Google API.
     *
     * @param lat Latitude.
     * @param lng Longitude.
     * @return Country code.
     */
    public final String getCountryCodeFromGoogleApi(double lat, double lng) {
        String CountryCode = "";

        // For lat 1.5 and lng 103.25 the query becomes latlng=1.5,103.25 followed by sensor=false;
        // the doubles are written in Java's default form.
        String geocoder_api = "https://maps.google.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=false";

        URL url1;
        StringBuilder response = new StringBuilder();
        HttpsURLConnection httpconn1 = null;
        BufferedReader bufferedReader = null;

        try {

            url1 = new URL(geocoder_api);

            httpconn1 = (HttpsURLConnection) url1.openConnection();
            // The connection's sockets come from TLSSocketFactory instead of the default factory.
            httpconn1.setSSLSocketFactory(new TLSSocketFactory());

            httpconn1.setRequestMethod("GET");
            httpconn1.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            httpconn1.setRequestProperty("Content-Language", "en-US");
            // 5000 ms applies separately to connecting and to each wait for data while reading.
            int timeoutSettings = 5000;
            httpconn1.setConnectTimeout(timeoutSettings);
            httpconn1.setReadTimeout(timeoutSettings);
            httpconn1.setUseCaches(false);
            httpconn1.setDoInput(true);
            httpconn1.setDoOutput(false);

            InputStream inputStream = httpconn1.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(
                    inputStream));
            String strLine = null;
            // Lines are joined with a carriage return, which the JSON parser treats as whitespace.
            while ((strLine = bufferedReader.readLine()) != null) {
                response.append(strLine);
                response.append('\r');
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpconn1 != null) {
                httpconn1.disconnect();
            }
        }

        // Starting from an empty object means a failed request or an unparseable body reaches
        // getString("status"). That call throws a JSONException, which is caught below, so the
        // method returns "".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(response.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String status = jsonObject.getString("status");
            // Any status other than OK, in any letter case, returns "" without reading results.
            if (status.equalsIgnoreCase("OK")) {
                status = jsonObject.getString("status");

                // results
                int i;
                for (i = 0; i < ((JSONArray) jsonObject.get("results")).length(); i++) {
                    JSONArray ress = ((JSONArray) jsonObject.get("results"))
                            .getJSONObject(i).getJSONArray("address_components");
                    // address_components
                    int j;
                    for (j = 0; j < ress.length(); j++) {

                        // Only the first entry of each component's types array is compared, so a
                        // component whose types list does not start with "country" is not matched.
                        if (((JSONArray) ((JSONObject) ress.get(j)).get("types")).getString(0).compareTo("country") == 0) {
                            // Every result is scanned, so when several results carry a country
                            // component, the last one found is returned.
                            CountryCode = ((JSONObject) ress.get(j))
                                    .getString("short_name");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return CountryCode;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Overwrites the shared field, so GeoLocation and isLocationAvailable see this fix from
        // now on.
        GlobalVariable.location = location;	//Update the latest geo location.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
