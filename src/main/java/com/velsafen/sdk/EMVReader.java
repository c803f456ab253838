/*
 * Drives one USB smart-card reader with bulk commands that each carry a ten-byte header. start
 * finds the reader and asks for USB permission, setDevice opens it and picks its endpoints, and
 * the AsyncTask run powers the card on and then starts a thread that polls slot status with a 50
 * ms sleep per pass. Commands go out through sendCmd and replies come back through receiveData or
 * receiveDataForTransmit, each claiming the endpoint's interface first. Device, connection,
 * endpoints and polling flags are static, so all instances share one reader and one polling state;
 * connect sets pause while it powers the card on.
 */
package com.velsafen.sdk;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class EMVReader extends AsyncTask<String, Void, String[]>
{
    /**
     * Action of the broadcast that start asks UsbManager to send with the user's permission
     * answer.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public static UsbDevice mDevice;
    private static UsbDeviceConnection mConnection;
    private UsbEndpoint mEndpointIntr;
    private static UsbEndpoint mEndpointOut;
    private static UsbEndpoint mEndpointIn;
    public EMVReaderInterfaceListener callback;
    public String debugMessage = "";
    public static UsbManager mUsbManager;
    /**
     * Bulk transfer timeout in milliseconds for sendCmd and receiveData; receiveDataForTransmit
     * uses its own 5000 ms per attempt.
     */
    private int timeout = 15000;
    private byte enc = (byte)0xE0;
    public static boolean checkCard=false;
    private ProgressDialog dialog;
    /**
     * Last polled slot result, shared by all polling threads; it starts as true, but the first
     * pass reports regardless of it.
     */
    private static boolean cardInserted = true;
    private static Thread checkCardThread;
    /**
     * While true, the polling loop keeps running but skips CheckSlotStatus, which leaves the
     * endpoints free for connect.
     */
    public static boolean pause = false;
    private static int count = 0;

    public Context c;
    /**
     * Only the low two bits of status byte 7 select one of the card states defined below.
     */
    public final static byte CCID_ICC_STATUS_MASK = (byte)0x03;
    public final static byte CCID_ICC_PRESENT_ACTIVE = (byte)0x00;
    public final static byte CCID_ICC_PRESENT_INACTIVE = (byte)0x01;
    public final static byte CCID_ICC_ABSENT = (byte)0x02;
    public final static byte CCID_DISCONNECTED = (byte)0x04;

    public EMVReader(Context context, EMVReaderInterfaceListener callback)
    {
    	// Ends any polling thread left by an earlier instance before this one takes over the
    	// shared static state; this blocks until that thread's current pass finishes.
    	stopCheckCardThread();
        this.c = context;
        this.callback = callback;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public boolean start () {
    	/*
    	 * Make sure the supported devices is on the list*/
    	if(!GlobalVariable.readerSupportList.contains("ibank"))
    		return false;

    	///////////// Confirm user to connect the device to the currently used application
    	PendingIntent permissionIntent = PendingIntent.getBroadcast(c, 0, new Intent(ACTION_USB_PERMISSION), 0);
    	HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        try {
			// Returns on the first device with product ID 1 and vendor ID 6518. The permission
			// answer arrives later as a broadcast, so true only means a request was made.
			for (UsbDevice device : deviceList.values()) {
        		if ((1 == device.getProductId()) && (6518 == device.getVendorId()))
			    {
        			mDevice = device;
        			mUsbManager.requestPermission(device, permissionIntent);
        			return true;
			    }
        	}
		} catch (Exception e) {
		}

        return false;
    }

    /**
     * Opens the device and scans interface 0 only. A bulk IN endpoint makes the result true, a
     * bulk OUT endpoint is kept for sendCmd, and an interrupt endpoint causes the interface to be
     * claimed with force. A null device clears the connection and returns false, and a failed open
     * goes through close, which reports READER_OFF.
     */
    public boolean setDevice (UsbDevice device)
    {
    	boolean rtnFlag = false;

    	if (device == null)
        {
            mConnection = null;
            return rtnFlag;
        }
        else {
        	device.getDeviceClass();
        }
    	mDevice = device;
    	if (mDevice != null) {
                UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

                if (connection != null) {
                    mConnection = connection;
                    UsbInterface usbInterface = mDevice.getInterface(0);
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                        switch (endpoint.getType()) {
                            case UsbConstants.USB_ENDPOINT_XFER_BULK:
                                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    mEndpointIn = endpoint;
                                    rtnFlag = true;
                                } else {
                                    mEndpointOut = endpoint;
                                }
                                break;
                            case UsbConstants.USB_ENDPOINT_XFER_INT:
                                mEndpointIntr = endpoint;
                                connection.claimInterface(usbInterface, true);
                                break;
                            case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                                break;
                            case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                                break;

                            default:
                                break;
                        }
                    }
                }
                else
                	this.close();
            }
    	return rtnFlag;
    }

    /**
     * Clearing checkCard also ends the polling loop after its current pass. callback must be
     * non-null because READER_OFF is reported every time.
     */
    public void close ()
    {
		if (mConnection != null) {
	            mConnection.close();
	            mConnection = null;
	        }
		checkCard = false;
		this.callback.onReceiveEMVReaderStatus(this.callback.READER_OFF);
	}

    /**
     * Finds the interface that holds the given endpoint, matching by object identity across all
     * interfaces, or returns null. sendCmd and receiveData use it to claim before every transfer.
     */
    public UsbInterface getUsbInterface(UsbEndpoint endpointX)
    {
        UsbInterface usbInterface = null;
        for (int i = 0; i < mDevice.getInterfaceCount(); i++)
        {
            usbInterface = mDevice.getInterface(i);

            int intEndpointCount = usbInterface.getEndpointCount();
            for (int j = 0; j < intEndpointCount; j++)
            {
                if(usbInterface.getEndpoint(j) == endpointX)
                    return usbInterface;
            }
        }
        return null;
    }

    /**
     * Returns 0 when there is no connection, no OUT endpoint, or the claim fails. Otherwise it
     * returns bulkTransfer's result, which is negative on failure.
     */
    public int sendCmd (byte[] command) {
    	int written = 0;

    	if ((mConnection == null) || (mEndpointOut == null))
    		return written;

        synchronized (this) {
            if (!mConnection.claimInterface(getUsbInterface(mEndpointOut), true)) {
            	return written;
            }
            written = mConnection.bulkTransfer(mEndpointOut, command, command.length, this.timeout);
        }

        return written;
    }

    /**
     * Unlike sendCmd, a negative transfer result is folded into 0, so any return above 0 is the
     * count of bytes placed at the start of receiveData.
     */
    public int receiveData (byte[] receiveData) {
    	int read = 0;

    	if ((mDevice == null) || (mEndpointIn == null) || (mConnection == null))
    		return read;

        synchronized (this) {
            if (!mConnection.claimInterface(getUsbInterface(mEndpointIn),true)) {
            	return read;
            }
            read = mConnection.bulkTransfer(mEndpointIn, receiveData, receiveData.length, this.timeout);
            if (read > 0) {
            	return read;
            }
        }
       	return 0;
    }

    /**
     * A reply starting with 0x80 is accepted only when more than 10 bytes (the header size)
     * arrived, while 0x83 is accepted at any length. A failed claim moves to the next attempt with
     * no pause; otherwise 100 ms separates attempts, so up to about 15.3 seconds can pass before 0
     * is returned.
     */
    public int receiveDataForTransmit (byte[] receiveData) {
    	int read = 0;

    	if ((mDevice == null) || (mEndpointIn == null) || (mConnection == null))
    	{
    		return read;
    	}
        synchronized (this) {
        	// Up to three attempts to read a data block (0x80) or a 0x83 response
        	for (int i = 0; i < 3; i++) {
        		if (!mConnection.claimInterface(getUsbInterface(mEndpointIn), true)) {
        			continue;
        		}

	            read = mConnection.bulkTransfer(mEndpointIn, receiveData, receiveData.length, 5000);
	            Helper.Bytes2HexString(receiveData);

	            if (read > 10){
	                if (receiveData[0] == (byte)0x80)
	                	return read;
	            }
	            if (receiveData[0] == (byte)0x83) {
	            	return read;
	            }

	            try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
        	}
        }
       	return 0;
    }

    /**
     * Requires setDevice to have found a bulk IN endpoint, because mEndpointIn sizes the buffer.
     * Byte 7 of the reply is masked with 0x03, and both 0 and 1 mean a card is present: byte 7 =
     * 0x41 gives 1 and returns true, while 2 or 3 return false.
     */
    public boolean CheckSlotStatus() {
    	byte[] receiveData = new byte[mEndpointIn.getMaxPacketSize()];
    	this.sendCmd(new byte[] {0x65,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
		try {
			Thread.sleep(10);
		} catch (Exception e) {
		}

		// No status read (failed or timed out): an empty buffer would read as "present, active".
		if (this.receiveData(receiveData) < 8) {
			return false;
		}
		if ((receiveData[7] & this.CCID_ICC_STATUS_MASK) == this.CCID_ICC_PRESENT_ACTIVE) {
			return true;
		}
		if ((receiveData[7] & this.CCID_ICC_STATUS_MASK) == this.CCID_ICC_PRESENT_INACTIVE){
			return true;
		}
		if ((receiveData[7] & this.CCID_ICC_STATUS_MASK) == this.CCID_ICC_ABSENT){
			return false;
		}
		else {
			return false;
		}
    }
    
    /**
     * Returns the whole max-packet-size buffer, not just the bytes read, so bytes past the reply
     * stay zero, as does the whole buffer after a failed read.
     */
    public byte[] checkKSN() {
    	byte[] receiveData = new byte[mEndpointIn.getMaxPacketSize()];
    	
    	int numOfBytes = this.sendCmd(new byte[] {});
    	try {
			Thread.sleep(10);
		} catch (Exception e) {
		}
    	numOfBytes = this.receiveData(receiveData);
    	
    	return receiveData;
    }

    public int Transmit(int inputCmdLength, byte[] inputCmd, byte[] outputCmd) {
    	return Transmit(inputCmdLength, inputCmd, outputCmd, -1);
    }
    
    
    /**
     * Frames inputCmd behind a ten-byte header: 0x6B, then the payload length little-endian in
     * bytes 1 to 4, then five zero bytes. The two-byte APDU 70 84 becomes 6B 02 00 00 00 00 00 00
     * 00 00 70 84. outputCmd must hold up to 1014 bytes.
     */
    public int SecTransmit(byte[] inputCmd, byte[] outputCmd) {
    	int inputCmdLength = inputCmd.length;
    	byte[] inputCmdTemp = new byte[inputCmdLength + 10];
    	byte[] outputCmdTemp = new byte[1024];
    	int outputCmdLength = 0;
    	
       	inputCmdTemp[0] = 0x6B; //Setting Command (Input)
       	inputCmdTemp[1] = (byte) (inputCmdLength & 0xff);
    	inputCmdTemp[2] = (byte)((inputCmdLength >> 8) & 0xff);
    	inputCmdTemp[3] = (byte)((inputCmdLength >> 16) & 0xff);
    	inputCmdTemp[4] = (byte)((inputCmdLength >> 24) & 0xff);
    	inputCmdTemp[5] = 0x00;
    	inputCmdTemp[6] = 0x00;
    	inputCmdTemp[7] = 0x00;
    	inputCmdTemp[8] = 0x00;
    	inputCmdTemp[9] = 0x00;
    	for (int i = 0; i < inputCmd.length; i ++)
    		inputCmdTemp[i + 10] = inputCmd[i];

    	Helper.Bytes2HexString(inputCmdTemp);
    	this.sendCmd(inputCmdTemp);

    	try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
    	// 0 here means no acceptable reply arrived within three attempts.
    	if (this.receiveDataForTransmit(outputCmdTemp) <= 0) {
    		return 0;
    	}
    	else {
    		if (outputCmdTemp[0] == (byte)0x80) {
        		// The reply length is little-endian in bytes 1 and 2, so 0x05 and 0x01 give 5 +
        		// 256 = 261. The cap of 1014 keeps index i + 10 inside the 1024-byte buffer.
        		outputCmdLength = (outputCmdTemp[1] & 0xff) + (outputCmdTemp[2] & 0xff) * 256;
        		outputCmdLength = Math.min(outputCmdLength, 1024 - 10);
    			for (int i = 0; i < outputCmdLength; i ++)
    				outputCmd[i] = outputCmdTemp[i + 10];
    		}
    		else if (outputCmdTemp[0] == (byte)0x83) {
    			outputCmdLength = (outputCmdTemp[1] & 0xff) + (outputCmdTemp[2] & 0xff) * 256;
    			outputCmdLength = Math.min(outputCmdLength, 1024 - 10);
    			for (int i = 0; i < outputCmdLength; i ++)
    				outputCmd[i] = outputCmdTemp[i + 10];
    		}
    	}
    	// Stays 0 when the reply starts with anything other than 0x80 or 0x83.
    	return outputCmdLength;
    }
    
    /**
     * Uses the same framing as SecTransmit but with command byte 0x6F, no 100 ms wait before
     * reading, and only a 0x80 reply accepted. inputCmdLength sizes the frame and fills the length
     * field, so it must be at least inputCmd.length or the copy runs past the frame.
     */
    public int Transmit(int inputCmdLength, byte[] inputCmd, byte[] outputCmd, int outputCmdLengthX) {
    	byte[] inputCmdTemp = new byte[inputCmdLength + 10];
    	byte[] outputCmdTemp = new byte[1024];
    	int outputCmdLength = 0;
    	
       	inputCmdTemp[0] = 0x6F; //Setting Command (Input)
       	inputCmdTemp[1] = (byte) (inputCmdLength & 0xff);
    	inputCmdTemp[2] = (byte)((inputCmdLength >> 8) & 0xff);
    	inputCmdTemp[3] = (byte)((inputCmdLength >> 16) & 0xff);
    	inputCmdTemp[4] = (byte)((inputCmdLength >> 24) & 0xff);
    	inputCmdTemp[5] = 0x00;
    	inputCmdTemp[6] = 0x00;
    	inputCmdTemp[7] = 0x00;
    	inputCmdTemp[8] = 0x00;
    	inputCmdTemp[9] = 0x00;
    	for (int i = 0; i < inputCmd.length; i ++)
    		inputCmdTemp[i + 10] = inputCmd[i];

    	this.sendCmd(inputCmdTemp);

    	// When nothing at all is received, the fresh zeroed buffer keeps byte 0 at 0 rather than
    	// 0x80, so the length stays 0.
    	this.receiveDataForTransmit(outputCmdTemp);
		if (outputCmdTemp[0] == (byte)0x80) {
    		outputCmdLength = (outputCmdTemp[1] & 0xff) + (outputCmdTemp[2] & 0xff) * 256;
    		outputCmdLength = Math.min(outputCmdLength, 1024 - 10);
			for (int i = 0; i < outputCmdLength; i ++)
				outputCmd[i] = outputCmdTemp[i + 10];
		}
    	return outputCmdLength;
    }

    /**
     * Sends the 0x62 command and waits 10 ms. On a 0x80 reply it copies the number of bytes given
     * in byte 1, starting at offset 10, into ATR, which callers size at 33; any other reply
     * returns 0.
     */
    public int PowerOn(byte[] ATR)
    {
        int RDR_to_PC_DataBlockLen=0;

    	byte[] receiveData = new byte[mEndpointIn.getMaxPacketSize()];
        int numOfBytes = this.sendCmd(new byte[] {0x62,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
        try {
			Thread.sleep(10);
		} catch (Exception e) {
		}
        this.receiveData(receiveData);
        if(receiveData[0]==(byte)0x80)
        {
        	RDR_to_PC_DataBlockLen = receiveData[1];
            for(int i=0;i<RDR_to_PC_DataBlockLen;i++)
            	ATR[i]=receiveData[i+10];
        }
        return RDR_to_PC_DataBlockLen;
    }

    /**
     * Clears checkCard and waits 500 ms first, so the polling loop, which sleeps 50 ms per pass,
     * can see the flag and stop before the 0x63 command goes out. The reply is read and dropped,
     * and the result is always true.
     */
    public boolean PowerOff()
    {
    	checkCard = false;
    	try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

    	if (mEndpointIn == null) {
            return true;
    	}

    	byte[] receiveData = new byte[mEndpointIn.getMaxPacketSize()];
        this.sendCmd(new byte[] {0x63,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
        try {
			Thread.sleep(10);
		} catch (Exception e) {
			return true;
		}
        this.receiveData(receiveData);

        return true;
    }
    
	/**
	 * Sets pause rather than checkCard, so the polling thread stays alive but idle; the 500 ms
	 * wait lets a poll already in progress finish before power-on. pause stays true after return
	 * until continueCheckCardThread is called. After five failed tries len is 0 and an empty array
	 * is passed on.
	 */
	public String connect()
	{
		pause = true;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		byte[] atr = new byte[33];
		byte[] atr1;
		byte tentativi = 0;
		int len = 0;
		// Retry power-on up to five times until an ATR is returned.
		do {
			tentativi++;
			len = PowerOn(atr);
		} while ((len == 0) && (tentativi < 5));
		atr1 = new byte[len];
		for(int i=0;i<len;i++)
			atr1[i]=atr[i];
		return Helper.Bytes2HexString(atr1);
	}
	
	/**
	 * Makes a single power-on attempt without pausing; doInBackground calls it before
	 * onPostExecute starts polling.
	 */
	public String connectInternal()
	{
		byte[] atr = new byte[33];
		
		int len = PowerOn(atr);
		byte[] atr1 = new byte[len];
		for(int i=0;i<len;i++)
			atr1[i]=atr[i];
		return Helper.Bytes2HexString(atr1);
	}
	
	public void disconnect() {
		try {
			PowerOff();
		} catch (Exception e) {
			return;
		}
	}

	public String[] readCardData()
	{
		String[] ret = new String[1];
		byte[] resp = getKSN();
    	ret[0] = Helper.Bytes2HexString(resp);
    	return ret;
	}
	

    /**
     * Splits the reply to APDU 7084 into a body and a status word, the last two bytes; only 90 00
     * returns the body. A 12-byte reply ending in 90 00 yields its first 10 bytes, and a reply
     * under 2 bytes, including none, yields an empty array.
     */
    public byte[] getKSN() {
    	byte[] resp;
    	resp = sendAPDUSecCommand("7084");
    	if (resp.length < 2)
    		return new byte[0];
    	byte[] resp1 = new byte[resp.length - 2];
    	System.arraycopy(resp, 0, resp1, 0, resp.length - 2);
    	byte[] sw = new byte[2];
    	sw[0] = resp[resp.length - 2];
    	sw[1] = resp[resp.length - 1];
    	
    	if ((sw[0] == (byte)0x90) && (sw[1] == (byte)0x00))
    		return resp1;
    	else
            return new byte[0];
    }


	/**
	 * Trims the 1024-byte scratch buffer to the length Transmit reports, so an empty array means
	 * no usable 0x80 reply.
	 */
	public byte[] sendAPDUCommand(String apdu)
	{
		int len;
		byte[] outputCmdTemp = new byte[1024];
		
		byte[] byteApdu = Helper.hexStringToByteArray(apdu);
	    len = Transmit(byteApdu.length, byteApdu, outputCmdTemp);
		
	    byte[] resp1 = new byte[len];		
	    for(int i=0;i<len;i++)
	    	resp1[i]=outputCmdTemp[i];

		return resp1;
	}
	
	public byte[] sendAPDUCommand(byte[] byteApdu, int timeout1)
	{
		int len;
		byte[] outputCmdTemp = new byte[1024];
		
	    len = Transmit(byteApdu.length, byteApdu, outputCmdTemp, timeout1);
	    byte[] resp1 = new byte[len];		
	    for(int i=0;i<len;i++)
	    	resp1[i]=outputCmdTemp[i];
	    return resp1;
	}
	
	/**
	 * Works like sendAPDUCommand but is framed by SecTransmit, so 0x83 replies are accepted as
	 * well.
	 */
	public byte[] sendAPDUSecCommand(String apdu)
	{
		int len;
		byte[] outputCmdTemp = new byte[1024];
		
		byte[] byteApdu = Helper.hexStringToByteArray(apdu);
	    len = SecTransmit(byteApdu, outputCmdTemp);
		
	    byte[] resp1 = new byte[len];		
	    for(int i=0;i<len;i++)
	    	resp1[i]=outputCmdTemp[i];
	    
		return resp1;
	}
	
	public byte[] sendAPDUSecCommand(byte[] byteApdu, int timeout1)
	{
		int len;
		byte[] outputCmdTemp = new byte[1024];
		
	    len = SecTransmit(byteApdu, outputCmdTemp);
	    byte[] resp1 = new byte[len];		
	    for(int i=0;i<len;i++)
	    	resp1[i]=outputCmdTemp[i];
	    
		return resp1;
	}

	@Override
	protected void onPreExecute() {
	}

	/**
	 * Powers the card on from the background thread and discards the ATR. The result is always the
	 * one-element message array, which onPostExecute treats as a connected reader.
	 */
	@Override
	protected String[] doInBackground(String... arg0)
	{
		String[] data = new String[1];
		data[0] = "Unable to read data";

		connectInternal();
		return data;
	}
	
	/**
	 * Resumes polling after connect has set pause.
	 */
	public void continueCheckCardThread() {
		checkCard = true;
		pause = false;
	}
	
	/**
	 * Clears the flag before joining so the loop can exit. join then blocks the caller until the
	 * current pass returns, which can take up to two 15 s transfer timeouts.
	 */
	public void stopCheckCardThread() {
		checkCard = false;
		  try {
			if(checkCardThread != null)
				  checkCardThread.join();
		  } catch (InterruptedException e) {
			e.printStackTrace();
			}
	}
	
	/**
	 * On each pass while not paused, the thread calls CheckSlotStatus and reports CARD_INSERTED or
	 * READER_CONNECTED only when the result differs from the shared cardInserted value, plus once
	 * on the first pass. The loop ends when checkCard is false, which is tested after each 50 ms
	 * sleep.
	 */
	public void createCheckCardThread() {
		checkCard = true;
		pause = false;
		checkCardThread = new Thread() {
			public void run() {
				try {
					boolean firstTime = true;
					
					count++;
					int threadNumber = count;
					
					while (checkCard != false) {
						if(pause == false) {
							boolean tempCardInserted = cardInserted;
							cardInserted = CheckSlotStatus();
							if((tempCardInserted != cardInserted) || firstTime) {
								if (cardInserted)
								{
									callback.onReceiveEMVReaderStatus(callback.CARD_INSERTED);									
								}
								else
								{	
									callback.onReceiveEMVReaderStatus(callback.READER_CONNECTED);
								}
								firstTime = false;
							} 
						}
						Thread.sleep(50);
					}	
				}	catch (InterruptedException e) {}	
			}
		};
		checkCardThread.start();
	}
	
    /**
     * Runs on the main thread. A result of length 1 or 4 reports READER_CONNECTED and starts
     * polling; any other length reports CARD_NOT_INSERTED.
     */
    @Override
    protected void onPostExecute(String[] result)
    {
    	if ((result.length == 4) || (result.length == 1)) {
    		callback.onReceiveEMVReaderStatus(callback.READER_CONNECTED);
    		this.createCheckCardThread();
    	}
    	else {
    		callback.onReceiveEMVReaderStatus(callback.CARD_NOT_INSERTED);
    	}
    }
}
