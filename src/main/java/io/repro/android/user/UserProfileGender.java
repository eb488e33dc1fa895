package io.repro.android.user;

public enum UserProfileGender {
    OTHER,
    MALE,
    FEMALE;

    /** @return the gender of the given value (0 other, 1 male, 2 female), or null for an unknown value. */
    static public UserProfileGender fromInt(final int value) {
        for (UserProfileGender gender : UserProfileGender.values()) {
            if (value == gender.ordinal()) {
                return gender;
            }
        }
        return null;
    }
}
