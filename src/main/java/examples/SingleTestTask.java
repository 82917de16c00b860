package examples;

import talrivia.Task;

import java.util.Random;

/**
 * A plain {@link Task} that sleeps in random steps until its elapsed time reaches the given
 * limit, pausing and stopping between sleeps.
 */
public class SingleTestTask extends Task {

    public final long maxTime;

    //-----CONSTRUCTORS-----//

    public SingleTestTask(long maxTime) {
        this.maxTime = maxTime;
    }

    @Override
    protected void run() {
        Random random = new Random();

        while (getElapsedTime() < maxTime) {
            try {
                // Each sleep lasts 0 to 2999 ms.
                Thread.sleep(random.nextInt(3000));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            tryPause();
            if (shouldStop())
                break;
        }
    }
}
