/*
 * Creates and controls one adaptive MAX banner laid over the activity's content. The constructor
 * computes the banner height and builds the view hidden. Then, on the UI thread, it attaches the
 * view and asks Amazon for a bid. Whichever way the bid ends, the result is handed to the view as
 * a local extra and the MAX load starts. A loaded banner becomes visible only when MaxManager's
 * bannerHidden flag is false, and show, hide and destroy all switch to the UI thread before
 * touching the view.
 */
package barcelona.blackout.max;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

public class Banner implements MaxAdViewAdListener {
    boolean bannerAtTop;
    private MaxAdView adView;
    /**
     * Screen width in dp is the pixel width divided by the density; for example, 1080 px at
     * density 3.0 gives 360.
     */
    float GetDpWidth() {
        DisplayMetrics outMetrics = MaxManager.instance.unityActivity.getResources().getDisplayMetrics();

        float dpWidth = outMetrics.widthPixels / outMetrics.density;

        return dpWidth;
    }

    private class Insets {
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
    }

    /**
     * Reads the display cutout's safe insets. It returns all zeros below Android P, or when the
     * window, its insets or the cutout are absent.
     */
    private Insets getSafeInsets() {
        Insets r = new Insets();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return r;

        Window w = MaxManager.instance.unityActivity.getWindow();
        if (w == null)
            return r;

        WindowInsets insets = w.getDecorView().getRootWindowInsets();
        if (insets == null)
            return r;

        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout == null)
            return r;

        r.top = cutout.getSafeInsetTop();
        r.left = cutout.getSafeInsetLeft();
        r.bottom = cutout.getSafeInsetBottom();
        r.right = cutout.getSafeInsetRight();

        return r;
    }

    private FrameLayout.LayoutParams getLayoutParams(int width, int height) {

        Insets insets = getSafeInsets();
        // The bottom inset is both added to the height and set as the bottom margin; a 150 px
        // banner with a 40 px bottom inset gets height 190 and a 40 px bottom margin.
        height += insets.bottom;

        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(width, height);

        if (bannerAtTop)
            adParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        else
            adParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        adParams.bottomMargin = insets.bottom;
        adParams.rightMargin = insets.right;
        adParams.leftMargin = insets.left;
        adParams.topMargin = insets.top;

        return adParams;
    }

    public Banner(String id, boolean bannerAtTop, String amazonBannerId) {
        GetDpWidth();

        this.bannerAtTop = bannerAtTop;

        MaxAdFormat format = MaxAdFormat.BANNER;
        // Adaptive banner height in dp for this activity, converted to pixels for the layout
        // params.
        int bannerHeightDp = format.getAdaptiveSize(MaxManager.instance.unityActivity).getHeight();
        int heightPixels = AppLovinSdkUtils.dpToPx(MaxManager.instance.unityActivity, bannerHeightDp);

        adView = new MaxAdView(id, MaxManager.instance.unityActivity);
        adView.setListener(this);

        adView.setRevenueListener(MaxManager.instance.revenueListener);

        // Starts hidden; onAdLoaded decides whether it becomes visible.
        adView.setVisibility(View.GONE);

        if (bannerAtTop)
            adView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        else
            adView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // Asks MAX for an adaptive size, matching the adaptive height used for the layout.
        adView.setExtraParameter("adaptive_banner", "true");

        // The banner spans the full width minus the side margins.
        FrameLayout.LayoutParams adParams = getLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPixels);

        MaxManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // addContentView places the banner over the existing content, positioned by the
                // gravity and margins from getLayoutParams.
                MaxManager.instance.unityActivity.addContentView(adView, adParams);


                AppLovinSdkUtils.Size standardAdSize = MaxAdFormat.BANNER.getSize();
                // The Amazon bid uses MAX's standard banner size, not the adaptive height computed
                // above.
                DTBAdSize dtbAdSize = new DTBAdSize(standardAdSize.getWidth(), standardAdSize.getHeight(), amazonBannerId);
                DTBAdRequest loader = new DTBAdRequest();
                loader.setSizes(dtbAdSize);
                loader.loadAd(new DTBAdCallback()
                {
                    @Override
                    public void onFailure(AdError adError)
                    {
                        // The error is attached and the load still goes ahead, so a failed bid
                        // does not stop the banner from loading.
                        adView.setLocalExtraParameter("amazon_ad_error", adError);
                        adView.loadAd();
                    }
                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse)
                    {
                        adView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        adView.loadAd();
                    }
                });
            }
        });
    }

    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        // Honours a HideBanner call made before the ad arrived; if the banner is hidden here,
        // MaxManager.ShowBanner calls show() itself later.
        if (!MaxManager.instance.bannerHidden) {
            show();
        }
    }

    public void show() {
        MaxManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView.setVisibility(View.VISIBLE);
                // Visibility and auto-refresh are switched together, so a hidden banner stops
                // refreshing.
                adView.startAutoRefresh();
            }
        });
    }

    public void hide() {
        MaxManager.instance.unityActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                adView.setVisibility(View.GONE);
                adView.stopAutoRefresh();
            }
        });
    }

    public void destroy() {
        MaxManager.instance.unityActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                adView.destroy();
                adView = null;
            }
        });
    }

    @Override
    public void onAdClicked(final MaxAd ad) { }

    @Override
    public void onAdCollapsed(final MaxAd ad) {}

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {}

    @Override
    public void onAdDisplayed(final MaxAd ad) { }

    @Override
    public void onAdExpanded(final MaxAd ad) {}

    @Override
    public void onAdHidden(final MaxAd ad) {}

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) { }
}
