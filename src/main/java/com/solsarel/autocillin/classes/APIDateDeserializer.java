/*
 * A Gson adapter that turns the API's date strings into Date objects. It picks the pattern by
 * length and parses in the device's time zone.
 */
package com.solsarel.autocillin.classes;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the API's "yyyy-MM-dd HH:mm:ss"; a date alone ("yyyy-MM-dd") is midnight, and "" is null.
 */
public class APIDateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String text = json.getAsString();
        if (text.isEmpty()) return null;
        try {
            // A 10-character value is date-only, and anything longer, like the 19-character full
            // form, uses FORMAT. Locale.US keeps digit parsing fixed, and bad text fails the whole
            // Gson parse.
            return new SimpleDateFormat(text.length() > 10 ? APIDateSerializer.FORMAT : "yyyy-MM-dd", Locale.US).parse(text);
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
