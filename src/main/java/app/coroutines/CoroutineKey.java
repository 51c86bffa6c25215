/*
 * Provides one shared element, KEY, which CancellationUtils passes to a job's get.
 */
package app.coroutines;

import coroutine.Job;

public interface CoroutineKey extends Job.JobKey {
     CoroutineKeyElement KEY = CoroutineKeyElement.INSTANCE;

     final class CoroutineKeyElement implements Job.CoroutineElement {
          static final CoroutineKeyElement INSTANCE = new CoroutineKeyElement();

          private CoroutineKeyElement() {
          }
     }
}
