/*
 * Each next() call atomically returns one more than the previous, starting at 1, across all
 * threads; the sequence starts again at 1 in each new process.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a unique int per call, used as PendingIntent request codes.
 */
public final class IdGenerator
{
	private static final AtomicInteger counter = new AtomicInteger();

	private IdGenerator()
	{
	}

	static int next()
	{
		return counter.incrementAndGet();
	}
}
