package io.repro.android.tracking;

/**
 * A double property of a standard event that may be left unset.
 */
public class DoubleProperty {
    private final boolean mIsSet;
    private final double mValue;

    public DoubleProperty() {
        mIsSet = false;
        mValue = 0;
    }

    public DoubleProperty(double value) {
        mIsSet = true;
        mValue = value;
    }

    public boolean isSet() {
        return mIsSet;
    }

    public double getValue() {
        return mValue;
    }
}
