/*
 * Runs real IntentService subclasses against a MockWebServer that returns one canned response, and
 * collects every BaseResponse posted on the default EventBus. setUp points the app's base URL at
 * the server and saves a signed-in user, so each test starts logged in. run() queues the response,
 * handles one intent synchronously with a post id extra, then drains the main looper before
 * expecting exactly one event. The tests compare how two services react to a 401, check that a
 * failure during loading still posts a response, and call the static error and header helpers
 * directly.
 */
package com.zenririx.android.zenririx.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.DennikUser;
import com.zenririx.android.zenririx.services.auth.LogoutService;
import com.zenririx.android.zenririx.services.bookmarks.BookmarksService;
import com.zenririx.android.zenririx.services.posts.PostCommentsService;
import com.zenririx.android.zenririx.utils.NetworkingUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

/**
 * The error paths every loading service rests on, run through the app's own services.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseIntentServiceTest {

    private final BaseApplication app = BaseApplication.getInstance();
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled by onResponse; JUnit builds a new instance for each test, so the list starts empty
     * every time.
     */
    private final List<BaseResponse> posted = new ArrayList<>();

    @Subscribe
    public void onResponse(BaseResponse response) {
        posted.add(response);
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        app.getSharedPrefsData().setServerBaseUrl(server.url("/").toString());
        DennikUser user = new DennikUser();
        user.id = "9";
        user.authToken = "a9";
        // Saving a user with a token makes the app report a signed-in user, which the 401 tests
        // then check either way.
        app.getAppData().saveLoggedUser(app, user, false);
        // Registered only after the server and user are ready; tearDown unregisters it so this
        // instance stops receiving events once its test is over.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    private BaseResponse run(Class<? extends IntentService> service, String body, int status) {
        server.enqueue(new MockResponse().setResponseCode(status).setBody(body));
        // handleIntent runs onHandleIntent on this thread; PostCommentsService returns the "9999"
        // extra as its response's postId.
        Robolectric.buildIntentService(service, new Intent(app, service).putExtra("PARAM_POST_ID", "9999")).create().handleIntent();
        // Events posted to the main thread arrive only once its looper is idled, so this must come
        // before the size check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void unauthorizedLogsOutWhereTheResponseAllowsIt() {
        BaseResponse response = run(BookmarksService.class, "{\"message\":\"Token expired\"}", 401);
        assertFalse(response.isStatusOk());
        assertEquals("Token expired", response.getException().getMessage());
        // For BookmarksService a 401 is expected to sign the user out and start LogoutService.
        assertFalse(app.isUserLoggedIn());
        assertEquals(LogoutService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void unauthorizedKeepsTheUserElsewhere() {
        PostCommentsService.PostCommentsResponse response =
                (PostCommentsService.PostCommentsResponse) run(PostCommentsService.class, "{\"code\":401,\"message\":\"No\"}", 401);
        assertEquals("No", response.getException().getMessage());
        assertEquals("9999", response.postId);
        assertTrue(app.isUserLoggedIn());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anExceptionIsPostedThroughModifyResponseObject() {
        // Post 9999 is never stored, so handleLoad throws inside its transaction.
        PostCommentsService.PostCommentsResponse response =
                (PostCommentsService.PostCommentsResponse) run(PostCommentsService.class, "{\"count\":3}", 200);
        assertNotNull(response.getException());
        assertEquals("9999", response.postId);
        // The service ran on this thread, so this instance shares its state; false shows that the
        // failed load left no transaction open.
        assertFalse(io.realm.Realm.getDefaultInstance().isInTransaction());
    }

    @Test
    public void errorBodyAndTimestampHeader() throws Exception {
        // The HTML body cannot be read as JSON, yet the error object is still expected to carry
        // code 404 and to count as a missing tag.
        NetworkingUtils.ServerErrorResponse error = BaseIntentService.getServerErrorObject(
                Response.error(404, ResponseBody.create(MediaType.get("text/html"), "<html/>")));
        assertEquals(Integer.valueOf(404), error.code);
        assertTrue(error.isUnExistingTag());

        // With no X-Timestamp header the helper returns null rather than zero.
        assertNull(BaseIntentService.getTimestampHeader(Response.success("{}")));
        assertEquals(Long.valueOf(1700000000123L),
                BaseIntentService.getTimestampHeader(Response.success("{}", Headers.of("X-Timestamp", "1700000000123"))));
    }
}
