/*
 * Logging entry point whose d method discards its tag and value.
 */
package com.velsafen.sdk;

@SuppressWarnings("unused")
public class Logger {

	public static void d( String tag, String value ) 
	{
	}

}
