package com.avos.avoscloud;

/**
 * Stand-in for the LeanCloud SDK's AVFile: bytes kept by the in-process server once saved (on its
 * own, or with the object it was put into), and served over HTTP on 127.0.0.1 at getUrl().
 */
public class AVFile {
	private String objectId;
	private byte[] data;

	public AVFile(String name, byte[] data) {
		this.data = data;
	}

	/** A file the server holds. */
	AVFile(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectId() {
		return objectId;
	}

	/** Null until the file is saved. */
	public String getUrl() {
		return objectId == null ? null : FileServer.url(objectId);
	}

	synchronized void save() {
		if (objectId == null) {
			objectId = Server.get().putFile(data);
		}
	}

	public synchronized byte[] getData() throws AVException {
		if (data == null) {
			data = Server.get().file(objectId);
			if (data == null) {
				throw new AVException(AVException.OBJECT_NOT_FOUND, "File is not found.");
			}
		}
		return data;
	}

	public void getDataInBackground(GetDataCallback callback) {
		Background.run(this::getData, callback::done);
	}

	public void saveInBackground(SaveCallback callback) {
		Background.run(() -> {
			save();
			return null;
		}, (result, e) -> callback.done(e));
	}

	public void deleteEventually() {
		if (objectId != null) {
			Server.get().deleteFile(objectId);
		}
	}
}
