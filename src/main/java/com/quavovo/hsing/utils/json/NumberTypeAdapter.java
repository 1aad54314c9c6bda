package com.quavovo.hsing.utils.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;

import java.io.IOException;

public class NumberTypeAdapter extends TypeAdapter<Number> {

    @Override
    public Number read(JsonReader reader) throws IOException {
        // A null value reads as 0, and so does one that is no number, instead of null or an
        // exception.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return 0;
        }
        try {
            return reader.nextInt();
        } catch (NumberFormatException e) {
            // Registered for int fields, which cannot take a Long or Double, so a number such as
            // 1.5 is cut to 1.
            String value = reader.nextString();
            try {
                return (int) Double.parseDouble(value);
            } catch (NumberFormatException notNumber) {
                return 0;
            }
        }
    }

    @Override
    public void write(JsonWriter writer, Number value) throws IOException {
        writer.value(value);
    }
}
