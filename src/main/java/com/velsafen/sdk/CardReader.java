/*
 * Turns card-reader swipe payloads into card details held in public fields. readEncyrptedData
 * checks a framed packet (length, LRC, checksum, encoding type), cuts out track 1 and track 2,
 * hex-encodes a ciphertext block and a 10-byte KSN, then takes number, name and expiry from track
 * 1. readPlainData hex-encodes the raw bytes, turns them back into characters with hexToString,
 * takes the same three fields and masks the number after storing the clear one in VelsafenData.
 * Both return false with swipeErrorMsg set on failure, so callers read the token fields only after
 * a true result.
 */
package com.velsafen.sdk;

import java.util.Calendar;

public class CardReader {

	// RETURN VALUE
	public String swipeErrorMsg = "";

	/**
	 * Name, number and expiry are filled by whichever read method last succeeded; readPlainData
	 * stores a masked number here, readEncyrptedData the track-1 text after "%*".
	 */
	public String tokenCCName = "";
	public String tokenCCNum = "";
	/**
	 * Four-digit year made of the current year's first two digits plus the card's two-digit year.
	 */
	public String tokenExpDateYYYY = "";
	public String tokenExpDateMM = "";
	/**
	 * Twenty lowercase hex characters from the ten bytes that end four bytes before the end of the
	 * packet.
	 */
	public String ksn = "";
	/**
	 * Lowercase hex with two characters per byte, so its length is twice ciphertextLen.
	 */
	public String cipherText = "";
	/**
	 * Set only for encoding type 0x80: the track 1 length rounded up to a multiple of 8, e.g. 37
	 * gives 40.
	 */
	public int cipherTextSplitLength = 0;
	
	/**
	 * Reads the input as hex pairs and appends one char per pair; a trailing odd character is
	 * ignored because the loop stops at length-1, so "41420" gives "AB". A non-hex pair throws
	 * NumberFormatException.
	 */
	public String hexToString(final String s) {
	    final StringBuilder sb1 = new StringBuilder();
	    final StringBuilder sb2 = new StringBuilder();
	    for (int i = 0; i < s.length() - 1; i += 2) {
	        //grab the hex in pairs
	        final String output = s.substring(i, (i + 2));
	        //convert hex to decimal
	        final int decimal = Integer.parseInt(output, 16);
	        //convert the decimal to character
	        sb1.append((char) decimal);
	        sb2.append(decimal);
	    }
	    return sb1.toString();
	}

