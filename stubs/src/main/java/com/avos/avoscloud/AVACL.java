package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the LeanCloud SDK's AVACL: read and write rights per user id and for everyone ("*"), kept with the object. */
public class AVACL {
	final Map<String, Boolean> read = new HashMap<>();
	final Map<String, Boolean> write = new HashMap<>();

	public AVACL() {
	}

	public AVACL(AVUser owner) {
		setReadAccess(owner, true);
		setWriteAccess(owner, true);
	}

	AVACL copy() {
		AVACL copy = new AVACL();
		copy.read.putAll(read);
		copy.write.putAll(write);
		return copy;
	}

	public void setPublicReadAccess(boolean allowed) {
		read.put("*", allowed);
	}

	public void setPublicWriteAccess(boolean allowed) {
		write.put("*", allowed);
	}

	public void setReadAccess(AVUser user, boolean allowed) {
		read.put(user.getObjectId(), allowed);
	}

	public void setWriteAccess(AVUser user, boolean allowed) {
		write.put(user.getObjectId(), allowed);
	}
}
