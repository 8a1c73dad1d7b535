/*
 * What a transfer implements as its Scheduler's target: onTimeout receives the handle that
 * schedule returned.
 */
package unnamed;

public interface Channel {
    void onTimeout(int handle);
}
