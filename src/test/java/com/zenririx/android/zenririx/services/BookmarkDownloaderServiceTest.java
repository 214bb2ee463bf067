package com.zenririx.android.zenririx.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.Glide;
import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.data.realm.ImageDownload;
import com.zenririx.android.zenririx.data.realm.Post;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class BookmarkDownloaderServiceTest {

    private ServiceTestHelper h;
    private Realm realm;

    @Before
    public void setUp() {
        h = new ServiceTestHelper();
        realm = Realm.getDefaultInstance();
        bookmark("b1", "1006", "2024-05-06T10:00:00+02:00", null);
        bookmark("b2", "1003", "2024-05-06T09:00:00+02:00", null);
    }

    @After
    public void tearDown() {
        Glide.tearDown();
        realm.close();
        h.close();
    }

    private void bookmark(String id, String postId, String createdAt, String status) {
        realm.beginTransaction();
        try {
            Bookmark.parseJsonResponseAndSaveToRealm(new JSONObject().put("id", id).put("remote_id", postId)
                    .put("type", "read_later").put("created_at", createdAt).put("status", status), realm);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        realm.commitTransaction();
    }

    /** Glide's get() must not run on the main thread, so the download runs on a worker. */
    private void runDownloader() throws InterruptedException {
        BookmarkDownloaderService.downloadImages(h.app);
        org.robolectric.android.controller.IntentServiceController<BookmarkDownloaderService> service =
                Robolectric.buildIntentService(BookmarkDownloaderService.class, h.nextStarted(BookmarkDownloaderService.class)).create();
        Thread worker = new Thread(service::handleIntent);
        worker.start();
        worker.join(60000);
        h.idle();
    }

    private String[] imageFiles() {
        String[] files = BaseApplication.getInstance().getImagesFolder().list();
        return files == null ? new String[0] : files;
    }

    @Test
    public void keepsImagesOfBookmarkedPostsOfflineAndDropsTheRest() throws Exception {
        h.signIn("anna");
        runDownloader();

        assertNotNull(Post.find(realm, "1006"));
        assertNotNull(Post.find(realm, "1003"));
        // 1006 has a main image and one image in its HTML; 1003 has none
        assertEquals(2, imageFiles().length);
        ImageDownload html = ImageDownload.findForClick(realm, h.server.baseUrl() + "files/img1006-body.jpg");
        assertTrue(html.fileExists());
        assertTrue(html.getFileName().startsWith(BaseApplication.getInstance().getImagesFolder().toString()));

        bookmark("b1", "1006", null, "deleted");
        runDownloader();

        assertEquals(0, imageFiles().length);
        assertNull(ImageDownload.findForClick(realm, h.server.baseUrl() + "files/img1006-body.jpg"));
    }

    @Test
    public void signedOutOnlyRefreshesThePosts() throws Exception {
        runDownloader();

        assertNotNull(Post.find(realm, "1006"));
        assertNotNull(Post.find(realm, "1003"));
        assertEquals(0, imageFiles().length);
    }
}
