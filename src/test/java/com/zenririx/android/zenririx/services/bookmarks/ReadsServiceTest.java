/*
 * Checks paging of the reading history. loadReads fetches the newest page, and loadReadsNextPage
 * continues from the per-user ReadsLoadState, which holds the window start (lastLoadDate), a post
 * cursor within that window and whether more may follow. A full page keeps the window and sets the
 * cursor, a short page moves the window a week back, and paging ends after two empty windows.
 * Posts are stored with a running read order, which readIds reads back as "id:order".
 */
package com.zenririx.android.zenririx.services.bookmarks;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.DennikUser;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.ServiceTestHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.realm.Realm;

/** Reading history. */
@RunWith(RobolectricTestRunner.class)
public class ReadsServiceTest {

    @Rule
    public final ServiceTestHelper h = new ServiceTestHelper();

    /**
     * Starts one load, runs it and returns the whole stored history, not just the new page.
     */
    private List<String> reads(boolean nextPage) {
        if (nextPage) ReadsService.loadReadsNextPage(h.app); else ReadsService.loadReads(h.app);
        h.run(ReadsService.class);
        return readIds();
    }

    private static List<String> readIds() {
        Realm realm = Realm.getDefaultInstance();
        List<String> ids = new ArrayList<>();
        // Entries come as "1006:0", "1003:1" and so on, so a check covers both order and
        // numbering.
        for (Post post : Post.getReadPosts(realm)) ids.add(post.getId() + ":" + post.getReadOrder());
        realm.close();
        return ids;
    }

    @Test
    public void pagesBackwardsByWeekUntilTwoEmptyWindows() {
        DennikUser user = h.signIn("anna");
        long start = System.currentTimeMillis();
        // page size 3: a full page is continued after its last post, in the same window
        assertEquals(Arrays.asList("1006:0", "1003:1", "1002:2"), reads(false));
        // After the first full page the cursor is 1002 and the window start is no earlier than one
        // second before the test began.
        ReadsService.ReadsLoadState state = user.getReadLoadState(h.app);
        assertTrue(state.containsMorePosts);
        assertEquals("1002", state.lastPostId);
        long begin = state.lastLoadDate.getTime();
        assertTrue(begin >= start - 1000);

        // The next page repeats the same window after 1002 and gets 1001 as order 3. That short
        // page clears the cursor and moves lastLoadDate back by 7 × 86400000 ms, checked within an
        // hour.
        assertEquals("1001:3", reads(true).get(3));
        state = user.getReadLoadState(h.app);
        assertNull(state.lastPostId);
        assertEquals(begin - 7 * 86400000L, state.lastLoadDate.getTime(), 3600000);
        // The third call reads the week before and adds 1004 as order 4.
        assertEquals(Arrays.asList("1006:0", "1003:1", "1002:2", "1001:3", "1004:4"), reads(true));

        // Events are cleared so the response read below comes from this final call only.
        h.events.clear();
        reads(true);
        state = user.getReadLoadState(h.app);
        // Once two windows come back empty, containsMorePosts is false and lastLoadDate is null,
        // while the response is still marked as a next page.
        assertFalse(state.containsMorePosts);
        assertNull(state.lastLoadDate);
        ReadsService.ReadsResponse response = h.events(ReadsService.ReadsResponse.class).get(0);
        assertTrue(response.isStatusOk() && response.nextPageLoading);

        // 5 requests: the first window twice (cursor), the next one, then two empty ones; each
        // window starts at midnight and ends where the newer one starts
        List<String[]> windows = new ArrayList<>();
        for (String request : h.server.requests()) {
            // Pulls the URL-decoded time_from and time_to out of every /read request the server
            // logged.
            Matcher m = Pattern.compile("/read\\?.*time_from=([^&]*)&time_to=([^&]*)").matcher(request);
            if (m.find()) windows.add(new String[]{URLDecoder.decode(m.group(1), UTF_8), URLDecoder.decode(m.group(2), UTF_8)});
        }
        assertEquals(5, windows.size());
        assertArrayEquals(windows.get(0), windows.get(1));
        for (int i = 2; i < 5; i++) {
            assertEquals(windows.get(i - 1)[0], windows.get(i)[1]);
            assertTrue(windows.get(i)[0].contains("T00:00:00"));
        }
    }

    @Test
    public void freshLoadAfterANextPageOnOneServiceStartsOver() {
        h.signIn("anna");
        reads(false);
        // Queues a next page and then a fresh load and runs both on one service instance; the
        // fresh load must not reuse the earlier cursor, so the history is the first three posts
        // again.
        ReadsService.loadReadsNextPage(h.app);
        ReadsService.loadReads(h.app);
        h.runOnOne(ReadsService.class, 2);
        assertEquals(Arrays.asList("1006:0", "1003:1", "1002:2"), readIds());
    }

    @Test
    public void refusedRequestPostsAnErrorAndKeepsTheUser() {
        h.signIn(null);
        assertTrue(reads(false).isEmpty());
        assertFalse(h.events(ReadsService.ReadsResponse.class).get(0).isStatusOk());
        // Unlike bookmarks and follows, a refused reads request leaves the user signed in.
        assertTrue(BaseApplication.getInstance().isUserLoggedIn());
    }
}
