package com.avos.avoscloud;

/** Stand-in for the LeanCloud SDK's SaveCallback: called on the main thread when the work is done. */
public abstract class SaveCallback {
	public abstract void done(AVException e);
}
