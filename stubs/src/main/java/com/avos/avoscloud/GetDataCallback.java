package com.avos.avoscloud;

/** Stand-in for the LeanCloud SDK's GetDataCallback: called on the main thread when the work is done. */
public abstract class GetDataCallback {
	public abstract void done(byte[] data, AVException e);
}
