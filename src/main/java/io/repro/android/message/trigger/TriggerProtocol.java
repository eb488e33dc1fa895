/*
 * Describes triggers that decide, for each tracked event, whether a target such as an in-app
 * message should be shown, and supplies the matching logic for four trigger kinds. AbstractTrigger
 * holds the target type and id. Each abstract subclass reads its protected fields, left for
 * concrete subclasses to fill, inside getsTriggeredBy. Single-event triggers match on event name,
 * occurrence triggers on name and tracked count, property triggers on name plus one property
 * compared as text or number, and user-profile triggers on set-user-profile events whose key and
 * value match. Matching reads only the event and the fields and keeps no state between calls.
 */
package io.repro.android.message.trigger;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Utils;

import java.io.Serializable;
import java.util.Locale;

public interface TriggerProtocol extends Serializable {

    enum TriggerType {
        TriggerTypeSingleEvent,
        TriggerTypeEventOccurrence,
        TriggerTypeEventProperty,
        TriggerTypeEventSetUserProfile;

        /**
         * Maps "event", "event_occurrence", "event_property" and "set_user_profile" to the four
         * types, matching case-sensitively. Null or any other string throws
         * IllegalArgumentException instead of falling back to a default.
         */
        public static TriggerType fromString(String value) throws IllegalArgumentException {
            if (value == null) { throw new IllegalArgumentException("Not a valid TriggerType: 'null'"); }
            else if (value.equals("event")) {
                return TriggerTypeSingleEvent;
            }
            else if (value.equals("event_occurrence")) {
                return TriggerTypeEventOccurrence;
            }
            else if (value.equals("event_property")) {
                return TriggerTypeEventProperty;
            }
            else if (value.equals("set_user_profile")) {
                return TriggerTypeEventSetUserProfile;
            }
            else {
                throw new IllegalArgumentException("Not a valid TriggerType: " + value);
            }
        }
    }

    enum TriggerTargetType {
        TriggerTargetTypeUnknown,
        TriggerTargetTypeInAppMessage,
    }

    TriggerTargetType getTargetType();

    String getTargetId();

	/**
	 * Implementations return true when this event should fire the trigger's target; each abstract
	 * class below decides this from its own protected fields.
	 */
	boolean getsTriggeredBy(EventProtocol event);

    /**
     * Holds the target kind and id that every trigger shares; both stay null until setTargetCombo
     * is called.
     */
    abstract class AbstractTrigger implements TriggerProtocol {
        protected TriggerTargetType target;
        protected String targetId;

        @Override
        public TriggerTargetType getTargetType() {
            return target;
        }

        @Override
        public String getTargetId() {
            return targetId;
        }

        /**
         * Sets both values in one call; nothing here checks that the id suits the target type.
         */
        public void setTargetCombo(TriggerTargetType target, String id) {
            this.target = target;
            targetId = id;
        }
    }

    abstract class AbstractTriggerEventProperty extends AbstractTrigger {

        public enum ComparisonOperator {
            Equal,
            NotEqual,
            MoreThanOrEqual,
            LessThanOrEqual,
            Contains;

            /**
             * Case-sensitive mapping from the operator strings; null or an unknown string throws
             * IllegalArgumentException.
             */
            public static ComparisonOperator fromString(String value) throws IllegalArgumentException {
                if (value == null) { throw new IllegalArgumentException("Not a valid ComparisonOperatorType: 'null'"); }

                if (value.equals("equals")) {
                    return Equal;
                }
                else if (value.equals("does_not_equal")) {
                    return NotEqual;
                }
                else if (value.equals("more_than_or_equal")) {
                    return MoreThanOrEqual;
                }
                else if (value.equals("less_than_or_equal")) {
                    return LessThanOrEqual;
                }
                else if (value.equals("contains")) {
                    return Contains;
                }
                else {
                    throw new IllegalArgumentException("Not a valid ComparisonOperator: " + value);
                }
            }
        }

        /**
         * propertyValue stays a String and is converted to a number only when a numeric comparison
         * is chosen.
         */
        protected String eventName;
        protected String propertyName;
        protected String propertyValue;
        protected ComparisonOperator operator;

