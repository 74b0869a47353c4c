package fr.velsaria.rpg;

public final class BuildConfig {
    public static final String VERSION_NAME = "0.7.46-dev.4";
    public static final int VERSION_CODE = 64004;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APP_ENVIRONMENT = "development";
    public static final String API_BASE_URL = System.getProperty("velsaria.api.base.url", "https://dev.api.game.example");
    public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
    public static final String APPLICATION_ID = "fr.velsaria.rpg.dev";
    public static final String BUILD_TYPE = "debug";
}
