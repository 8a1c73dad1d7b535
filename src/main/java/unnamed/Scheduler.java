/*
 * The caller's timer for the transfer's link check: schedule calls target.onTimeout(handle) once
 * delay ms have passed, and cancel drops a timer not yet fired.
 */
package unnamed;

public interface Scheduler {
    int schedule(Channel target, long delay);

    void cancel(int handle);
}
