/*
 * Public entry points that hand a job and a cancellation cause to CancellationUtils. In the
 * four-argument form, bit 0 of mask replaces the cause with null before the two-argument form
 * runs.
 */
package app.coroutines;

import coroutine.Job;

import java.util.concurrent.CancellationException;

public abstract class CancellationHelper {
     public static final void cancel(Job job, CancellationException cause) {
          CancellationUtils.cancelImpl(job, cause);
     }

     public static void cancel(Job job, CancellationException cause, int mask, Object unused) {
          CancellationUtils.cancel(job, cause, mask, unused);
     }
}
