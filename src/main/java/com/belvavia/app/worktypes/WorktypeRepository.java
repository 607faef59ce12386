/*
 * Holds the work type tags in memory, filled from worktypes.json in the app's private file
 * storage. getAll and getByID load the file on first use, while save only overwrites the file with
 * raw bytes and leaves the cached list as it was until load is called again. add, edit and delete
 * change only the in-memory list, never the file, and they need a list already loaded. edit and
 * delete match tags by guid and act on the first match only.
 */
package com.belvavia.app.worktypes;

import android.content.Context;
import android.util.Log;

import com.belvavia.app.IOfflineData;
import com.belvavia.app.SportHorseApp;
import com.belvavia.model.session.WorkTypeTag;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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

/**
 * Offline store of WorkTypeTag objects parsed from the worktypes.json file.
 */
public class WorktypeRepository implements IOfflineData<WorkTypeTag> {

    /**
     * Cached tags, loaded lazily from the file
     */
    private List<WorkTypeTag> tags;

    private static final String TAG = WorktypeRepository.class.getSimpleName();

    /**
     * @return
     *    Returns all the available tags
     */
    @Override
    public List<WorkTypeTag> getAll() {
        // If loading fails, tags stays null, so every later getAll call tries the file again and
        // returns null until a load succeeds.
        if (tags == null)
            load();
        return tags;
    }

    @Override
    public WorkTypeTag getByID(String id) {
        // getAll triggers the lazy load; a missing or unreadable file makes this return null
        // instead of searching.
        if (getAll() == null)
            return null;
        for (WorkTypeTag tag : tags) {
            if (tag.getGuid().equals(id))
                return tag;
        }
        return null;
    }

    /**
     * Loading the data from the file and saving it to the local variable
     */
    @Override
    public void load() {
        // Expects a top-level JSON object whose tags member is an array of tags; a non-object root
        // or a missing tags member raises an unchecked exception, which these catches don't
        // handle.
        try {
            FileInputStream fis = SportHorseApp.getInstance()
                    .openFileInput("worktypes.json");
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(reader);
            JsonObject object = element.getAsJsonObject();
            JsonElement tagsElement = object.get("tags");
            JsonArray tagsArray = tagsElement.getAsJsonArray();

            Type listType = new TypeToken<List<WorkTypeTag>>() {}.getType();
            Gson gson = new Gson();
            // Replaces the whole cached list, so items added in memory since the last load are
            // discarded.
            tags = gson.fromJson(tagsArray, listType);
            fis.close();
            reader.close();
        } catch (FileNotFoundException e) {
            // A missing file, for example before the first successful save, is only logged and
            // tags keeps its previous value.
            Log.e(TAG, e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Saving data in the file
     * @param data
     *      The data to be saved
     */
    @Override
    public void save(byte[] data) throws IOException {
        // MODE_PRIVATE overwrites any earlier file; the cached list keeps its old contents until
        // load runs.
        FileOutputStream fos = SportHorseApp.getInstance().openFileOutput("worktypes.json", Context.MODE_PRIVATE);
        fos.write(data);
        fos.close();
    }

    @Override
    public void add(WorkTypeTag item) {
        // Works only after a successful load, since tags is null before that.
        tags.add(item);
    }

    @Override
    public void edit(WorkTypeTag item) {
        for (WorkTypeTag tag : tags) {
            if (tag.getGuid().equals(item.getGuid())) {
                // Updates the matching tag in place through update instead of replacing the list
                // entry.
                tag.update(item);
                return;
            }
        }
    }

    @Override
    public void delete(WorkTypeTag item) {
        Iterator<WorkTypeTag> it = tags.iterator();
        while (it.hasNext()) {
            WorkTypeTag tag = it.next();
            if (tag.getGuid().equals(item.getGuid())) {
                // Removing through the iterator avoids the ConcurrentModificationException a list
                // remove would cause during the loop.
                it.remove();
                return;
            }
        }
    }
}