        @Override
        public boolean getsTriggeredBy(EventProtocol event) {

            if( ! eventName.equals(event.getName())) { return false; }

            // Properties take precedence: extras are consulted only when the property is absent or
            // mapped to null. For example, a property "price" of 100 wins over an extra "price" of
            // 200.
            Object value = event.getProperties().get(propertyName);
            if (value == null && event.getExtras() != null) {
                // If the key does not exist in properties, fall back to extras.
                value = event.getExtras().get(propertyName);
            }

            // A missing value satisfies only NotEqual; Equal, Contains and both ordering operators
            // return false.
            if (value == null) {
                // There is no value for the key in properties nor extras.
                // Equals -> return false. Not equals, return true.
                return operator == ComparisonOperator.NotEqual;
            }
            else if (value instanceof String) {
                // Ordering on strings is numeric, so "10" >= "9" holds even though it fails
                // lexically. A string that does not yield a valid Double makes the comparison
                // false.
                if (operator == ComparisonOperator.MoreThanOrEqual || operator == ComparisonOperator.LessThanOrEqual) {
                    return compareAsDouble(value);
                }
                else {
                    return compareAsString(value);
                }
            }
            else if (value instanceof Number) {
                // Contains on a number tests its decimal text, so Integer 1234 contains "23".
                // Equal and NotEqual on numbers go through the Double comparison.
                if (operator == ComparisonOperator.Contains) {
                    // Convert to string to check the substring.
                    return compareAsString(value);
                }
                else {
                    return compareAsDouble(value);
                }
            }
            else {
                // Any other value type, such as Boolean, never matches under any operator, not
                // even NotEqual.
                Log.e(String.format(Locale.US, "Event property values must be either String or Number subclass. Was: %s", value.getClass().getSimpleName()));
                return false;
            }
        }

        /**
         * Converts both sides to Double and compares them with Double.compareTo. getsTriggeredBy
         * never sends Contains here, so that operator only reaches the default branch if another
         * caller passes it.
         */
        private boolean compareAsDouble(Object propertyValueObj) {
            Double eventDoubleValue = Utils.convertToDouble(propertyValueObj);
            Double triggerDoubleValue = Utils.convertToDouble(propertyValue);

            if (!Utils.isValidDoubleValue(eventDoubleValue) || !Utils.isValidDoubleValue(triggerDoubleValue)) {
                Log.d(String.format(Locale.US,
                        "event property value or trigger value were not converted to valid Double for TriggerEventProperty, event property: %s, trigger value: %s",
                        propertyValueObj, propertyValue));
                return false;
            }

            Log.d(String.format(Locale.US, "Compare as DOUBLE type %.3f with %.3f via operator %s", eventDoubleValue, triggerDoubleValue, operator.name()));

            // Double.compareTo orders 0.0 above -0.0, so Equal treats those two as different
            // values.
            int comparisonResult = eventDoubleValue.compareTo(triggerDoubleValue);
            switch (operator) {
                case Equal:
                    return comparisonResult == 0;
                case NotEqual:
                    return comparisonResult != 0;
                case MoreThanOrEqual:
                    return comparisonResult >= 0;
                case LessThanOrEqual:
                    return comparisonResult <= 0;
                default:
                    return false;
            }
        }

        /**
         * Compares the event value's text with propertyValue exactly and case-sensitively.
         * getsTriggeredBy only sends Equal, NotEqual and Contains here, which are the operators
         * this switch handles.
         */
        private boolean compareAsString(Object propertyValueObj) {
            String v1;
            if (propertyValueObj instanceof String) {
                v1 = (String) propertyValueObj;
            }
            else if (propertyValueObj instanceof Number) {
                // String.valueOf uses the number's own text form, so a Double 2.0 becomes "2.0",
                // which contains "2" but not "20".
                v1 = String.valueOf(propertyValueObj);
            }
            else {
                // getsTriggeredBy already limits values to String or Number, so this branch fires
                // only for other callers.
                Assert.assertFailed("Event Property Value must be either String or Number class. It was: " + propertyValueObj);
                return false;
            }
            String v2 = propertyValue;
            Log.d(String.format(Locale.US, "Compare as STRING type %s with %s via operator %s", v1, v2, operator.name()));

            switch (operator) {
                case Equal:
                    return v1.equals(v2);
                case NotEqual:
                    return !v1.equals(v2);
                case Contains:
                    return v1.contains(v2);
                default:
                    return false;
            }
        }

        @Override
        public String toString() {
            return String.format(
                    Locale.US,
                    "TriggerType::EventProperty:\n" +
                            "    id: %s\n" +
                            "    event_name: %s\n" +
                            "    property_name: %s\n" +
                            "    property_value: %s\n" +
                            "   cmp_op: %s",
                    targetId,
                    eventName,
                    propertyName,
                    propertyValue,
                    operator.name()
            );
        }
    }

    abstract class AbstractTriggerEventOccurrence extends AbstractTrigger {

        public enum ComparisonOperator {
            Equal;

            public static ComparisonOperator fromString(String value) throws IllegalArgumentException {
                if (value == null) { throw new IllegalArgumentException("Not a valid ComparisonOperatorType: 'null'"); }

                if (value.equals("equals")) {
                    return Equal;
                }
                else {
                    throw new IllegalArgumentException("Not a valid ComparisonOperator: " + value);
                }
            }
        }

        protected String eventName;
        /**
         * The exact tracked count at which the trigger fires; the event's int count is widened to
         * long when compared.
         */
        protected long occurrence;
        protected ComparisonOperator operator;

