package app.ads.viewability;

/**
 * Where a view stands in a tracking pass: the pass's root, a view under the ad that is not
 * tracked, or a view that may cover the ad.
 */
public enum ViewPosition {
    PARENT_VIEW,
    UNDERLYING_VIEW,
    OBSTRUCTION_VIEW
}
