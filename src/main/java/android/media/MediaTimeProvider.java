package android.media;

/**
 * @hide
 */
public interface MediaTimeProvider {}
