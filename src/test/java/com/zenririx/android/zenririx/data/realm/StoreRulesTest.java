/*
 * Checks how Post, AuthorTagCategory and BookmarkSync behave against the default Realm, which is
 * emptied before each test. The first test sets order fields by hand and expects each finder to
 * return posts in ascending order of its field, leaving out posts where that field was never set.
 * The second expects parsing to need an open transaction, and expects a repeated id to merge into
 * the same managed object. The third writes a bookmark with no transaction open and then finishes
 * it inside one.
 */
package com.zenririx.android.zenririx.data.realm;

import static org.junit.Assert.assertEquals;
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

/**
 * The model rules the services rest on: finders sorted by their order, the parsers create or
 * update by id, and BookmarkSync writes in or out of a transaction.
 */
public class StoreRulesTest {

    private Realm realm;

    @Before
    public void setUp() {
        // The store is emptied in its own transaction so each test starts with zero objects; the
        // later check that exactly one Post exists depends on this.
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
        // Passes the test's realm straight to the parser, so the caller must already hold a write
        // transaction, as the second test shows.
        return Post.parseJsonResponseAndSaveToRealm(new JSONObject(json), realm);
    }

    private static List<String> ids(List<Post> posts) {
        List<String> ids = new ArrayList<>();
        // The list keeps finder order, so comparing its toString() checks both the members and
        // their sequence.
        for (Post p : posts) ids.add(p.getId());
        return ids;
    }

    @Test
    public void findersAreSortedByTheirOrderAndSkipNull() throws Exception {
        realm.beginTransaction();
        // Worked example: a=2, b=0 and d=1 sort to [b, d, a], while c never gets a homeOrder and
        // is expected to be left out.
        post("{\"id\":\"a\"}").homeOrder = 2;
        post("{\"id\":\"b\"}").homeOrder = 0;
        post("{\"id\":\"c\"}");
        post("{\"id\":\"d\"}").homeOrder = 1;
        // Parsing "a" again returns the stored object, so the read order lands on the same post;
        // c=3 and a=5 give [c, a].
        post("{\"id\":\"a\"}").setReadOrder(5);
        post("{\"id\":\"c\"}").setReadOrder(3);
        post("{\"id\":\"d\"}").setAudioPostsOrder(0);
        realm.commitTransaction();

        assertEquals("[b, d, a]", ids(Post.getHomePosts(realm)).toString());
        assertEquals("[c, a]", ids(Post.getReadPosts(realm)).toString());
        assertEquals("[d]", ids(Post.getAudioPosts(realm)).toString());
        // No podcast or recommended order is set on any post, so these finders are expected to
        // return empty lists.
        assertTrue(Post.getAudioPodcasts(realm).isEmpty());
        assertTrue(Post.getRecommendedPosts(realm).isEmpty());
    }

    @Test
    public void parserCreatesOrUpdatesByIdInsideTheCallersTransaction() throws Exception {
        // With no transaction open the parser is expected to throw IllegalStateException, the
        // error Realm raises for writes outside a transaction.
        try {
            post("{\"id\":\"7\"}");
            fail("parsing outside a transaction must throw");
        } catch (IllegalStateException expected) {
        }

        realm.beginTransaction();
        // The id is the number 7 here and the string "7" below, and both are expected to resolve
        // to one object.
        Post first = post("{\"id\":7,\"title\":\"A\",\"url\":\"https://n/7\",\"locked\":true,"
                + "\"content\":\"<p><img class=\\\"x\\\" src=\\\"//img/1.jpg\\\"></p>\","
                + "\"authors\":[{\"id\":1,\"name\":\"Jana\"}],\"tags\":[{\"id\":5,\"slug\":\"t\"}],"
                + "\"category\":{\"id\":5,\"slug\":\"c\"}}");
        first.homeOrder = 4;
        // Keys missing from this JSON (url, locked) keep their earlier values, the homeOrder set
        // between the two parses survives, and an explicit null category clears the category.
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
        // Tag ids are stored as "tag-5", while the category with the same numeric id 5 is found
        // under a bare "5".
        assertEquals("tag-5", second.getTags().get(0).getId());
        assertEquals("5", AuthorTagCategory.find(realm, "5", "category").getObjectId());
        // The protocol-relative src gains "https:" for download, while the key keeps the raw form
        // found in the HTML.
        assertEquals("https://img/1.jpg", second.getContentHtmlImages(null).get(0).getUrlToDownload());
        assertEquals("//img/1.jpg", second.getContentHtmlImages(null).get(0).getUrlKey());
    }

    @Test
    public void bookmarkSyncWritesInOrOutOfATransaction() {
        // Called with no transaction open and without the test's realm, so it has to handle its
        // own write.
        BookmarkSync.addPostBookmark("p1", true, "read_later", null);
        BookmarkSync sync = BookmarkSync.getBookmarksToSync(realm).get(0);
        sync.setUrl("https://n/p1");
        realm.beginTransaction();
        // Here the caller's transaction is already open; afterwards the URL set earlier is kept
        // and nothing is left to sync.
        sync.setAsFinished(true, false);
        realm.commitTransaction();
        assertEquals("https://n/p1", sync.getUrl());
        assertTrue(BookmarkSync.getBookmarksToSync(realm).isEmpty());
    }

}
