/*
 * Represents a contact used for sorting and phone matching. It holds a number, a display name that
 * falls back to the number when null, an optional photo URI, and a match key computed once at
 * construction by AppUtils.getPhoneMatchKey. Entries sort by name, ignoring case.
 */
package com.dallavan.callrecorder.model;

import com.dallavan.callrecorder.data.AppUtils;

public class ContactEntry implements Comparable{
	public boolean selected = false;
	public String phoneNumber;
	public String name;
	public String photoUri;
	public int matchKey;
	
	@Override
	public int compareTo(Object obj) {
		// Casts the argument, so comparing with anything other than a ContactEntry throws
		// ClassCastException.
		return compareByName((ContactEntry) obj);
	}
	
	public ContactEntry(String phoneNumber, String name){
		this.phoneNumber = phoneNumber;
		if(name == null){
			this.name = phoneNumber;
		}else{
			this.name = name;
		}
		this.matchKey = AppUtils.getPhoneMatchKey(this.phoneNumber, 5);
	}
	
	public ContactEntry(String phoneNumber, String name, String photoUri){
		this.phoneNumber = phoneNumber;
		if(name == null){
			this.name = phoneNumber;
		}else{
			this.name = name;
		}
		this.photoUri = photoUri;
		this.matchKey = AppUtils.getPhoneMatchKey(this.phoneNumber, 5);
	}
	
	public int compareByName(ContactEntry to) {
		// Lowercases both names with the default locale before comparing, so "bob" sorts before
		// "Carl".
		return this.name.toLowerCase().compareTo(to.name.toLowerCase());
	}
}
