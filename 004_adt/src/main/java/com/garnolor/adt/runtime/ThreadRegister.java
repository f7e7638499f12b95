/*
 * Records started workflow threads so they can all be joined, and hands out invocation numbers
 * counted from 1 for each absolute workflow path.
 */
package com.garnolor.adt.runtime;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ThreadRegister implements IThreadRegister {
	private Queue<Thread> threads=new ConcurrentLinkedQueue<Thread>();
	private Map<String, Integer> invokedIds = new HashMap<String, Integer>();
	
	@Override
	public void finishAll() {
		// Drains the queue and joins each thread in turn. Threads registered during the joins are
		// also waited for, and an interrupt aborts the loop, leaving the rest unjoined.
		while (!threads.isEmpty()) {
			try {
				Thread thread =threads.poll();
				thread.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void registerTread(Thread invokedThread) {
		threads.add(invokedThread);
	}

	@Override
	public synchronized int getInvokedId(File invokedWorkflowFile) {
		String key=invokedWorkflowFile.getAbsolutePath();
		Integer ret=invokedIds.get(key);
		if (ret==null) {
			ret=new Integer(0);
		}
		invokedIds.put(key, ++ret);
		return ret;
	}

}
