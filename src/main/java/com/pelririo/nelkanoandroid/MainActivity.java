package com.pelririo.nelkanoandroid;

/**
 * The app's main screen: the whole feature chain from MainActivityContractBase down to
 * MainActivityCommonUi made concrete. The name is fixed: RpgMakerActivity reads the
 * "MainActivity" preferences, and the manifest starts it as the launcher.
 */
public final class MainActivity extends MainActivityCommonUi {
}
