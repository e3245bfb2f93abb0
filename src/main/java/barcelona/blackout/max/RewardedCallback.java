/*
 * Callback told whether a rewarded ad ended in success.
 */
package barcelona.blackout.max;

@FunctionalInterface
public interface RewardedCallback {
        void onComplete(boolean success);
}