        @Override
        public boolean getsTriggeredBy(EventProtocol event) {
            if( ! eventName.equals(event.getName())) {
                return false;
            }

            // The count comes from the event itself, so the trigger keeps no counter of its own;
            // the log takes the previous count to be one less.
            int newOccurrence = event.getTrackedCount();
            Log.v(String.format(Locale.US, "Advance Trigger state (occurrence) from %d -> %d with limit %d. Event: %s", newOccurrence - 1, newOccurrence, occurrence, eventName));

            switch (operator) {
                case Equal:
                    // Fires only on the exact count: with occurrence 3 it matches the third
                    // tracking, never the second or fourth.
                    if (newOccurrence == occurrence) {
                        return true;
                    }
                    break;
            }

            return false;
        }

        @Override
        public String toString() {
            return String.format(
                    Locale.US,
                    "TriggerType::EventOccurrence:\n" +
                            "    id: %s\n" +
                            "    event_name: %s\n" +
                            "    occurrence: %d\n" +
                            "    cmp_op: %s",
                    targetId,
                    eventName,
                    occurrence,
                    operator.name()
            );
        }
    }

    abstract class AbstractTriggerSetUserProfile extends AbstractTrigger {
        /**
         * The profile key and the expected value in text form; the value is compared as a string
         * or numerically, depending on the event's type property.
         */
        protected String key;
        protected String value;

        @Override
        public boolean getsTriggeredBy(EventProtocol event) {
            // Only internal set-user-profile events qualify, whatever their name.
            if( event.getEventType() != EventProtocol.EventType.EventTypeInternalSetUserProfile) {
                return false;
            }

            // Retrieve the values from the Event properties
            Object keyObj = event.getProperties().get("key");
            // The event must carry key, type and value properties; if any is missing, this is
            // reported through Assert and there is no match.
            Object typeObj = event.getProperties().get("type");
            Object valueObj = event.getProperties().get("value");

            if( keyObj == null || typeObj == null || valueObj == null) {
                Assert.assertFailed("SetUserProfile event properties must contain keys: 'key', 'type' and 'value'. But was: " + event.getProperties());
                return false;
            }

            if( !(keyObj instanceof String)) {
                Assert.assertFailed("SetUserProfileEvent'key must be String. But was: " + keyObj);
                return false;
            }

            String eventKey = (String)keyObj;

            // The key is checked before the type, so events for other keys return false without
            // any type validation.
            if( !key.equals(eventKey)) {
                return false;
            }

            if( !(typeObj instanceof String)) {
                Assert.assertFailed("SetUserProfileEvent'property must be String. But was: " + typeObj);
                return false;
            }


            String type = (String) typeObj;
            // String profiles match only on exact, case-sensitive equality; a "string" type with a
            // non-String value falls through to the final branch.
            if( type.equals("string") && valueObj instanceof String ) {
                String s1 = value;
                String s2 = (String) valueObj;
                boolean result = s1.equals(s2);
                Log.d(String.format(Locale.US, "Will compare: %s == %s Results: %s", valueObj, value, !result ? "FALSE" : "TRUE"));

                return result;
            }
            else if( type.equals("int") || type.equals("decimal") ) {
                Double valueAsDouble = Utils.convertToDouble(valueObj);
                Double propertyValueAsDouble = Utils.convertToDouble(value);

                if (!Utils.isValidDoubleValue(valueAsDouble) || !Utils.isValidDoubleValue(propertyValueAsDouble)) {
                    Log.d(String.format(Locale.US,
                            "SetUserProfile event property value or trigger value were not converted to valid Double, event property: %s, trigger value: %s",
                            valueObj, value));
                    return false;
                }

                boolean result = (valueAsDouble.compareTo(propertyValueAsDouble) == 0);
                Log.d(String.format(Locale.US, "Will compare: %s == %s Results: %s", valueObj, value, !result ? "FALSE" : "TRUE"));

                return result;
            }
            else {
                // Reached for any other type name, or for a "string" type with a non-String value;
                // it logs both runtime classes and reports no match.
                Log.w(String.format(Locale.US, "Failed to compare '%s'::(%s) == '%s'::(%s) (PropType was: '%s')",
                        value,
                        value.getClass().getSimpleName(),
                        valueObj,
                        valueObj.getClass().getSimpleName(),
                        type
                ));
                return false;
            }
        }

        @Override
        public String toString() {
            return String.format(
                    Locale.US,
                    "TriggerType::SetUserProfile:\n" +
                            "    id: %s\n" +
                            "    key: %s\n" +
                            "    value: %s",
                    targetId,
                    key,
                    value
            );
        }
    }

    abstract class AbstractTriggerSingleEvent extends AbstractTrigger {
        protected String eventName;

        @Override
        public boolean getsTriggeredBy(EventProtocol event) {

            // Matches on exact, case-sensitive name equality and ignores type, properties and
            // tracked count.
            return eventName.equals(event.getName());
        }

        @Override
        public String toString() {
            return String.format(
                    Locale.US,
                    "TriggerType::SingleEvent:\n" +
                            "    id: %s\n" +
                            "    event_name: %s",
                    targetId,
                    eventName
            );
        }
    }
}
