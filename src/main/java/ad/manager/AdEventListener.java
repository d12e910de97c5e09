/*
 * Receives ad display events forwarded by a provider, such as shown, dismissed, rewarded or
 * failed.
 */
package ad.manager;

public interface AdEventListener {
    void onLoaded(AdProvider provider);
    void onDismissed();
    void onRewarded();
    void onClosed();
    void onShown(AdProvider provider);
    void onFailed(AdProvider provider, String error);

    void onClicked(AdProvider provider);
}
