/*
 * Holds in-memory state about opened links: the last opened link Bundle, an open-URL callback, and
 * a set of regex filter patterns, all on one lazily created instance from getInstance. Patterns
 * come from addOpenUrlFilterPattern or from a ";"-separated manifest meta-data string.
 * isMatchUniversalLinkUrlPattern tests a URL against them.
 */
package io.repro.android;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class UniversalLinkVolatileStorage {
    // static final
    /* Android Manifestファイルから文字列を取得する際のキー */
    private static final String METADATA_KEY_UNIVERSAL_LINK_URL_FILTER = "io.repro.android.OpenUrlFilterRegExList";

    // singleton instance
    private static UniversalLinkVolatileStorage sInstance;

    // member variables (non-persistent)
    private Bundle lastOpenedUniversalLinkBundle;

    /**
     * The HashSet drops duplicate patterns and has no fixed iteration order, so which matching
     * pattern gets logged is unspecified.
     */
    private final Set<String> universalLinkUrlPatterns = new HashSet<>();

    private Repro.OpenUrlCallback openUrlCallback;

    private UniversalLinkVolatileStorage() { }

    public static UniversalLinkVolatileStorage getInstance() {
        if (sInstance == null) {
            sInstance = new UniversalLinkVolatileStorage();
        }
        return sInstance;
    }

    public void setLastOpenedUniversalLinkBundle(Bundle bundle) {
        lastOpenedUniversalLinkBundle = bundle;
    }

    public Bundle getLastOpenedUniversalLinkBundle() {
        return lastOpenedUniversalLinkBundle;
    }

    public void addOpenUrlFilterPattern(String pattern) {
        // Null and empty patterns are refused with a debug log and never stored.
        if (pattern != null && !pattern.isEmpty()) {
            Log.i("URL pattern '" + pattern + "' is set in OpenUrlFilter.");
            universalLinkUrlPatterns.add(pattern);
        } else {
            Log.d("OpenUrlFilter cannot be null or empty");
        }
    }

    public void loadUniversalLinkUrlFilterFromManifest() {
        // 正規表現パターンが記述されている文字列をAndroid Manifestから引っ張ってくる
        Bundle meta = Utils.getMetaData();
        if (meta == null) {
            return;
        }

        String openUrlFilterString = meta.getString(UniversalLinkVolatileStorage.METADATA_KEY_UNIVERSAL_LINK_URL_FILTER);
        if (openUrlFilterString == null) {
            Log.d("OpenUrlFilter is not set in AndroidManifest. Skip loading.");
            return;
        }

        // Example: "foo;bar" gives two patterns, while "foo;;bar" also yields an empty segment
        // that addOpenUrlFilterPattern rejects.
        for (String pattern: openUrlFilterString.split(";")) {
            this.addOpenUrlFilterPattern(pattern);
        }
    }

    public void setOpenUrlCallback(Repro.OpenUrlCallback callback) {
        openUrlCallback = callback;
    }

    public Repro.OpenUrlCallback getOpenUrlCallback() {
        return openUrlCallback;
    }

    public boolean isMatchUniversalLinkUrlPattern(String executedLink) {
        if (executedLink == null || executedLink.isEmpty()) {
            return false;
        }

        for (String pattern: universalLinkUrlPatterns) {
            // Each pattern is compiled on every call, and find() accepts a match anywhere in the
            // URL. An invalid pattern makes Pattern.compile throw PatternSyntaxException here.
            if (Pattern.compile(pattern).matcher(executedLink).find()) {
                Log.d("The executed URL '" + executedLink + "' matched the URL filter pattern '" + pattern + "'.");
                return true;
            }
        }
        Log.d("The URL executed did not match the URL filter.");
        return false;
    }
}
