/*
 * Extracts display data from a MagTek swipe: masked PAN and cardholder name from masked track 1,
 * plus the raw tracks and KSN for sending on. readEncyrptedData fills the public fields, or sets
 * swipeErrorMsg on failure, so callers read the fields after it returns true.
 */
package com.velsafen.sdk;

import com.magtek.mobile.android.scra.MagTekSCRA;

public class MagTekCardReader {

	public	String	swipeErrorMsg	= "";

	public	String	tokenCCName		= "";
	public	String	tokenCCNum		= "";
	public	String	tokenExpDateYYYY= "";
	public	String	tokenExpDateMM	= "";

	public	String	ksn				= "";
	public	String	cipherText		= "";
	public 	int		cipherTextSplitLength = 0;

	/**
	 * Turns each pair of hex digits into one char; with an odd length the last digit is dropped,
	 * and a non-hex pair throws NumberFormatException.
	 */
	public String hexToString(String s){

		StringBuilder output = new StringBuilder();
		StringBuilder dec = new StringBuilder();

		for(int i=0;i<s.length()-1;i+=2)
		{
			String str = s.substring(i, i+2);

			int value = Integer.parseInt(str,16);

			output.append((char)value );
			dec.append(value);
		}
		return output.toString();
	}

	public	boolean readEncyrptedData( MagTekSCRA magTekReader )
	{
		boolean isSwipeSuccessful = false;

		// Track 1 must be non-empty; otherwise only swipeErrorMsg is set and the other fields keep
		// their previous values.
		if( magTekReader.getTrack1().length() > 0 )
		{
			Integer lenTrack1 = magTekReader.getTrack1().length();
			cipherTextSplitLength = lenTrack1;

			//holds Track1 and Track2
			String concatTracks	= magTekReader.getTrack1() + magTekReader.getTrack2();
			String ksn			= magTekReader.getKSN();

			String maskedTrack1 = magTekReader.getTrack1Masked();
			// Masked track 1 must give at least three caret-separated parts: format code and
			// number, then name, then the rest.
			String[] maskedTrack1DataArray = maskedTrack1.split("\\^");

			if (maskedTrack1DataArray.length < 3)
			{
				swipeErrorMsg = "Unable to get Credit Card Info";
				return isSwipeSuccessful;
			}

			String formatCodeNameNumber = maskedTrack1DataArray[0];     //format code / number
			String cardholderName = maskedTrack1DataArray[1];           //cardholder name

			// Drops anything before the first percent sign; with none, indexOf gives -1 and max
			// keeps the whole part.
			String trackdata = formatCodeNameNumber.substring(Math.max(0, formatCodeNameNumber.indexOf("%")));

			//check to see if the track is formatted properly
			if(!trackdata.startsWith("%B"))
			{				
				swipeErrorMsg = "Unable to get Credit Card Info";
				return isSwipeSuccessful;
			}

			String trackData = trackdata.substring(2);

			// keep the first 6 and last 4 digits, mask the rest
			String maskedPAN = trackData.substring(0,6);
			String xxx = "xxxxxxxxxxxxxxxxxxxxxxxx";

			// The x count is the PAN length minus 10, so a 16-character PAN gives first 6 + 6 x's
			// + last 4. A PAN shorter than 10 or longer than 34 characters makes substring throw.
			String xxxstring = xxx.substring(0,(trackData.length() - 10));
			maskedPAN += xxxstring;
			maskedPAN += trackData.substring(trackData.length()-4);
            
			tokenCCName		= cardholderName;
			tokenCCNum		= maskedPAN;
			this.ksn		= ksn;
			cipherText		= concatTracks;

			tokenExpDateYYYY		= "xxxx";
			tokenExpDateMM			= "xx";

			isSwipeSuccessful = true;                	
		}
		else
		{
			swipeErrorMsg = "Track 1 not found";
		}
		return isSwipeSuccessful;
	}
}
