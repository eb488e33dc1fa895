/*
 * Wraps a config value that keeps only String values; any other type, or null, reads as null from
 * asString and as "" from toString.
 */
package io.repro.android.remoteconfig;

final class RemoteConfigValueSimple implements RemoteConfigValue {
    public final String stringValue;

    RemoteConfigValueSimple(Object value) {
        if (value instanceof String) {
            stringValue = (String)value;
        } else {
            stringValue = null;
        }
    }

    @Override
    public String asString() {
        return stringValue;
    }

    @Override
    public String toString() {
        return stringValue == null ? "" : stringValue;
    }

}
