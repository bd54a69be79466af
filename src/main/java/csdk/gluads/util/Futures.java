/*
 * Builds Future objects that need no executor: one already holding a value, one already holding a
 * failure, and a settable one that its holder completes later. None of them blocks. The settable
 * future rejects the no-argument get and takes only a zero or negative timeout, so a timed get is
 * a poll that throws TimeoutException until a result exists. The first of set, setException and
 * cancel wins under the instance lock, and later calls return false and change nothing.
 */
package csdk.gluads.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Futures {
	public static <V> Future<V> successful(V value) {
		return new SuccessfulFuture<V>(value);
	}

	public static <V> Future<V> failed(Throwable failure) {
		return new FailedFuture<V>(failure);
	}

	public static <V> SettableFuture<V> settable() {
		return new SettableFuture<V>();
	}

	private static class SuccessfulFuture<V> implements Future<V> {
		public final V value;

		private SuccessfulFuture(V value) {
			this.value = value;
		}

		@Override
		public V get() throws InterruptedException, ExecutionException {
			return value;
		}

		@Override
		public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			// The value is already known, so the timeout is ignored and the call returns at once.
			return get();
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return true;
		}
	}

	private static class FailedFuture<V> implements Future<V> {
		public final Throwable failure;

		public FailedFuture(Throwable failure) {
			this.failure = failure;
		}

		@Override
		public V get() throws InterruptedException, ExecutionException {
			// Each call wraps the stored failure in a new ExecutionException, so getCause returns
			// the original Throwable.
			throw new ExecutionException(failure);
		}

		@Override
		public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return get();
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return true;
		}
	}

	public static class SettableFuture<V> implements Future<V> {
		private static final int DONE_RES_INITIAL = 0; // 0b00
		private static final int DONE_RES_COMPLETED = 1; // 0b01
		private static final int DONE_RES_FAILED = 2; // 0b10
		private static final int DONE_RES_CANCELLED = 3; // 0b11

		/**
		 * Holds one of the four DONE_RES codes. It starts at the initial code and changes at most
		 * once, on the first completing call.
		 */
		private volatile int doneRes;

		private volatile Object result;

		public boolean isDone() {
			return doneRes != DONE_RES_INITIAL;
		}

		@Override
		public V get() {
			throw new UnsupportedOperationException("Blocking get is not supported.");
		}

		@SuppressWarnings("unchecked")
		@Override
		public V get(long timeout, TimeUnit unit) throws ExecutionException, TimeoutException {
			// A positive timeout would mean waiting, which is refused. Zero or a negative timeout
			// polls the current state.
			if (timeout > 0L) {
				throw new UnsupportedOperationException("Blocking get() is not supported.");
			}

			if (!isDone()) {
				throw new TimeoutException();
			}

			if (doneRes == DONE_RES_CANCELLED) {
				throw new CancellationException();
			}

			// set and setException write result before doneRes, so once the volatile doneRes reads
			// as done, the matching result is visible here.
			int doneRes = this.doneRes;
			Object result = this.result;

			if (doneRes == DONE_RES_FAILED) {
				throw new ExecutionException((Throwable)result);
			} else {
				return (V)result;
			}
		}

		@Override
		public synchronized boolean cancel(boolean mayInterruptIfRunning) {
			if (isDone()) {
				return false;
			}

			// No thread is interrupted whatever mayInterruptIfRunning says, and result stays null.
			doneRes = DONE_RES_CANCELLED;

			return true;
		}

		public synchronized boolean set(V result) {
			if (isDone()) {
				return false;
			}

			this.result = result;
			doneRes = DONE_RES_COMPLETED;

			return true;
		}

		public synchronized boolean setException(Throwable result) {
			if (isDone()) {
				return false;
			}

			this.result = result;
			doneRes = DONE_RES_FAILED;

			return true;
		}

		@Override
		public boolean isCancelled() {
			return doneRes == DONE_RES_CANCELLED;
		}
	}
}
