package com.lanmenex.swiffpay.adapters;

/**
 * The SDK start-up values SS hands to VelsafenInterface.initializeWithDeveloperID: developer id,
 * secret and provider, the gateway's transaction URL, the auth URL ("0" for none) and the gateway's
 * key-exchange modulus. SS starts the SDK as production (not sandbox), so the SDK keeps these and
 * reads no Velsafen/velsafen.properties from external storage; a run sets the gateway's URL and
 * modulus here before SS starts. The developer credentials here are not registered ones, so the
 * SDK's developer-id check refuses them.
 */
public class ServerConfig {

    public static ServerConfig instance;

    public String firstKey = "swiffpay-android";
    public String secondKey = "";
    public String realm = "swiffpay";
    public String transactionUrl = "https://localhost:8443/";
    public String authUrl = "0";
    public String publicKeyModulus = "";
}
