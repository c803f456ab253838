/*
 * Holds one counter, consumed, which starts at zero.
 */
package com.velsafen.sdk;

class StateObject {
	int consumed;
	
	public StateObject() {
		super();
		consumed = 0;
	}
}
