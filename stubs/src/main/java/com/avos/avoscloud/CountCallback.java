package com.avos.avoscloud;

/** Stand-in for the LeanCloud SDK's CountCallback: called on the main thread when the work is done. */
public abstract class CountCallback {
	public abstract void done(int count, AVException e);
}
