package com.lanmenex.swiffpay.adapters;

/**
 * The SDK start-up values SS hands to VelsafenInterface.initializeWithDeveloperID: developer id,
 * secret and provider, the gateway's transaction URL, the auth URL ("0" for none) and the gateway's
 * key-exchange modulus. The SDK lets Velsafen/velsafen.properties on external storage replace each
 * of them; the gateway writes its URL and modulus there when it starts. The developer credentials
 * here are not registered ones, so the SDK's developer-id check refuses them.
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
