package android.media;

/**
 * @hide
 */
public final class SubtitleData {}
