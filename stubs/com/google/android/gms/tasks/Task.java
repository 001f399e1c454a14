// Stand-in for the Google Play services tasks API (the Drive stand-in keeps its files in a local
// folder). As in the real API, every listener and continuation that takes no executor runs on
// the main looper, posted, never inline.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<T> {

  public interface OnSuccessListener<T> {
    void onSuccess(T result);
  }

  public interface OnFailureListener {
    void onFailure(Exception e);
  }

  public interface Continuation<T, R> {
    R then(Task<T> task) throws Exception;
  }

  /** Thrown by {@link #getResult()} when the task failed; the cause is the task's exception. */
  public static class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
      super(cause);
    }
  }

  private final Object lock = new Object();
  private boolean complete;
  private T result;
  private Exception exception;
  private List<Runnable> pending = new ArrayList<>();

  Task() {
  }

  // ---- completion (package side) ----

  void setResult(T value) {
    finish(value, null);
  }

  void setException(Exception e) {
    finish(null, e);
  }

  private void finish(T value, Exception e) {
    List<Runnable> toRun;
    synchronized (lock) {
      if (complete) {
        throw new IllegalStateException("Task is already complete");
      }
      complete = true;
      result = value;
      exception = e;
      toRun = pending;
      pending = null;
    }
    for (Runnable r : toRun) {
      r.run();
    }
  }

  /** Runs the action on the executor once the task is complete (now, if it already is). */
  void whenComplete(Executor executor, Runnable action) {
    Runnable job = () -> executor.execute(action);
    synchronized (lock) {
      if (!complete) {
        pending.add(job);
        return;
      }
    }
    job.run();
  }

  boolean isFailed() {
    synchronized (lock) {
      return exception != null;
    }
  }

  public boolean isSuccessful() {
    synchronized (lock) {
      return complete && exception == null;
    }
  }

  public Exception getException() {
    synchronized (lock) {
      return exception;
    }
  }

  /** Completes this task the way the other one completed. */
  void copyFrom(Task<T> other) {
    Exception e = other.getException();
    if (e != null) {
      setException(e);
    } else {
      setResult(other.result);
    }
  }

  // ---- public API ----

  public T getResult() {
    synchronized (lock) {
      if (!complete) {
        throw new IllegalStateException("Task is not yet complete");
      }
      if (exception != null) {
        throw new RuntimeExecutionException(exception);
      }
      return result;
    }
  }

  public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
    whenComplete(Tasks.MAIN_THREAD, () -> {
      if (!isFailed() && isAlive(activity)) {
        listener.onSuccess(result);
      }
    });
    return this;
  }

  public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
    whenComplete(Tasks.MAIN_THREAD, () -> {
      if (isFailed() && isAlive(activity)) {
        listener.onFailure(getException());
      }
    });
    return this;
  }

  /**
   * Runs on the main looper whether this task succeeded or failed. The new task completes as the
   * returned task does; a null return counts as success with a null result.
   */
  public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation) {
    Task<R> next = new Task<>();
    whenComplete(Tasks.MAIN_THREAD, () -> {
      Task<R> inner;
      try {
        inner = continuation.then(this);
      } catch (Exception e) {
        next.setException(unwrap(e));
        return;
      }
      if (inner == null) {
        next.setResult(null);
      } else {
        inner.whenComplete(Runnable::run, () -> next.copyFrom(inner));
      }
    });
    return next;
  }

  /** Runs on the executor whether this task succeeded or failed. */
  public <R> Task<R> continueWith(Executor executor, Continuation<T, R> continuation) {
    Task<R> next = new Task<>();
    whenComplete(executor, () -> {
      R value;
      try {
        value = continuation.then(this);
      } catch (Exception e) {
        next.setException(unwrap(e));
        return;
      }
      next.setResult(value);
    });
    return next;
  }

  /** A getResult() on a failed task inside a continuation passes the original failure on. */
  private static Exception unwrap(Exception e) {
    if (e instanceof RuntimeExecutionException && e.getCause() instanceof Exception) {
      return (Exception) e.getCause();
    }
    return e;
  }

  /** Listeners scoped to an activity are dropped once it is destroyed. */
  private static boolean isAlive(Activity activity) {
    return Build.VERSION.SDK_INT < 17 || !activity.isDestroyed();
  }
}
