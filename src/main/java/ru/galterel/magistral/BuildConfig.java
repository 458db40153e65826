package ru.galterel.magistral;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.galterel.magistral";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.9.4";
  public static final int VERSION_CODE = 13;
  public static final String BASE_URL = "https://app-backend.example";
}
