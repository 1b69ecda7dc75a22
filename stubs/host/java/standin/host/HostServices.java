// Stand-in for the part of the Android system that runs an app's services (the activity manager's
// service side), which Robolectric leaves out: started and bound services of the app are created,
// started, bound, unbound and destroyed here, one instance per component, on the main looper.
package standin.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class HostServices {

    private static final class Record {
        final ComponentName component;
        final ServiceController<? extends Service> controller;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final List<ServiceConnection> connections = new ArrayList<>();
        boolean started;
        int lastStartId;

        Record(ComponentName component, ServiceController<? extends Service> controller) {
            this.component = component;
            this.controller = controller;
        }
    }

    private static Application owner;
    private static final Map<ComponentName, Record> records = new LinkedHashMap<>();

    private HostServices() {
    }

    private static Map<ComponentName, Record> records() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            records.clear();
        }
        return records;
    }

    /** The running instance of a service class, or null. */
    public static <T extends Service> T running(Class<T> type) {
        for (Record record : records().values()) {
            if (type.isInstance(record.controller.get())) {
                return type.cast(record.controller.get());
            }
        }
        return null;
    }

    static ComponentName start(Context context, Intent intent) {
        final Record record = obtain(context, intent, true);
        if (record == null) {
            return null;
        }
        record.started = true;
        final Intent delivered = new Intent(intent);
        final int startId = ++record.lastStartId;
        post(() -> {
            if (records().get(record.component) == record) {
                record.controller.get().onStartCommand(delivered, 0, startId);
            }
        });
        return record.component;
    }

    static boolean stop(Context context, Intent intent) {
        Record record = records().get(resolve(context, intent));
        if (record == null) {
            return false;
        }
        record.started = false;
        destroyIfUnused(record);
        return true;
    }

    static boolean bind(Context context, final Intent intent, final ServiceConnection connection, int flags) {
        final Record record = obtain(context, intent, (flags & Context.BIND_AUTO_CREATE) != 0);
        if (record == null) {
            return false;
        }
        record.connections.add(connection);
        post(() -> {
            if (records().get(record.component) != record || !record.connections.contains(connection)) {
                return;
            }
            Intent.FilterComparison key = new Intent.FilterComparison(intent);
            IBinder binder = record.binders.get(key);
            if (binder == null && !record.binders.containsKey(key)) {
                binder = record.controller.get().onBind(new Intent(intent));
                record.binders.put(key, binder);
            }
            connection.onServiceConnected(record.component, binder);
        });
        return true;
    }

    static void unbind(ServiceConnection connection) {
        for (Record record : new ArrayList<>(records().values())) {
            if (record.connections.remove(connection)) {
                if (record.connections.isEmpty()) {
                    record.controller.get().onUnbind(new Intent());
                    record.binders.clear();
                }
                destroyIfUnused(record);
                return;
            }
        }
        throw new IllegalArgumentException("Service not registered: " + connection);
    }

    /** Services that called stopSelf() are stopped; called by the host after each looper pass. */
    static void reapSelfStopped() {
        for (Record record : new ArrayList<>(records().values())) {
            if (record.started && shadowOf(record.controller.get()).isStoppedBySelf()) {
                record.started = false;
                destroyIfUnused(record);
            }
        }
    }

    private static void destroyIfUnused(Record record) {
        if (!record.started && record.connections.isEmpty() && records().remove(record.component) != null) {
            record.controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Record obtain(Context context, Intent intent, boolean create) {
        ComponentName component = resolve(context, intent);
        if (component == null) {
            return null;
        }
        Record record = records().get(component);
        if (record == null && create) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                record = new Record(component, Robolectric.buildService(type, intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            records().put(component, record);
        }
        return record;
    }

    private static ComponentName resolve(Context context, Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
