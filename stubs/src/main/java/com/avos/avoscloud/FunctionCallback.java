package com.avos.avoscloud;

/** Stand-in for the LeanCloud SDK's FunctionCallback: called on the main thread when the work is done. */
public abstract class FunctionCallback<T> {
	public abstract void done(T result, AVException e);
}
