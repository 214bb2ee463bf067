/*
 * Checks that BookmarkDownloaderService fetches the posts behind stored bookmarks and keeps image
 * files only for them. Before each test, two bookmarks pointing at posts 1006 and 1003 are saved
 * into the store that the helper rule has emptied. download() starts the service, runs the
 * recorded start on a worker thread and then idles the main looper. A signed-in run is expected to
 * store both posts and their images, and a later run after a bookmark is marked deleted leaves no
 * image files. A signed-out run stores the posts but no images.
 */
package com.zenririx.android.zenririx.services;

import static org.junit.Assert.*;

import android.content.Intent;

import com.bumptech.glide.Glide;
import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.data.realm.ImageDownload;
import com.zenririx.android.zenririx.data.realm.Post;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

/** Offline bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkDownloaderServiceTest {

    @Rule
    public final ServiceTestHelper h = new ServiceTestHelper();
    /**
     * Fields are set up in declaration order, so this realm opens after the helper has emptied the
     * store.
     */
    private final Realm realm = Realm.getDefaultInstance();

    @Before
    public void setUp() throws Exception {
        bookmark("b1", "1006", "{created_at:'2024-05-06T10:00:00+02:00'}");
        bookmark("b2", "1003", "{created_at:'2024-05-06T09:00:00+02:00'}");
    }

    @After
    public void tearDown() {
        // Resets the Glide singleton so the next test builds a fresh one.
        Glide.tearDown();
        realm.close();
    }

    private void bookmark(String id, String postId, String json) throws Exception {
        realm.beginTransaction();
        // org.json accepts the unquoted, single-quoted JSON used here; id and remote_id are added
        // afterwards, so calling this again with "b1" updates the same bookmark.
        Bookmark.parseJsonResponseAndSaveToRealm(new JSONObject(json).put("id", id).put("remote_id", postId), realm);
        realm.commitTransaction();
    }

    /**
     * Glide's get() must not run on the main thread, so the recorded start is handled on a worker
     * (the controller's handleIntent() insists on the main thread, so onHandleIntent is called).
     */
    private void download() throws InterruptedException {
        BookmarkDownloaderService.downloadImages(h.app);
        Intent intent = h.nextStarted(BookmarkDownloaderService.class);
        BookmarkDownloaderService service = Robolectric.buildIntentService(BookmarkDownloaderService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // The join is capped at 60 seconds so a stuck download cannot hang the test; idling
        // afterwards delivers anything posted to the main thread.
        worker.join(60000);
        h.idle();
    }

    private int imageFiles() {
        return BaseApplication.getInstance().getImagesFolder().list().length;
    }

    @Test
    public void keepsImagesOfBookmarkedPostsOfflineAndDeletesTheRest() throws Exception {
        h.signIn("anna");
        download();
        assertNotNull(Post.find(realm, "1006"));
        assertNotNull(Post.find(realm, "1003"));
        // 1006 has a main image and one in its HTML; 1003 has none
        assertEquals(2, imageFiles());
        String htmlImage = h.server.baseUrl() + "files/img1006-body.jpg";
        assertTrue(ImageDownload.findForClick(realm, htmlImage).fileExists());

        // Parsing "b1" again with status deleted updates the stored bookmark; the next run is
        // expected to delete the files and the ImageDownload row.
        bookmark("b1", "1006", "{status:deleted}");
        download();
        assertEquals(0, imageFiles());
        assertNull(ImageDownload.findForClick(realm, htmlImage));
    }

    @Test
    public void signedOutOnlyRefreshesThePosts() throws Exception {
        // With no signIn call, the posts are still refreshed but no image file is written.
        download();
        assertNotNull(Post.find(realm, "1006"));
        assertNotNull(Post.find(realm, "1003"));
        assertEquals(0, imageFiles());
    }
}
