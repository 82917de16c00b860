package examples;

import talrivia.MultithreadedTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the primes in a range of numbers. The range is split into equal parts, each searched by
 * a sub task on its own thread.
 */
public class FindPrimesTask extends MultithreadedTask {

    /**
     * Enum defining how each number is tested.
     */
    public enum SearchMethod {
        /**
         * Trial division: a number n >= 2 is prime when no d with 2 <= d <= sqrt(n) divides it.
         */
        BRUTE_FORCE;

        boolean isPrime(int n) {
            if (n < 2) {
                return false;
            }
            int max = (int) Math.sqrt(n);
            for (int d = 2; d <= max; d++) {
                if (n % d == 0) {
                    return false;
                }
            }
            return true;
        }
    }

    private final int from;
    private final int to;
    private final int threadCount;
    private final SearchMethod method;
    private final List<Integer> primes = new ArrayList<>();

    //-----CONSTRUCTORS-----//

    /**
     * @param from        the first number to test
     * @param to          the end of the range, exclusive
     * @param threadCount the number of sub tasks the range is split into
     * @param method      how each number is tested
     */
    public FindPrimesTask(int from, int to, int threadCount, SearchMethod method) {
        this.from = from;
        this.to = to;
        this.threadCount = threadCount;
        this.method = method;
    }

    @Override
    protected void run() {

        List<SearchTask> searchTasks = new ArrayList<>();
        for (int i = 0; i < threadCount; i++) {
            // Example: 0 to 100 over 3 sub tasks gives 0-33, 33-66 and 66-100.
            SearchTask task = new SearchTask(from + (int) ((long) (to - from) * i / threadCount),
                    from + (int) ((long) (to - from) * (i + 1) / threadCount));
            searchTasks.add(task);
            addTask(task);
        }

        executeTasks();

        // The parts are in ascending order, so the primes are too.
        for (SearchTask task : searchTasks) {
            primes.addAll(task.primes);
        }
    }

    /**
     * @return The primes found, in ascending order.
     */
    public List<Integer> getPrimes() {
        return primes;
    }

    //-----INNER CLASSES-----//

    private class SearchTask extends SubTask {

        private final int start;
        private final int end;
        private final List<Integer> primes = new ArrayList<>();

        public SearchTask(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        protected void run() {
            for (int n = start; n < end; n++) {
                if (method.isPrime(n)) {
                    primes.add(n);
                }
                setProgress((n - start + 1) / (float) (end - start));

                tryPause();
                if (shouldStop())
                    break;
            }
        }
    }
}
