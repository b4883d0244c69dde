package com.lanretec.doasholat.carasholat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: it runs the services that code started (Robolectric
 * only records them), binds clients to the real binders, runs the main looper while background
 * work ends, and serves loopback HTTP.
 */
public final class TestHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    private HttpServer server;
    /** The number of requests that the loopback server has answered. */
    public final AtomicInteger requests = new AtomicInteger();

    /** The running instance of the service, created on first use. */
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Lets bindService connect clients to the service's own binder. */
    public <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /** Hands every started intent to its service, then runs what the main looper holds. */
    public void pump() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        for (pump(); !condition.getAsBoolean(); pump()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the app's broadcasts of these actions (category DEFAULT, as the app sends them). */
    public List<Intent> record(String... actions) {
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    /** Serves the body at the path on loopback, pausing between 1 KiB chunks; returns its URL. */
    public String serve(String path, String contentType, byte[] body, int pauseMillis) {
        try {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                // any other path is not found
                server.createContext("/", exchange -> {
                    requests.incrementAndGet();
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                });
                server.start();
            }
            server.createContext(path, exchange -> {
                requests.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int at = 0; at < body.length; at += 1024) {
                        out.write(body, at, Math.min(1024, body.length - at));
                        out.flush();
                        Thread.sleep(pauseMillis);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            });
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }
}
