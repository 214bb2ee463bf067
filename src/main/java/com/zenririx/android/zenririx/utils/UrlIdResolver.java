/*
 * Recognizes links to the app's own site and extracts ids or slugs from their paths. Every public
 * getter first checks the host against a fixed two-host list and returns null for any other host.
 * getPartAfterPath then strips an expected path prefix and returns the first remaining segment.
 * Numeric-id getters reject segments that StringUtils.isNumeric refuses. The author, topic and
 * ticker-topic getters accept any non-empty segment.
 */
package com.zenririx.android.zenririx.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class UrlIdResolver {

    /**
     * The host must match a list entry exactly, so a www-prefixed host or another subdomain is not
     * recognized. A null or empty URL, or one without a protocol, returns false.
     */
    public static boolean isDnUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                URL parsedUrl = new URL(url);
                String host = parsedUrl.getHost();
                return UrlIdResolver.hostsToOpenInDNApp().contains(host);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isDnArticleUrl(String url) {
        return (isDnUrl(url) && UrlIdResolver.getDnArticleId(url) != null);
    }

    /**
     * Builds a new list on each call, so changes made by a caller never leak back.
     */
    public static ArrayList<String> hostsToOpenInDNApp() {
        ArrayList<String> hosts = new ArrayList<>();
        hosts.add("news.example");
        hosts.add("e.news.example");

        return hosts;
    }

    /**
     * Tries /blog/<id> first and then the first path segment. A path of "/blog/123/title" gives
     * "123" and "/456/some-title" gives "456". A path like "/ekonomika" gives null because it is
     * not numeric.
     */
    public static String getDnArticleId(String url) {
        if (isDnUrl(url)) {
            // article format: /blog/[postID]
            String partId = getPartAfterPath(url, "/blog/");
            if (partId.isEmpty() || !StringUtils.isNumeric(partId)) {
                // article format: /[postID]
                partId = getPartAfterPath(url, null);
                if (partId.isEmpty() || !StringUtils.isNumeric(partId)) {
                    return null;
                }
            }
            return partId;
        } else {
            return null;
        }
    }

    /**
     * Looks for a comment id only when the link already resolves to an article. The raw contains
     * check skips Uri parsing for links without the parameter. A commentID with no value can come
     * back as an empty string.
     */
    public static String getDnArticleCommentId(String url) {
        if (isDnUrl(url)) {
            String articleId = UrlIdResolver.getDnArticleId(url);
            if (!TextUtils.isEmpty(articleId)) {

                if (url.contains("commentID")) {
                    Uri uri = Uri.parse(url);
                    if (uri.getQueryParameterNames().contains("commentID")) {
                        return uri.getQueryParameter("commentID");
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches only links with exactly one non-empty, non-numeric segment. "/ekonomika/" gives
     * "ekonomika", while "/123" and "/a/b" give null.
     */
    public static String getDnCategorySlug(String url) {
        if (isDnUrl(url)) {
            if (getPathComponents(url) == 1) {
                String slug = getPartAfterPath(url, null);
                if (slug.isEmpty() || StringUtils.isNumeric(slug)) {
                    return null;
                }
                return slug;
            }
        }

        return null;
    }

    public static String getDnAudioId(String url) {
        if (isDnUrl(url)) {
            // audio format: /audio/[audioID]
            String partId = getPartAfterPath(url, "/audio/");
            if (partId.isEmpty() || !StringUtils.isNumeric(partId)) {
                return null;
            }
            return partId;
        } else {
            return null;
        }
    }

    /**
     * Returns the whole segment, slug included, so "/autor/12-name" gives "12-name". No numeric
     * check is made.
     */
    public static String getDnAuthorId(String url) {
        if (isDnUrl(url)) {
            // author format: /autor/[authorID]-[slug]
            String partId = getPartAfterPath(url, "/autor/");
            if (partId.isEmpty()) {
                return null;
            }
            return partId;
        } else {
            return null;
        }
    }

    /**
     * Like getDnAuthorId, returns the full id-slug segment unchanged.
     */
    public static String getDnTemaId(String url) {
        if (isDnUrl(url)) {
            // topic format: /tema/[temaID]-[slug]
            String partId = getPartAfterPath(url, "/tema/");
            if (partId.isEmpty()) {
                return null;
            }
            return partId;
        } else {
            return null;
        }
    }

    /**
     * A live link "/minuta/live/5" yields "live" here, which fails the numeric check, so this
     * getter and getMpmLiveId do not both match one link.
     */
    public static String getMpmDetailId(String url) {
        if (isDnUrl(url)) {
            // minuta/[tickerId]
            String partId = getPartAfterPath(url, "/minuta/");
            if (partId.isEmpty() || !StringUtils.isNumeric(partId)) {
                return null;
            }
            return partId;
        } else {
            return null;
        }
    }

    public static String getMpmLiveId(String url) {
        if (isDnUrl(url)) {
            // minuta/live/[tickerId]
            String partId = getPartAfterPath(url, "/minuta/live/");
            if (partId.isEmpty() || !StringUtils.isNumeric(partId)) {
                return null;
            }
            return partId;
        } else {
            return null;
        }
    }

    public static String getMpmCategoryId(String url) {
        if (isDnUrl(url)) {
            // minuta/rubrika/[CategoryId]
            String partId = getPartAfterPath(url, "/minuta/rubrika/");
            if (partId.isEmpty() || !StringUtils.isNumeric(partId)) {
                return null;
            }
            return partId;
        } else {
            return null;
        }
    }

    /**
     * Returns any non-empty segment, so "/minuta/tema/x" gives "x".
     */
    public static String getMpmTopicSlug(String url) {
        if (isDnUrl(url)) {
            // minuta/tema/[slug]
            String partId = getPartAfterPath(url, "/minuta/tema/");
            if (partId.isEmpty()) {
                return null;
            }
            return partId;
        } else {
            return null;
        }
    }

    private static String getPath(String url) {
        for (String queryPart: url.split("/")) {
            if (queryPart.startsWith("?")) {
                url = url.replace(queryPart + "/", "");
            }
        }
        try {
            URL parsedUrl = new URL(url);
            return parsedUrl.getPath();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * When a prefix is given, the path must start with it. String.replace then removes every
     * occurrence of the prefix, not only the leading one. For example, "/blog/123/" becomes "123/"
     * and yields "123". An empty path splits into one empty string and returns "".
     */
    private static String getPartAfterPath(String url, String path) {
        String urlPath = UrlIdResolver.getPath(url);

        if (!TextUtils.isEmpty(path)) {
            if (!urlPath.startsWith(path)) {
                return "";
            } else {
                urlPath = urlPath.replace(path, "");
            }
        }

        if (urlPath.startsWith("/")) {
            urlPath = urlPath.substring(1);
        }

        String[] components = urlPath.split("/");

        if (components.length > 0) {
            return components[0];
        }

        return "";
    }

    /**
     * Counts only non-empty segments, so leading, trailing and doubled slashes are ignored;
     * "/ekonomika/" counts as 1.
     */
    private static int getPathComponents(String url) {
        String urlPath = UrlIdResolver.getPath(url);
        String[] components = urlPath.split("/");
        int count = 0;

        for(String component: components){
            if (!TextUtils.isEmpty(component)) {
                count += 1;
            }
        }

        return count;
    }
}
