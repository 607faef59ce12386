package com.belvavia.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.belvavia.utils.constants.PreferencesConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import server.StubServer;

/**
 * Does for the app what Android's system does and Robolectric doesn't: runs the services the app
 * starts (an IntentService's onHandleIntent on a worker thread), hands a bound service's binder to
 * the binder, creates and shows the activities the app starts (one task, the starter paused and
 * stopped under the new one) and returns results to startActivityForResult callers.
 * Use: {@code Host host = new Host(); host.start(intent); ... host.settle(); host.top()}.
 */
public class Host {

    /** An activity in the task; state 0 is created only. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Entry caller; // the activity that asked for a result, or null
        Intent intent;
        int requestCode, state;
    }

    private static final int PAUSED = 1, RESUMED = 2, STOPPED = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final List<Entry> task = new ArrayList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final Map<ComponentName, IBinder> binders = new HashMap<>();
    /** Started intents that name no class of this app (other apps' screens). */
    public final List<Intent> outside = new ArrayList<>();
    private final Set<Intent> boundIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private int startId;

    public Host() {
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        try {
            // Robolectric looks a bound intent up in this map (getOrDefault) when bindService is
            // called; answer it with the running (or newly created) service's binder.
            Field f = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            f.setAccessible(true);
            f.set(instrumentation, new HashMap<Object, Object>() {
                @Override
                public Object getOrDefault(Object key, Object otherwise) {
                    Intent intent = ((Intent.FilterComparison) key).getIntent();
                    if (appClass(intent, Service.class) != null) {
                        boundIntents.add(intent);
                        // Android runs the start commands asked for before this bind first.
                        startServices();
                        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                                intent.getComponent(), bind(intent));
                    }
                    return super.getOrDefault(key, otherwise);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Android does not call onServiceDisconnected on the app's own unbindService.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Starts an activity as the launcher would, then settles. */
    public Activity start(Intent intent) {
        startActivity(intent, -1);
        settle();
        return top();
    }

    /** Stores what sign-in stores for the server's account id. */
    public void signIn(StubServer server, String id) {
        app.getSharedPreferences(PreferencesConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PreferencesConstants.LOGGED_IN, true)
                .putString(PreferencesConstants.USER_ID, id)
                .putString(PreferencesConstants.SESSION_TOKEN, server.tokens.get(id))
                .putString(PreferencesConstants.ACTIVE_USER, server.users.get(id).toString())
                .commit();
    }

    /** Settles until done holds (work on the app's own threads or the server's), at most 10 s. */
    public Activity await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + top());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
        return top();
    }

    /** The activity on top of the task, or null. */
    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).activity;
    }

