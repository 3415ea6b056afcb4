package app.form;

/** The closest palette entry found so far by ColorNode.findNearest. */
final class Selection {
    int bestDistance;
    int bestIndex;
}
