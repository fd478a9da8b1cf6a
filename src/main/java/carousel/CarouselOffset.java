package carousel;

/** Where the current carousel item comes to rest: in the middle or at the start. */
public enum CarouselOffset {
    CENTER,
    START
}
