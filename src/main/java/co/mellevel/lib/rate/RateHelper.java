package co.mellevel.lib.rate;

/**
 * Tells whether the hint is laid over the store page. A store visit reached by an explicit rate
 * click (marked here) gets no hint; one reached by a high star rating does.
 */
public class RateHelper {
    /**
     * Process-wide and reset by every read, so one rate click suppresses only the next hint.
     */
    private static boolean rateClicked = false;

    /** Marks the store visit about to start as reached by a rate click. */
    public static void markRateClicked() {
        rateClicked = true;
    }

    /** Whether the store visit just started wants the hint; clears the mark for the next one. */
    public static boolean shouldShowHint() {
        // Reading clears the mark.
        boolean show = !rateClicked;
        rateClicked = false;
        return show;
    }
}
