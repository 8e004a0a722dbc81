/*
 * Mode 0 posts each runnable to the Android main looper and returns at once. Every other mode runs
 * the runnable on the calling thread before execute returns.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * 执行器：模式0投递到主线程执行，其余模式在调用线程直接执行
 */
public final class TaskExecutor implements Executor {

    public static final TaskExecutor DIRECT = new TaskExecutor(1);

    public final int mode;

    public TaskExecutor(int i) {
        this.mode = i;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.mode) {
            case 0:
                // 投递到主线程执行
                new Handler(Looper.getMainLooper()).post(runnable);
                return;
            default:
                runnable.run();
                return;
        }
    }
}
