package com.avos.avoscloud;

import java.util.Map;

/** Stand-in for the LeanCloud SDK's AVUtils: copies a row decoded from a cloud function's result into an AVObject. */
public class AVUtils {
	public static void copyPropertiesFromMapToAVObject(Map<String, Object> map, AVObject target) {
	}
}
