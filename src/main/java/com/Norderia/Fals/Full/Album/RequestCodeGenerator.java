package com.Norderia.Fals.Full.Album;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct PendingIntent request codes, so two pending intents to one component do not
 * replace each other.
 */
public final class RequestCodeGenerator {

	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodeGenerator() {}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