    /** Runs the main looper and what the app asked of the system until nothing is pending. */
    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = startServices();
            Intent service;
            while ((service = shadowApp.getNextStoppedService()) != null) {
                stopService(service.getComponent());
                busy = true;
            }
            for (ComponentName name : new ArrayList<>(running.keySet())) {
                if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                    stopService(name);
                    busy = true;
                }
            }
            ShadowActivity.IntentForResult started = shadowApp.getNextStartedActivityForResult();
            if (started != null) {
                shadowApp.getNextStartedActivity();
                startActivity(started.intent, started.requestCode);
                busy = true;
            } else {
                // After the starts, so that one finishing as it starts another is never uncovered.
                busy |= finishActivities();
            }
        }
    }

    /** Runs the services started since the last call; false if there were none. */
    private boolean startServices() {
        boolean any = false;
        Intent service;
        while ((service = shadowApp.getNextStartedService()) != null) {
            // Robolectric lists bound intents among the started ones too.
            if (!boundIntents.remove(service)) {
                startService(service);
            }
            any = true;
        }
        return any;
    }

    private void startActivity(Intent intent, int requestCode) {
        Class<? extends Activity> cls = appClass(intent, Activity.class);
        if (cls == null) {
            outside.add(intent);
            return;
        }
        Entry caller = task.isEmpty() ? null : task.get(task.size() - 1);
        if (caller != null && caller.state == RESUMED) {
            caller.controller.pause();
            caller.state = PAUSED;
        }
        Entry e = new Entry();
        e.controller = Robolectric.buildActivity(cls, intent);
        e.activity = e.controller.get();
        if (requestCode >= 0 && caller != null) {
            // What getCallingActivity() answers in an activity started for a result.
            shadowOf(e.activity).setCallingActivity(caller.activity.getComponentName());
        }
        e.caller = requestCode >= 0 ? caller : null;
        e.intent = intent;
        e.requestCode = requestCode;
        task.add(e);
        e.controller.create();
        if (!e.activity.isFinishing()) {
            e.controller.start().postCreate(null).resume().visible();
            e.state = RESUMED;
        }
        if (caller != null && caller.state == PAUSED && !caller.activity.isFinishing()) {
            caller.controller.stop();
            caller.state = STOPPED;
        }
    }

    /** Takes finishing activities off the task, hands their results back, resumes the new top. */
    private boolean finishActivities() {
        boolean any = false;
        for (Entry e : new ArrayList<>(task)) {
            if (!e.activity.isFinishing()) {
                continue;
            }
            any = true;
            boolean wasTop = e == task.get(task.size() - 1);
            if (e.state == RESUMED) {
                e.controller.pause();
                e.state = PAUSED;
            }
            task.remove(e);
            if (e.caller != null && task.contains(e.caller)) {
                ShadowActivity finished = shadowOf(e.activity);
                shadowOf(e.caller.activity).receiveResult(e.intent, finished.getResultCode(),
                        finished.getResultIntent());
            }
            Entry next = task.isEmpty() ? null : task.get(task.size() - 1);
            if (wasTop && next != null && next.state != RESUMED && !next.activity.isFinishing()) {
                if (next.state == STOPPED) {
                    next.controller.restart();
                }
                next.controller.resume();
                next.state = RESUMED;
            }
            if (e.state == PAUSED) {
                e.controller.stop();
            }
            e.controller.destroy();
        }
        return any;
    }

    /**
     * Delivers a broadcast to the receivers the manifest declares for it (Robolectric reaches only
     * registered ones), then settles.
     */
    public void broadcast(Intent intent) {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
    }

    private void startService(Intent intent) {
        Class<? extends Service> cls = appClass(intent, Service.class);
        if (cls == null) {
            outside.add(intent);
            return;
        }
        if (IntentService.class.isAssignableFrom(cls)) {
            ServiceController<? extends Service> once = Robolectric.buildService(cls, intent).create();
            handleOnWorker(once.get(), intent);
            once.destroy();
        } else {
            running(intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** IntentService: onHandleIntent runs on another thread; what it throws fails the caller. */
    private static void handleOnWorker(Service service, Intent intent) {
        Throwable[] thrown = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                m.setAccessible(true);
                m.invoke(service, intent);
            } catch (Throwable e) {
                thrown[0] = e instanceof InvocationTargetException ? e.getCause() : e;
            }
        }, service.getClass().getSimpleName());
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (thrown[0] != null) {
            throw new RuntimeException("in " + service.getClass().getName(), thrown[0]);
        }
    }

    /** The running instance of the intent's service, created on first use. */
    private ServiceController<? extends Service> running(Intent intent) {
        ComponentName name = intent.getComponent();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(appClass(intent, Service.class), intent).create();
            running.put(name, controller);
            publishRunning();
        }
        return controller;
    }

    /** Like Android, asks the service for its binder once. */
    private IBinder bind(Intent intent) {
        Service service = running(intent).get();
        if (!binders.containsKey(intent.getComponent())) {
            binders.put(intent.getComponent(), service.onBind(intent));
        }
        return binders.get(intent.getComponent());
    }

    private void stopService(ComponentName name) {
        ServiceController<? extends Service> controller = running.remove(name);
        binders.remove(name);
        if (controller != null) {
            controller.destroy();
            publishRunning();
        }
    }

    /** What ActivityManager.getRunningServices reports. */
    private void publishRunning() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ComponentName name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            info.started = true;
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> appClass(Intent intent, Class<T> kind) {
        ComponentName name = intent.getComponent();
        try {
            Class<?> cls = name == null ? null : Class.forName(name.getClassName());
            return cls != null && kind.isAssignableFrom(cls) ? (Class<? extends T>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