	/**
	 * Checks run front to back and the first broken rule fails the call; the token fields, ksn and
	 * cipherText are written only at the end, after every check passed.
	 */
	public boolean readEncyrptedData(byte encryptedTrackWritten,
			byte[] encyprtedData) {
	    // Decoded with the platform default charset only to look for "****" anywhere in the
	    // packet.
	    String temp = new String(encyprtedData);
	    if(temp.indexOf("****")==-1)
	    {
	    	swipeErrorMsg = "The card type is not supported by the card reader";
	    	return false;
	    }
	    int index_end = encyprtedData.length;
	    // Bytes 1 and 2 hold a little-endian payload length that must equal the array length minus
	    // 6; e.g. 0x2A then 0x01 gives 298, so the packet must be 304 bytes.
	    int len = (encyprtedData[2] & 0xff) * 256 + (encyprtedData[1] & 0xff);
	    if(len != index_end -6)
	    {
	    	swipeErrorMsg = "Length not match";
	    	return false;
	    }
	    int LCR = 0;
	    // The LRC is the XOR of bytes 3 through length-4 and must match the byte at length-3.
	    for(int i=3;i<index_end-3;i++)
	    {
	    	LCR ^=((int)encyprtedData[i]) & 0xff;
	    }
	    if((byte)LCR != encyprtedData[index_end - 3])
	    {
	    	swipeErrorMsg = "LRC not match";
	    	return false;
	    }
	    // The checksum sums the same bytes; the byte cast keeps its low 8 bits, which must match
	    // the byte at length-2.
	    int check_sum = 0;
	    for(int i=3;i<index_end-3;i++)
	    {
	    	check_sum +=((int)encyprtedData[i]) & 0xff;
	    }
	    
	    if((byte)check_sum != encyprtedData[index_end - 2])
	    {
	    	swipeErrorMsg = "Checksum error";
	    	return false;
	    }
	    // Byte 3 selects the layout: type 0 puts track data at offset 8, type 0x80 at offset 10.
	    int encryptType = (int)(encyprtedData[3] & 0xff);
	    if(encryptType != 0 && encryptType != 0x80)
	    {
	    	swipeErrorMsg = "Encoding Type error or Failed to read card";
	    	return false;
	    }
	    int offset = 0;
	    if(encryptType == 0x0)
	    {
	    	offset = 8;
	    }else if(encryptType == 0x80){
	    	offset = 10;
	    }
	    if(index_end < offset)
	    {
	    	swipeErrorMsg = "Length not match";
	    	return false;
	    }
	    // Byte 5 is the track 1 length as a signed byte, so lengths of 128 or more read as
	    // negative and fail here.
	    if(encyprtedData[5] <= 0)
	    {
	    	swipeErrorMsg = "Track 1 not found";
	    	return false;
	    }
	    if(offset + encyprtedData[5] > index_end)
	    {
	    	swipeErrorMsg = "Length not match";
	    	return false;
	    }
	    byte[] track1Data = new byte[encyprtedData[5]];
    	System.arraycopy(encyprtedData, offset, track1Data, 0, encyprtedData[5]);
    	String track1 = new String(track1Data);
    	
    	// Byte 6 is the track 2 length, read the same way; track 2 follows track 1 directly.
    	if(encyprtedData[6] <= 0)
	    {
	    	swipeErrorMsg = "Track 2 not found";
	    	return false;
	    }
    	if(offset + encyprtedData[5] + encyprtedData[6] > index_end)
    	{
    		swipeErrorMsg = "Length not match";
    		return false;
    	}
    	byte[] track2Data = new byte[encyprtedData[6]];
    	System.arraycopy(encyprtedData, offset + encyprtedData[5],track2Data,0, encyprtedData[6]);
    	String track2 = new String(track2Data);
    	
    	int ciphertextoffset;
    	int ciphertextLen;
    	// For type 0 the ciphertext starts after track 1, track 2 and the byte-7 block, and its
    	// length is the two track lengths summed and rounded up to 8, e.g. 37+20=57 gives 64.
    	if(encryptType == 0x0)
    	{
    		ciphertextoffset = encyprtedData[5] + encyprtedData[6] + encyprtedData[7];
    		ciphertextLen = encyprtedData[5] + encyprtedData[6];
    		if(ciphertextLen % 8 != 0)
    		{
    			ciphertextLen = ((ciphertextLen/8)+1)*8;
    		}
    	}else{
	    	// For type 0x80, bits in byte 8 decide what precedes the ciphertext: 0x2 adds track 2,
	    	// 0x4 adds the byte-7 block. Each track is rounded up to 8 on its own, e.g. 37 and 20
	    	// give 40+24=64.
	    	ciphertextoffset = encyprtedData[5];
	    	
	    	if((encyprtedData[8] & 0x2)==0x2)
	    		ciphertextoffset += encyprtedData[6];
	    	
	    	if((encyprtedData[8] & 0x4)==0x4)
	    		ciphertextoffset += encyprtedData[7];
	    	
	    	ciphertextLen = 0;
	    	if(encyprtedData[5] % 8 == 0)
	    		ciphertextLen += encyprtedData[5];
	    	else
	    		ciphertextLen += (encyprtedData[5]/8+1)*8;
	    	
	    	if(encyprtedData[6] % 8 == 0)
	    		ciphertextLen += encyprtedData[6];
	    	else
	    		ciphertextLen += (encyprtedData[6]/8+1)*8;
	    	
	    	cipherTextSplitLength = 0;
	    	if(encyprtedData[5] % 8 == 0)
	    		cipherTextSplitLength += encyprtedData[5];
	    	else
	    		cipherTextSplitLength += (encyprtedData[5]/8+1)*8;
	    }
    	
    	// Ciphertext offsets are relative to offset, and at least 13 bytes are needed so the KSN
    	// read below stays inside the array.
    	if(ciphertextoffset < 0 || ciphertextLen < 0
    			|| offset + ciphertextoffset + ciphertextLen > index_end
    			|| index_end < 13)
    	{
    		swipeErrorMsg = "Length not match";
    		return false;
    	}
    	
    	String data = "";
		String tempData="";
		for(int i=0;i<ciphertextLen;i++)
		{
			tempData = Integer.toHexString((int)encyprtedData[ciphertextoffset+i+offset] & 0xff);
			if(tempData.length()==1) tempData = "0"+tempData;
			data += tempData;
		}
		String ksn_str = "";
		for(int i=0;i<10;i++)
		{
			tempData = Integer.toHexString((int)encyprtedData[index_end-13+i] & 0xff);
			if(tempData.length()==1) tempData = "0"+tempData;
			ksn_str += tempData;
		}
		
		// Track 1 is split on '^' into number, name, and expiry followed by the rest of the track.
		String arrayOfTrack1[] = track1.split("\\^"); 
		if(arrayOfTrack1.length<3)
		{
			swipeErrorMsg = "Unable to get Credit Card Info";
			return false;
		}
		String ccnum = arrayOfTrack1[0];
		String ccname = arrayOfTrack1[1];
		// Drops anything before the first '%' (nothing if there is none), then requires "%*" and
		// strips it, so "%*1234" gives "1234".
		ccnum = ccnum.substring(Math.max(0, ccnum.indexOf("%")));
		if(!ccnum.startsWith("%*"))
		{
			swipeErrorMsg = "Unable to get Credit Card Info";
			return false;
		}
		ccnum = ccnum.substring(2);
		ccname = ccname.trim();
		String expYear ="", expMonth ="";
		// The first four characters of field 2 are YYMM, e.g. "3105" gives month "05" and a year
		// of the current century plus "31"; a field shorter than four throws and counts as a
		// failure.
		try{
			String exp = arrayOfTrack1[2];
			exp = exp.substring(0, 4);
			String currentYear = ""+Calendar.getInstance().get(Calendar.YEAR);
			expYear = currentYear.substring(0, 2) + exp.substring(0, 2);
			expMonth = exp.substring(2);
		}catch(Exception e){
			swipeErrorMsg = "Unable to get Credit Card Info";
			return false;
		}
		
		tokenCCName = ccname;
		tokenCCNum = ccnum;
		tokenExpDateYYYY = expYear;
		tokenExpDateMM = expMonth;
		ksn = ksn_str;
		cipherText = data;
		return true;
	}

