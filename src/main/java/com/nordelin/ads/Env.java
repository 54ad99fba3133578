/*
 * Selects the ad endpoint in Config; toString returns the lowercase name, for example test.
 */
package com.nordelin.ads;

public enum Env {
    PRODUCTION("production"), TEST("test"), DEVELOPMENT(
            "development");

    private final String name;

    private Env(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
