package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Part of the stand-in for the LeanCloud SDK: runs the work of an *InBackground call (and of the
 * SNS stand-in's login) on a worker thread and hands its outcome to the callback on the main looper.
 */
public final class Background {
	public interface Work<R> {
		R run() throws AVException;
	}

	public interface Done<R> {
		void done(R result, AVException e);
	}

	private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "avoscloud");
		thread.setDaemon(true);
		return thread;
	});

	public static <R> void run(Work<R> work, Done<R> done) {
		POOL.execute(() -> {
			R result = null;
			AVException error = null;
			try {
				result = work.run();
			} catch (AVException e) {
				error = e;
			}
			R finalResult = result;
			AVException finalError = error;
			new Handler(Looper.getMainLooper()).post(() -> done.done(finalResult, finalError));
		});
	}
}
