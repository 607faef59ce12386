/*
 * Keeps a list of disciplines that is loaded lazily from the app-private file disciplines.json and
 * parsed with Gson, using the application singleton as the Context. getAll triggers load on the
 * first call. save overwrites the same file with raw bytes but leaves the cached list as it is, so
 * getAll keeps returning the earlier data until load runs again.
 */
package com.belvavia.app;

import android.content.Context;
import android.util.Log;

import com.belvavia.model.horse.Discipline;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

public class DisciplinesRepository implements IOfflineData<Discipline> {
    private static final String TAG = DisciplinesRepository.class.getSimpleName();

    private List<Discipline> disciplines;

    @Override
    public List<Discipline> getAll() {
        // If load fails because the file is missing or an I/O error occurs, the field stays null:
        // getAll then returns null and tries loading again on the next call.
        if (disciplines == null)
            load();
        return disciplines;
    }

    @Override
    public Discipline getByID(String id) {
        return null;
    }

    @Override
    public void add(Discipline h) {

    }

    @Override
    public void delete(Discipline h) {

    }

    @Override
    public void edit(Discipline h) {

    }

    @Override
    public void load() {
        BufferedReader reader;
        FileInputStream in;
        try {
            in = SportHorseApp.getInstance().openFileInput("disciplines.json");
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            JsonArray array = new JsonParser().parse(reader).getAsJsonArray();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Discipline objects rather than generic maps.
            Type listType = new TypeToken<List<Discipline>>() {}.getType();
            disciplines = new Gson().fromJson(array, listType);
            in.close();
            reader.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG,e.getMessage(),e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG,e.getMessage(),e);
        } catch (IOException e) {
            Log.e(TAG,e.getMessage(),e);
        }
    }

    @Override
    public void save(byte[] data) throws IOException {
        FileOutputStream outputStream;
        // MODE_PRIVATE replaces any existing content instead of appending to it.
        outputStream = SportHorseApp.getInstance().openFileOutput("disciplines.json", Context.MODE_PRIVATE);
        outputStream.write(data);
        outputStream.close();
    }

}
