// Stand-in for Google Play services (sign-in runs through the Play services app, which is not rebuilt here): only the members this app calls.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks {

	private Tasks() {
	}

	/** Runs callable on executor; the task ends with its value or with the exception it throws. */
	public static <TResult> Task<TResult> call(Executor executor, Callable<TResult> callable) {
		final Task<TResult> task = new Task<TResult>();
		executor.execute(() -> {
			TResult value;
			try {
				value = callable.call();
			} catch (Exception e) {
				task.setException(e);
				return;
			}
			task.setResult(value);
		});
		return task;
	}

	/** A task that has already ended with value. */
	public static <TResult> Task<TResult> forResult(TResult value) {
		Task<TResult> task = new Task<TResult>();
		task.setResult(value);
		return task;
	}

	/** A task that has already failed with e. */
	public static <TResult> Task<TResult> forException(Exception e) {
		Task<TResult> task = new Task<TResult>();
		task.setException(e);
		return task;
	}
}
