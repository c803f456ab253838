package com.lanmenex.swiffpay.settings;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import devices.UsbCardReaderDevice;

/**
 * The host's part of a USB reader under Robolectric (whose own connection only sends): the app's
 * bulk transfers go to the reader stand-in plugged in, out and in by the endpoint's direction.
 */
@Implements(UsbDeviceConnection.class)
public class UsbReaderLink {

    static UsbCardReaderDevice reader;

    /** The reader as the USB host sees it: vendor 6518, product 1, one interface, bulk in and out. */
    static UsbDevice plug(UsbCardReaderDevice device) {
        reader = device;
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", 0x0B, 0, 0);
        ccid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new Parcelable[]{ccid});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 6518, 1, 0, 0, 0, "", "EMV reader", "1.0",
                new UsbConfiguration[]{configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (reader == null) return -1;   // a reader that does not answer: the transfer times out
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT ? reader.write(buffer, length) : reader.read(buffer);
    }

    @Implementation
    protected void close() {
    }
}
