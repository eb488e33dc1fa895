package io.repro.android;

public class LineIdManager {

    /**
     * Links the LINE user ID with the user ID set in Repro.
     *
     * If the User ID is not set, call this method after the setUserID() method.
     *
     * @param lineUserId A user ID issued by LINE SDK.
     * @param lineChannelId A channel ID issued to your LINE Login channel.
     *
     */
    public static void linkLineID(String lineUserId, String lineChannelId) {
        if (lineUserId == null || lineUserId.isEmpty()) {
            Log.d("linkLineID: LINE user ID cannot be null or empty");
            return;
        }

        if (lineChannelId == null || lineChannelId.isEmpty()) {
            Log.d("linkLineID: LINE channel ID cannot be null or empty");
            return;
        }

        if (Config.getUserID().isEmpty()) {
            Log.w("linkLineID: Unable to link LINE ID because the User ID has not been set. Please call Repro.setUserID() before using Repro.linkLineUserId().");
            return;
        }

        Tracker.trackInternalEventLinkLineId(lineUserId, lineChannelId);
    }

    /**
     * Unlinks the LINE user ID from the user ID set in Repro.
     *
     *
     * @param lineUserId A user ID issued by LINE SDK.
     * @param lineChannelId A channel ID issued to your LINE Login channel.
     */
    public static void unlinkLineID(String lineUserId, String lineChannelId) {
        if (lineUserId == null || lineUserId.isEmpty()) {
            Log.d("unlinkLineID: LINE user ID cannot be null or empty");
            return;
        }

        if (lineChannelId == null || lineChannelId.isEmpty()) {
            Log.d("unlinkLineID: LINE channel ID cannot be null or empty");
            return;
        }

        Tracker.trackInternalEventUnlinkLineId(lineUserId, lineChannelId);
    }

}
