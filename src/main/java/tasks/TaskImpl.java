/*
 * A task whose state is guarded by one lock: the completed flag, result, exception, cancel flag
 * and listener list. Of setResult, setException and cancel, only the first call takes effect. It
 * marks the task completed, wakes threads waiting on lock, dispatches each stored wrapper, then
 * drops the list. A listener added after completion is dispatched at once instead of stored. The
 * continuation and onSuccessTask methods create a new TaskImpl, tie it to this one through
 * listeners, and return it for chaining.
 */
package tasks;

import android.app.Activity;

import tasks.api.Continuation;
import tasks.api.OnCanceledListener;
import tasks.api.OnCompleteListener;
import tasks.api.OnFailureListener;
import tasks.api.OnSuccessListener;
import tasks.api.SuccessContinuation;
import tasks.api.Task;
import tasks.api.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;

public final class TaskImpl extends Task {

    public final Object lock = new Object();

    /**
     * ListenerWrapper and ContinuationRunner read this without the lock; volatile makes the write
     * in cancel visible to them.
     */
    public volatile boolean cancelled;

    /**
     * Set by whichever of setResult, setException or cancel runs first, and never reset.
     */
    public boolean completed;

    //异步任务结束后的结果
    public Object result;

    //异步任务结束后的异常对象
    public Exception exception;

    //监听器集合
    public ArrayList listeners = new ArrayList<>();

    @Override
    public Task addOnCanceledListener(OnCanceledListener listener) {
        return addOnCanceledListener(Tasks.DEFAULT.executor, listener);
    }

    @Override
    public Task addOnCanceledListener(Activity activity, OnCanceledListener listener) {
        // The Activity overloads use the default executor and also register the wrapper with
        // ActivityListeners for that activity.
        TaskExecutor executor = Tasks.DEFAULT.executor;
        ListenerWrapper wrapper = new ListenerWrapper(executor, listener);
        ActivityListeners.register(activity, wrapper);
        addListener(wrapper);
        return this;
    }

