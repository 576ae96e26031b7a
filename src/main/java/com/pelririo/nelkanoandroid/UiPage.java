/*
 * Names the app's top-level screens, from home through to the player.
 */
package com.pelririo.nelkanoandroid;

enum UiPage { HOME, LIBRARY, SAVES, FRIENDS, SETTINGS, PLAYER }
