/*
 * Holds a shared instance with a main-thread executor, plus thread-pool sizes computed once from
 * the processor count when the class loads.
 */
package tasks;

/**
 * 全局配置：主线程执行器与线程池大小
 */
public final class PoolConfig {

    public static final PoolConfig INSTANCE = new PoolConfig();

    public final TaskExecutor MAIN_EXECUTOR = new TaskExecutor(0);

    public static final int CORE_POOL_SIZE;
    public static final int MAX_POOL_SIZE;
    static {
        // Example: with 4 processors, the core size is 5 and the max size is 9.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        CORE_POOL_SIZE = availableProcessors + 1;
        MAX_POOL_SIZE = (availableProcessors * 2) + 1;
    }
}
