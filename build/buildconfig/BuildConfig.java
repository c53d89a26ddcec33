package tz.co.julio.replica.manager;

/** The build's settings (filled from pom.xml's properties); a run may point BASE_URL elsewhere with -Dmanager.base.url. */
public final class BuildConfig {
    private BuildConfig() {}
    public static final String BASE_URL = System.getProperty("manager.base.url", "${manager.base.url}");
}
