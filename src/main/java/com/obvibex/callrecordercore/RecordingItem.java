package com.obvibex.callrecordercore;

/**
 * Holds a contact's lookup key, id and name, as kept in the contact lists.
 */
public class RecordingItem {
	
	// Properties:
	
	private String lookupKey;
	private String label;
	private long contactId;
	
	private String name;

	// constructor
	public RecordingItem() {
		lookupKey = "";
		contactId = 0L;
		name = "";
		label = "";
	}
	
	/**
	 * This constructor leaves label null instead of "", and it has no getter.
	 */
	public RecordingItem(String lookupKey, long contactId, String name) {
		this.lookupKey = lookupKey;
		this.contactId = contactId;
		this.name = name;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}
	
	public String getLookupKey() {
		return lookupKey;
	}
	
	public long getContactId() {
		return contactId;
	}

	public String getName() {
		return name;
	}

}
