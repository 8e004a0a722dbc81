/*
 * Runs a continuation when a source task completes and passes the outcome to a dependent TaskImpl;
 * which constructor is used sets the mode. In mode 0 the continuation returns another task, which
 * gets a completion callback on the default executor. In mode 1 the return value becomes the
 * dependent task's result, and a cancelled source cancels it.
 */
package tasks;

import app.util.ContinuationCallback;

import tasks.api.Continuation;
import tasks.api.OnCompleteListener;
import tasks.api.Task;
import tasks.api.Tasks;

public final class ContinuationRunner implements OnCompleteListener {

    // 0:continueWithTask 1:continueWith
    public final int kind;

    public final Continuation continuation;

    public final TaskImpl task;


    @Override
    public final void onComplete(final Task task) {
        switch (this.kind) {
            case 0:
                final TaskImpl task2 = this.task;
                Task then;
                try {
                    // If the continuation throws, the dependent task fails and no callback is
                    // attached.
                    then = continuation.then((TaskImpl) task);
                } catch (Exception exception) {
                    task2.setException(exception);
                    return;
                }
                // A null returned task cannot be listened to, so the dependent task fails with a
                // NullPointerException instead.
                if (then == null) {
                    task2.setException(new NullPointerException("Continuation returned null"));
                    return;
                }
                ((TaskImpl) then).addOnCompleteListener(Tasks.DEFAULT.executor,
                        new ContinuationCallback(this, 26));
                return;
            default:
                // Cancellation is checked first, so a cancelled source never invokes the
                // continuation in this mode.
                if (((TaskImpl) task).cancelled) {
                    this.task.cancel();
                    return;
                }
                try {
                    Task then2 = this.continuation.then((TaskImpl) task);
                    this.task.setResult(then2);
                } catch (Exception exception2) {
                    this.task.setException(exception2);
                }
        }
    }

    public ContinuationRunner(Continuation continuation, TaskImpl task) {
        this.kind = 0;
        this.continuation = continuation;
        this.task = task;
    }

    public ContinuationRunner(TaskImpl task, Continuation continuation) {
        this.kind = 1;
        this.task = task;
        this.continuation = continuation;
    }
}
