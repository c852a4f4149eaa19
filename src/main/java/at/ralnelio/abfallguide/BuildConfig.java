package at.ralnelio.abfallguide;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "at.ralnelio.abfallguide";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.23";
  public static final int VERSION_CODE = 24;
}
