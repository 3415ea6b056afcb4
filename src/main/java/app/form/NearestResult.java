package app.form;

/** The closest palette entry found so far by ColorNode.findNearest. */
final class NearestResult {
    /**
     * Both fields default to 0 when an instance is made.
     */
    int bestDistance;
    int bestIndex;
}
