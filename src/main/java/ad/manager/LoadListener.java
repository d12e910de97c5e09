/*
 * Receives a provider and whether its asynchronous ad load succeeded.
 */
package ad.manager;

public interface LoadListener {
    void onLoadFinished(AdProvider provider, boolean success);
}
