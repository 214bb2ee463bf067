/*
 * Keeps authors, tags and categories as Realm rows keyed by a composite id built from type and
 * server id, so one server id can exist once per type. Parsing looks a row up by that composite
 * id, creates it when missing, then copies only the JSON keys that are present. The four order
 * fields and the posts list are never set by parsing and change only through their setters. Every
 * write to a managed row must run inside an open Realm transaction.
 */
package com.zenririx.android.zenririx.data.realm;

import org.json.JSONException;
import org.json.JSONObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * An author, tag or category. The stored id is "type-objectId" (e.g. "tag-6358"), the same string
 * as a follow topic key; objectId is the server id.
 */
public class AuthorTagCategory extends RealmObject {

    /**
     * The JSON keys of an author, tag or category object.
     */
    public enum JsonField {
        TYPE("type"),
        ID("id"),
        NAME("name"),
        SLUG("slug"),
        URL("url");

        private final String fieldName;

        JsonField(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    private String id;
    private String objectId;
    private String type;
    private String slug;
    private String name;
    private String url;
    /**
     * The four order fields are nullable and stay null until a setter gives them a value.
     */
    private Integer authorFollowOptionsOrder;
    private Integer tagFollowOptionsOrder;
    private Integer featuredOrder;
    private Integer dailyDigestOrder;
    /**
     * Starts as an empty list so an unmanaged instance never holds a null posts list before
     * copyToRealm.
     */
    private RealmList<Post> posts = new RealmList<>();

    public static AuthorTagCategory find(Realm realm, String objectId, String type) {
        // The composite key is built the same way as in parsing, so type "author" and objectId
        // "12" match the row with id "author-12".
        return realm.where(AuthorTagCategory.class).equalTo("id", type + "-" + objectId).findFirst();
    }

    public static AuthorTagCategory findForSlug(Realm realm, String slug, String type) {
        // Also filters by type, since an author and a tag may share a slug; with several matches
        // of one type the first is returned.
        return realm.where(AuthorTagCategory.class).equalTo("slug", slug).equalTo("type", type).findFirst();
    }

    /**
     * Creates or updates by id and type inside the caller's transaction. The type argument wins
     * over a "type" in the json. Absent keys keep the stored values.
     */
    public static AuthorTagCategory parseJsonResponseAndSaveToRealm(JSONObject json, Realm realm, String type) throws JSONException {
        // A missing "id" throws JSONException here, before anything is written.
        String objectId = json.getString(JsonField.ID.getFieldName());
        AuthorTagCategory atc = find(realm, objectId, type);
        // The key fields are set before copyToRealm so the managed row is created with its id;
        // after creation they are never changed.
        if (atc == null) {
            atc = new AuthorTagCategory();
            atc.id = type + "-" + objectId;
            atc.objectId = objectId;
            atc.type = type;
            atc = realm.copyToRealm(atc);
        }
        // Only present keys overwrite, so {"id":"5","name":"X"} updates the name and keeps the
        // stored slug and url.
        if (json.has(JsonField.SLUG.getFieldName())) atc.slug = Post.getString(json, JsonField.SLUG.getFieldName());
        if (json.has(JsonField.NAME.getFieldName())) atc.name = Post.getString(json, JsonField.NAME.getFieldName());
        if (json.has(JsonField.URL.getFieldName())) atc.url = Post.getString(json, JsonField.URL.getFieldName());
        return atc;
    }

    public String getId() {
        return id;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getType() {
        return type;
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }

    public Integer getAuthorFollowOptionsOrder() {
        return authorFollowOptionsOrder;
    }

    public void setAuthorFollowOptionsOrder(Integer authorFollowOptionsOrder) {
        this.authorFollowOptionsOrder = authorFollowOptionsOrder;
    }

    public Integer getTagFollowOptionsOrder() {
        return tagFollowOptionsOrder;
    }

    public void setTagFollowOptionsOrder(Integer tagFollowOptionsOrder) {
        this.tagFollowOptionsOrder = tagFollowOptionsOrder;
    }

    public Integer getFeaturedOrder() {
        return featuredOrder;
    }

    public void setFeaturedOrder(Integer featuredOrder) {
        this.featuredOrder = featuredOrder;
    }

    public Integer getDailyDigestOrder() {
        return dailyDigestOrder;
    }

    public void setDailyDigestOrder(Integer dailyDigestOrder) {
        this.dailyDigestOrder = dailyDigestOrder;
    }

    public RealmList<Post> getPosts() {
        return posts;
    }

    /**
     * On a managed row this needs an open transaction.
     */
    public void setPosts(RealmList<Post> posts) {
        this.posts = posts;
    }

    public String getUrl() {
        return url;
    }

    /**
     * On a managed row this needs an open transaction.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
