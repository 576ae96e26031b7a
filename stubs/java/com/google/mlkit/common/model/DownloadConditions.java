package com.google.mlkit.common.model;

/** Stand-in for ML Kit's model download conditions; the local stand-in models need no download. */
public class DownloadConditions {
    private final boolean wifi;

    private DownloadConditions(boolean wifi) { this.wifi = wifi; }

    public boolean isWifiRequired() { return wifi; }

    public static class Builder {
        private boolean wifi;

        public Builder requireWifi() { wifi = true; return this; }

        public DownloadConditions build() { return new DownloadConditions(wifi); }
    }
}
