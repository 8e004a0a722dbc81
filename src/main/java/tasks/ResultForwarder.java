/*
 * A listener that copies a source task's failure or cancellation onto a dependent TaskImpl. A
 * success is turned into a failure.
 */
package tasks;

import tasks.api.OnCanceledListener;
import tasks.api.OnFailureListener;
import tasks.api.OnSuccessListener;

public final class ResultForwarder implements OnSuccessListener, OnFailureListener, OnCanceledListener {

    public final TaskImpl task;

    public ResultForwarder(TaskImpl task) {
        this.task = task;
    }

    @Override
    public void onFailure(Exception e) {
        // This does nothing if the dependent task has already completed.
        this.task.setException(e);
    }

    @Override
    public void onSuccess(Object obj) {
        // 没有可调用的后续操作，成功结果总以空指针异常结束
        try {
            throw null;
        } catch (Exception e) {
            this.task.setException(e);
        }
    }

    @Override
    public void onCanceled() {
        // Once the dependent task has completed, cancel has no effect.
        this.task.cancel();
    }
}
