/*
 * Runs threadCount subtasks under a MultithreadedTask. Each subtask gets a listener that prints
 * its lifecycle events, is registered with addTask, and then all of them are launched together by
 * executeTasks. Each TaskA repeatedly sleeps for a random time, then checks for pause and stop,
 * until its elapsed time reaches maxTime.
 */
package examples;

import talrivia.MultithreadedTask;
import talrivia.TaskAdapter;

import java.util.Random;

public class TestTask extends MultithreadedTask {

    /**
     * This is the number of TaskA subtasks built in run. With zero, executeTasks is called with
     * none added.
     */
    private final int threadCount;

    //-----CONSTRUCTORS-----//

    public TestTask(int threadCount) {
        this.threadCount = threadCount;
    }

    @Override
    protected void run() {

        for (int i = 0; i < threadCount; i++) {

            final SubTask task = new TaskA(120000);

            // Each listener captures its own final task, so the printed events name the right
            // subtask.
            task.addTaskListener(new TaskAdapter() {
                @Override
                public void onTaskStarted() {
                    System.out.println("Task started: " + task);
                }

                @Override
                public void onTaskPaused() {
                    System.out.println("Task paused:  " + task);
                }

                @Override
                public void onTaskResumed() {
                    System.out.println("Task resumed: " + task);
                }

                @Override
                public void onTaskStopped() {
                    System.out.println("Task stopped: " + task);
                }
            });

            addTask(task);
        }

        // This is called only after every subtask has been added.
        executeTasks();
    }

    //-----INNER CLASSES-----//

    private class TaskA extends SubTask {

        public final long maxTime;

        public TaskA(long maxTime) {
            this.maxTime = maxTime;
        }

        @Override
        protected void run() {
            Random random = new Random();

            // Elapsed time is checked only after a full sleep and the pause check. A subtask can
            // therefore overrun maxTime by up to one sleep.
            while (getElapsedTime() < maxTime) {
                try {
                    // nextInt(3000) gives a sleep of 0 to 2999 ms.
                    Thread.sleep(random.nextInt(3000));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Pause and stop requests are looked at only here, once per pass, so they wait for
                // the current sleep to finish.
                tryPause();
                if (shouldStop())
                    break;
            }
        }
    }
}
