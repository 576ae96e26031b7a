package com.pelririo.nelkanoandroid;

import core.rpgmaker.RpgMakerVersion;

import java.io.File;

/**
 * Compact result returned by the lightweight Android RPG Maker
 * inspector. Non-RGSS projects carry their index file; RGSS projects
 * carry their root directory and runtime version instead.
 */
final class RpgMakerAndroidInfo {
    /**
     * Exactly one of indexFile and rgssRoot is non-null, chosen by rgss.
     */
    final File indexFile;
    final String title;
    final String versionLabel;
    final boolean rgss;
    final File rgssRoot;
    final RpgMakerVersion rgssVersion;

    RpgMakerAndroidInfo(File indexFile, String title, String versionLabel) {
        this.indexFile = indexFile;
        this.title = title;
        this.versionLabel = versionLabel;
        this.rgss = false;
        this.rgssRoot = null;
        this.rgssVersion = null;
    }

    static RpgMakerAndroidInfo rgss(File root, String title,
                                    RpgMakerVersion version) {
        return new RpgMakerAndroidInfo(root, title, version);
    }

    /**
     * version must not be null. Its label() becomes versionLabel.
     */
    RpgMakerAndroidInfo(File root, String title, RpgMakerVersion version) {
        this.indexFile = null;
        this.title = title;
        this.versionLabel = version.label();
        this.rgss = true;
        this.rgssRoot = root;
        this.rgssVersion = version;
    }
}
