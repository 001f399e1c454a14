/*
 * Turns a list of slots into a JSON array of "index:name" strings and back, using Gson with a
 * custom adapter registered for Slot[]. serialize converts the list to an array so that adapter
 * applies. deserialize copies the parsed array into a new LinkedList, and returns an empty list
 * for null or empty input without calling Gson.
 */
package com.renlario.stickman.editor2.skeleton.slots;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SlotsSerializer {
    private final Gson mGson;

    public SlotsSerializer() {
        mGson = new GsonBuilder()
                .registerTypeAdapter(Slot[].class, new SlotsGsonAdapter())
                .create();
    }

    /**
     * For example, slots (0, "-") and (2, "hand") give ["0:-","2:hand"].
     */
    public String serialize(List<Slot> slots) {
        Slot[] a = slots.toArray(new Slot[0]);
        return mGson.toJson(a, Slot[].class);
    }

    public List<Slot> deserialize(String modelData) {
        List<Slot> res = new LinkedList<>();
        if (TextUtils.isEmpty(modelData)) {
            return res;
        }
        // Arrays.asList is fixed-size, hence the copy into res; a malformed entry throws from the
        // Slot constructor.
        List<Slot> sl = Arrays.asList(mGson.fromJson(modelData, Slot[].class));
        res.addAll(sl);
        return res;
    }

    /**
     * Writes each slot as a bare JSON string rather than an object; read accepts only an array of
     * strings.
     */
    private static class SlotsGsonAdapter extends TypeAdapter<Slot[]> {
        @Override
        public void write(JsonWriter out, Slot[] value) throws IOException {
            out.beginArray();
            for (Slot s : value) {
                out.value(s.toString());
            }
            out.endArray();
        }

        @Override
        public Slot[] read(JsonReader in) throws IOException {
            in.beginArray();
            ArrayList<Slot> res = new ArrayList<>();
            while (in.hasNext()) {
                res.add(new Slot(in.nextString()));
            }
            in.endArray();
            return res.toArray(new Slot[0]);
        }
    }
}
