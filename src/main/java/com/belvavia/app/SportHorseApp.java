/*
 * Application subclass that records itself in a static field during onCreate, so other code can
 * reach an application Context through getInstance. It also creates one shared
 * DisciplinesRepository the first time that repository is requested.
 */
package com.belvavia.app;

import android.support.multidex.MultiDexApplication;

public class SportHorseApp extends MultiDexApplication {

    private static SportHorseApp instance;

    public SportHorseApp() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line runs, getInstance returns null.
        instance = this;
    }

    public static synchronized SportHorseApp getInstance() {
        return instance;
    }

    private DisciplinesRepository disciplinesRepository;

    public DisciplinesRepository getDisciplinesRepository() {
        if (disciplinesRepository == null)
            disciplinesRepository = new DisciplinesRepository();
        return disciplinesRepository;
    }
}