    @Override
    public Task addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        addListener(new ListenerWrapper(executor, listener));
        return this;
    }

    @Override
    public Task addOnCompleteListener(OnCompleteListener listener) {
        return addOnCompleteListener(Tasks.DEFAULT.executor, listener);
    }

    @Override
    public Task addOnCompleteListener(Activity activity, OnCompleteListener listener) {
        TaskExecutor executor = Tasks.DEFAULT.executor;
        ListenerWrapper wrapper = new ListenerWrapper(executor, listener);
        ActivityListeners.register(activity, wrapper);
        addListener(wrapper);
        return this;
    }

    @Override
    public Task addOnCompleteListener(Executor executor, OnCompleteListener listener) {
        addListener(new ListenerWrapper(executor, listener));
        return this;
    }

    @Override
    public Task addOnFailureListener(OnFailureListener listener) {
        addListener(new ListenerWrapper(Tasks.DEFAULT.executor, listener));
        return this;
    }

    @Override
    public Task addOnSuccessListener(OnSuccessListener listener) {
        addListener(new ListenerWrapper(Tasks.DEFAULT.executor, listener));
        return this;
    }

    public final void cancel() {
        synchronized (lock) {
            // This guard turns cancel into a no-op after any completion, so a task that already
            // has a result or exception never becomes cancelled.
            if (!this.completed) {
                this.completed = true;
                this.cancelled = true;
                // notifyListeners runs while the lock is still held; this works because the
                // monitor is reentrant.
                this.lock.notifyAll();
                notifyListeners();
            }
        }
    }

    public final void addListener(ListenerWrapper listener) {
        boolean isComplete;
        // The completion check and the add share one lock, so a concurrent completion can't slip
        // between them. Either the wrapper is in the list before notifyListeners runs, or
        // completion is seen and the wrapper is dispatched below, outside the lock.
        synchronized (this.lock) {
            isComplete = isComplete();
            if (!isComplete) {
                this.listeners.add(listener);
            }
        }
        if (isComplete) {
            listener.dispatch(this);
        }
    }

    @Override
    public Task continueWith(Continuation continuation) {
        TaskExecutor executor = Tasks.DEFAULT.executor;
        TaskImpl impl = new TaskImpl();
        // Passing (impl, continuation) selects ContinuationRunner mode 1; continueWithTask passes
        // them in reverse order to select mode 0.
        addOnCompleteListener(executor, new ContinuationRunner(impl, continuation));
        return impl;
    }

    @Override
    public Task continueWith(Executor executor, Continuation continuation) {
        TaskImpl impl = new TaskImpl();
        addOnCompleteListener(executor, new ContinuationRunner(impl, continuation));
        return impl;
    }

    @Override
    public Task continueWithTask(Continuation continuation) {
        TaskExecutor executor = Tasks.DEFAULT.executor;
        TaskImpl impl = new TaskImpl();
        addOnCompleteListener(executor, new ContinuationRunner(continuation, impl));
        return impl;
    }

    @Override
    public Task continueWithTask(Executor executor, Continuation continuation) {
        TaskImpl impl = new TaskImpl();
        addOnCompleteListener(executor, new ContinuationRunner(continuation, impl));
        return impl;
    }

    public final void setException(Exception exception) {
        synchronized (this.lock) {
            // A stored exception makes isSuccessful false and makes getResult throw.
            if (!this.completed) {
                this.completed = true;
                this.exception = exception;
                this.lock.notifyAll();
                notifyListeners();
            }
        }
    }

    public final void setResult(Object obj) {
        synchronized (this.lock) {
            if (!this.completed) {
                this.completed = true;
                // A null result is accepted and still counts as success.
                this.result = obj;
                this.lock.notifyAll();
                notifyListeners();
            }
        }
    }


    public final void notifyListeners() {
        synchronized (lock) {
            // This runs under the lock; with a TaskExecutor in a mode other than 0, the listener
            // itself runs here on the completing thread.
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ListenerWrapper listenerWrapper = (ListenerWrapper) it.next();
                try {
                    listenerWrapper.dispatch(this);
                } catch (RuntimeException e) {
                    // If a dispatch throws, the exception leaves the completing call after
                    // completed is set. The remaining wrappers are not dispatched.
                    throw e;
                } catch (Exception e2) {
                    throw new RuntimeException(e2);
                }
            }
            // From here on the list is never touched: addListener sees completed and dispatches
            // directly, and the completion guards stop any second notify.
            this.listeners = null;
        }
    }


    @Override
    public Exception getException() {
        Exception exception;
        synchronized (lock) {
            exception = this.exception;
        }
        return exception;
    }

    @Override
    public Object getResult() {
        Object obj;
        synchronized (this.lock) {
            // A failed task rethrows its exception wrapped in RuntimeException; a cancelled task
            // has no exception and returns a null result.
            if (this.exception != null) {
                throw new RuntimeException(this.exception);
            }
            obj = this.result;
        }
        return obj;
    }

    @Override
    public boolean isComplete() {
        boolean z;
        synchronized (lock) {
            z = this.completed;
        }
        return z;
    }

    @Override
    public boolean isSuccessful() {
        boolean z;
        synchronized (lock) {
            // Example: after cancel, completed and cancelled are both true, so this gives false;
            // after setResult(null) it gives true.
            z = this.completed && !this.cancelled && this.exception == null;
        }
        return z;
    }

    @Override
    public Task onSuccessTask(SuccessContinuation successContinuation) {
        TaskExecutor executor = Tasks.DEFAULT.executor;
        TaskImpl impl = new TaskImpl();
        // The cast selects the success-listener constructor, so a success becomes a
        // NullPointerException failure on impl. Failure and cancellation are passed on unchanged.
        addListener(new ListenerWrapper(executor, (OnSuccessListener) new ResultForwarder(impl)));
        addOnFailureListener(new ResultForwarder(impl));
        addOnCanceledListener(executor, new ResultForwarder(impl));
        return impl;
    }

    @Override
    public Task onSuccessTask(Executor executor, SuccessContinuation successContinuation) {
        TaskImpl impl = new TaskImpl();
        addListener(new ListenerWrapper(executor, (OnSuccessListener) new ResultForwarder(impl)));
        addOnFailureListener(new ResultForwarder(impl));
        // Cancellation is always forwarded on the default executor, whatever executor was passed
        // in.
        addOnCanceledListener(Tasks.DEFAULT.executor, new ResultForwarder(impl));
        return impl;
    }
}
