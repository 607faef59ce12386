package com.belvavia.app.horse;

import android.content.Context;
import android.util.Log;

import com.belvavia.app.IOfflineData;
import com.belvavia.app.SportHorseApp;
import com.belvavia.model.horse.Horse;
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

/**
 * Keeps the user's horses in memory, backed by the private file horses.json (the server's
 * {"horses":[...]} reply as it came). The list is read lazily on the first getAll.
 */
public class HorsesRepository implements IOfflineData<Horse> {
    private static final String TAG = HorsesRepository.class.getSimpleName();
    private List<Horse> horses;

    @Override
    public List<Horse> getAll() {
        if (horses == null) {
            load();
        }
        return horses;
    }

    @Override
    public Horse getByID(String id) {
        for (Horse horse : getAll()) {
            if (horse.getExternalId().equals(id)) {
                return horse;
            }
        }
        return null;
    }

    @Override
    public void load() {
        try {
            FileInputStream file = SportHorseApp.getInstance().openFileInput("horses.json");
            BufferedReader br = new BufferedReader(new InputStreamReader(file, "UTF-8"));
            JsonElement element = new JsonParser().parse(br);
            JsonArray list = element.getAsJsonObject().get("horses").getAsJsonArray();

            Type listType = new TypeToken<List<Horse>>(){}.getType();
            horses = new Gson().fromJson(list, listType);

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
        FileOutputStream file = SportHorseApp.getInstance().openFileOutput("horses.json", Context.MODE_PRIVATE);
        file.write(bytes);
        file.close();
    }

    @Override
    public void add(Horse horse) {
        horses.add(horse);
    }

    @Override
    public void edit(Horse horse) {
        for (Horse h : horses) {
            if (h.getExternalId().equals(horse.getExternalId())) {
                h.update(horse);
                break;
            }
        }
    }

    @Override
    public void delete(Horse horse) {
        Iterator<Horse> it = horses.iterator();
        while (it.hasNext()) {
            if (horse.getExternalId().equals(it.next().getExternalId())) {
                it.remove();
                break;
            }
        }
    }
}
