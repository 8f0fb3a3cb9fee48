package com.obvibex.callrecordercore;

/**
 * Holds the name, time and path of a recording.
 */
public class RecordingItem {
	
	// Properties:
	
	private String name;
	private String label;
	private long time;
	
	private String path;

	// constructor
	public RecordingItem() {
		name = "";
		time = 0L;
		path = "";
		label = "";
	}
	
	/**
	 * This constructor leaves label null instead of "", and it has no getter.
	 */
	public RecordingItem(String name, long time, String path) {
		this.name = name;
		this.time = time;
		this.path = path;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public long getTime() {
		return time;
	}

	public String getPath() {
		return path;
	}

}
