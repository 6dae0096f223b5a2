/*
 * Host stand-in (the system's part in running an app's services): under Robolectric, startService,
 * startForegroundService and bindService are only recorded and no service is made. This creates
 * each service of the app through Robolectric's ServiceController, as the system would on the first
 * start or bind: bind calls for its component get the binder its onBind returns, and each recorded
 * start is delivered to the service's onStartCommand. Robolectric records binds in the same list as
 * starts; a run that delivers starts lists ServiceHost.ShadowBindingContext in its shadows, so that
 * binds are told apart and not delivered. destroy() ends the services it made.
 */
package host.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class ServiceHost {

    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;

    public ServiceHost(Application app) {
        this.app = app;
    }

    /** The running service of this class, created (onCreate) and made bindable on first use. */
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        if (controller == null) {
            Intent intent = new Intent(app, serviceClass);
            controller = Robolectric.buildService(serviceClass, intent).create();
            running.put(serviceClass.getName(), controller);
            IBinder binder = controller.get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), binder);
        }
        return serviceClass.cast(controller.get());
    }

    /** Delivers the starts recorded so far to their services; returns how many were delivered. */
    public int deliverStarts() {
        int delivered = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (BINDS.remove(intent) || component == null || !app.getPackageName().equals(component.getPackageName())) {
                continue;
            }
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(component.getClassName()).asSubclass(Service.class);
                service(serviceClass);
                running.get(serviceClass.getName()).withIntent(intent).startCommand(0, ++startId);
                delivered++;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service class " + component.getClassName(), e);
            }
        }
        return delivered;
    }

    /** The intents the app bound with and deliverStarts has yet to skip (compared by identity). */
    private static final Set<Intent> BINDS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Keeps each intent the app binds with, then binds as Robolectric does. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ShadowBindingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            BINDS.add(service);
            return super.bindService(service, connection, flags);
        }
    }

    /** Ends the services made here, newest first. */
    public void destroy() {
        Object[] controllers = running.values().toArray();
        for (int i = controllers.length - 1; i >= 0; i--) {
            ((ServiceController<?>) controllers[i]).destroy();
        }
        running.clear();
    }
}
