/*
 * Callback contract for the reader: onReceiveEMVReaderStatus receives one of the status codes
 * below, and onReceiveCustomerData receives card data as strings.
 */
package com.velsafen.sdk;

public  interface EMVReaderInterfaceListener {
	static final int READER_CONNECTED = 0;
	static final int CARD_NOT_READABLE = 1;
	static final int CARD_NOT_INSERTED = 2;
	static final int CARD_INSERTED = 3;
	static final int READER_OFF = 4;  
    public void onReceiveCustomerData(String[] result);
    public void onReceiveEMVReaderStatus(int result);
}
