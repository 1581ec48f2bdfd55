package com.avos.avoscloud;

/** Stand-in for the LeanCloud SDK's GetCallback: called on the main thread when the work is done. */
public abstract class GetCallback<T extends AVObject> {
	public abstract void done(T object, AVException e);
}
