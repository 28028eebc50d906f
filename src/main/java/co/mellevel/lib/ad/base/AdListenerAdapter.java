package co.mellevel.lib.ad.base;

/**
 * What an ad tells the one who waits on it: loaded, failed, clicked, and its full-screen page
 * shown or hidden. Every method does nothing unless overridden.
 */
public class AdListenerAdapter {

    public void onAdLoaded() {
    }

    public void onAdFailed() {
    }

    public void onAdClicked() {
    }

    /**
     * The full-screen ads call show and hide when their page opens and closes.
     */
    public void show() {
    }

    public void hide() {
    }
}
