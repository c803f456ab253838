/*
 * Turns a BER-TLV style byte array into a map from hex tag to hex value. The public entry first
 * wraps the input under tag 70 unless its first tag passes `Helper2.IsConstructedTag`. It then
 * runs the recursive `Parse` and returns only the root's direct children. Each recursive call
 * reports through a `StateObject` how many bytes it used, so the parent loop can step to the next
 * sibling.
 */
package com.velsafen.sdk;

import java.util.HashMap;

class TLVParser {

	
	public static HashMap<String, String>  Parse(byte[] data) throws Exception {
		if (data == null || data.length == 0) {
			throw new Exception("TLV Parse Error, no data");
		}
		byte[] dataWrapped = data;
		
		int tagLen = 1;
		// If the low five bits are all set, the tag continues while each following byte has its
		// high bit set: `9F 02` gives two bytes, and `9F 81 05` gives three.
		if ((data[0]&0x1F) == 0x1F) {//multi-byte tag
			tagLen = 2;
			while (tagLen <= data.length && (data[tagLen-1]&0x80) == 0x80) {
				tagLen ++;
			}
		}			
		if (tagLen > data.length) {
			throw new Exception("TLV Parse Error, tag out of boundary. data: " + Helper2.Bytes2Hex(data, 0, data.length));
		}
		
		if (!Helper2.IsConstructedTag(Helper2.Bytes2Hex(data, 0, tagLen))) {
			//auto wrap with ROOT_TAG
			int len = data.length;
			// Wrapping picks the shortest length form: 10 bytes become `70 0A` plus data (12 in
			// all), 200 bytes become `70 81 C8` plus data (203), and 300 bytes become `70 82 01
			// 2C` plus data (304).
			if (len < 128) {
				dataWrapped = new byte[len+2];
				dataWrapped[0] = (byte) 0x70;
				dataWrapped[1] = (byte) len;
				Helper2.Copy(data, 0, dataWrapped, 2, len);				
			} else if (len < 256) {
				dataWrapped = new byte[len+3];
				dataWrapped[0] = (byte) 0x70;
				dataWrapped[1] = (byte) 0x81;
				dataWrapped[2] = (byte) len;
				Helper2.Copy(data, 0, dataWrapped, 3, len);				
			} else { 
				dataWrapped = new byte[len+4];
				dataWrapped[0] = (byte) 0x70;
				dataWrapped[1] = (byte) 0x82;
				dataWrapped[2] = (byte) ( (len>>8) & 0xFF);
				dataWrapped[3] = (byte) ( len & 0xFF);
				Helper2.Copy(data, 0, dataWrapped, 4, len);				
			}
		}
		
		StateObject state = new StateObject();
		// Only one top-level element is parsed here, so for unwrapped input any bytes after the
		// first element are not read.
		TagValuePair root = Parse(dataWrapped, 0, dataWrapped.length, state);
		
		HashMap<String, String> map = new HashMap<String, String>();		
		return root.ToHashMap();
	}
	
	/**
	 * Parses one element from `offset` within `len` bytes and returns it, or null if only zero
	 * padding remains. `state.consumed` is set to the bytes used, counting skipped zeros, tag,
	 * length bytes and value.
	 */
	public static TagValuePair Parse(byte[] data, int offset, int len, StateObject state) throws Exception {
		int endPos = offset+len;
		
		int i = offset;
		//skip all bytes with 0
		while (i < endPos && data[i] == 0x00) {			
			i++;
		}
		// An all-zero tail returns null but still reports those bytes as consumed, which lets the
		// child loop below finish on trailing padding.
		if (i >= endPos) {
			state.consumed = i - offset;
			return null;
		}
		
		int tagLen = 1;
		if ((data[i]&0x1F) == 0x1F) {//multi-byte tag
			tagLen = 2;
			while (i+tagLen-1 < endPos && (data[i+tagLen-1]&0x80) == 0x80) {
				tagLen ++;
			}
		}
		
		// The `>=` test requires at least one byte after the tag to hold the length.
		if (i+tagLen >= endPos) {
			state.consumed = len;
			throw new Exception("TLV Parse Error, tag out of boundary. data: " + Helper2.Bytes2Hex(data, offset, len));
		}
		
		//got tag!
		String tag = Helper2.Bytes2Hex(data, i, tagLen);		
		i += tagLen;
		
		//next is len
		int valueLen = 0;
		if ((data[i] == (byte)0x81 && i+1 >= endPos) || (data[i] == (byte)0x82 && i+2 >= endPos)) {
			state.consumed = len;
			throw new Exception("TLV Parse Error, len out of boundary. data: " + Helper2.Bytes2Hex(data, offset, len));
		}
		// Length forms: `81 xx` takes one following byte; `82 hi lo` is big-endian, so `82 01 2C`
		// means 300; any other byte value is itself the length.
		if (data[i] == (byte)0x81) {			
			valueLen = bytesToInt(data[i+1]);			
			i += 2;
		} else if (data[i] == (byte)0x82) {
			valueLen = bytesToInt(data[i+1])*256 + bytesToInt(data[i+2]);
			i += 3;
		} else {//single byte length
			valueLen = bytesToInt(data[i]);
			i += 1;
		}
		
		if (i+valueLen > endPos) {
			state.consumed = len;
			throw new Exception("TLV Parse Error, len out of boundary. data: " + Helper2.Bytes2Hex(data, offset, len));
		}
		
		//reach here means we have all data part of this <TAG-VALUE> field
		
		String value = Helper2.Bytes2Hex(data, i, valueLen);
		TagValuePair node = new TagValuePair(tag, value);
		
		state.consumed = i-offset;
		// A constructed node keeps its whole value as hex and also gets children. These are parsed
		// one after another from the same region, each advancing `dataProcessed` by its own
		// consumed count. An exception from any child propagates up unchanged.
		if (Helper2.IsConstructedTag(tag)) {
			int dataProcessed = 0;
			while (dataProcessed < valueLen) {
				StateObject childState = new StateObject();
				TagValuePair child = Parse(data, i+dataProcessed, valueLen-dataProcessed, childState);
				if (child != null) {
					node.children.add(child);
				}
				dataProcessed += childState.consumed;
			}
			state.consumed += dataProcessed;
		} else {
			//consume all
			state.consumed += valueLen;
		}
		
		return node;
	}
	
	/**
	 * Maps a signed byte to 0–255; for example `(byte)0xC8` is -56 and becomes 200.
	 */
	private static int bytesToInt(byte b) {
		if (b >= 0) {
			return b;
		} else {
			return b+256;
		}
	}
}
