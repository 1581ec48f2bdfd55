package com.avos.avoscloud;

/** Stand-in for the LeanCloud SDK's RefreshCallback: called on the main thread when the work is done. */
public abstract class RefreshCallback<T extends AVObject> {
	public abstract void done(T object, AVException e);
}