	/**
	 * Round-trips the bytes through hex so each byte becomes one char of value 0-255 before the
	 * split on '^'.
	 */
	public boolean readPlainData(byte unencryptedTrackWritten,
			byte[] unencyprtedData) {
		String data = "";
		String tempData = "";
		for(int i=0;i<unencyprtedData.length;i++)
		{
			tempData = Integer.toHexString((int)unencyprtedData[i] & 0xff);
			if(tempData.length()==1) tempData = "0"+tempData;
			data += tempData;
		}
		String track1 = hexToString(data);
		String arrayOfTrack1[] = track1.split("\\^"); 
		// Only two fields are required here; a missing expiry field throws inside the try below
		// and fails there.
		if(arrayOfTrack1.length<2)
		{
			swipeErrorMsg = "Unable to get Credit Card Info";
			return false;
		}
		
		// The first field must be over five characters; its first two characters are dropped to
		// get the number.
		if(arrayOfTrack1[0].length()>5)
		{
			tokenCCNum = arrayOfTrack1[0];
			tokenCCNum = tokenCCNum.substring(2);
			tokenCCName = arrayOfTrack1[1];
			tokenCCName = tokenCCName.trim();
			
			String exp = "";
			String year = "";
			String month = "";
			try{
				exp = arrayOfTrack1[2];
				exp = exp.substring(0, 4);
				String currentYear = ""+Calendar.getInstance().get(Calendar.YEAR);
				year = currentYear.substring(0, 2) + exp.substring(0, 2);
				month = exp.substring(2);
			}catch(Exception e){
				swipeErrorMsg = "Unable to get Credit Card Info";
				// Only the number is reset on this failure; tokenCCName keeps the value set above.
				tokenCCNum = "";
				return false;
			}
			tokenExpDateYYYY = year;
			tokenExpDateMM = month;
			
			VelsafenData cardData = VelsafenData.getInstance();
			// The unmasked number goes to the shared VelsafenData before tokenCCNum is masked.
			cardData.ccnum_clear = tokenCCNum;
			// All but the last four characters become 'x', e.g. a 16-digit number gives twelve x's
			// and then its last four; the mask string covers numbers up to 28 characters.
			String maskingstr = "xxxxxxxxxxxxxxxxxxxxxxxx";
			String masked    = tokenCCNum;
			masked = maskingstr.substring(0, tokenCCNum.length()-4) + masked.substring(masked.length()-4);
			tokenCCNum = masked;
		}else{
			swipeErrorMsg = "Unable to get Credit Card number";
			return false;
		}
		
		return true;
	}

}
