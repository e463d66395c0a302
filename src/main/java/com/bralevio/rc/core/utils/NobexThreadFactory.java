/*
 * Creates the threads for the banner and periodic-reader executors. A shared atomic counter
 * numbers them from 1, so concurrent calls never reuse a number.
 */
package com.bralevio.rc.core.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes after the factory name and a running number, e.g. "Name-1".
 */
public class NobexThreadFactory implements ThreadFactory {
	private final String _name;
	private final AtomicInteger _count = new AtomicInteger();

	public NobexThreadFactory(String name) {
		_name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, _name + "-" + _count.incrementAndGet());
		// Daemon threads do not keep the process alive.
		t.setDaemon(true);
		return t;
	}
}
