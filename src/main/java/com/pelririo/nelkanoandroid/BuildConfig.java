package com.pelririo.nelkanoandroid;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.nelkanoandroid";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 8;

  public static final String VERSION_NAME = "2.0.0-beta";

  public static final boolean DEBUG = false;

  public static final String NELKANO_API_BASE_DEVICE = "https://app-service.example";

  public static final String NELKANO_API_BASE_EMULATOR = "https://app-service.example";

  public static final boolean FORCE_NELKANO_API_BASE_PROD = true;

  public static final boolean GAME_LINK_FORCE_RELAY = false;

  public static final String GAME_LINK_STUN_URLS = "stun:stun.l.google.com:19302";

  public static final String GAME_LINK_TURN_URLS = "";

  public static final String GAME_LINK_TURN_USERNAME = "";

  public static final String GAME_LINK_TURN_PASSWORD = "";

  public static final boolean PROFILE_DIAGNOSTICS = false;

  public static final String STREAM_SIGNALING_URL_DEVICE = "https://app-service.example/api/nelkano/stream/signaling";

  public static final String STREAM_SIGNALING_URL_EMULATOR = "https://app-service.example/api/nelkano/stream/signaling";

  public static final String STREAM_STUN_URLS = "stun:stun.l.google.com:19302";

  public static final String STREAM_TURN_URLS = "";

  public static final String STREAM_TURN_USERNAME = "";

  public static final String STREAM_TURN_PASSWORD = "";

  public static final boolean STREAM_FORCE_RELAY = false;
}
