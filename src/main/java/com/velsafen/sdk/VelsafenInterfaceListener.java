/*
 * Callback contract for account and device management results. Most methods receive a status and a
 * message string plus any payload, such as device or user lists, a new user id with its pin, or a
 * single detail object.
 */
package com.velsafen.sdk;

import java.util.ArrayList;
import java.util.HashMap;

public interface VelsafenInterfaceListener {
	public void onReceiveEditUser(String status, String message);
	public void onReceiveDeviceList(String status, String message, ArrayList<DeviceInfo> device);
	public void onReceiveResendUserPin(String status, String message);
	public void onReceiveLinkedUserList(String status, String message, ArrayList<String> linked);
	public void onReceiveUserList(String status, String message, ArrayList<UserInfo> user);
	public void onReceiveDeviceDetail(String status, String message, DeviceInfo device);
	public void onReceiveEditDevice(String status, String message);
	public void onReceiveCheckMerchantResult(String status, String message);
	/**
	 * The auto-settlement result arrives as a raw key/value map instead of a status and message.
	 */
	public void onReceiveCheckAutoSettlement(HashMap<String, String> data);
	public void onReceiveCreateUser(String status, String message, String userid, String pin);
	public void onReceiveUserDetail(String status, String message, UserInfo user);
	public void onReceiveChangeMerchantPin(String status, String message);
	public void onReceiveChangeUserPin(String status, String message);
	public void onReceiveCreateDevice(String status, String message);
	
	/**
	 * TLS failures are reported on their own, carrying only an integer code.
	 */
	public void onReceiveSSLError(int errorCode);
}
