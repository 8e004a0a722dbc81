/*
 * Pairs one task listener with the executor it runs on, and decides whether that listener applies
 * to the task's final state. After the task completes, TaskImpl calls dispatch. Dispatch does not
 * call the listener inline; it hands the executor a runnable built around this wrapper. The target
 * field holds the listener, and lock guards every write to it; clearTarget drops the reference.
 */
package tasks;

import app.analytics.DispatchRunnable;
import app.analytics.ServiceHandle;

import tasks.api.OnCanceledListener;
import tasks.api.OnCompleteListener;
import tasks.api.OnFailureListener;
import tasks.api.OnSuccessListener;

import java.util.concurrent.Executor;

public final class ListenerWrapper {

    // 0:取消 1:完成 2:失败 3:成功
    public final int kind;

    /**
     * A separate monitor for each wrapper, used only to guard target.
     */
    public final Object lock;

    public Object target;

    public final Executor executor;

    public final void dispatch(TaskImpl task) {
        switch (kind) {
            case 0:
                if (task.cancelled) {
                    // Cancel listeners run only when the task ended by cancellation; any other
                    // outcome does nothing.
                    this.executor.execute(new DispatchRunnable(this, 11));
                    return;
                }
                return;
            case 1:
                // Complete listeners run for every outcome: result, exception or cancellation.
                this.executor.execute(new ServiceHandle(21, this, task));
                return;
            case 2:
                // Failure means not successful and not cancelled, so a cancelled task never
                // reaches failure listeners.
                if (!task.isSuccessful() && !task.cancelled) {
                    this.executor.execute(new ServiceHandle(22, this, task));
                    return;
                }
                return;
            default:
                // Success needs completed, not cancelled and no exception; isSuccessful already
                // covers all three.
                if (task.isSuccessful() && !task.cancelled) {
                    executor.execute(new ServiceHandle(23, ListenerWrapper.this, task));
                }
                return;
        }
    }

    /**
     * Every kind does the same thing: it nulls the listener reference while holding lock.
     */
    public final void clearTarget() {
        switch (this.kind) {
            case 0:
                synchronized (this.lock) {
                    this.target = null;
                }
                return;
            case 1:
                synchronized (this.lock) {
                    this.target = null;
                }
                return;
            case 2:
                synchronized (this.lock) {
                    this.target = null;
                }
                return;
            default:
                synchronized (this.lock) {
                    this.target = null;
                }
                return;
        }
    }

    /**
     * Each overload picks kind from the listener's static type; this one accepts only a
     * TaskExecutor.
     */
    public ListenerWrapper(TaskExecutor executor, OnFailureListener listener) {
        this.kind = 2;
        this.lock = new Object();
        this.target = listener;
        this.executor = executor;
    }

    public ListenerWrapper(Executor executor, OnCanceledListener listener) {
        this.kind = 0;
        this.lock = new Object();
        this.target = listener;
        this.executor = executor;
    }

    public ListenerWrapper(Executor executor, OnCompleteListener listener) {
        this.kind = 1;
        this.lock = new Object();
        this.target = listener;
        this.executor = executor;
    }

    public ListenerWrapper (Executor executor, OnSuccessListener listener) {
        this.kind = 3;
        this.lock = new Object();
        this.target = listener;
        this.executor = executor;
    }
}
