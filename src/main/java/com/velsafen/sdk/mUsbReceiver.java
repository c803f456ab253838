/*
 * Bridges a USB card reader and the network session. It listens for a custom USB permission action
 * and for attach and detach broadcasts; a granted permission stores the device and starts reading,
 * and detach closes the reader. APDU commands delivered through onReceive(String, String) are sent
 * to the EMVReader, and the responses are wrapped and forwarded to
 * VelsafenInterface.sendPlainDataToNetwork. processAttach must run first, because it creates the
 * EMVReader that the command methods use.
 */
package com.velsafen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

public class mUsbReceiver extends BroadcastReceiver {

	/**
	 * Set from each permission broadcast, even a denied one, and handed to setDevice before every
	 * command.
	 */
	private UsbDevice device;
	private Context context;

	private EMVReaderInterfaceListener callback;
	/**
	 * Stays null until processAttach runs with both context and callback set.
	 */
	public EMVReader cr;
	private SettingSDK setting;

	public mUsbReceiver(Context context) {
		this.context = context;
		this.setting = SettingSDK.getInstance(this.context);

	}

	public mUsbReceiver(Context context,
			EMVReaderInterfaceListener EMVcallback) {
		this.context = context;
		this.callback = EMVcallback;
		this.setting = SettingSDK.getInstance(this.context);

	}

	/**
	 * The same receiver is registered three times with separate filters; one unregisterReceiver
	 * call removes all of them.
	 */
	public void registerListener() {
		this.context.registerReceiver(this,
				new IntentFilter("com.android.example.USB_PERMISSION"));
		this.context.registerReceiver(this,
				new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		this.context.registerReceiver(this,
				new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
	}

	/**
	 * unregisterReceiver throws if the receiver is not registered; that exception is swallowed so
	 * repeated calls are harmless.
	 */
	public void unregisterListener() {
		try {
			this.context.unregisterReceiver(this);
		} catch (Exception e) {
		}

	}

	public void disconnect() {
		if (this.cr != null)
			this.cr.PowerOff();
	}

	public void connect() {
		if (this.cr != null)
			this.cr.connect();

	}

	/**
	 * Requires cr to be set. Returns null when setDevice fails or the command throws; a throw also
	 * disconnects the reader.
	 */
	public byte[] sendAPDUCommand(String apduCommand) {
		byte[] result = null;
		if (this.cr.setDevice(this.device)) {
			try {
				result = this.cr.sendAPDUCommand(apduCommand);
			} catch (Exception e) {
				cr.disconnect();
			}
		}

		return result;

	}

	public byte[] sendAPDUSecCommand(String apduCommand) {
		byte[] result = null;
		if (this.cr.setDevice(this.device)) {
			try {
				// Every secure command is sent with "7087" placed in front of the given hex.
				apduCommand = "7087" + apduCommand;
				result = this.cr.sendAPDUSecCommand(apduCommand);
			} catch (Exception e) {
				cr.disconnect();
			}
		}

		return result;

	}

	/**
	 * Does nothing unless both a device and a reader exist and setDevice accepts the device; a
	 * failure disconnects the reader.
	 */
	public void readCard() {
		if (this.device != null && this.cr != null) {
			if (this.cr.setDevice(this.device)) {
				try {
					this.cr.execute();

				} catch (Exception e) {
					cr.disconnect();
				}
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;

		if (context == null)
			return;

		String action = intent.getAction();
		if (action == null)
			return;

		// Broadcasts carrying a non-empty "reader" extra other than "ibank" are ignored.
		if (!TextUtils.isEmpty(intent.getExtras().getString("reader"))
				&& !intent.getExtras().getString("reader").equals("ibank"))
			return;

		// Any broadcast that passes the filters stops the check-card thread first.
		if (this.cr != null) {
			cr.stopCheckCardThread();

		}

		if ("com.android.example.USB_PERMISSION".equals(action)) {
			UsbDevice device = (UsbDevice) intent
					.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			// Stored before the permission check, so a denied request still replaces the device.
			this.device = device;

			synchronized (this) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
						false)) {
					this.readCard();
				}

			}

		} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			
		} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			// Detach closes the reader, while attach does nothing here.
			if (this.cr != null) {
				this.cr.close();
			}
		}
	}

	/**
	 * Event entry point: only the two unparsed APDU event names are handled; other names only stop
	 * the check-card thread.
	 */
	public void onReceive(String eventName, String info) {

		this.cr.stopCheckCardThread();

		if (eventName.equals("received.unparsed.apdu")) {
			receiveAPDUcommand(info);
		} else if (eventName.equals("received.unparsed.sec.apdu")) {
			receiveSecAPDUcommand(info);
		}

	}

	/**
	 * Builds and starts a new EMVReader, replacing any previous one.
	 */
	public void processAttach() {
		if (this.context != null && this.callback != null) {
			this.cr = new EMVReader(this.context, this.callback);
			this.cr.start();
		}

	}

	/**
	 * The reader's response is wrapped and sent back without a null check.
	 */
	public void receiveAPDUcommand(String apdu) {
		Helper.writeLogFile("TVA received APDU command=" + apdu);
		byte[] byte1 = this.sendAPDUCommand(apdu);
		String hex_data = Helper.Bytes2HexString(byte1);
		// send response back to server
		byte[] byte2 = Helper.APDUresponseWrapper(byte1);

		VelsafenInterface.getInstance().sendPlainDataToNetwork(byte2);
	}

	public void receiveSecAPDUcommand(String apdu) {
		Helper.writeLogFile("TVA received Sec APDU command=" + apdu);
		byte[] byte1 = this.sendAPDUSecCommand(apdu);
		// A failed secure command powers the reader off and forwards nothing.
		if (byte1 == null) {
			this.disconnect();
		} else {
			// send response back to server
			byte[] byte2 = Helper.APDUSecresponseWrapper(byte1,
					this.setting.getEnc());

			VelsafenInterface.getInstance().sendPlainDataToNetwork(byte2);

		}

	}

}
