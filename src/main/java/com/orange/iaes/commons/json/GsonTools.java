package com.orange.iaes.commons.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Deep merge of Gson JSON objects.
 */
public class GsonTools {

    /**
     * What to keep when a field is in both objects (and they are not both objects, which are merged).
     */
    public enum ConflictStrategy {
        /** the value of the object merged in (the source) replaces the destination's one */
        PREFER_SECOND_OBJ
    }

    /**
     * How two arrays of the same field are merged.
     */
    public enum MergeArrayStrategy {
        /** arrays are values like others: the conflict strategy decides */
        FOLLOW_CONFLICT_STRATEGY
    }

    /**
     * What to do with a source field the destination does not have.
     */
    public enum AdditionalFieldsStrategy {
        /** the field is not added to the destination */
        SKIP_FIELD
    }

    private GsonTools() {
    }

    /**
     * Merges each source object, in order, into the destination object (modified in place), recursively:
     * objects present on both sides are merged, any other value of the source (arrays included) replaces the
     * destination's one, and source fields the destination does not have are skipped. These are the only
     * strategies there are (PREFER_SECOND_OBJ, FOLLOW_CONFLICT_STRATEGY, SKIP_FIELD).
     */
    public static void extendJsonObject(JsonObject destination, ConflictStrategy conflictStrategy,
            MergeArrayStrategy mergeArrayStrategy, AdditionalFieldsStrategy additionalFieldsStrategy,
            JsonObject... sources) {
        for (JsonObject source : sources) {
            extendJsonObject(destination, source);
        }
    }

    private static void extendJsonObject(JsonObject destination, JsonObject source) {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            String key = entry.getKey();
            JsonElement sourceValue = entry.getValue();
            JsonElement destinationValue = destination.get(key);
            if (destinationValue == null) {
                continue;
            }
            if (destinationValue.isJsonObject() && sourceValue.isJsonObject()) {
                extendJsonObject(destinationValue.getAsJsonObject(), sourceValue.getAsJsonObject());
            } else {
                destination.add(key, sourceValue);
            }
        }
    }
}
