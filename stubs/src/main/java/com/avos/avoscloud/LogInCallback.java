package com.avos.avoscloud;

/** Stand-in for the LeanCloud SDK's LogInCallback: called on the main thread when the work is done. */
public abstract class LogInCallback<T extends AVUser> {
	public abstract void done(T user, AVException e);
}
