package com.selsadex.tools;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new notification id on each call, so that notifications do not replace each other.
 */
public final class NotificationID {

	private static final AtomicInteger LAST = new AtomicInteger(0);

	private NotificationID() {
	}

	public static int getID() {
		return LAST.incrementAndGet();
	}
}
