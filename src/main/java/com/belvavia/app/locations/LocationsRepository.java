/*
 * Keeps an in-memory list of Location objects, read lazily from the app-private file
 * locations.json, whose top-level object holds a locations array. getAll triggers load on first
 * use, and getByID, add, edit and delete work on that cached list. save only replaces the file's
 * bytes. Callers must call load afterwards to refresh the list, as LocationsService.getData does.
 */
package com.belvavia.app.locations;

import android.content.Context;
import android.util.Log;

import com.belvavia.app.IOfflineData;
import com.belvavia.app.SportHorseApp;
import com.belvavia.model.session.Location;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.Iterator;
import java.util.List;

public class LocationsRepository implements IOfflineData<Location> {
    private static final String TAG = LocationsRepository.class.getSimpleName();
    /**
     * Stays null until a load succeeds. add, edit and delete require a list to be present.
     */
    private List<Location> locations;

    @Override
    public List<Location> getAll() {
        // After a failed read the list stays null, so every later call tries the file again.
        if (locations == null){
            load();
        }
        return locations;
    }

    @Override
    public Location getByID(String id) {
        // Returns the first location whose guid equals id, or null if none does or none loaded.
        if (getAll() == null) {
            return null;
        }
        for (Location location : locations) {
            if (location.getGuid().equals(id)) {
                return location;
            }
        }
        return null;
    }

    @Override
    public void load() {
        try {
            // Opens the file through the application instance, so no Context argument is needed.
            FileInputStream file = SportHorseApp.getInstance().openFileInput("locations.json");

            BufferedReader br = new BufferedReader(new InputStreamReader(file, "UTF-8"));
            JsonElement element = new JsonParser().parse(br);
            // Expects a shape like {"locations":[...]}. Malformed JSON or a missing key raises a
            // runtime exception that the catches below do not cover.
            JsonArray list = element.getAsJsonObject().get("locations").getAsJsonArray();

            Type listType = new TypeToken<List<Location>>(){}.getType();
            // Replaces the whole list, so any in-memory add, edit or delete made before a reload
            // is discarded.
            locations = new Gson().fromJson(list, listType);

            file.close();
            br.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void save(byte[] bytes) throws IOException {
        // MODE_PRIVATE overwrites any existing file. The in-memory list is left unchanged until
        // load runs.
        FileOutputStream file = SportHorseApp.getInstance().openFileOutput("locations.json", Context.MODE_PRIVATE);
        file.write(bytes);
        file.close();
    }

    @Override
    public void add(Location object) {
        locations.add(object);
    }

    @Override
    public void edit(Location object) {
        for (Location location : locations) {
            if (location.getGuid().equals(object.getGuid())){
                // Only the first location with a matching guid is updated in place. If no guid
                // matches, nothing changes.
                location.update(object);
                break;
            }
        }
    }

    @Override
    public void delete(Location object) {
        Iterator<Location> it = locations.iterator();
        while (it.hasNext()) {
            Location l = it.next();
            // Removes only the first matching entry. The iterator's remove keeps the loop valid
            // while the list shrinks.
            if (object.getGuid().equals(l.getGuid())){
                it.remove();
                break;
            }
        }
    }
}
