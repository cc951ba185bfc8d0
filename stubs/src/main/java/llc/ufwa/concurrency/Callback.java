/* Stub: the callback type of the ad SDK's concurrency library. */
package llc.ufwa.concurrency;

public interface Callback<R, V> {
    R call(V value);
}
