package fr.evvavex.donteat;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final boolean DEV = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "fr.evvavex.donteatdemo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "demo";
    public static final int VERSION_CODE = 260;
    public static final String VERSION_NAME = "2.6.0-demo";
    public static final String VARIANT = "";
}
