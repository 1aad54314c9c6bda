package com.quavovo.hsing.utils.json;

import d.f.b.a0.a_2;
import d.f.b.a0.b_2;
import d.f.b.a0.c_2;
import d.f.b.v;

import java.io.IOException;

public class NumberTypeAdapter extends v<Number> {

    @Override
    public Number a(a_2 reader) {
        // A null value reads as 0, and so does one that fails number parsing, instead of null or
        // an exception.
        if (reader.x() == b_2.NULL) {
            reader.v();
            return 0;
        }
        try {
            return reader.s();
        } catch (NumberFormatException e) {
            reader.w();
            return 0;
        }
    }

    @Override
    public void a(c_2 writer, Number value) throws IOException {
        writer.a(value);
    }
}
