/*
 * Keeps one user's profile as a map from key to a typed value, loads it from the device's
 * SharedPreferences files and writes each change back. In memory each entry is a JSON object with
 * "type" and "value"; on disk it is a string set of "type:..." and "value:..." elements. The
 * nested Value classes convert between these two forms and check each value before it is accepted.
 * Validation runs on the caller's thread, while the constructor's loading and each setter's update
 * run in tasks posted to ReproThread under profileLock. Changes other than locale, time zone and
 * last session date are also reported to Tracker as internal events.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;
import io.repro.android.util.JSONUtils;
import io.repro.android.util.WhitespaceRemover;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to the one uid fixed at construction, and all of its saves go to the file
 * named from that uid.
 */
final class User {
    // プロファイル値の型と値を保持する基底クラス
    private static abstract class Value<T> {
        /**
         * These prefixes tag the two elements of a stored string set so the type and value can be
         * told apart in an unordered Set; an int 30 is stored as {"type:int", "value:30"}.
         */
        private static final String TYPE_PREFIX = "type:";
        private static final String VALUE_PREFIX = "value:";
        /**
         * Rebuilds typed values from a preferences file written by toSet. Entries that are not
         * string sets, that lack either tagged element, or that have an unknown type are skipped.
         * A number that fails to parse throws out of this method, and the callers' catch then adds
         * nothing from that file.
         */
        static Map<String, Value<?>> load(SharedPreferences sharedPreferences) {
            Map<String, Value<?>> map = new HashMap<>();
            Map<String, ?> all = sharedPreferences.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                Object object = entry.getValue();
                if (object == null || !(object instanceof Set)) {
                    continue;
                }
                String type = null;
                String value = null;
                Set<?> set = (Set) object;
                for (Object elementObject : set) {
                    if (elementObject == null || !(elementObject instanceof String)) {
                        continue;
                    }
                    String element = (String) elementObject;
                    // Only the prefix decides the role, and toSet always writes the value behind
                    // "value:", so a string value whose own text begins with "type:" is still read
                    // as a value.
                    if (element.startsWith(TYPE_PREFIX)) {
                        type = element.substring(TYPE_PREFIX.length());
                        continue;
                    }
                    if (element.startsWith(VALUE_PREFIX)) {
                        value = element.substring(VALUE_PREFIX.length());
                        continue;
                    }
                }
                if (type == null || value == null) {
                    continue;
                }
                switch (type) {
                    case StringValue.TYPE_NAME:
                        map.put(entry.getKey(), new StringValue(value));
                        break;
                    case IntegerValue.TYPE_NAME:
                        map.put(entry.getKey(), new IntegerValue(Integer.parseInt(value)));
                        break;
                    case DecimalValue.TYPE_NAME:
                        map.put(entry.getKey(), new DecimalValue(Double.parseDouble(value)));
                        break;
                    case DateValue.TYPE_NAME:
                        map.put(entry.getKey(), new DateValue(value));
                        break;
                    default:
                        continue;
                }
            }
            return map;
        }
        /**
         * Reverses toJSONObject, with the "type" field choosing the class. An unknown type gives
         * null, and a missing or ill-typed field raises an assertion and also gives null. Gender,
         * email, prefecture and locale values come back as plain StringValue because they share
         * the type name "string".
         */
        static Value<?> fromJSONObject(JSONObject object) {
            try {
                String type = (String) object.get("type");
                switch (type) {
                    case StringValue.TYPE_NAME:
                        return new StringValue(object.getString("value"));
                    case IntegerValue.TYPE_NAME:
                        return new IntegerValue(object.getInt("value"));
                    case DecimalValue.TYPE_NAME:
                        return new DecimalValue(object.getDouble("value"));
                    case DateValue.TYPE_NAME:
                        return new DateValue(object.getString("value"));
                }
            } catch (JSONException e) {
                Assert.assertFailed("unknown format of Value", e);
            }
            return null;
        }
        /**
         * Holds the stored type name, which for every subclass shown here is one of the four
         * TYPE_NAME constants.
         */
        protected final String type;
        protected final T value;
        Value(String type, T value) {
            this.type = type;
            this.value = value;
        }
        @Override
        public String toString() {
            return value + "(" + type + ")";
        }
        boolean isNull() {
            return value == null;
        }
        /**
         * Builds the in-memory form {"type": ..., "value": ...}, or returns null instead of an
         * object when the value is null.
         */
        JSONObject toJSONObject() throws JSONException {
            if (isNull()) {
                return null;
            }
            return new JSONObject().put("type", type).put("value", value);
        }
        /**
         * Builds the on-disk form that load reads back, or returns null for a null value.
         */
        Set<String> toSet() {
            if (isNull()) {
                return null;
            }
            return new HashSet<String>() {
                {
                    add(TYPE_PREFIX + type);
                    add(VALUE_PREFIX + value.toString());
                }
            };
        }
        /**
         * Builds the payload for the tracking event, made of the key, the type name and the raw
         * value.
         */
        Map<String, Object> toTrackMap(final String key) {
            if (isNull() || key == null || type == null || value == null) {
                return null;
            }
            return new HashMap<String, Object>() {
                {
                    put("key", key);
                    put("type", type);
                    put("value", value);
                }
            };
        }
        /**
         * Appends a reason to buffer and returns false when the value may not be stored;
         * User.validate logs whatever the buffer holds.
         */
        abstract boolean validate(StringBuffer buffer);
        /**
         * Values are equal only when they have the same type name and Utils.equals holds for their
         * values, so IntegerValue 20 and StringValue "20" are not equal.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Value)) {
                return false;
            }
            Value v = (Value) o;
            if (type == null || v.type == null) {
                Assert.assertFailed("User Profile type was null.");
                return false;
            }
            if (!type.equals(v.type)) {
                return false;
            }
            return Utils.equals(value, v.value);
        }
        @Override
        public int hashCode() {
            return this.value.hashCode();
        }
    }

    private static class StringValue extends Value<String> {
        static final String TYPE_NAME = "string";
        /**
         * A string longer than 255 characters is rejected, not cut.
         */
        private static final int PROFILE_VALUE_LENGTH_MAX = 255;
        StringValue(String value) {
            super(TYPE_NAME, value);
        }
        @Override
        boolean validate(StringBuffer buffer) {
            if (value == null) {
                buffer.append("The value of User Profile can't be null");
                return false;
            }
            if (value.length() > PROFILE_VALUE_LENGTH_MAX) {
                buffer.append("The length of the value of User Profile must be lower than or equals to ").append(PROFILE_VALUE_LENGTH_MAX);
                return false;
            }
            return true;
        }
    }

    private static class IntegerValue extends Value<Integer> {
        static final String TYPE_NAME = "int";
        IntegerValue(Integer value) {
            super(TYPE_NAME, value);
        }
        @Override
        boolean validate(StringBuffer buffer) {
            if (value == null) {
                buffer.append("The value of User Profile can't be null");
                return false;
            }
            return true;
        }
    }

    private static class DecimalValue extends Value<Double> {
        static final String TYPE_NAME = "decimal";
        DecimalValue(Double value) {
            super(TYPE_NAME, value);
        }
        @Override
        boolean validate(StringBuffer buffer) {
            if (value == null) {
                buffer.append("The value of User Profile can't be null");
                return false;
            }
            // JSON numbers cannot carry NaN or infinity, so such values are rejected before they
            // reach the profile.
            if (Double.isNaN(value)) {
                buffer.append("The value of Double User Profile can't be NaN");
                return false;
            }
            if (Double.isInfinite(value)) {
                buffer.append("The value of Double User Profile can't be Inf");
                return false;
            }
            return true;
        }
    }

    private static class DateValue extends Value<String> {
        static final String TYPE_NAME = "datetime";
        /**
         * Each call builds a new formatter because SimpleDateFormat instances are not thread-safe.
         * Dates are written as yyyy-MM-dd HH:mm:ss.SSS in GMT with US digits.
         */
        private static SimpleDateFormat getDateFormat() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat;
        }
        DateValue(String value) {
            super(TYPE_NAME, value);
        }
        /**
         * A null Date leaves the value null, which validate then rejects.
         */
        DateValue(Date value) {
            super(TYPE_NAME, value != null ? getDateFormat().format(value) : null);
        }
        @Override
        boolean validate(StringBuffer buffer) {
            if (value == null) {
                buffer.append("The value of User Profile can't be null");
                return false;
            }
            return true;
        }
    }

    private static class GenderValue extends StringValue {
        /**
         * Maps each listed gender constant to its lowercase name; when no case matches, it returns
         * null, which StringValue.validate rejects.
         */
        static String genderToString(UserProfileGender gender) {
            switch (gender) {
                case OTHER:
                    return "other";
                case MALE:
                    return "male";
                case FEMALE:
                    return "female";
            }
            return null;
        }
        GenderValue(UserProfileGender gender) {
            super(genderToString(gender));
        }
    }

    private static class EmailAddressValue extends StringValue {
        EmailAddressValue(String value) {
            super(value);
        }
        @Override
        boolean validate(StringBuffer buffer) {
            if (!super.validate(buffer)) {
                return false;
            }
            // This runs only after the base check has ruled out null and over-long values, so the
            // matcher never sees null.
            Matcher m = Patterns.EMAIL_ADDRESS.matcher(value);
            if (!m.matches()) {
                buffer.append("The value of Email Address is invalid");
                return false;
            }
            return true;
        }
    }

    private static class PrefectureValue extends StringValue {
        PrefectureValue(UserProfilePrefecture prefecture) {
            super(prefecture.toString());
        }
    }

    private static class LocaleValue extends StringValue {
        /**
         * Accepts a language, an optional four-letter script, and an optional two-letter region or
         * three-digit area, joined by hyphens: "en", "en-Latn", "en-US" and "es-419" pass, while
         * "en_US" and "-US" fail. The pattern is anchored at both ends, so find() here tests the
         * whole string.
         */
        static Pattern localePattern = Pattern.compile("^[a-zA-Z]{2,8}(-[a-zA-Z]{4})?(-[a-zA-Z]{2}|-[0-9]{3})?$");
        LocaleValue(String value) {
            super(value);
        }
        @Override
        boolean validate(StringBuffer buffer) {
            if (!super.validate(buffer)) {
                return false;
            }
            Matcher m = localePattern.matcher(value);
            if (!m.find()) {
                buffer.append("The value of Locale is invalid");
                return false;
            }
            return true;
        }
    }

    private static final String ANONYMOUS_UID = "anonymous";
    /**
     * Profile keys are capped at 255 characters and user ids at 191; keys over the cap are
     * rejected, while ids are cut by trimUid.
     */
    private static final int PROFILE_KEY_LENGTH_MAX = 255;
    private static final int USER_ID_LENGTH_MAX = 191;

    /**
     * There are three on-disk layouts. V1 files hold plain strings and v2 files hold tagged string
     * sets, both under the raw uid; v3 files hold the same sets under the SHA-1 hex of the uid.
     * This class writes only v3 files.
     */
    static final String SHARED_PREFERENCE_NAME_PREFIX_V1 = "io.repro.user.";  // ユーザープロパティのprefixのv1
    static final String SHARED_PREFERENCE_NAME_PREFIX_V2 = "io.repro.user.v2.";  // ユーザープロパティのprefixのv2
    static final String SHARED_PREFERENCE_NAME_PREFIX_V3 = "io.repro.user.v3.";  // ユーザープロパティのprefixのv3

    /**
     * These are the keys of built-in profile fields. The "___repro___" start is reserved, so
     * validate refuses caller-supplied keys that begin with it.
     */
    static final String PROFILE_NAME_GENDER = "___repro___gender";
    static final String PROFILE_NAME_EMAIL_ADDRESS = "___repro___email_address";
    static final String PROFILE_NAME_TESTER_CANDIDATE_DATE = "___repro___tester_candidate_date";
    static final String PROFILE_NAME_RESIDENCE_PREFECTURE = "___repro___residence_prefecture";
    static final String PROFILE_NAME_DATE_OF_BIRTH = "___repro___date_of_birth";
    static final String PROFILE_NAME_AGE = "___repro___age";
    static final String PROFILE_NAME_LOCALE = "___repro___locale";
    static final String PROFILE_NAME_TIME_ZONE = "___repro___time_zone";
    static final String PROFILE_NAME_LAST_SESSION_DATE = "___repro___last_session_date";

    /**
     * Never null or empty: null or empty input becomes "anonymous", and a long id is trimmed.
     */
    private final String mUID;
    // uidのハッシュ値をキャッシュする。基本同じuidで複数回呼ばれるので、毎回計算するよりDictionaryに保存しておいた方が効率的
    private final Map<String, String> mHashedUIDs = new HashMap<>();

    // プロファイルをメモリに保持する。
    private JSONObject profile = new JSONObject();
    /**
     * Guards profile; every read or write of profile in this class happens while this lock is
     * held.
     */
    private final Object profileLock = new Object();

    User(String uid) {
        this(uid, null);
    }

    // 前のユーザーのuidがanonymousで、新しいuidが指定された場合は前のユーザーのプロファイルを引き継ぐ
    User(String uid, final User oldUser) {
        // This is set only when a non-empty uid follows an anonymous user.
        String mergeUserId = null;
        if (uid == null || uid.isEmpty()) {
            uid = ANONYMOUS_UID;
        } else {
            uid = trimUid(uid);
            if (oldUser != null && oldUser.mUID.equals(ANONYMOUS_UID)) {
                mergeUserId = ANONYMOUS_UID;
            }
        }
        mUID = uid;

        // Copied to a final local so the posted task can read it.
        final String oldUserId = mergeUserId;
        // Loading runs later in a posted task, so the profile may still be empty just after
        // construction. Later puts overwrite earlier ones, so for a shared key the new user's
        // value beats the anonymous one, and v3 beats v2, which beats v1.
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (profileLock) {
                    if (oldUserId != null) {  // 前のユーザーのプロファイルを引き継ぐ
                        loadProfileV1(oldUserId);
                        loadProfileV2(oldUserId);
                        loadProfileV3(oldUserId);
                        Log.d("Merge user profile(id=" + oldUserId + ")");
                    }
                    loadProfileV1(mUID);
                    loadProfileV2(mUID);
                    loadProfileV3(mUID);
                    Log.d("Load user profile(id=" + mUID + "): " + profile.toString());
                    // After a merge, the combined profile is written to the new user's v3 file so
                    // the carried-over values persist under that uid.
                    if (oldUserId != null) {
                        saveToFile();
                    }
                }
            }
        });
    }

    /**
     * Wraps each plain string entry as a StringValue and ignores entries of other types. The file
     * name contains the raw uid, so if the platform refuses that name with
     * IllegalArgumentException, this load is skipped.
     */
    private void loadProfileV1(String uid) {
        try {
            SharedPreferences sp;
            try {
                sp = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V1 + uid, Context.MODE_PRIVATE);
            } catch (IllegalArgumentException e) {
                Log.v("Failed to get shared preference", e);
                return;
            }
            Map<String, ?> all = sp.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                Object object = entry.getValue();
                if (object == null || !(object instanceof String)) {
                    continue;
                }
                profile.put(entry.getKey(), (new StringValue((String) object)).toJSONObject());
            }
        } catch (Exception e) {
            Assert.assertFailed("Failed to load profile");
        }
    }

    private void loadProfileV2(String uid) {
        try {
            SharedPreferences sp;
            try {
                sp = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V2 + uid, Context.MODE_PRIVATE);
            } catch (IllegalArgumentException e) {
                Log.v("Failed to get shared preference", e);
                return;
            }

            Map<String, Value<?>> map = Value.load(sp);
            for (Map.Entry<String, Value<?>> entry : map.entrySet()) {
                profile.put(entry.getKey(), entry.getValue().toJSONObject());
            }
        } catch (Exception e) {
            Assert.assertFailed("Failed to load profile");
        }
    }

    // ハッシュ化したユーザーIDで保存されたプロファイルを読み込む
    private void loadProfileV3(String uid) {
        try {
            // The hashed uid is always 40 hex characters, so this file name does not depend on
            // which characters the uid contains.
            SharedPreferences sp = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(uid), Context.MODE_PRIVATE);
            Map<String, Value<?>> map = Value.load(sp);
            for (Map.Entry<String, Value<?>> entry : map.entrySet()) {
                profile.put(entry.getKey(), entry.getValue().toJSONObject());
            }
        } catch (Exception e) {
            Assert.assertFailed("Failed to load profile");
        }
    }

    // 毎回呼ばれるのでハッシュ値をキャッシュしておく
    private String getHashedUserID(String uid) throws NoSuchAlgorithmException {
        // Hashes are cached per uid, so each uid is hashed at most once per instance.
        String hashed = mHashedUIDs.get(uid);
        if (hashed == null) {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset, so for non-ASCII uids the file name
            // depends on that charset.
            final byte[] sha1 = messageDigest.digest(uid.getBytes());
            hashed = byteToHexString(sha1);
            mHashedUIDs.put(uid, hashed);
        }
        return hashed;
    }

    /**
     * Writes two uppercase hex digits per byte, so a 20-byte SHA-1 gives 40 characters. %X prints
     * a negative byte as its unsigned value, so -1 becomes "FF" and 10 becomes "0A".
     */
    private String byteToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02X", b));
        }
        return builder.toString();
    }

    /**
     * For these caller-facing setters the key has its whitespace removed and may not use the
     * reserved prefix.
     */
    void setProfile(String key, String value) {
        this.setProfile(key, new StringValue(value), false);
    }

    void setProfile(String key, Integer value) {
        this.setProfile(key, new IntegerValue(value), false);
    }

    void setProfile(String key, Double value) {
        this.setProfile(key, new DecimalValue(value), false);
    }

    void setProfile(String key, Date value) {
        this.setProfile(key, new DateValue(value), false);
    }

    /**
     * Built-in setters pass isInternal as true, which skips both whitespace removal and the
     * reserved-prefix check.
     */
    void setGender(UserProfileGender gender) {
        this.setProfile(PROFILE_NAME_GENDER, new GenderValue(gender), true);
    }

    void setEmailAddress(String emailAddress) {
        this.setProfile(PROFILE_NAME_EMAIL_ADDRESS, new EmailAddressValue(emailAddress), true);
    }

    void setTesterCandidateDate(Date testerCandidateDate) {
        this.setProfile(PROFILE_NAME_TESTER_CANDIDATE_DATE, new DateValue(testerCandidateDate), true);
    }

    void setResidencePrefecture(UserProfilePrefecture prefecture) {
        this.setProfile(PROFILE_NAME_RESIDENCE_PREFECTURE, new PrefectureValue(prefecture), true);
    }

    void setDateOfBirth(Date dateOfBirth) {
        this.setProfile(PROFILE_NAME_DATE_OF_BIRTH, new DateValue(dateOfBirth), true);
    }

    void setAge(int age) {
        this.setProfile(PROFILE_NAME_AGE, new IntegerValue(age), true);
    }

    // ex.(en, en-Latn, en-US, en-Latn-US, ...)
    void setLocale() {
        // Joins the non-empty parts as language-script-country, so "zh", "Hant", "TW" gives
        // "zh-Hant-TW" and Japanese in Japan gives "ja-JP". With no language but a country, the
        // text starts with "-" and LocaleValue rejects it; if every part is empty, nothing is set.
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String valueString = "";

        if (language != null && !language.isEmpty()) {
            valueString += language;
        }
        String script = locale.getScript();
        if (script != null && !script.isEmpty()) {
            valueString += "-" + script;
        }
        if (country != null && !country.isEmpty()) {
            valueString += "-" + country;
        }
        if (!valueString.isEmpty()) {
            setProfile(PROFILE_NAME_LOCALE, new LocaleValue(valueString), true);
        }
    }

    void setTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        // A zone with an empty ID is not stored; otherwise the stored ID is a name such as
        // "Asia/Tokyo".
        String timeZoneString = timeZone != null ? timeZone.getID() : "";
        if (!timeZoneString.isEmpty()) {
            setProfile(PROFILE_NAME_TIME_ZONE, new StringValue(timeZoneString), true);
        }
    }

    void setLastSessionDate(Date date) {
        this.setProfile(PROFILE_NAME_LAST_SESSION_DATE, new DateValue(date), true);
    }

    /**
     * 191文字を超えるuserIDは191文字で切る
     */
    static String trimUid(String uid) {
        // Cuts by char count, so a 200-character uid keeps its first 191 characters and both forms
        // are logged. Null, empty and short ids pass through unchanged.
        if (uid != null && !uid.isEmpty() && uid.length() > USER_ID_LENGTH_MAX) {
            String trimmed = uid.substring(0, USER_ID_LENGTH_MAX);
            String message = "Too long user id : The user id must be shorter than " + USER_ID_LENGTH_MAX
                + " characters. It is trimmed to fit within " + USER_ID_LENGTH_MAX + " characters.\n"
                + "original: '" + uid + "'\n"
                + "trimmed:  '" + trimmed + "'";
            Log.e(message);  // 具体的なエラーメッセージをログに吐き出させる

            return trimmed;
        }
        return uid;
    }

    // メモリ上にあるプロファイルのsharedpreferenceへの書き出し。
    private void saveToFile() {
        // Writes every in-memory entry to this user's v3 file, and leaves alone any keys already
        // in the file that are not in memory. Callers must hold profileLock, as the constructor's
        // task does.
        SharedPreferences.Editor editor;
        try {
            editor = Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID), Context.MODE_PRIVATE).edit();
        } catch (NoSuchAlgorithmException e) {  // ここに入らないはず
            Assert.assertFailed("Failed to save user profile to sharedprefrences", e);
            editor = null;
        }
        if (editor != null) {
            Iterator<String> iterator = profile.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Value<?> value = null;
                try {
                    value = Value.fromJSONObject(profile.getJSONObject(key));
                } catch (JSONException e) {
                    Assert.assertFailed("invalid json object", e);
                }
                // An entry that cannot be turned back into a Value is reported and skipped, and
                // the other entries are still saved.
                if (value != null) {
                    editor.putStringSet(key, value.toSet());
                } else {
                    Assert.assertFailed("value is null for key: " + key);
                }
            }
            // commit writes synchronously, so the file is up to date once this returns.
            editor.commit();
        }
    }

    /**
     * Validation runs at once on the caller's thread, and a rejected value is dropped with only a
     * log entry; the update itself happens later in a posted task.
     */
    private void setProfile(String key, final Value<?> value, boolean isInternal) {
        if (!isInternal) {
            // Whitespace is removed before validation, so the emptiness and length checks apply to
            // the cleaned key.
            key = WhitespaceRemover.remove(key, WhitespaceRemover.TargetType.UserProfileKey);
        }
        if (!validate(key, value, isInternal)) {
            return;
        }
        Log.d("Set user profile: " + key + " = " + value);
        final String removedWhitespaceKey = key;

        ReproThread.getInstance().post(new Runnable() {
            @Override public void run() {
                try {
                    boolean isTheSameAsBefore;

                    // The old entry must be compared before the put replaces it. Both steps run
                    // under the lock so no other task can change the entry in between.
                    synchronized (profileLock) {
                        isTheSameAsBefore = valueIsTheSameAsBefore(removedWhitespaceKey, value);
                        profile.put(removedWhitespaceKey, value.toJSONObject());
                    }

                    // 言語、タイムゾーン、最終セッション日時は内部イベントとして送信しない
                    if (!removedWhitespaceKey.equals(PROFILE_NAME_LOCALE)
                            && !removedWhitespaceKey.equals(PROFILE_NAME_TIME_ZONE)
                            && !removedWhitespaceKey.equals(PROFILE_NAME_LAST_SESSION_DATE)) {
                        Map<String, Object> map = value.toTrackMap(removedWhitespaceKey);
                        if (map != null) {
                            // isTheSameAsBefore tells the tracker whether this write overwrote an
                            // identical value.
                            Tracker.trackInternalEventSetUserProfile(map, isTheSameAsBefore);
                        } else {
                            Log.e("Failed to create user profile track event.");
                        }
                    }
                    // Only this key is written to the v3 file, and this happens outside the lock.
                    // Any failure here, including in hashing, is only logged, and the in-memory
                    // change and tracking still stand.
                    Utils.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX_V3 + getHashedUserID(mUID), Context.MODE_PRIVATE)
                            .edit()
                            .putStringSet(removedWhitespaceKey, value.toSet())
                            .commit();
                } catch (Exception e) {
                    Log.e("Failed to set profile");
                }
            }
        });
    }

    /**
     * 同じ値で上書きするのか、
     * 初めてのプロファイルなのかを判断する
     *
     * @param key
     * @return 同じ値で上書きする場合true それ以外false
     */
    private boolean valueIsTheSameAsBefore(String key, Value<?> value) {
        // Expects profileLock to be held. Returns true only when the key exists and its stored
        // entry parses to a Value with the same type and value: a stored int 20 against a new
        // IntegerValue 20 gives true, but against StringValue "20" gives false.
        JSONObject beforeObject = profile.optJSONObject(key);
        if (beforeObject == null) {
            return false;
        }

        Value<?> beforeValue = Value.fromJSONObject(beforeObject);
        if (beforeValue != null && beforeValue.equals(value)) {
            return true;
        }

        return false;
    }

    // 成功ならtrueを返す。
    private boolean validate(String key, Value<?> value, boolean isInternal) {
        // Checks run in this order: empty key, reserved prefix for non-internal keys, key length,
        // then the value's own rules. The first failure logs its reason and stops the rest.
        if (key == null || key.isEmpty()) {
            Log.e("Validation failed for User Profile: key = " + key + ", value = " + value +
                    ": The key of User Profile can't be empty");
            return false;
        }
        if (!isInternal) {
            if (key.startsWith("___repro___")) {
                Log.e("Validation failed for User Profile: key = " + key + ", value = " + value +
                        ": The key of User Profile can't start with \"___repro___\"");
                return false;
            }
        }
        if (key.length() > PROFILE_KEY_LENGTH_MAX) {
            Log.e("Validation failed for User Profile: key = " + key + ", value = " + value +
                    ": The length of the key of User Profile must be lower than or equals to " + PROFILE_KEY_LENGTH_MAX);
            return false;
        }

        StringBuffer buffer = new StringBuffer();
        if (!value.validate(buffer)) {
            Log.e("Validation failed for User Profile: key = " + key + ", value = " + value +
                    ": " + buffer.toString());
            return false;
        }

        return true;
    }

    /**
     * プロファイルはスレッド間でやり取りされるので、
     * ディープコピーをして渡す
     *
     * @return プロファイルのディープコピー
     */
    JSONObject getClonedProfile() {
        // Uses a one-element array so the posted task can hand its result back to this thread.
        final JSONObject[] cloned = new JSONObject[1];
        final CountDownLatch cloneCompleteLatch = new CountDownLatch(1);
        ReproThread.getInstance().post(new Runnable() {
            public void run() {
                synchronized (profileLock) {
                    cloned[0] = JSONUtils.cloneDeeply(profile);
                    cloneCompleteLatch.countDown();
                }
            }
        });
        try {
            // Blocks the caller until the task has cloned the profile; if the wait is interrupted,
            // the result may still be null.
            cloneCompleteLatch.await();
        } catch (InterruptedException e) {
            Log.e("Synchronization for profile cloning failed.");
        }

        return cloned[0];
    }

    /**
     * キーと値の形式にしたプロファイルを返す
     * @return プロファイルをJSONObjectで返す
     */
    JSONObject dumpKeyValueStyleUserProfile() {
        // Runs directly on the calling thread under the lock, so it sees only updates whose posted
        // tasks have already run. Each entry keeps its raw value and drops its type, so
        // {"type":"int","value":30} becomes 30.
        JSONObject dumpObject = new JSONObject();
        Iterator<String> iterator;

        synchronized (profileLock) {
            iterator = profile.keys();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                try {
                    // An entry that is not an object, or that has no "value" field, is logged and
                    // left out.
                    dumpObject.put(key, profile.getJSONObject(key).get("value"));
                } catch (JSONException e) {
                    Log.e("Failed to parse user profiles.", e);
                }
            }
        }

        return dumpObject;
    }
}
