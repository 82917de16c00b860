package talrivia;

/**
 * Receives the state changes of a {@link Task}. Each callback is sent by the {@link Task} to all
 * of its listeners, on the thread that makes the change.
 *
 * @see Task#addTaskListener(TaskListener)
 * @see TaskAdapter
 */
public interface TaskListener {

    /**
     * Called once the {@link Task} has started running.
     */
    void onTaskStarted();

    /**
     * Called when a pause was requested and the {@link Task} is about to pause.
     */
    void onTaskPausing();

    /**
     * Called once the {@link Task} is paused.
     */
    void onTaskPaused();

    /**
     * Called when a resume was requested and the {@link Task} is about to resume.
     */
    void onTaskResuming();

    /**
     * Called once the {@link Task} is running again after a pause.
     */
    void onTaskResumed();

    /**
     * Called when a stop was requested and the {@link Task} is about to stop.
     */
    void onTaskStopping();

    /**
     * Called once the {@link Task} has stopped.
     */
    void onTaskStopped();
}
