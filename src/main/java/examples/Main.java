/*
 * Picks one of three demos from the first command-line argument: "single", "performance", or the
 * multi-task demo for anything else. The single and multi demos attach a listener that prints each
 * lifecycle event with the task's current string form, then start the task on a new thread. The
 * main thread then drives the task through two pause and resume rounds, waits 20 seconds, and
 * stops it. The performance demo times FindPrimesTask five times over 0 to 10,000,000, then times
 * an inline trial-division count over the same range five times.
 */
package examples;

import talrivia.TaskAdapter;

public class Main {
    static int total = 0;

    /**
     * Only args[0] is checked, and equals is case-sensitive, so no arguments, "Performance" or any
     * other word all run testMulti.
     */
    public static void main(String[] args) {
        if (args.length > 0 && args[0].equals("single")) {
            testSingle();
        } else if (args.length > 0 && args[0].equals("performance")) {
            performanceTest();
        } else {
		testMulti();
        }
    }

    private static void testSingle() {
        System.out.println("Starting Multithreaded Test...");
        final SingleTestTask task = new SingleTestTask(120000);

        // The anonymous listener captures the final local task, so every callback prints the
        // task's state at the moment of that event.
        task.addTaskListener(new TaskAdapter() {
            @Override
            public void onTaskStarted() {
                System.out.println("MASTER started: " + task);
            }

            @Override
            public void onTaskPausing() {
                System.out.println("MASTER pausing: " + task);
            }

            @Override
            public void onTaskPaused() {
                System.out.println("MASTER paused:  " + task);
            }

            @Override
            public void onTaskResuming() {
                System.out.println("MASTER resuming: " + task);
            }

            @Override
            public void onTaskResumed() {
                super.onTaskResumed();
                System.out.println("MASTER resumed: " + task);
            }


            @Override
            public void onTaskStopping() {
                System.out.println("MASTER stopping: " + task);
            }

            @Override
            public void onTaskStopped() {
                System.out.println("MASTER stopped : " + task);
            }
        });

        // From here the main thread only sleeps and sends control calls, while the task runs on
        // the thread started here.
        task.startOnNewThread();

        try {
            System.out.println("\n----- BEGIN TEST: Pause");
            // The first 1000 ms lets the task get going before the first pause. The later 2 ms
            // gaps send pause and resume in quick succession.
            Thread.sleep(1000);

            task.pauseAndWait();
            System.out.println("\n----- BEGIN TEST: Resume");
            Thread.sleep(2);

            task.resumeAndWait();
            System.out.println("\n----- BEGIN TEST: Pause");
            Thread.sleep(2);

            task.pauseAndWait();
            System.out.println("\n----- BEGIN TEST: Resume");
            Thread.sleep(2);

            task.resumeAndWait();
            System.out.println("\n----- WAITING FOR TIMEOUT...");
            // After 20,000 ms the task is stopped from outside, whatever state it has reached by
            // then.
            Thread.sleep(20000);

            System.out.println("\n----- STOPPING");
            task.stop();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        System.out.println("\nFinished single Test.");
    }

    private static void testMulti() {
        System.out.println("Starting Multithreaded Test...");

        final TestTask task = new TestTask(4);

        task.addTaskListener(new TaskAdapter() {
            @Override
            public void onTaskStarted() {
                System.out.println("MASTER started: " + task);
            }

            @Override
            public void onTaskPausing() {
                System.out.println("MASTER pausing: " + task);
            }

            @Override
            public void onTaskPaused() {
                System.out.println("MASTER paused:  " + task);
            }

            @Override
            public void onTaskResuming() {
                System.out.println("MASTER resuming: " + task);
            }

            @Override
            public void onTaskResumed() {
                super.onTaskResumed();
                System.out.println("MASTER resumed: " + task);
            }


            @Override
            public void onTaskStopping() {
                System.out.println("MASTER stopping: " + task);
            }

            @Override
            public void onTaskStopped() {
                System.out.println("MASTER stopped : " + task);
            }
        });

        task.startOnNewThread();

        try {
            System.out.println("\n----- BEGIN TEST: Pause");
            Thread.sleep(1000);

            // Unlike testSingle, this uses pause() and resume() rather than the AndWait variants.
            task.pause();
            System.out.println("\n----- BEGIN TEST: Resume");
            Thread.sleep(2);
            task.resume();

            System.out.println("\n----- BEGIN TEST: Pause");
            Thread.sleep(2);

            task.pause();
            System.out.println("\n----- BEGIN TEST: Resume");
            Thread.sleep(2);

            task.resume();
            System.out.println("\n----- WAITING FOR TIMEOUT...");
            Thread.sleep(20000);

            System.out.println("\n----- STOPPING");
            task.stop();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        System.out.println("Finished multithreaded Test.");
    }

    private static void performanceTest() {
        System.out.println("Starting Performance Test");

        for (int i = 0; i < 5; i++) {
            // Each round builds a fresh task with the brute-force search method, so no result
            // carries over between the five rounds.
            FindPrimesTask task = new FindPrimesTask(0, 10000000, 1, FindPrimesTask.SearchMethod.BRUTE_FORCE);

            System.out.println("Starting test " + i + "...");
            task.start();
            // The primes are read straight after start() on the same thread. The elapsed time is
            // printed as seconds by dividing it by 1000.
            System.out.println("Found " + task.getPrimes().size() + " in " + task.getElapsedTime() / 1000f + " seconds.");
        }

        for (int i = 0; i < 5; i++) {
            System.out.println("Starting test " + i + "...");
            // This second loop repeats the count without the task framework, measured in
            // wall-clock milliseconds, so its timings can be set beside those above.
            long start = System.currentTimeMillis();

            int count = 0;
            // The upper bound is exclusive, so 10,000,000 itself is never tested.
            for (int a = 0; a < 10000000; a++) {

                // Even numbers other than 2, and 0 and 1, are not prime.
                boolean prime = a == 2 || a > 2 && a % 2 != 0;

                // Trial divisors are odd numbers from 3 up to max. For a = 49, max is 7, so 3, 5
                // and 7 are tried.
                int max = (int) Math.sqrt(a);
                for (int b = 3; b <= max; b += 2) {
                    if (a % b == 0) {
                        prime = false;
                        break;
                    }
                }

                if (prime)
                    count++;
            }

            long end = System.currentTimeMillis();
            // The millisecond difference is divided by 1000f to give seconds, so 2345 ms prints as
            // 2.345.
            System.out.println("Counted " + count + " in " + ((end - start) / 1000f) + " seconds.");
        }

        System.out.println("Finished Performance Test.");
    }
}
