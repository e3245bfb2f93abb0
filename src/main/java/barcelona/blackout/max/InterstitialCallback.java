/*
 * Invoked when an interstitial request ends, whether shown, skipped or failed.
 */
package barcelona.blackout.max;

@FunctionalInterface
public interface InterstitialCallback {
    void onComplete();
}
