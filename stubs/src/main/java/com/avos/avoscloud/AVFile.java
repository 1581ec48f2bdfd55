package com.avos.avoscloud;

/** Stand-in for the LeanCloud SDK's AVFile: bytes kept by the in-process server and served over loopback HTTP. */
public class AVFile {
	String objectId;
	String url;
	private final String name;
	private byte[] data;

	public AVFile(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getUrl() {
		return url;
	}

	public byte[] getData() throws AVException {
		return data;
	}

	public void getDataInBackground(GetDataCallback callback) {
	}

	public void saveInBackground(SaveCallback callback) {
	}

	public void deleteEventually() {
	}
}
