/*
 * Runs a set of sub tasks, each on its own thread, and makes them look like one task from outside.
 * executeTasks starts every sub task before joining any, so they run at the same time. pause,
 * resume and stop pass the request to every sub task from a helper thread, so the caller is not
 * blocked. Progress is the average of the sub tasks' progress and is written into this task's own
 * progress before it is read.
 */
package talrivia;

import java.util.ArrayList;
import java.util.List;

public abstract class MultithreadedTask extends Task {

    private final List<Task> tasks = new ArrayList<>();

    /**
     * Starting all threads before the first join lets the sub tasks run together. If the join is
     * interrupted, the remaining joins are skipped and the method returns.
     */
    protected final void executeTasks() {

        List<Thread> threads = new ArrayList<>();

        for (Task task : tasks) {
            threads.add(task.startOnNewThread());
        }

        try {
            for (Thread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pause() {
        synchronized (STATE_LOCK) {
            requestedState = State.PAUSED;
            if (state == Task.State.RUNNING) {
                dispatchPausing();
                // The helper thread pauses the sub tasks one at a time in list order and waits for
                // each. Only then does it mark this task PAUSED.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (Task task : tasks) {
                            try {
                                task.pauseAndWait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        dispatchPaused();
                    }
                }).start();
            }
        }
    }

    @Override
    public void resume() {
        synchronized (STATE_LOCK) {
            requestedState = State.RUNNING;
            if (state == State.PAUSED) {
                dispatchResuming();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (Task task : tasks) {
                            try {
                                task.resumeAndWait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        dispatchResumed();
                    }
                }).start();
            }
        }
    }

    @Override
    public void stop() {
        synchronized (STATE_LOCK) {
            requestedState = State.STOPPED;
            // Same condition as Task.stop. A task that is not yet running is left to shouldStop
            // and dispatchStarted.
            if (state != State.NOT_STARTED && state != State.STARTING && state != State.STOPPING && state != State.STOPPED) {
                dispatchStopping();
                // No stopped event is sent here. STOPPED comes from Task.start, once run returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (Task task : tasks) {
                            try {
                                task.stopAndWait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        }
    }

    protected final List<Task> getTasks() {
        // Returns the live list, not a copy.
        return tasks;
    }

    /**
     * Adding while executeTasks or a helper thread is iterating the list can throw
     * ConcurrentModificationException.
     */
    protected void addTask(SubTask task) {
        tasks.add(task);
    }

    @Override
    public long getEstimatedTimeRemaining() {
        // Example: 10 s elapsed at a combined 0.25 gives 10000 / 0.25 × 0.75 = 30000 ms remaining.
        setProgress(getCombinedProgress());
        return super.getEstimatedTimeRemaining();
    }

    @Override
    public float getProgress() {
        setProgress(getCombinedProgress());
        return super.getProgress();
    }

    /**
     * @return The average progress of all sub tasks.
     */
    protected float getCombinedProgress() {

        float totalProgress = 0;
        int taskCount = tasks.size();
        for (int i = 0; i < taskCount; i++) {
            totalProgress += tasks.get(i).getProgress();
        }
        // Example: sub tasks at 0.5 and 1.0 give 0.75.
        return taskCount == 0 ? 0 : totalProgress / taskCount;
    }

    /**
     * Inner, non-static class, so each instance belongs to an enclosing task. addTask accepts only
     * these.
     */
    protected abstract class SubTask extends Task {
    }
}
