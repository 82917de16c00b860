package talrivia;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>An abstract class representing a long running task. Sub classes should
 * implement the {@link Task#run()} method to take
 * advantage of the progress and task state tracking defined by this class.</p>
 * <p>
 * Tasks can be started, paused, resumed and stopped by using the appropriate methods.
 * The state and the progress of the task are tracked.
 * Listeners can be attached to this class in order to receive feedback in relation
 * to the task progress.</p>
 */
public abstract class Task {

    /**
     * Random per instance; not derived from any task data.
     */
    private final UUID id = UUID.randomUUID();
    private final CopyOnWriteArrayList<TaskListener> taskListeners = new CopyOnWriteArrayList<>();

    /**
     * Enum defining the possible states the {@link Task} can be in.
     */
    public enum State {
        NOT_STARTED, STARTING, RUNNING, PAUSING, PAUSED, RESUMING, STOPPING, STOPPED
    }

    /**
     * Volatile so it can be read externally and by child threads.
     */
    protected volatile State state = State.NOT_STARTED;
    /**
     * Represents the state the task is being sent to, doesn't represent the
     * ACTUAL state of the Task. Once requested, either {@link State#PAUSED}, {@link State#RUNNING}
     * or {@link State#STOPPED}. Volatile so it can be read externally and by child threads.
     */
    protected volatile State requestedState = State.NOT_STARTED;

    private volatile float progress = 0;

    /**
     * All timestamps come from System.currentTimeMillis.
     */
    private long startTime;
    private long lastPauseTime;
    private long totalPauseTime;
    private long endTime;

    /**
     * Object used to synchronize notification of the {@link #taskListeners}
     */
    protected final Object LISTENER_LOCK = new Object();
    /**
     * Object used to synchronize access to {@link #state} and {@link #requestedState}
     */
    protected final Object STATE_LOCK = new Object();

    /**
     * The entry point of the {@link Task}. Sub classes should implement this method
     * to define the logic that will be executed when the task is started.
     */
    protected abstract void run();

    /**
     * Runs on the executing thread while it holds STATE_LOCK. It reports paused, blocks once if a
     * pause is still requested, then reports resumed. dispatchPaused may already apply a newer
     * request through processRequestedState, which can skip the wait. This is a single wait, not a
     * loop, so any notifyAll on STATE_LOCK wakes it, including the one sent by stop.
     */
    private void pauseThread() throws InterruptedException {
        synchronized (STATE_LOCK) {
            dispatchPaused();
            if (requestedState == State.PAUSED) {
                STATE_LOCK.wait();
            }
            dispatchResumed();
        }
    }

    /**
     * Pauses the current thread if needed.
     */
    protected void tryPause() {
        // Only the executing thread should call this, at points where pausing is acceptable. It
        // does nothing unless pause() has moved the state to PAUSING.
        if (state == State.PAUSING) {
            try {
                pauseThread();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag so run can still notice it.
                Thread.currentThread().interrupt();
                dispatchResumed();
            }
        }
    }

    /**
     * Returns whether or not the current thread should stop. This method should be
     * invoked by the thread that is executing in order to check if the
     * thread should be stopped or not.
     *
     * @return true if a stop was requested
     */
    protected boolean shouldStop() {
        return requestedState == State.STOPPED;
    }

    /**
     * Starts the {@link Task} on the current thread.
     *
     * @throws RuntimeException If the task has already been started
     */
    public void start() {

        synchronized (STATE_LOCK) {
            // STARTING is accepted because startOnNewThread sets it before the new thread calls
            // start.
            if (state == State.NOT_STARTED || state == State.STARTING) {
                dispatchStarted();
            } else {
                throw new RuntimeException("Cannot start a task that was already started! " + this + " State: " + state);
            }
        }
        try {
            run();
        } finally {
            // Stopped is dispatched whenever run ends, after a stop request, normal completion or
            // an exception.
            dispatchStopped();
        }
    }

    /**
     * Starts the {@link Task} on a new thread.
     */
    public Thread startOnNewThread() {

        Thread thread = new Thread(this::start);
        // Set before the thread starts, so start() sees STARTING and callers never read
        // NOT_STARTED once this returns.
        dispatchStarting();

        thread.start();

        return thread;
    }

    /**
     * Starts the {@link Task} on a new thread and waits until the task is started.
     */
    public Thread startOnNewThreadAndWait() {
        final Object LOCK = new Object();
        addTaskListener(new TaskAdapter() {
            @Override
            public void onTaskStarted() {
                synchronized (LOCK) {
                    LOCK.notify();
                }
                removeTaskListener(this);
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
        thread.start();
        synchronized (LOCK) {
            try {

                // dispatchStarted sets the state before listeners are told. If the notify fired
                // before this block took LOCK, the state is already past NOT_STARTED and the wait
                // is skipped.
                if (getState() == State.NOT_STARTED) {
                    LOCK.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        return thread;
    }

    /**
     * Requests the {@link Task} to pause. If the task is running it moves to
     * {@link State#PAUSING}; the executing thread then pauses when it calls
     * {@link #tryPause()}, waiting on the {@link #STATE_LOCK}.
     *
     * @see #STATE_LOCK
     * @see #pauseAndWait()
     * @see #resume()
     */
    public void pause() {

        synchronized (STATE_LOCK) {
            // The request is kept even when the task is not running. processRequestedState applies
            // it after the current transition ends.
            requestedState = State.PAUSED;
            if (state == State.RUNNING) {
                dispatchPausing();
            }
        }
    }

    /**
     * Pauses the {@link Task} and waits until the task is paused.
     *
     * @throws InterruptedException if interrupted while waiting
     */
    public void pauseAndWait() throws InterruptedException {

        synchronized (STATE_LOCK) {
            if (state != State.STOPPED && state != State.PAUSED) {

                // Registered before pause() so a paused or stopped event cannot be missed. The
                // notify needs STATE_LOCK, which this thread releases while waiting. The listener
                // removes itself after firing.
                addTaskListener(new TaskAdapter() {

                    @Override
                    public void onTaskPaused() {
                        synchronized (STATE_LOCK) {
                            STATE_LOCK.notify();
                        }
                        removeTaskListener(this);
                    }

                    @Override
                    public void onTaskStopped() {
                        synchronized (STATE_LOCK) {
                            STATE_LOCK.notify();
                        }
                        removeTaskListener(this);
                    }
                });
                pause();
                // A loop, because wakeups also come from other transitions' notifyAll and from
                // spurious wakeups.
                while (state != State.PAUSED && state != State.STOPPED) {
                    STATE_LOCK.wait();
                }
            }
        }
    }

    /**
     * Requests the {@link Task} to resume. If the task is paused it moves to
     * {@link State#RESUMING} and the threads waiting on the {@link #STATE_LOCK} are notified.
     *
     * @see #STATE_LOCK
     * @see #resumeAndWait()
     * @see #pause()
     */
    public void resume() {

        synchronized (STATE_LOCK) {
            requestedState = State.RUNNING;
            if (state == State.PAUSED) {
                dispatchResuming();
            }
        }
    }

    /**
     * Resumes the {@link Task} and waits until the task is resumed.
     *
     * @throws InterruptedException if interrupted while waiting
     */
    public void resumeAndWait() throws InterruptedException {

        synchronized (STATE_LOCK) {

            // There is no state check first. If the task is already running or stopped, the loop
            // below ends at once.
            addTaskListener(new TaskAdapter() {
                @Override
                public void onTaskResumed() {
                    synchronized (STATE_LOCK) {
                        STATE_LOCK.notify();
                    }
                    removeTaskListener(this);
                }

                @Override
                public void onTaskStopped() {
                    synchronized (STATE_LOCK) {
                        STATE_LOCK.notify();
                    }
                    removeTaskListener(this);
                }
            });
            resume();
            while (state != State.RUNNING && state != State.STOPPED) {
                STATE_LOCK.wait();
            }
        }
    }

    /**
     * Requests the {@link Task} to stop. The executing thread should call
     * {@link #shouldStop()} inside its execution flow in order to know if the task should stop.
     *
     * @see #stopAndWait()
     */
    public void stop() {

        synchronized (STATE_LOCK) {
            requestedState = State.STOPPED;
            // A task that is not yet started, or is already stopping, is not moved to STOPPING. The
            // request is still recorded for shouldStop, and dispatchStarted applies it.
            if (state != State.NOT_STARTED && state != State.STARTING && state != State.STOPPING && state != State.STOPPED) {
                // Wakes a thread blocked in pauseThread so it can continue and see shouldStop.
                STATE_LOCK.notifyAll();
                dispatchStopping();
            }
        }
    }

    /**
     * Stops the {@link Task} and waits for the task to be stopped.
     *
     * @throws InterruptedException if interrupted while waiting
     */
    public void stopAndWait() throws InterruptedException {

        synchronized (STATE_LOCK) {
            if (state != State.STOPPED) {

                addTaskListener(new TaskAdapter() {

                    @Override
                    public void onTaskStopped() {
                        synchronized (STATE_LOCK) {
                            STATE_LOCK.notify();
                        }
                        removeTaskListener(this);
                    }
                });
                stop();
                while (state != State.STOPPED) {
                    STATE_LOCK.wait();
                }
            }
        }
    }

    /**
     * If the state is different than the requested state, calls
     * {@link #resume()}, {@link #pause()} or {@link #stop()} according to
     * the {@link #requestedState}
     */
    private final void processRequestedState() {

        // Called after each settled transition (started, paused, resumed), so a request made
        // during a transitional state takes effect afterwards. Example: pause() during STARTING
        // records PAUSED, and dispatchStarted then moves the task to PAUSING.
        synchronized (STATE_LOCK) {

            // NOT_STARTED has no case and leaves the state unchanged.
            if (state != requestedState) {

                switch (requestedState) {

                    case RUNNING:
                        resume();
                        break;
                    case PAUSED:
                        pause();
                        break;
                    case STOPPED:
                        stop();
                        break;
                }
            }
        }
    }

    private void dispatchStarting() {

        synchronized (STATE_LOCK) {

            state = State.STARTING;
            STATE_LOCK.notifyAll();
        }
    }

    private void dispatchStarted() {

        synchronized (STATE_LOCK) {
            startTime = System.currentTimeMillis();
            state = State.RUNNING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskStarted();
        processRequestedState();
    }

    /**
     * To be called when the task is about to be paused.
     */
    protected void dispatchPausing() {

        synchronized (STATE_LOCK) {
            state = State.PAUSING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskPausing();
    }

    /**
     * To be called when the task is paused.
     */
    protected void dispatchPaused() {

        synchronized (STATE_LOCK) {
            lastPauseTime = System.currentTimeMillis();
            state = State.PAUSED;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskPaused();
        processRequestedState();
    }

    /**
     * To be called when the task is about to be resumed.
     */
    protected void dispatchResuming() {

        synchronized (STATE_LOCK) {
            state = State.RESUMING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskResuming();
    }

    /**
     * To be called when the task is resumed.
     */
    protected void dispatchResumed() {

        synchronized (STATE_LOCK) {
            // Example: paused at 10000 and resumed at 12500 adds 2500 ms.
            totalPauseTime += System.currentTimeMillis() - lastPauseTime;
            state = State.RUNNING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskResumed();
        processRequestedState();
    }

    /**
     * To be called when the task is about to be stopped.
     */
    protected void dispatchStopping() {

        synchronized (STATE_LOCK) {
            state = State.STOPPING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskStopping();
    }

    private void dispatchStopped() {

        synchronized (STATE_LOCK) {
            endTime = System.currentTimeMillis();
            // Progress becomes 1 on every stop, including an early one.
            setProgress(1.0f);
            state = State.STOPPED;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskStopped();
    }

    /**
     * Adds a {@link TaskListener} to the {@link TaskListener} collection.
     *
     * @param taskListener the {@link TaskListener} to add
     */
    public void addTaskListener(TaskListener taskListener) {
        // Duplicates are ignored, so adding the same listener twice still gives one callback per
        // event.
        if (!taskListeners.contains(taskListener)) {
            taskListeners.add(taskListener);
        }
    }

    /**
     * Removes a {@link TaskListener} from the list of {@link TaskListener}'s.
     *
     * @param taskListener the {@link TaskListener} to remove
     * @return true if the {@link TaskListener} was present and removed
     */
    public boolean removeTaskListener(TaskListener taskListener) {
        return taskListeners.remove(taskListener);
    }

    /**
     * Gets the elapsed time since the {@link Task} was started by calling
     * {@link Task#start()}. The time returned takes into account execution
     * pauses.
     *
     * @return The elapsed time in milliseconds.
     */
    public final long getElapsedTime() {
        switch (state) {
            case PAUSED:
            case RESUMING:
                // The current pause is not yet part of totalPauseTime, so it is subtracted here.
                // Example: started at 0, paused at 8000 with 1000 ms of earlier pauses, read at
                // 10000: 10000 - 0 - 2000 - 1000 = 7000.
                return System.currentTimeMillis() - startTime - (System.currentTimeMillis() - lastPauseTime) - totalPauseTime;
            case STOPPED:
                return endTime - startTime - totalPauseTime;
            case NOT_STARTED:
                return 0;
            default:
                return System.currentTimeMillis() - startTime - totalPauseTime;
        }
    }

    /**
     * Sets the task progress status (between 0 and 1).
     *
     * @param progress a value between 0 and 1 representing the task's progress
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * @return The current task progress.
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Gets the current {@link Task} {@link State}.
     *
     * @return The current {@link State}.
     */
    public State getState() {
        synchronized (STATE_LOCK) {
            return state;
        }
    }

    protected long getTotalPauseTime() {
        return totalPauseTime;
    }

    /**
     * Returns the estimated time remaining, by calculating the rate of change of the
     * execution progress, according to the current progress and the current elapsed time.
     * <p>
     * If the completion progress is zero, -1 is returned, meaning the amount of time
     * cannot be estimated.
     *
     * @return a <code>long</code> representing the amount of time remaining to finish
     * the task in milliseconds
     */
    public long getEstimatedTimeRemaining() {

        if (state == State.STOPPED) {
            return 0;
        } else if (progress == 0) {
            return -1;
        }
        // The time left is elapsed time scaled by the fraction of work still to do. Example: 30000
        // ms at 0.25 progress gives 30000 / 0.25 * 0.75 = 90000.
        return (long) (getElapsedTime() / (double) progress * (1 - progress));
    }

    /**
     * Sends {@link TaskListener#onTaskStarted()} to all {@link TaskListener}'s.
     */
    private void sendOnTaskStarted() {
        synchronized (LISTENER_LOCK) {
            // CopyOnWriteArrayList iterates over a snapshot. The waiting helpers that remove
            // themselves during this loop therefore do not disturb it, and they still receive this
            // event.
            for (TaskListener taskListener : taskListeners) {
                taskListener.onTaskStarted();
            }
        }
    }

    /**
     * Sends {@link TaskListener#onTaskPausing()} to all {@link TaskListener}'s.
     */
    private void sendOnTaskPausing() {
        synchronized (LISTENER_LOCK) {
            for (TaskListener taskListener : taskListeners) {
                taskListener.onTaskPausing();
            }
        }
    }

    /**
     * Sends {@link TaskListener#onTaskPaused()} to all {@link TaskListener}'s.
     */
    private void sendOnTaskPaused() {
        synchronized (LISTENER_LOCK) {
            for (TaskListener taskListener : taskListeners) {
                taskListener.onTaskPaused();
            }
        }
    }

    /**
     * Sends {@link TaskListener#onTaskResuming()} to all {@link TaskListener}'s.
     */
    private void sendOnTaskResuming() {
        synchronized (LISTENER_LOCK) {
            for (TaskListener taskListener : taskListeners) {
                taskListener.onTaskResuming();
            }
        }
    }

    /**
     * Sends {@link TaskListener#onTaskResumed()} to all {@link TaskListener}'s.
     */
    private void sendOnTaskResumed() {
        synchronized (LISTENER_LOCK) {
            for (TaskListener taskListener : taskListeners) {
                taskListener.onTaskResumed();
            }
        }
    }

    /**
     * Sends {@link TaskListener#onTaskStopping()} to all {@link TaskListener}'s.
     */
    private void sendOnTaskStopping() {
        synchronized (LISTENER_LOCK) {
            for (TaskListener taskListener : taskListeners) {
                taskListener.onTaskStopping();
            }
        }
    }

    /**
     * Sends {@link TaskListener#onTaskStopped()} to all {@link TaskListener}'s.
     */
    private void sendOnTaskStopped() {
        synchronized (LISTENER_LOCK) {
            for (TaskListener taskListener : taskListeners) {
                taskListener.onTaskStopped();
            }
        }
    }

    public UUID getId() {
        return id;
    }

    public List<TaskListener> getTaskListeners() {
        // Returns the live list, so changes made through it affect dispatch.
        return taskListeners;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
