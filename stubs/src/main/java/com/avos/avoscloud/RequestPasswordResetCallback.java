package com.avos.avoscloud;

/** Stand-in for the LeanCloud SDK's RequestPasswordResetCallback: called on the main thread when the work is done. */
public abstract class RequestPasswordResetCallback {
	public abstract void done(AVException e);
}
