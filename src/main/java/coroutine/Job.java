package coroutine;

/**
 * A cancellable piece of work. Callers hand their own Job in; this app holds no implementation.
 */
public interface Job {
     /**
      * The element of this job stored under key, or null.
      */
     CoroutineElement get(CoroutineElement key);

     interface JobKey {
     }

     interface CoroutineElement {
     }
}
