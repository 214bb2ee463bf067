/*
 * Sends every AuthServiceCaller call through the app's own auth Retrofit adapter to an OkHttp
 * MockWebServer. Each check queues one canned answer, executes the call synchronously, takes the
 * recorded request and compares it field by field, so each call is paired with its own answer and
 * request. A call's expected Authorization is the shared header value T, or null for calls made
 * before signing in.
 */
package com.zenririx.android.zenririx.callers;

import static org.junit.Assert.assertEquals;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.services.auth.VerifyPurchaseService;
import com.google.gson.Gson;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;

/**
 * Each account call, through the app's auth adapter sent to a local server by the server setting:
 * method, path and query, form or JSON body, Authorization header, and the parsed answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthServiceCallerTest {

    /**
     * Passed to every call that takes an auth header and expected back verbatim in Authorization.
     */
    private static final String T = "Bearer t1";
    /**
     * JUnit builds a new instance per test, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();
    private AuthServiceCaller caller;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Only the scheme, host and port of this URL replace each request's own, so every call's
        // path and query are still checked as the caller declares them.
        BaseApplication.getInstance().getSharedPrefsData().setServerBaseUrl(server.url("/").toString());
        caller = BaseApplication.getInstance().getRestAdapters().getAuthRestAdapter().create(AuthServiceCaller.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void everyCallSendsWhatItsAnnotationsSay() throws Exception {
        // JSON body with snake_case field names built from VerifyPaymentBody.
        check(caller.verifyPurchase(T, new VerifyPurchaseService.VerifyPaymentBody("club", "ptok")), "POST /api/v1/google-play-billing/verify-purchase/",
                "{\"product_id\":\"club\",\"purchase_token\":\"ptok\"}", T, "{\"status\":\"invalid\"}");
        // Form fields appear in parameter order; no Authorization header is sent.
        check(caller.loginWithGoogle("dev", "idt", "code", true, "mobile"), "POST /api/v1/users/google-token-sign-in",
                "device_token=dev&id_token=idt&gsi_auth_code=code&create_access_token=true&source=mobile", null, "{\"token\":\"a\"}");
        // An empty string still sends its form field, as "nothing=".
        check(caller.logout(T, ""), "POST /api/v1/users/logout/", "nothing=", T, "{\"status\":\"ok\"}");
        check(caller.login("dev", "mail", "pw", "mobile"), "POST /api/v1/users/login/",
                "device_token=dev&email=mail&password=pw&source=mobile", null, "{\"token\":\"b\"}");
        // The same token travels both in the query string and in the form body.
        check(caller.loginWithMagicLinkToken("mtok", "mtok", "dev", "mobile"), "POST /api/v1/users/autologin-token-login?autologin_token=mtok",
                "autologin_token=mtok&device_token=dev&source=mobile", null, "{}");
        check(caller.sendMagicLink("mail", "mobile"), "POST /api/v1/magic-link/send", "email=mail&source=mobile", null, "{\"status\":\"ok\"}");
        check(caller.createUser(T, "dev", "mail", "mobile"), "POST /api/v1/users/create/",
                "device_token=dev&email=mail&source=mobile", T, "{\"status\":\"ok\"}");
        check(caller.getUserInfo(T), "GET /api/v1/user/info", "", T, "{\"id\":\"7\",\"email\":\"m\"}");
        check(caller.getUserInfoJson(T), "GET /api/v1/user/info", "", T, "{\"id\":\"7\"}");
        // Form encoding turns ':' into %3A and '/' into %2F.
        check(caller.shareArticleUrl(T, "http://a/b"), "POST /api/v1/content/share-url", "url=http%3A%2F%2Fa%2Fb", T, "{\"url\":\"http://s/1\"}");
        check(caller.getDeviceToken("id1", "acc"), "POST /api/v1/users/get-device-token",
                "device_id=id1&access_token=acc", null, "{\"device_token\":\"d1\"}");
        // A GET sends an empty body, so the expected body is "".
        check(caller.loadSubscriptions(T, "mobile"), "GET /api/v3/users/subscriptions?source=mobile", "", T,
                "{\"subscriptions\":[{\"id\":\"s1\",\"active\":false}]}");
    }

    /**
     * The answer must come back whole from the call's response type, written out again by Gson.
     */
    private void check(Call<?> call, String methodAndPath, String body, String auth, String answer) throws Exception {
        // MockWebServer answers requests in the order responses were queued, one per request.
        server.enqueue(new MockResponse().setBody(answer));
        Object parsed = call.execute().body();
        // takeRequest waits for and returns the oldest recorded request, the one this call just
        // made.
        RecordedRequest request = server.takeRequest();
        assertEquals(methodAndPath, request.getMethod() + " " + request.getPath());
        // methodAndPath is the failure message, naming which call went wrong.
        assertEquals(methodAndPath, body, request.getBody().readUtf8());
        // A null expected value means the header must be absent.
        assertEquals(methodAndPath, auth, request.getHeader("Authorization"));
        // Every call must carry this X-App value.
        assertEquals("cz.npress.zenririx.zenririx", request.getHeader("X-App"));
        // The answer must survive parse and write back unchanged: a field the response type drops
        // or renames, or a different field order, fails here. "{}" passes only when every field
        // parsed as null, since Gson leaves nulls out.
        assertEquals(methodAndPath, answer, new Gson().toJson(parsed));
    }
}
