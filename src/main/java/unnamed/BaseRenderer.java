/*
 * Queue of Runnables shared between threads and drained by beforeDraw.
 */
package unnamed;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Work for the GL thread: tasks queued from any thread run at the start of the next draw, with the
 * drawing program in use.
 */
public abstract class BaseRenderer {

	private final Queue<Runnable> pending = new LinkedList<>();

	protected void runOnDraw(Runnable task) {
		synchronized (pending) {
			pending.add(task);
		}
	}

	protected void beforeDraw() {
		while (true) {
			Runnable task;
			synchronized (pending) {
				// The lock is held only to take a task, so a running task may queue more, and
				// those run in this same call before it returns.
				task = pending.poll();
			}
			if (task == null) {
				return;
			}
			task.run();
		}
	}
}
