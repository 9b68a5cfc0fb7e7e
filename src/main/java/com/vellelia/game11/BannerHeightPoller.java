package com.vellelia.game11;

/**
 * Polls every 500 ms while a banner is shown and its height is still 0, then scales the measured
 * size by App's factors. Stops once bannerShown is false.
 */
class BannerHeightPoller extends Thread {
    final AdManager adManager;

    BannerHeightPoller(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void run() {
        // Polls until this thread has scaled a height, which the UI runnable may set at any time.
        boolean scaled = false;
        while (App.bannerShown && !scaled) {
            try {
                Thread.sleep(500);
                adManager.launcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (App.bannerShown) {
                            if (adManager.banner0 != null && App.bannerHeight == 0) {
                                App.bannerHeight = adManager.banner0.getMeasuredHeight();
                                App.bannerWidth = adManager.banner0.getMeasuredWidth();
                            }
                            if (adManager.banner1 != null && App.bannerHeight == 0) {
                                App.bannerHeight = adManager.banner1.getMeasuredHeight();
                                App.bannerWidth = adManager.banner1.getMeasuredWidth();
                            }
                        }
                    }
                });
                // The UI runnable runs asynchronously, so a height set there is usually scaled on
                // a later pass. A height of 150 with screenToDesignY 0.5 becomes 75.
                if (App.bannerHeight != 0) {
                    // convert the measured size with the app's scale factors
                    float height = App.bannerHeight;
                    float  width = App.bannerWidth;
                    App.bannerHeight = (int) (height * App.screenToDesignY);
                    App.bannerWidth =  (int) (width * App.screenToDesignX);
                    scaled = true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
