// Stand-in for Google Play services (sign-in runs through the Play services app, which is not rebuilt here): only the members this app calls.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of work that ends later: a value or an exception. Listeners are called on the main
 * thread once the task ends, also when they are added after it ended.
 */
public class Task<TResult> {
	private boolean complete;
	private TResult result;
	private Exception exception;
	private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<OnSuccessListener<? super TResult>>();
	private final List<OnFailureListener> failureListeners = new ArrayList<OnFailureListener>();

	Task() {
	}

	void setResult(TResult value) {
		List<OnSuccessListener<? super TResult>> listeners;
		synchronized (this) {
			complete = true;
			result = value;
			listeners = new ArrayList<OnSuccessListener<? super TResult>>(successListeners);
			successListeners.clear();
			failureListeners.clear();
		}
		for (OnSuccessListener<? super TResult> listener : listeners)
			onMainThread(() -> listener.onSuccess(value));
	}

	void setException(Exception e) {
		List<OnFailureListener> listeners;
		synchronized (this) {
			complete = true;
			exception = e;
			listeners = new ArrayList<OnFailureListener>(failureListeners);
			successListeners.clear();
			failureListeners.clear();
		}
		for (OnFailureListener listener : listeners)
			onMainThread(() -> listener.onFailure(e));
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		synchronized (this) {
			if (!complete) {
				successListeners.add(listener);
				return this;
			}
		}
		if (exception == null)
			onMainThread(() -> listener.onSuccess(result));
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener) {
		synchronized (this) {
			if (!complete) {
				failureListeners.add(listener);
				return this;
			}
		}
		if (exception != null)
			onMainThread(() -> listener.onFailure(exception));
		return this;
	}

	/**
	 * The value of an ended task. Its exception is thrown as is when it is an exceptionType, else
	 * wrapped in a RuntimeException; a task still running throws IllegalStateException.
	 */
	public synchronized <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
		if (!complete)
			throw new IllegalStateException("Task is not yet complete");
		if (exception != null) {
			if (exceptionType.isInstance(exception))
				throw exceptionType.cast(exception);
			// A plain RuntimeException here; the real Task throws RuntimeExecutionException, a
			// subclass, so a catch of that type does not see this one.
			throw new RuntimeException(exception);
		}
		return result;
	}

	private static void onMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
