package app.coroutines;

import coroutine.Job;

import java.util.concurrent.CancellationException;

abstract class CancellationUtils {
     // Only looks up the key in the job; the result is not used.
     public static final void cancelImpl(Job job, CancellationException cause) {
          job.get(CoroutineKey.KEY);
     }

     public static void cancel(Job job, CancellationException cause, int mask, Object unused) {
          // Bit 0 set: use the default (null) cause.
          if ((mask & 1) != 0) {
               cause = null;
          }

          // Other mask bits and unused are ignored. This goes back through the two-argument helper
          // to cancelImpl.
          CancellationHelper.cancel(job, cause);
     }
}
