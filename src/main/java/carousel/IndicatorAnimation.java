package carousel;

/** Look of the carousel's page indicator. */
public enum IndicatorAnimation {
    THIN_WORM
}
