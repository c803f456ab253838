package com.vellero.config;

/**
 * Shared state of the auth library: result codes, server addresses and the values of the
 * current device session. Addresses and keys are filled at run time (FGNative, server replies).
 */
public final class AppConstants {

	/* Result of FGNative.init when the application credentials are accepted */
	public static final int INIT_SUCCESS = 0;

	/* Codes passed to FGInterfaceListener.initFailed */
	public static final int ERR_NO_ACTIVITY = 1;
	public static final int ERR_MISSING_ID = 2;
	public static final int ERR_MISSING_SECRET = 3;
	public static final int ERR_INIT_EXCEPTION = 4;
	public static final int MSG_INIT_FAILED = 5;
	public static final int MSG_INIT_EXCEPTION = 6;

	/* Server addresses and request framing */
	public static String activateUrl;
	public static String addAccountUrl;
	public static String qrVerifyUrl;
	public static String loginUrl;
	public static String fileInfoUrl;
	public static String handshakeUrl;
	public static String handshakeCommand;
	public static String payloadUrl;
	public static String tokenUrl;
	public static String tokenCommand;
	public static String requestPrefix;
	public static String serverId;
	public static String applicationId;
	public static String registrationKey;

	/* Application and device */
	public static String appId;
	public static String appSecret;
	public static String deviceId;
	public static String providerId;
	public static String publicPem;
	public static byte[] publicKey;
	public static byte[] rsaPublicKey;

	/* Session */
	public static String fid;
	public static String payload;
	public static String aesKey;
	public static String randomKey;
	public static String serverSalt;
	public static String token;
	public static boolean activated;
	public static boolean blocked;

	private AppConstants() {}
}
