/*
 * Two static helpers with no shared state: one fills an existing object from JSON text through
 * Gson, the other reads a raw Android resource fully into a string.
 */
package com.zaltatro.rainbirdlib.utilities;

import android.content.res.Resources;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Json file reading utility class.
 */
public class JSONResourceReadingUtility {

    public static <T> void populate(GsonBuilder gsonBuilder, String json, Class<T> tClass, final T object) {
        // The InstanceCreator hands back the caller's object, so Gson writes the fields into it
        // rather than into a new instance, and the fromJson result can be dropped.
        gsonBuilder.registerTypeAdapter(tClass, new InstanceCreator<T>() {
            @Override
            public T createInstance(Type type) {
                return object;
            }
        }).create().fromJson(json, tClass);
    }

    public static String stringResourceReader(Resources resources, int resourceLocation) {
        InputStream inputStream = resources.openRawResource(resourceLocation);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[1024];

            int nRead;
            // Copies 1024-byte chunks until read returns -1; on IOException the bytes read so far
            // are still returned.
            while ((nRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, nRead);
            }
            byteArrayOutputStream.close();
            inputStream.close();


        } catch (IOException e) {
            e.printStackTrace();
        }

        String jsonString = byteArrayOutputStream.toString();
        return jsonString;

    }
}
