/*
 * Holds one parsed tag/value node and its ordered child nodes, which can be printed as an indented
 * tree or flattened into a one-level map.
 */
package com.velsafen.sdk;

import java.util.ArrayList;
import java.util.HashMap;

class TagValuePair {
	public String tag;
	public String value;
	public ArrayList<TagValuePair> children;
	
	public TagValuePair(String _tag, String _value) {
		tag = _tag;
		value = _value;
		children = new ArrayList<TagValuePair>();
	}
	
	
	/**
	 * Adds four spaces of indent per depth level and one CRLF-terminated line per node, with
	 * children after their parent in list order.
	 */
	public String ToString(int depth) {
		String result = "";
		for (int i = 0; i < depth; i++) {
			result += "    ";//indent
		}
		result += tag + "=" + value + "\r\n";
		for (TagValuePair vp : children) {
			result += vp.ToString(depth+1);
		}
		
		return result;
	}
	
	public String ToString() {
		return ToString(0);
	}
	
	/**
	 * Only direct children go in, so grandchildren are dropped; if a tag repeats, the last value
	 * wins.
	 */
	public HashMap<String, String> ToHashMap() {
		HashMap<String, String> hmap = new HashMap<String, String>();
		for (TagValuePair vp : this.children) {
			hmap.put(vp.tag, vp.value);	
		}
		return hmap;
	} 
}
