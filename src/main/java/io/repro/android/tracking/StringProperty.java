package io.repro.android.tracking;

/**
 * A string property of a standard event that may be left unset.
 */
public class StringProperty {
    private final boolean mIsSet;
    private final String mValue;

    public StringProperty() {
        mIsSet = false;
        mValue = null;
    }

    public StringProperty(String value) {
        mIsSet = true;
        mValue = value;
    }

    public boolean isSet() {
        return mIsSet;
    }

    public String getValue() {
        return mValue;
    }
}
