package com.pelnevia.m1.config;

/**
 * Told when the session is ready to render; subclasses act on it. The base does nothing.
 */
public class ConfigObserver {
    public void onConfigChanged() {
    }
}
