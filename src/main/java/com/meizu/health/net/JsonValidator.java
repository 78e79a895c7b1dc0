package com.meizu.health.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

/**
 * Tells whether a text is one well-formed JSON value (object, array, string, number, true, false or null) with
 * nothing after it, read strictly. Null or blank text is not JSON.
 */
public class JsonValidator {

    public boolean validate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(value));
            reader.setLenient(false);
            JsonElement element = TypeAdapters.JSON_ELEMENT.read(reader);
            return element != null && reader.peek() == JsonToken.END_DOCUMENT;
        } catch (JsonParseException | IOException | IllegalStateException e) {
            return false;
        }
    }
}
