/*
 * Hands every task to one single-thread executor, so tasks run one after another in submission
 * order and never at the same time.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs its tasks one at a time, in order, on a thread of its own.
 */
public class SerialExecutor implements Executor {

    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    @Override
    public void execute(Runnable task) {
        thread.execute(task);
    }
}
