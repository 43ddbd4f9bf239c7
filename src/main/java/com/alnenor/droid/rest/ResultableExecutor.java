/*
 * Sizes its pool once in the constructor and keeps the size and the pool in final fields.
 */
package com.alnenor.droid.rest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Executor backed by a fixed-size thread pool. */
public class ResultableExecutor {
	public interface onExecutorCompleted {
		public void onExecutorCompleted();
	}

	private final ExecutorService mExecutor;
	private final int mNumTasks;

	public ResultableExecutor(final int numTasks) {
		// A count of zero or below falls back to five threads.
		mNumTasks = numTasks < 1 ? 5 : numTasks;
		mExecutor = Executors.newFixedThreadPool(mNumTasks);
	}
}
