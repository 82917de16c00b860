/*
 * Tests the Task life cycle through the two example tasks. It checks the events and states seen
 * when a task starts on the current or a new thread, pauses, resumes, stops, is interrupted or
 * fails. It also checks how a multithreaded task passes states to its sub tasks, reports progress
 * and remaining time, and collects primes. Most tests start a task on a new thread, then drive it
 * from the test thread with the blocking AndWait calls and check the state after each one.
 */
package examples;

import org.junit.jupiter.api.Test;
import talrivia.Task;
import talrivia.TaskAdapter;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskTest {

    /**
     * Records the events a {@link Task} sends, by name.
     */
    private static List<String> recordEvents(Task task) {
        // Callbacks arrive on whichever thread makes the change, often not the test thread, so the
        // list must allow adds and reads from different threads.
        List<String> events = new CopyOnWriteArrayList<>();
        task.addTaskListener(new TaskAdapter() {
            @Override
            public void onTaskStarted() {
                events.add("started");
            }

            @Override
            public void onTaskPausing() {
                events.add("pausing");
            }

            @Override
            public void onTaskPaused() {
                events.add("paused");
            }

            @Override
            public void onTaskStopped() {
                events.add("stopped");
            }
        });
        return events;
    }

    @Test
    void runsOnCurrentThread() {
        // A limit of 0 ms makes the run loop end at once, and the test expects start to run on the
        // calling thread, so every event is recorded before start returns.
        SingleTestTask task = new SingleTestTask(0);
        List<String> events = recordEvents(task);

        task.start();

        assertEquals(List.of("started", "stopped"), events);
        assertEquals(Task.State.STOPPED, task.getState());
        assertEquals(1f, task.getProgress());
    }

    @Test
    void pausesResumesAndStopsOnNewThread() throws InterruptedException {
        // A two minute limit keeps the task running for the whole test, so it ends only through
        // stopAndWait.
        SingleTestTask task = new SingleTestTask(120000);
        List<String> events = recordEvents(task);
        task.startOnNewThreadAndWait();

        task.pauseAndWait();
        assertEquals(Task.State.PAUSED, task.getState());
        assertEquals(List.of("started", "pausing", "paused"), events);
        // While paused the elapsed time is expected not to grow, so 200 ms later it must be no
        // larger than this reading.
        long elapsed = task.getElapsedTime();
        Thread.sleep(200);
        assertTrue(task.getElapsedTime() <= elapsed);

        task.resumeAndWait();
        assertEquals(Task.State.RUNNING, task.getState());
        task.stopAndWait();
        assertEquals(Task.State.STOPPED, task.getState());
    }

    @Test
    void stopsWhenStoppedWhileStartingOrWhenRunThrows() {
        SingleTestTask starting = new SingleTestTask(0);
        // Stopping right after startOnNewThread may reach the task while it is still starting, and
        // the timeout fails the test instead of letting it hang.
        starting.startOnNewThread();
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> starting.stopAndWait());
        assertEquals(Task.State.STOPPED, starting.getState());

        Task failing = new Task() {
            @Override
            protected void run() {
                throw new IllegalStateException();
            }
        };
        // An exception thrown by run is expected to reach the caller of start and still leave the
        // task STOPPED.
        assertThrows(IllegalStateException.class, failing::start);
        assertEquals(Task.State.STOPPED, failing.getState());
    }

    @Test
    void resumesAfterInterruptWhilePaused() throws InterruptedException {
        SingleTestTask task = new SingleTestTask(120000);
        Thread thread = task.startOnNewThreadAndWait();
        task.pauseAndWait();

        // An interrupt on the paused thread is expected not to break a later resume, which must
        // return within the timeout and leave the task RUNNING.
        thread.interrupt();
        Thread.sleep(200);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> task.resumeAndWait());
        assertEquals(Task.State.RUNNING, task.getState());
        task.stopAndWait();
    }

    @Test
    void multithreadedTaskPassesStatesToSubTasks() throws InterruptedException {
        TestTask task = new TestTask(2);
        // Before run has added any sub task.
        assertEquals(0f, task.getProgress());
        task.startOnNewThread();
        // The delay gives run time to add and start its sub tasks before the pause.
        Thread.sleep(500);

        task.pauseAndWait();
        assertEquals(Task.State.PAUSED, task.getState());
        task.resumeAndWait();
        assertEquals(Task.State.RUNNING, task.getState());
        task.stopAndWait();
        assertEquals(Task.State.STOPPED, task.getState());
        assertEquals(1f, task.getProgress());
    }

    @Test
    void multithreadedTaskEstimatesRemainingTimeFromSubTasks() throws InterruptedException {
        // One thread over ten million numbers keeps the search unfinished after 300 ms, so the
        // paused task is expected to report a positive estimate.
        FindPrimesTask task = new FindPrimesTask(0, 10000000, 1, FindPrimesTask.SearchMethod.BRUTE_FORCE);
        task.startOnNewThread();
        Thread.sleep(300);
        task.pauseAndWait();

        assertTrue(task.getEstimatedTimeRemaining() > 0);
        task.stopAndWait();
    }

    @Test
    void findsPrimesInOrder() {
        List<Integer> expected = List.of(2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59,
                61, 67, 71, 73, 79, 83, 89, 97);
        // Running with 1 and with 3 sub tasks checks that splitting the range and joining the
        // parts in order gives the same list.
        for (int threadCount : new int[]{1, 3}) {
            FindPrimesTask task = new FindPrimesTask(0, 100, threadCount, FindPrimesTask.SearchMethod.BRUTE_FORCE);
            task.start();
            assertEquals(expected, task.getPrimes());
        }
    }
}
