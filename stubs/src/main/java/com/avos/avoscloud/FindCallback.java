package com.avos.avoscloud;

/** Stand-in for the LeanCloud SDK's FindCallback: called on the main thread when the work is done. */
public abstract class FindCallback<T extends AVObject> {
	public abstract void done(java.util.List<T> objects, AVException e);
}
