package android.app.wallpaper;

/**
 * Host fix for tests: Robolectric 4.18.1's WallpaperManager shadow names this class (Android 16),
 * which the pinned SDK 35 jar lacks, so WallpaperManager could not load. Empty on purpose.
 */
public final class WallpaperDescription {
}
