package io.repro.android.message.trigger;

import io.repro.android.Log;
import io.repro.android.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to write/read a event json file on the device's storage.
 */
public class EventFileUtil {

    private static final String FILE_NAME_PREFIX = "event_";
    private static final String FILE_NAME_FORMAT = FILE_NAME_PREFIX + "%s_%s.json";

    public static synchronized void writeEventToFile(EventProtocol event, File destinationDirectory) {
        if (event == null) {
            Log.e("EventFileUtil: The event must not be null.");
            return;
        }
        if (destinationDirectory == null || !destinationDirectory.exists()) {
            Log.e("EventFileUtil: The destination directory for the event file does not exist or null.");
            return;
        }
        // Generate event file name in this format: event_yyyyMMddHHmmssSSS_numberOfTheEventWithTheSameTimestamp.json
        int eventFilesCountAtSameTime = getSameTimestampEventFilesCount(event, destinationDirectory);
        int numberOfTheEventInTheSameSecond = eventFilesCountAtSameTime + 1;
        if (numberOfTheEventInTheSameSecond > 999) {
            // Reached the limit
            Log.e("EventFileUtil: Reached maximum number of files.");
            return;
        }
        String formattedNumberOfTheEventInTheSameSecond = String.format(Locale.US, "%03d", numberOfTheEventInTheSameSecond);
        String filename = String.format(Locale.US, FILE_NAME_FORMAT,
                Utils.convertISO8601ToyyyyMMddHHmmssSSS(event.getTimeStamp()),
                formattedNumberOfTheEventInTheSameSecond);

        JSONObject eventJSON = event.toJson();
        File eventFile = new File(destinationDirectory, filename);
        try {
            Utils.saveJsonToFile(eventJSON, eventFile, true);
        } catch (IOException e) {
            Log.e("EventFileUtil: Failed to write an event file.", e);
        }
    }

    private static int getSameTimestampEventFilesCount(final EventProtocol event, File directory) {
        String[] eventFilesNames = directory.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(FILE_NAME_PREFIX +
                        Utils.convertISO8601ToyyyyMMddHHmmssSSS(event.getTimeStamp()) + "_");
            }
        });
        return eventFilesNames != null ? eventFilesNames.length : 0;
    }

    /**
     * Gets the list of events from the specified directory.
     * @param directory The directory that event files are located.
     * @return The list of events from the specified directory.
     * Returns null if an error occurred in the read process.
     * Returns an empty array when there's no event files.
     */
    public static synchronized JSONArray getEventsFromFiles(File directory) {
        if (directory == null || !directory.exists()) {
            Log.e("EventFileUtil: The specified directory is null or non-existent.");
            return null;
        }
        File[] eventFiles = getEventFiles(directory);
        if (eventFiles == null) {
            return null;
        }
        JSONArray eventArray = new JSONArray();
        for (File eventFile : eventFiles) {
            try {
                JSONObject eventAsJson = Utils.loadJSON(new FileInputStream(eventFile));
                eventArray.put(eventAsJson);
            } catch (FileNotFoundException e) {
                Log.e("EventFileUtil: Failed to load an event file.", e);
            }
        }
        return eventArray;
    }

    /**
     * Gets the list of event files from the specified directory.
     * The returned files may be empty, null, or not readable in case of some filesystem error.
     * This occurrence must be checked and handled by the caller.
     * @param directory The directory that event files are located.
     * @return The list of event files form the specified directory.
     * Returns null if the specified directory is null or non-existent.
     */
    public static synchronized File[] getEventFiles(File directory) {
        if (directory == null || !directory.exists()) {
            Log.e("EventFileUtil: The specified directory is null or non-existent.");
            return null;
        }

        return directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.canWrite() == false && pathname.getName().startsWith(FILE_NAME_PREFIX);
            }
        });
    }
}
