package net.zalriza.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.zalriza.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.13";
  public static final String ASSETS_URL = "https://assets.datingsite.example";
  public static final String BASE_URL = "https://datingsite.example";
  public static final String WEBSOCKET_URL = "wss://datingsite.example:8444";
}
