// Stand-in for the Google Play services tasks API (the Drive stand-in keeps its files in a local
// folder): factories for tasks.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public final class Tasks {
  private Tasks() {
  }

  /** Posts to the main looper. */
  static final Executor MAIN_THREAD = new Executor() {
    private Handler handler;

    @Override
    public synchronized void execute(Runnable command) {
      if (handler == null) {
        handler = new Handler(Looper.getMainLooper());
      }
      handler.post(command);
    }
  };

  public static <T> Task<T> forResult(T result) {
    Task<T> task = new Task<>();
    task.setResult(result);
    return task;
  }

  /** Runs the callable on the main thread. */
  public static <T> Task<T> call(Callable<T> callable) {
    return call(MAIN_THREAD, callable);
  }

  public static <T> Task<T> call(Executor executor, Callable<T> callable) {
    Task<T> task = new Task<>();
    executor.execute(() -> {
      T value;
      try {
        value = callable.call();
      } catch (Exception e) {
        task.setException(e);
        return;
      } catch (Throwable t) {
        task.setException(new RuntimeException(t));
        return;
      }
      task.setResult(value);
    });
    return task;
  }

  /**
   * Completes once every task has. Fails if any failed, with an ExecutionException whose cause
   * is the first failure.
   */
  public static Task<Void> whenAll(Task<?>... tasks) {
    if (tasks == null || tasks.length == 0) {
      return forResult(null);
    }
    Task<Void> all = new Task<>();
    AtomicInteger left = new AtomicInteger(tasks.length);
    for (Task<?> t : tasks) {
      t.whenComplete(Runnable::run, () -> {
        if (left.decrementAndGet() > 0) {
          return;
        }
        int failed = 0;
        Exception first = null;
        for (Task<?> each : tasks) {
          Exception e = each.getException();
          if (e != null) {
            failed++;
            if (first == null) {
              first = e;
            }
          }
        }
        if (first == null) {
          all.setResult(null);
        } else {
          all.setException(new ExecutionException(
              failed + " out of " + tasks.length + " underlying tasks failed", first));
        }
      });
    }
    return all;
  }
}
