package com.avos.avoscloud;

/**
 * Part of the stand-in for the LeanCloud service: a reference as the in-process server stores it,
 * to a row by class name and objectId, or (class "_File") to a file's bytes.
 */
final class Pointer {
	static final String FILE = "_File";

	final String className, objectId;

	Pointer(String className, String objectId) {
		this.className = className;
		this.objectId = objectId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pointer && className.equals(((Pointer) o).className)
				&& objectId.equals(((Pointer) o).objectId);
	}

	@Override
	public int hashCode() {
		return className.hashCode() * 31 + objectId.hashCode();
	}
}
