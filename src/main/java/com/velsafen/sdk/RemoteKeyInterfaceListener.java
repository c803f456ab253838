/*
 * Declares the integer states passed to onReceiveStatus. The values run from -1 to 10 but are not
 * listed in numeric order, so a new state needs a value none of them use.
 */
package com.velsafen.sdk;

public interface RemoteKeyInterfaceListener {
	int STATE_ERROR = 0;
	int STATE_GETFILES = 1;
	int STATE_SENDTOSERVER = 2;
	int STATE_WRITETODEVICE = 3;
	int STATE_SUCCESS = 4;
	int STATE_NONE = -1;
	int STATE_WAITFILE = 5;
	int STATE_WRITE_SELECTFILE = 6;
	int STATE_IMPORTKEY = 7;
	int STATE_READFILE = 8;
	int STATE_CLOSEFILE = 9;
	int STATE_WRITE_CLOSEFILE = 10;

	void onReceiveStatus(int state);
}
