package com.teldedor.laguletto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part that Robolectric leaves out: each intent that the app starts a service with
 * is handed to that service, one instance a service as on a device, and the main looper is run.
 * LocalBroadcastManager outlives a test, so finish ends what a test registered with it.
 */
final class AndroidHost {

    /**
     * One controller per service class name, so every later intent reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Raised before each start, so the first start gets id 1 and no two starts share an id.
     */
    private int startId;

    /**
     * Hands the intent to its service, created on its first start.
     */
    Service start(Intent intent) {
        // Takes only explicit intents; one with no component fails here.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                // create() runs onCreate, and only on a service's first start.
                controller = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // startCommand runs onStartCommand on this thread, so its effects are there when start
        // returns.
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /**
     * Runs started services and the main looper until the condition holds, for 10 s at most.
     */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            // Starts made during the previous round are handed over first, so a chain of starts is
            // followed to its end.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one met in the last round still
            // passes.
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            try {
                // The short pause lets background threads move on between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The local broadcasts with these actions, as they arrive.
     */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match; those with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return received;
    }

    /**
     * Destroys the services and drops the receivers.
     */
    void finish() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // Runs each service's onDestroy.
            controller.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
    }
}
