package com.meizu.health.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;

/**
 * Tells whether a text is one well-formed JSON value (strict syntax, nothing after it).
 */
public class JsonValidator {

    public boolean validate(String value) {
        if (value == null) {
            return false;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(value));
            new Gson().getAdapter(JsonElement.class).read(reader);
            return reader.peek() == JsonToken.END_DOCUMENT;
        } catch (Exception e) {
            return false;
        }
    }
}
