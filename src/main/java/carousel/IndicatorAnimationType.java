package carousel;

/**
 * The indicator animation kinds; THIN_WORM is the only value.
 */
public enum IndicatorAnimationType {
    THIN_WORM
}
