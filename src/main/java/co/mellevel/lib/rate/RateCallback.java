package co.mellevel.lib.rate;

/**
 * What the rate dialog reports to its host. Every method does nothing unless overridden.
 */
public abstract class RateCallback {

    /** The close button of the rating panel was tapped. */
    public void onCloseRate() {
    }

    /** The user chose to send feedback instead of rating in the store. */
    public void onFeedback() {
    }

    /** The template 1 rate button was tapped. */
    public void onRateClick() {
    }

    /** The template 1 cancel button was tapped. */
    public void onCancel() {
    }

    /** A star was tapped; count is 1 to 5. */
    public void onStarClick(int count) {
    }

    /** The dialog was closed, on any path. */
    public void onDismiss() {
    }
}
