package com.zenririx.android.zenririx.services;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.DennikUser;
import com.zenririx.newsserver.NewsServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * For service tests (a @Rule, or new + close()): the news-server stand-in with the server setting
 * pointing at it, an empty store, signed-in users, recorded service starts run, EventBus events.
 */
public class ServiceTestHelper extends ExternalResource {

    public final Application app = RuntimeEnvironment.getApplication();
    public final NewsServer server = NewsServer.start();
    public final List<Object> events = new ArrayList<>();

    public ServiceTestHelper() {
        BaseApplication.getInstance().getSharedPrefsData().setServerBaseUrl(server.baseUrl());
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        EventBus.getDefault().register(this);
    }

    /** A null token: the app's requests go without Authorization, and the server refuses them. */
    public DennikUser signIn(String authToken) {
        DennikUser user = new DennikUser();
        user.id = "u-" + authToken;
        user.authToken = authToken;
        user.deviceToken = "device-1";
        BaseApplication.getInstance().getAppData().saveLoggedUser(app, user, false);
        return user;
    }

    /** Takes the recorded starts up to the first one of cls, which must exist. */
    public Intent nextStarted(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no start of " + cls.getSimpleName(), intent);
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /** Runs the next recorded start of cls on this thread, then delivers what it posted. */
    public <S extends IntentService> void run(Class<S> cls) {
        runOnOne(cls, 1);
    }

    /** Runs the next recorded starts of cls in turn on one service, as a running IntentService takes its queue. */
    public <S extends IntentService> void runOnOne(Class<S> cls, int starts) {
        S service = Robolectric.buildIntentService(cls, nextStarted(cls)).create().handleIntent().get();
        for (int i = 1; i < starts; i++) ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, nextStarted(cls)));
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public <T> List<T> events(Class<T> cls) {
        idle();
        List<T> result = new ArrayList<>();
        for (Object event : events) {
            if (cls.isInstance(event)) result.add(cls.cast(event));
        }
        return result;
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /** A plain request to the server, as another device of the user would send it. */
    public String http(String method, String path, String json, String authToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + authToken);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    protected void after() {
        close();
    }

    public void close() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }
}
