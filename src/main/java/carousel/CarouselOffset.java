package carousel;

/**
 * The offset modes for the carousel; there are only START and CENTER.
 */
public enum CarouselOffset {
    START, CENTER
}
