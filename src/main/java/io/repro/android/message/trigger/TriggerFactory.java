/*
 * Turns one trigger JSON object of the form {type, condition} into a trigger attached to an in-app
 * message. createTriggerFrom reads the type and passes the condition object to getTriggerForType.
 * That method picks one of four concrete subclasses, whose constructors read their own condition
 * keys. The message is then set as the trigger's target. Missing keys surface as JSONException and
 * the switch's own rejections as IllegalArgumentException, both passed on to the caller.
 */
package io.repro.android.message.trigger;

import org.json.JSONException;
import org.json.JSONObject;

public final class TriggerFactory {
    public static TriggerProtocol createTriggerFrom(String inAppMessageId, JSONObject json) throws IllegalArgumentException, JSONException {

        // Both type and condition are required; getString and getJSONObject throw JSONException
        // when a key is missing.
        TriggerProtocol.TriggerType triggerType = TriggerProtocol.TriggerType.fromString(json.getString("type"));
        JSONObject parameters = json.getJSONObject("condition");

        TriggerProtocol.AbstractTrigger trigger = getTriggerForType(triggerType, parameters);
        // The target is set here rather than in the constructors, which receive only the condition
        // object.
        trigger.setTargetCombo(TriggerProtocol.TriggerTargetType.TriggerTargetTypeInAppMessage, inAppMessageId);

        return trigger;
    }

	private static TriggerProtocol.AbstractTrigger getTriggerForType(TriggerProtocol.TriggerType triggerType, final JSONObject parameters) throws IllegalArgumentException, JSONException {

		// The trigger JSON is in the form: {type : string, condition : {...}}
		switch (triggerType) {
			case TriggerTypeEventProperty: {
				return new TriggerEventProperty(parameters);
			}
			case TriggerTypeEventOccurrence: {

				// Only session-scoped occurrence triggers are built; any other evaluation_type is
				// rejected before construction.
				if( ! parameters.getString("evaluation_type").equals("session")) {
					throw new IllegalArgumentException("EventOccurrence Trigger sub-type not supported. 'evaluation_type' == " +
							parameters.getString("evaluation_type"));
				}

				return new TriggerEventOccurrence(parameters);
			}
			case TriggerTypeEventSetUserProfile: {
				return new TriggerSetUserProfile(parameters);
			}
			case TriggerTypeSingleEvent: {
				return new TriggerSingleEvent(parameters);
			}
			// Any type outside the four handled cases is rejected rather than mapped to a default
			// trigger.
			default: {
				throw new IllegalArgumentException("Trigger type not supported: " + triggerType.toString());
			}
		}
	}

	// region: Specific Classes

	public static class TriggerEventOccurrence extends TriggerProtocol.AbstractTriggerEventOccurrence {
        public TriggerEventOccurrence(final JSONObject parameters) throws JSONException, IllegalArgumentException {
            eventName = parameters.getString("event_name");
            occurrence = parameters.getLong("occurrence");

            // With occurrence read as a long, the values 0, 1 and any negative count are rejected,
            // so the smallest accepted count is 2.
            if (occurrence < 2) {
                throw new IllegalArgumentException("TriggerEventOccurrence::occurrence should never be below 2. Was: " + occurrence);
            }

            // Only the 'equals' comparator is supported.
            operator = ComparisonOperator.fromString(parameters.getString("evaluation_comparator"));
		}
	}

	public static class TriggerSingleEvent extends TriggerProtocol.AbstractTriggerSingleEvent {
		public TriggerSingleEvent(final JSONObject parameters) throws JSONException {
            // A single-event trigger needs only event_name; no comparator or count is read.
            eventName = parameters.getString("event_name");
		}
	}

	public static class TriggerEventProperty extends TriggerProtocol.AbstractTriggerEventProperty {
		public TriggerEventProperty(final JSONObject parameters) throws JSONException, IllegalArgumentException {
            eventName = parameters.getString("event_name");
            propertyName = parameters.getString("property_name");
            // The property value is kept as a string from getString.
            propertyValue = parameters.getString("property_value");

            operator = ComparisonOperator.fromString(parameters.getString("evaluation_comparator"));
		}
	}

	public static class TriggerSetUserProfile extends TriggerProtocol.AbstractTriggerSetUserProfile {
		public TriggerSetUserProfile(final JSONObject parameters) throws JSONException {
            // The profile name and value are stored as the trigger's key and value strings.
            key = parameters.getString("user_profile_name");
            value = parameters.getString("user_profile_value");
		}
	}

	// endregion
}
