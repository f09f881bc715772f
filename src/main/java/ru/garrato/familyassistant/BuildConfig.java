package ru.garrato.familyassistant;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.garrato.familyassistant";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.9.1-fmt";
  public static final int VERSION_CODE = 101;
  public static final int NATIVE_API = 10;
}
