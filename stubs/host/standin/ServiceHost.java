// Stand-in for the system's part in running services (Robolectric records startService calls
// but runs no service): serve() destroys the services that stopped themselves, then creates each
// started service once and hands it every start intent, as Android would.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceHost {

    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    public ServiceHost(Application app) {
        this.app = app;
    }

    /** Call on the main thread. */
    public void serve() throws ClassNotFoundException {
        // Self-stopped services are destroyed only here, at the next serve(), not as soon as
        // Android would destroy them.
        Iterator<ServiceController<? extends Service>> iterator = running.values().iterator();
        while (iterator.hasNext()) {
            ServiceController<? extends Service> controller = iterator.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                iterator.remove();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The running service of that class, or null. */
    public <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }
}
