package com.zenririx.android.zenririx.data.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * The store rules the services rest on: finders sorted by their order, RealmResults.setValue,
 * writes only in a transaction, cancel drops what the transaction created, and the parsers
 * create or update by id.
 */
public class StoreRulesTest {

    private Realm realm;

    @Before
    public void setUp() {
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    private Post post(String json) throws Exception {
        return Post.parseJsonResponseAndSaveToRealm(new JSONObject(json), realm);
    }

    private static List<String> ids(List<Post> posts) {
        List<String> ids = new ArrayList<>();
        for (Post p : posts) ids.add(p.getId());
        return ids;
    }

    @Test
    public void findersAreSortedByTheirOrderAndSkipNull() throws Exception {
        realm.beginTransaction();
        post("{\"id\":\"a\"}").homeOrder = 2;
        post("{\"id\":\"b\"}").homeOrder = 0;
        post("{\"id\":\"c\"}");
        post("{\"id\":\"d\"}").homeOrder = 1;
        post("{\"id\":\"a\"}").realmSet$readOrder(5);
        post("{\"id\":\"c\"}").realmSet$readOrder(3);
        post("{\"id\":\"d\"}").setAudioPostsOrder(0);
        realm.commitTransaction();

        assertEquals("[b, d, a]", ids(Post.getHomePosts(realm)).toString());
        assertEquals("[c, a]", ids(Post.getReadPosts(realm)).toString());
        assertEquals("[d]", ids(Post.getAudioPosts(realm)).toString());
        assertTrue(Post.getAudioPodcasts(realm).isEmpty());
        assertTrue(Post.getRecommendedPosts(realm).isEmpty());
    }

    @Test
    public void setValueClearsAFieldAndNeedsATransaction() throws Exception {
        realm.beginTransaction();
        post("{\"id\":\"1\"}").recommendedOrder = 0;
        post("{\"id\":\"2\"}").recommendedOrder = 1;
        realm.commitTransaction();

        RealmResults<Post> recommended = Post.getRecommendedPosts(realm);
        try {
            recommended.setValue("recommendedOrder", null);
            fail("setValue outside a transaction must throw");
        } catch (IllegalStateException expected) {
        }
        realm.beginTransaction();
        recommended.setValue("recommendedOrder", null);
        realm.commitTransaction();
        assertTrue(Post.getRecommendedPosts(realm).isEmpty());
        assertNull(Post.find(realm, "1").recommendedOrder);
    }

    @Test
    public void cancelDropsCreatedObjectsAndRestoresDeletedOnes() throws Exception {
        realm.beginTransaction();
        Post kept = post("{\"id\":\"kept\",\"audio\":{\"id\":\"au\",\"url\":\"u\"}}");
        realm.commitTransaction();

        realm.beginTransaction();
        Post created = post("{\"id\":\"new\"}");
        realm.delete(Post.class);
        assertNull(Post.find(realm, "kept"));
        realm.cancelTransaction();

        assertFalse(realm.isInTransaction());
        assertNull(Post.find(realm, "new"));
        assertFalse(created.isValid());
        assertSame(kept, Post.find(realm, "kept"));
        assertTrue(kept.isValid());
        assertEquals("au", Audio.find(realm, "au").getId());
    }

    @Test
    public void parserCreatesOrUpdatesByIdInsideTheCallersTransaction() throws Exception {
        try {
            post("{\"id\":\"7\"}");
            fail("parsing outside a transaction must throw");
        } catch (IllegalStateException expected) {
        }

        realm.beginTransaction();
        Post first = post("{\"id\":7,\"title\":\"A\",\"url\":\"https://n/7\",\"locked\":true,"
                + "\"content\":\"<p><img class=\\\"x\\\" src=\\\"//img/1.jpg\\\"></p>\","
                + "\"authors\":[{\"id\":1,\"name\":\"Jana\"}],\"tags\":[{\"id\":5,\"slug\":\"t\"}],"
                + "\"category\":{\"id\":5,\"slug\":\"c\"}}");
        first.homeOrder = 4;
        Post second = post("{\"id\":\"7\",\"title\":\"B\",\"category\":null}");
        realm.commitTransaction();

        assertSame(first, second);
        assertEquals(1, realm.where(Post.class).findAll().size());
        assertEquals("B", second.getTitle());
        assertEquals("https://n/7", second.getUrl());
        assertTrue(second.isLocked());
        assertEquals(Integer.valueOf(4), second.homeOrder);
        assertNull(second.getCategory());
        assertEquals("Jana", second.getAllAuthors().get(0).getName());
        assertEquals("tag-5", second.getTags().get(0).getId());
        assertEquals("5", AuthorTagCategory.find(realm, "5", "category").getObjectId());
        assertEquals("https://img/1.jpg", second.getContentHtmlImages(null).get(0).getUrlToDownload());
        assertEquals("//img/1.jpg", second.getContentHtmlImages(null).get(0).getUrlKey());
    }

    @Test
    public void bookmarkSyncWritesInOrOutOfATransaction() {
        BookmarkSync.addPostBookmark("p1", true, "read_later", null);
        BookmarkSync sync = BookmarkSync.getBookmarksToSync(realm).get(0);
        sync.setUrl("https://n/p1");
        realm.beginTransaction();
        sync.setAsFinished(true, false);
        realm.commitTransaction();
        assertEquals("https://n/p1", sync.getUrl());
        assertTrue(BookmarkSync.getBookmarksToSync(realm).isEmpty());
    }

    @Test
    public void eachThreadHasItsOwnTransaction() throws Exception {
        realm.beginTransaction();
        final boolean[] otherInTransaction = {true};
        Thread t = new Thread(() -> {
            Realm other = Realm.getDefaultInstance();
            otherInTransaction[0] = other.isInTransaction();
            other.close();
        });
        t.start();
        t.join();
        realm.cancelTransaction();
        assertFalse(otherInTransaction[0]);
        assertSame(realm, Realm.getDefaultInstance());
        realm.close();
    }
}
