/*
 * Holds integer error codes as constants. Local failures use negative values from -1 to -11,
 * covering location, initialisation, certificate, connection and SSL token. The FGS_ codes are
 * positive, and MERCHANT_INVALID_PIN is -801.
 */
package com.velsafen.sdk;

public class ErrorCodes {
    public static final int GEO_LOCATION = -1;
    public static final int GEO_FENCING = -2;
    public static final int GEO_LOCATION_MOCK = -3;
    public static final int GEO_LOCATION_DISABLE = -4;

    public static final int INIT_FAILED = -5;

    public static final int CERTIFICATE_ERROR = -6;
    public static final int CONNECTION_ERROR = -7;
    public static final int SSL_TIMEOUT = -8;
    public static final int SSL_TOKEN_NOT_MATCH = -9;
    public static final int SSL_TOKEN_EXPIRED = -10;
    public static final int SSL_ERROR_OTHERS = -11;


    /**
     * None of the positive FGS_ values collides with the local negatives, so an int code from
     * either group stays distinct.
     */
    public static final int FGS_ERROR_INVALID_PIN = 307;
    public static final int FGS_ERROR_MEMBER_BLOCKED = 311;
    public static final int FGS_ERROR_DEVICE_BLOCKED = 403;
    public static final int FGS_ERROR_AUTHENTICATE_FAIL = 700;
    public static final int FGS_ERROR_TIME_SYNC = 7; //time sync error between FGS server and mobile device
    public static final int MERCHANT_INVALID_PIN = -801;
}
