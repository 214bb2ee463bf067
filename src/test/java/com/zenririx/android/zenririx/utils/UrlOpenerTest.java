/*
 * Robolectric tests of UrlOpener's link routing and of the screens its intents open. Each test
 * gets the MainActivity built in setUp. route() turns the intent that openUrl returns, or else the
 * one the activity started, into a short string: either the target class and its extras, or the
 * action and the data. routes() compares those strings pairwise with the expected ones. The first
 * test checks the same links before and after a category is stored in Realm and the MPM package is
 * installed, then covers intent: URLs with a browser fallback. The second test opens the target
 * screens against a local NewsServer and runs the services they start through StartRunTest.
 */
package com.zenririx.android.zenririx.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.zenririx.android.zenririx.*;
import com.zenririx.android.zenririx.data.realm.AuthorTagCategory;
import com.zenririx.android.zenririx.ui.*;
import com.zenririx.android.zenririx.ui.articles.*;
import com.zenririx.newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.*;
import java.util.TreeSet;

import io.realm.Realm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UrlOpenerTest {
    /**
     * Base of in-site links: article, author, tag and category paths are appended to it, while
     * links on any other host are expected to end in a web view.
     */
    private static final String S = "https://news.example/";
    /**
     * The activity every openUrl call is made from; shadowOf(a) pops the activities it started, in
     * order.
     */
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        StartRunTest.freshProcess();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Where a link went: the returned or else the started intent, as "Class extras..." or "action data". */
    private String route(String url, boolean internalOnly) {
        // The four-argument openUrl may return the intent or start it itself. A null return makes
        // route() read the activity's started-intent queue instead, popping it so that the next
        // route sees the next start.
        Intent i = UrlOpener.openUrl(a, url, null, internalOnly);
        if (i == null) i = shadowOf(a).getNextStartedActivity();
        // A null component marks an implicit intent. substring(22) drops the 22 characters of
        // "android.intent.action.", so the mailto link, whose expected data is the bare "mailto:",
        // reads "SENDTO mailto:" and an external link reads "VIEW ...".
        if (i.getComponent() == null) return i.getAction().substring(22) + " " + i.getDataString();
        // The regex strips everything up to the last dot, since a short class name can still carry
        // a package part; ".ui.articles.ArticlesActivity" becomes "ArticlesActivity".
        StringBuilder s = new StringBuilder(i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        // Keys are visited in sorted order so the string does not depend on the Bundle's order;
        // each expected string lists its values in the order of their keys.
        for (String key : new TreeSet<>(i.getExtras().keySet())) {
            Object v = i.getExtras().get(key);
            // OpenData is shown as mode:commentId: a plain article link gives NORMAL:null, and the
            // same link with ?commentID=55 gives COMMENTS:55.
            if (v instanceof ArticleDetailActivity.OpenData) v = ((ArticleDetailActivity.OpenData) v).mode + ":" + ((ArticleDetailActivity.OpenData) v).commentId;
            // Nulls and Booleans are skipped, so flags never appear in expected strings; every
            // other value is appended through its toString.
            if (v != null && !(v instanceof Boolean)) s.append(' ').append(v);
        }
        return s.toString();
    }

    /**
     * Arguments come in pairs, a link and then its expected route, and each is routed with
     * internalOnly false. An odd count runs past the array end on the last link.
     */
    private void routes(String... urlAndRoute) {
        for (int i = 0; i < urlAndRoute.length; i += 2) assertEquals(urlAndRoute[i + 1], route(urlAndRoute[i], false));
    }

    @Test
    public void eachLinkKindGoesWhereTheCodeSends() throws Exception {
        // This batch runs while no category is stored and no MPM app is installed. On an article
        // link, a #web fragment ends in HtmlActivity and #browser in an outside VIEW intent, both
        // carrying the full link.
        routes("https://cdn.example/a/b.jpg", "PhotoActivity https://cdn.example/a/b.jpg",
                "mailto:info@news.example?subject=Ahoj", "SENDTO mailto:",
                S + "1006/vlada/", "ArticleDetailActivity 1006 NORMAL:null",
                S + "1006/vlada/?commentID=55", "ArticleDetailActivity 1006 COMMENTS:55",
                S + "autor/1-jana-novakova/", "ArticlesActivity 1-jana-novakova author",
                S + "tema/6358/", "ArticlesActivity 6358 tag",
                S + "slovensko/", "HtmlActivity " + S + "slovensko/", // category not stored
                S + "minuta/555", "HtmlActivity " + S + "minuta/555", // MPM not installed
                "https://other.example/p", "HtmlActivity https://other.example/p",
                S + "1006/#web", "HtmlActivity " + S + "1006/#web",
                S + "1006/#browser", "VIEW " + S + "1006/#browser");
        // For audio links only the target screen is pinned, not the extras.
        assertTrue(route(S + "audio/1006", false).startsWith("AudioPlayerActivity"));
        // With internalOnly true, the same foreign link that went to HtmlActivity above goes to
        // InternalWebViewActivity.
        assertEquals("InternalWebViewActivity https://other.example/p", route("https://other.example/p", true));
        // A category with id 430 and slug slovensko is written in a transaction. After that, the
        // slovensko link routes to ArticlesActivity with the category's name, id and type instead
        // of HtmlActivity. org.json accepts the unquoted keys.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        AuthorTagCategory.parseJsonResponseAndSaveToRealm(new JSONObject("{id:430,slug:slovensko,name:Slovensko}"), realm, "category");
        realm.commitTransaction();
        realm.close();
        PackageInfo mpm = new PackageInfo();
        mpm.packageName = "sk.zenririx.cz.android.minutapominute";
        shadowOf(a.getPackageManager()).installPackage(mpm);
        routes(S + "slovensko/", "ArticlesActivity Slovensko 430 category",
                S + "minuta/555", "VIEW minutacz://open?mpmItemID=555",
                S + "minuta/live/77", "VIEW minutacz://open?mpmLiveID=77",
                S + "minuta/tema/volby", "VIEW minutacz://open?mpmTopicSlug=volby");
        UrlOpener.openMpmMainScreen(a);
        assertEquals("minutacz://open", shadowOf(a).getNextStartedActivity().getDataString());
        UrlOpener.openRegularUrlInBrowser(a, "https://other.example/");
        assertEquals("https://other.example/", shadowOf(a).getNextStartedActivity().getDataString());
        // With no WebView, a plain https link is accepted and the call answers true.
        assertTrue(UrlOpener.openIntentUrl(a, null, "https://other.example/x"));
        // no app for the intent: only a web fallback is loaded into the page's WebView
        shadowOf(a.getApplication()).checkActivities(true);
        WebView web = new WebView(a);
        String intentUrl = "intent://x#Intent;scheme=nic;S.browser_fallback_url=";
        assertTrue(UrlOpener.openIntentUrl(a, web, intentUrl + "https%3A%2F%2Fother.example%2Fy;end"));
        assertFalse(UrlOpener.openIntentUrl(a, web, intentUrl + "file%3A%2F%2F%2Fdata%2Fy;end"));
        // This is read after both calls: the WebView still holds the https page, so the refused
        // file link was not loaded over it.
        assertEquals("https://other.example/y", shadowOf(web).getLastLoadedUrl());
        // Only all-digit text counts as numeric. A hyphenated author slug, the empty string and
        // null must each answer false for the || expression to be false.
        assertTrue(StringUtils.isNumeric("1006"));
        assertFalse(StringUtils.isNumeric("1-jana") || StringUtils.isNumeric("") || StringUtils.isNumeric(null));
    }

    /**
     * The first child of the content frame, which is the root of the layout the activity set;
     * callers cast it to the view type that screen shows.
     */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void targetScreensShowTheirSubject() throws Exception {
        // The finally block stops the server even when an assertion fails. The HtmlActivity and
        // PhotoActivity checks that come after it need no server.
        NewsServer server = NewsServer.start();
        try {
            // Points the app's requests at the local server for the screens built below.
            BaseApplication.getInstance().getSharedPrefsData().setServerBaseUrl(server.baseUrl());
            while (shadowOf(a.getApplication()).getNextStartedService() != null) ; // the start's loads
            // The three-argument openUrl has to return the intent here, because it is passed
            // straight to buildActivity; 1002 is the article id taken from the link.
            ActivityController<?> detail = Robolectric.buildActivity(ArticleDetailActivity.class, UrlOpener.openUrl(a, S + "1002/x/", null)).setup();
            TextView title = (TextView) content((Activity) detail.get());
            // The title is empty before the started services run. The next assertion shows that
            // PostService was the only one started; once it has run, the title holds the post from
            // the server data.
            assertEquals("", title.getText().toString());
            assertEquals("[PostService]", StartRunTest.runStartedServices().toString());
            assertEquals("Newsfilter: Päť udalostí dňa", title.getText().toString());
            detail.destroy();

            // a tag by id, and an author link in its documented [authorID]-[slug] form
            String[] linkNameTitle = {"tema/6358/", "Newsfilter", "Newsfilter: Päť udalostí dňa", "autor/1-jana-novakova/", "Jana Nováková", "Vláda schválila rozpočet"};
            // Steps through the array three at a time: the link, the expected name in the list
            // header, and text that the second row must contain.
            for (int i = 0; i < linkNameTitle.length; i += 3) {
                ActivityController<?> articles = Robolectric.buildActivity(ArticlesActivity.class, UrlOpener.openUrl(a, S + linkNameTitle[i], null)).setup();
                ViewGroup list = (ViewGroup) content((Activity) articles.get());
                // Each list screen starts exactly one PostsService. NewsServer's find matches an
                // author or tag by id, by slug or by id-slug.
                assertEquals("[PostsService]", StartRunTest.runStartedServices().toString());
                assertEquals(linkNameTitle[i + 1], ((TextView) list.getChildAt(0)).getText().toString());
                assertTrue(((TextView) list.getChildAt(1)).getText().toString().contains(linkNameTitle[i + 2]));
                articles.destroy();
            }
        } finally {
            server.stop();
        }
        // This runs after the server stopped. The foreign link goes to HtmlActivity, which is
        // built here from the started intent, and its WebView must have loaded the same URL.
        UrlOpener.openUrl(a, "https://other.example/p", null);
        WebView web = (WebView) content(Robolectric.buildActivity(HtmlActivity.class, shadowOf(a).getNextStartedActivity()).setup().get());
        assertEquals("https://other.example/p", shadowOf(web).getLastLoadedUrl());
        File file = new File(a.getFilesDir(), "p.png");
        // A 4 by 3 PNG is written to the app's files directory, and the photo screen must show it
        // at its width of 4.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        ImageView image = (ImageView) content(Robolectric.buildActivity(PhotoActivity.class, PhotoActivity.getIntentForFile(a, file.getPath())).setup().get());
        assertEquals(4, image.getDrawable().getIntrinsicWidth());
    }
}
