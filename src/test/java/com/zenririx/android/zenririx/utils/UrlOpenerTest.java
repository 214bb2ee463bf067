package com.zenririx.android.zenririx.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.MainActivity;
import com.zenririx.android.zenririx.StartRunTest;
import com.zenririx.android.zenririx.data.realm.AuthorTagCategory;
import com.zenririx.android.zenririx.ui.HtmlActivity;
import com.zenririx.android.zenririx.ui.PhotoActivity;
import com.zenririx.android.zenririx.ui.articles.ArticleDetailActivity;
import com.zenririx.android.zenririx.ui.articles.ArticlesActivity;
import com.zenririx.newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import io.realm.Realm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UrlOpenerTest {
    private static final String SITE = "https://news.example/";
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        StartRunTest.freshProcess();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Where the link went: the returned intent, else the started one, as "Class extra" or "action data". */
    private String route(String url, boolean internalOnly) {
        Intent i = UrlOpener.openUrl(a, url, "test", internalOnly);
        if (i == null) i = shadowOf(a).getNextStartedActivity();
        if (i.getComponent() == null) return i.getAction() + " " + i.getDataString();
        String extra = i.hasExtra("EXTRA_OPEN_DATA") ? ((ArticleDetailActivity.OpenData) i.getSerializableExtra("EXTRA_OPEN_DATA")).mode
                + " " + i.getStringExtra("EXTRA_ARTICLE_ID") + " " + ((ArticleDetailActivity.OpenData) i.getSerializableExtra("EXTRA_OPEN_DATA")).commentId
                : i.hasExtra("EXTRA_TYPE") ? i.getStringExtra("EXTRA_TYPE") + " " + i.getStringExtra("EXTRA_OBJECT_ID") + " " + i.getStringExtra("EXTRA_SLUG")
                : i.hasExtra("EXTRA_URL") ? i.getStringExtra("EXTRA_URL") : "";
        return i.getComponent().getShortClassName() + " " + extra;
    }

    private String route(String url) {
        return route(url, false);
    }

    @Test
    public void eachLinkKindGoesWhereTheCodeSends() throws Exception {
        assertEquals(".ui.PhotoActivity https://cdn.example/a/photo.jpg", route("https://cdn.example/a/photo.jpg"));
        assertEquals("android.intent.action.SENDTO mailto:", route("mailto:info@news.example?subject=Ahoj"));
        assertEquals(".ui.articles.ArticleDetailActivity NORMAL 1006 null", route(SITE + "1006/vlada/"));
        assertEquals(".ui.articles.ArticleDetailActivity COMMENTS 1006 55", route(SITE + "1006/vlada/?commentID=55"));
        assertTrue(route(SITE + "audio/1006").startsWith(".ui.audio.ui.AudioPlayerActivity"));
        assertEquals(".ui.articles.ArticlesActivity author null 1-jana-novakova", route(SITE + "autor/1-jana-novakova/"));
        assertEquals(".ui.articles.ArticlesActivity tag 6358 null", route(SITE + "tema/6358/"));
        // a category that is not stored stays on the web
        assertEquals(".ui.HtmlActivity " + SITE + "slovensko/", route(SITE + "slovensko/"));
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        AuthorTagCategory.parseJsonResponseAndSaveToRealm(new JSONObject("{id:430,slug:slovensko,name:Slovensko}"), realm, "category");
        realm.commitTransaction();
        realm.close();
        assertEquals(".ui.articles.ArticlesActivity category 430 null", route(SITE + "slovensko/"));
        // MPM: the web until the app is installed
        assertEquals(".ui.HtmlActivity " + SITE + "minuta/555", route(SITE + "minuta/555"));
        PackageInfo mpm = new PackageInfo();
        mpm.packageName = "sk.zenririx.cz.android.minutapominute";
        shadowOf(a.getPackageManager()).installPackage(mpm);
        assertEquals("android.intent.action.VIEW minutacz://open?mpmItemID=555", route(SITE + "minuta/555"));
        assertEquals("android.intent.action.VIEW minutacz://open?mpmLiveID=77", route(SITE + "minuta/live/77"));
        assertEquals("android.intent.action.VIEW minutacz://open?mpmTopicSlug=volby", route(SITE + "minuta/tema/volby"));
        UrlOpener.openMpmMainScreen(a);
        assertEquals("minutacz://open", shadowOf(a).getNextStartedActivity().getDataString());
        // foreign and forced links
        assertEquals(".ui.HtmlActivity https://other.example/page", route("https://other.example/page"));
        assertEquals(".ui.InternalWebViewActivity https://other.example/page", route("https://other.example/page", true));
        assertEquals(".ui.HtmlActivity " + SITE + "1006/#web", route(SITE + "1006/#web"));
        assertEquals("android.intent.action.VIEW " + SITE + "1006/#browser", route(SITE + "1006/#browser"));
        UrlOpener.openRegularUrlInBrowser(a, "https://other.example/");
        assertEquals("https://other.example/", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(UrlOpener.openIntentUrl(a, null, "https://other.example/x"));
        assertTrue(StringUtils.isNumeric("1006"));
        assertFalse(StringUtils.isNumeric("1-jana") || StringUtils.isNumeric("") || StringUtils.isNumeric(null));
    }

    private View content(android.app.Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void targetScreensShowTheirSubject() throws Exception {
        NewsServer server = NewsServer.start();
        try {
            BaseApplication.getInstance().getSharedPrefsData().setServerBaseUrl(server.baseUrl());
            while (shadowOf(a.getApplication()).getNextStartedService() != null) ; // the start's loads: not needed here
            Intent i = UrlOpener.openUrl(a, SITE + "1002/x/", "test");
            ActivityController<ArticleDetailActivity> detail = Robolectric.buildActivity(ArticleDetailActivity.class, i).setup();
            TextView title = (TextView) content(detail.get());
            assertEquals("", title.getText().toString());
            assertEquals("[PostService]", StartRunTest.runStartedServices().toString());
            assertEquals("Newsfilter: Päť udalostí dňa", title.getText().toString());
            detail.destroy();

            i = UrlOpener.openUrl(a, SITE + "tema/6358/", "test");
            ActivityController<ArticlesActivity> articles = Robolectric.buildActivity(ArticlesActivity.class, i).setup();
            ViewGroup list = (ViewGroup) content(articles.get());
            assertEquals("[PostsService]", StartRunTest.runStartedServices().toString());
            assertEquals("Newsfilter", ((TextView) list.getChildAt(0)).getText().toString());
            assertTrue(((TextView) list.getChildAt(1)).getText().toString().contains("Newsfilter: Päť udalostí dňa"));
            articles.destroy();
        } finally {
            server.stop();
        }

        UrlOpener.openUrl(a, "https://other.example/page", "test");
        WebView web = (WebView) content(Robolectric.buildActivity(HtmlActivity.class, shadowOf(a).getNextStartedActivity()).setup().get());
        assertEquals("https://other.example/page", shadowOf(web).getLastLoadedUrl());

        File file = new File(a.getFilesDir(), "p.png");
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        ImageView image = (ImageView) content(Robolectric.buildActivity(PhotoActivity.class, PhotoActivity.getIntentForFile(a, file.getPath())).setup().get());
        assertEquals(4, image.getDrawable().getIntrinsicWidth());
    }
}
