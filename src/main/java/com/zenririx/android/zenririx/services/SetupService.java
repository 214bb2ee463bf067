/*
 * Fetches the app's setup payload from the server and spreads it over Realm and shared
 * preferences. On full loads it also saves the web styles, scripts and lock sound the payload
 * names as private files. Callers use the static load methods, which start the service with an
 * optional partial-load extra and start nothing while the static setupIsLoading flag is set.
 * handleLoad reads that extra through initParams and rewrites menus, author and tag ordering and
 * preference values in one Realm transaction. It then posts SetupMenuLoaded, records assets in a
 * second transaction, posts a response and stores the timestamps the next interval checks compare
 * against.
 */
package com.zenririx.android.zenririx.services;

import android.content.Context;
import android.content.Intent;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.BeamTracker;
import com.zenririx.android.zenririx.data.Feature;
import com.zenririx.android.zenririx.data.realm.Asset;
import com.zenririx.android.zenririx.data.realm.AuthorTagCategory;
import com.zenririx.android.zenririx.data.realm.Menu;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs as an Android service started through Intents built by the static methods at the bottom.
 * The generic argument ties the base class to SetupServiceResponse, which both getResponseObject
 * and the success path of handleLoad construct.
 */
public class SetupService extends BaseIntentService<SetupService.SetupServiceResponse> {

    /**
     * Milliseconds in a day: 1000 * 60 * 60 * 24 = 86,400,000, which still fits in an int.
     * loadIfNeeded starts a full load once this much time has passed since the stored full-load
     * timestamp. It compares with >=, so a gap of exactly one day already qualifies.
     */
    public static final int FULL_LOAD_INTERVAL = 1000 * 60 * 60 * 24;
    /**
     * Ten minutes in milliseconds: 1000 * 60 * 10 = 600,000. loadPartialIfNeeded compares it
     * against the partial-load timestamp. Every successful run refreshes that timestamp, full or
     * partial, so a full load also restarts this ten-minute window.
     */
    public static final int PARTIAL_LOAD_INTERVAL = 1000 * 60 * 10;

    /**
     * Top-level keys read from the setup JSON. The menu, authors, tags, featured_tags and
     * daily_digest_tags arrays become Realm rows, tracker and the chosen feature object are parsed
     * with Gson, and the remaining scalar keys go to shared preferences.
     */
    private static final String JSON_MENU = "menu";
    private static final String JSON_FEATURE = "feature";
    /**
     * Read in place of the feature key when developer mode is on in shared preferences, so a
     * separate feature object from the same payload is shown on such devices.
     */
    private static final String JSON_FEATURE_FOR_TEST = "feature_test";
    private static final String JSON_FEATURED_TAGS = "featured_tags";
    private static final String JSON_DAILY_DIGEST_TAGS = "daily_digest_tags";
    private static final String JSON_TRACKER = "tracker";
    private static final String JSON_AUTHORS = "authors";
    private static final String JSON_TAGS = "tags";
    /**
     * Names a nested object, not an array: its styles and scripts entries are URL arrays, and its
     * optional audio object may carry the lock_append URL. Only full loads read it.
     */
    private static final String JSON_ASSETS = "assets";
    /**
     * Integer key stored as the menu count preference. When it is absent, handleLoad stores 6.
     * When it is present but getInt fails, the exception is recorded and the stored count stays as
     * it was.
     */
    private static final String JSON_MENU_COUNT = "menu_more";
    private static final String JSON_NEWSFILTER_AUTHORS = "newsfilter_authors";
    private static final String JSON_TEST = "test";
    /**
     * Stored as a string through setAudioCategory. An absent key clears the preference to null, so
     * a category from an earlier payload does not carry over.
     */
    private static final String JSON_AUDIO_CATEGORY = "audio_category";
    private static final String JSON_AUDIO = "audio";
    /**
     * Looked up inside the assets.audio object rather than at the top level. Its URL is saved as
     * an .mp3 file with asset type audioLock.
     */
    private static final String JSON_AUDIO_LOCK = "lock_append";
    private static final String JSON_STYLES = "styles";
    private static final String JSON_SCRIPTS = "scripts";
    /**
     * The string under this key is stored through setShootyBuyUrl. A missing key sets that
     * preference to null instead of keeping an earlier value.
     */
    private static final String JSON_SHOOTY_BUY_URL = "cartoon_link";

    /**
     * Boolean Intent extra set only by forceLoadPartial. initParams defaults it to false, so any
     * start without it, such as from forceLoad, runs as a full load.
     */
    private static final String PARAM_PARTIAL_LOAD = "PARAM_PARTIAL_LOAD";

    /**
     * A setup payload in the shape handleLoad reads: a menu array whose category entries carry id,
     * url, name and slug, a null feature, featured and daily digest tag arrays, an assets object
     * with one script and one style URL, a tracker object and a numeric test value. It has no
     * authors, tags or menu_more keys. Parsing it would therefore record exceptions for the first
     * two sections, leave their orders cleared and store the default menu count of 6. Keys such as
     * trending_tags, recommended_tags and notification_limit are not read by handleLoad.
     */
    private static final String TEST_JSON = "{\n" +
            "    \"menu\": [\n" +
            "        {\n" +
            "            \"name\": \"Minúta po minúte\",\n" +
            "            \"type\": \"latest\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Najdôležitejšie\",\n" +
            "            \"type\": \"important\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Online prenosy\",\n" +
            "            \"type\": \"lives\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 430,\n" +
            "            \"url\": \"https://news.example/slovensko/\",\n" +
            "            \"name\": \"Slovensko\",\n" +
            "            \"type\": \"category\",\n" +
            "            \"slug\": \"slovensko\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 432,\n" +
            "            \"url\": \"https://news.example/ekonomika/\",\n" +
            "            \"name\": \"Ekonomika\",\n" +
            "            \"type\": \"category\",\n" +
            "            \"slug\": \"ekonomika\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 431,\n" +
            "            \"url\": \"https://news.example/svet/\",\n" +
            "            \"name\": \"Svet\",\n" +
            "            \"type\": \"category\",\n" +
            "            \"slug\": \"svet\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 433,\n" +
            "            \"url\": \"https://news.example/kultura/\",\n" +
            "            \"name\": \"Kultúra\",\n" +
            "            \"type\": \"category\",\n" +
            "            \"slug\": \"kultura\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 545,\n" +
            "            \"url\": \"https://news.example/sport/\",\n" +
            "            \"name\": \"Šport a pohyb\",\n" +
            "            \"type\": \"category\",\n" +
            "            \"slug\": \"sport\"\n" +
            "        }\n" +
            "    ],\n" +
            "    \"feature\": null\n" +
            ",\n" +
            "    \"featured_tags\": [\n" +
            "        {\n" +
            "            \"type\": \"newsfilter\",\n" +
            "            \"id\": 6358,\n" +
            "            \"slug\": \"newsfilter\",\n" +
            "            \"url\": \"https://news.example/tema/newsfilter/\",\n" +
            "            \"name\": \"Newsfilter\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 6358,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/6358/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/6358/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/6358/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 1942360,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2020/06/app-icon-newsfilter-red-300.png?w=100&h=100&fit=crop&fm=png&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>Newsfilter Denníka N\u00a0vyberá každý večer 10 udalostí dňa. Tri najdôležitejšie vysvetľuje v dlhších bodoch, zvyšné jednou vetou. Pridáva odkazy na zaujímavé články, citát dňa, najnovšieho Shootyho a na záver Posledné slovo Igora Mazúra</li>\\r\\n \\t<li>Píšu ho editori a editorky Denníka N Martin Kováčik, Lukáš Benko, Michal Urban, Adam Kollár, Eva Mrázová a Lucia Hudáková</li>\\r\\n \\t<li>Nové vydania zverejňujeme na webe každý pracovný deň do 20:00, v nedeľu navyše vychádza súhrnný Týždenný newsfilter. Súčasne so zverejnením na webe posielame Newsfilter aj ako newsletter (<a href=\\\"https://subscribe.news.example/mail/mail-settings/subscribe-email/newsfilter\\\">aktivujte si odber tu</a>)</li>\\r\\n \\t<li>Vždy nasledujúce ráno do 6:00 garantujeme zverejnenie audioverzie v predplatiteľskej aplikácii, ale aj na všetkých podcastových platformách</li>\\r\\n</ul>\",\n" +
            "            \"tags\": [],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Komentovaný súhrn najdôležitejších udalostí, každý večer okrem soboty do 20:00\",\n" +
            "            \"parent_category\": 435\n" +
            "        },\n" +
            "        {\n" +
            "            \"type\": \"newsfilter\",\n" +
            "            \"id\": 9238,\n" +
            "            \"slug\": \"ekonomicky-newsfilter\",\n" +
            "            \"url\": \"https://news.example/tema/ekonomicky-newsfilter/\",\n" +
            "            \"name\": \"Ekonomický newsfilter\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 9238,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/9238/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/9238/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/9238/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 1942356,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2020/06/app-icon-newsfilter-blue-300.png?w=100&h=100&fit=crop&fm=png&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>Ekonomický newsfilter Denníka E píšu skúsení editori Dušan Šimko, Pavol Baran a Viktor Hruška</li>\\r\\n \\t<li>Nové vydanie sumáru najdôležitejších udalostí z ekonomiky a spoločnosti vychádza každý deň najneskôr o 7:00 ráno, súčasne so zverejnením na webe posielame aj newslettrovú verziu (<a href=\\\"https://subscribe.news.example/mail/mail-settings/subscribe-email/dennike?ref=inc\\\" data-link=\\\"int\\\">aktivujte si odber tu</a>)</li>\\r\\n \\t<li>Do 8:00 ráno garantujeme zverejnenie audioverzie pre predplatiteľov, ktorí si ho môžu vypočuť na webe alebo v aplikácii Denník N</li>\\r\\n \\t<li>Ostatní poslucháči si ho môžu vypočuť po 12:00 na všetkých podcastových platformách</li>\\r\\n</ul>\",\n" +
            "            \"tags\": [],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Všetko dôležité o ekonomike za menej ako 5 minút, pracovné dni o 7:00 ráno\",\n" +
            "            \"parent_category\": 432\n" +
            "        },\n" +
            "        {\n" +
            "            \"type\": \"newsfilter\",\n" +
            "            \"id\": 9383,\n" +
            "            \"slug\": \"svetovy-newsfilter\",\n" +
            "            \"url\": \"https://news.example/tema/svetovy-newsfilter/\",\n" +
            "            \"name\": \"Svetový newsfilter\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 9383,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/9383/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/9383/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/9383/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 1942357,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2020/06/app-icon-newsfilter-cyan-300.png?w=100&h=100&fit=crop&fm=png&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>Svetový Newsfilter každý piatok zhrnie dôležité správy zo sveta, ktoré ste možno prehliadli. Jedna správa z každého regiónu, stručne, zrozumiteľne a s kontextom.</li>\\r\\n \\t<li><a href=\\\"https://subscribe.news.example/mail/mail-settings/subscribe-email/svetovy_newsfilter\\\">Aktivujte si odber emailom</a></li>\\r\\n</ul>\",\n" +
            "            \"tags\": [],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Najdôležitejšie z každého regiónu sveta, každý piatok\",\n" +
            "            \"parent_category\": 431\n" +
            "        },\n" +
            "        {\n" +
            "            \"type\": \"newsfilter\",\n" +
            "            \"id\": 8206,\n" +
            "            \"slug\": \"sportovy-newsfilter\",\n" +
            "            \"url\": \"https://news.example/tema/sportovy-newsfilter/\",\n" +
            "            \"name\": \"Športový newsfilter\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 8206,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/8206/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/8206/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/8206/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 1942358,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2020/06/app-icon-newsfilter-green-300.png?w=100&h=100&fit=crop&fm=png&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>Športový newsfilter publikujeme vždy v pondelok dopoludnia, píšu ho redaktori Denníka N</li>\\r\\n \\t<li>Vyberajú a komentujú päť najdôležitejších správ týždňa (<a href=\\\"https://subscribe.news.example/mail/mail-settings/subscribe-email-success/newsfilter_sport\\\">tu si aktivujte newsletter</a>)</li>\\r\\n \\t<li>Športový newsfilter si môžete vypočuť v aplikácii Denník N a môžete si ho nechať posielať ako e-mail</li>\\r\\n</ul>\",\n" +
            "            \"tags\": [],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Komentovaný súhrn týždňa v športe, každý pondelok dopoludnia\",\n" +
            "            \"parent_category\": 545\n" +
            "        },\n" +
            "        {\n" +
            "            \"type\": \"tag\",\n" +
            "            \"id\": 12915,\n" +
            "            \"slug\": \"shooty\",\n" +
            "            \"url\": \"https://news.example/tema/shooty/\",\n" +
            "            \"name\": \"Shooty\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 12915,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/12915/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/12915/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/12915/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 2286166,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2021/02/OO-1024.jpg?w=100&h=100&fit=crop&fm=jpg&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"tags\": [],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\",\n" +
            "                \"cartoon\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Upozornenie na novú karikatúru. Posielame každý pracovný deň popoludní okrem leta.\",\n" +
            "            \"parent_category\": 435\n" +
            "        },\n" +
            "        {\n" +
            "            \"type\": \"tag\",\n" +
            "            \"id\": 14432,\n" +
            "            \"slug\": \"vyvoj-vojny-na-ukrajine\",\n" +
            "            \"url\": \"https://news.example/tema/vyvoj-vojny-na-ukrajine/\",\n" +
            "            \"name\": \"Vývoj bojov na Ukrajine\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 14432,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/14432/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/14432/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/14432/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 2816098,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2022/04/vojna_UA-1-1.png?w=100&h=100&fit=crop&fm=jpg&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>Hlavný editor publicistiky Denníka N Martin Kováčik a reportéri Boris Polák a Jakub Sloboda zhŕňajú aktuálnu situáciu na bojiskách</li>\\r\\n \\t<li>Nové vydanie zverejňujeme každý pracovný deň o 15:00 na webe a ako newsletter (<a href=\\\"https://subscribe.news.example/mail/mail-settings/subscribe-email/vyvoj-bojov\\\">aktivujte si odber tu</a>)</li>\\r\\n \\t<li>Súčasne s tým vychádza aj audioverzia pre predplatiteľov na webe a v aplikácii Denníka N</li>\\r\\n \\t<li>Ako pomôcť Ukrajine –\u00a0<a href=\\\"https://news.example/2761860/ako-pomoct-ludom-z-ukrajiny-a-ich-aktualnym-potrebam-prehlad-organizacii/\\\" data-link=\\\"int\\\">prehľad organizácií</a>.</li>\\r\\n</ul>\",\n" +
            "            \"tags\": [\n" +
            "                {\n" +
            "                    \"id\": 6826,\n" +
            "                    \"slug\": \"vojna-na-ukrajine\",\n" +
            "                    \"name\": \"Vojna na Ukrajine\",\n" +
            "                    \"excerpt\": \"<ul>\\r\\n \\t<li>Ako pomôcť Ukrajine – <a href=\\\"https://news.example/2761860/ako-pomoct-ludom-z-ukrajiny-a-ich-aktualnym-potrebam-prehlad-organizacii/\\\" data-link=\\\"int\\\">prehľad organizácií</a></li>\\r\\n</ul>\",\n" +
            "                    \"excerpt_recommend\": true,\n" +
            "                    \"parent_category\": 431\n" +
            "                }\n" +
            "            ],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Denný prehľad aktuálnej situácie na bojiskách na Ukrajine\",\n" +
            "            \"parent_category\": 431\n" +
            "        },\n" +
            "        {\n" +
            "            \"type\": \"tag\",\n" +
            "            \"id\": 14267,\n" +
            "            \"slug\": \"graf-dna\",\n" +
            "            \"url\": \"https://news.example/tema/graf-dna/\",\n" +
            "            \"name\": \"Graf dňa\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 14267,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/14267/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/14267/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/14267/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 3221205,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2023/02/grafdna.png?w=100&h=100&fit=crop&fm=jpg&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>Bývalý redaktor Bloombergu Viktor Hruška s kolegami z Denníka E v Grafe dňa vysvetľuje kontext najzaujímavejších dát dňa.</li>\\r\\n \\t<li>Ako newsletter ho posielame každý pracovný deň podvečer. <a href=\\\"https://subscribe.news.example/mail/mail-settings/subscribe-email/graf-dna\\\">Aktivujte si odber Grafu dňa</a>.</li>\\r\\n</ul>\",\n" +
            "            \"tags\": [],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Denník E vysvetľuje najzaujímavejší graf dňa\",\n" +
            "            \"parent_category\": 432\n" +
            "        },\n" +
            "        {\n" +
            "            \"type\": \"tag\",\n" +
            "            \"id\": 14191,\n" +
            "            \"slug\": \"zeleny-newsfilter\",\n" +
            "            \"url\": \"https://news.example/tema/zeleny-newsfilter/\",\n" +
            "            \"name\": \"Zelený newsfilter\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 14191,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/14191/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/14191/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/14191/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 2727553,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2022/02/green_newsfiter_kruh.png?w=100&h=100&fit=crop&fm=jpg&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>Redaktor Denníka E Ondrej Kučera každý štvrtok komentuje najdôležitejšie správy o klimatickej zmene, ochrane životného prostredia či prírody.</li>\\r\\n \\t<li><a href=\\\"https://subscribe.news.example/mail/mail-settings/subscribe-email/greenfilter\\\">Zapnite si jeho odber e-mailom</a>.</li>\\r\\n \\t<li>K dispozícii je aj ako podcast pre predplatiteľov. Nájdete ho v aplikácii Denníka N alebo na webe v hornej časti newsfiltra.</li>\\r\\n</ul>\",\n" +
            "            \"tags\": [],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Každý štvrtok to najdôležitejšie o klimatickej zmene, ochrane životného prostredia či prírody\",\n" +
            "            \"parent_category\": 432\n" +
            "        },\n" +
            "        {\n" +
            "            \"type\": \"newsfilter\",\n" +
            "            \"id\": 9410,\n" +
            "            \"slug\": \"high-5ive\",\n" +
            "            \"url\": \"https://news.example/tema/high-5ive/\",\n" +
            "            \"name\": \"High 5ive\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 9410,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/9410/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/9410/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/9410/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 3528516,\n" +
            "                \"excerpt\": \"Hudobný kritik Jiří Černý (1936-2023). Foto - Daniel Krajčí\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2023/08/JiriCerny2015Praha.jpg?w=100&h=100&fit=crop&fm=jpg&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>Pravidelný osobný výber počinov z\u00a0mora (pop)kultúry, ktoré by vás mohli zaujať.</li>\\r\\n \\t<li><a href=\\\"https://subscribe.news.example/mail/mail-settings/subscribe-email/high_five\\\">Odoberajte ho aj emailom</a></li>\\r\\n</ul>\",\n" +
            "            \"tags\": [],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Čo čítať, počúvať, pozerať a kam ísť? Tipy z kultúry každý piatok\",\n" +
            "            \"parent_category\": 433\n" +
            "        },\n" +
            "        {\n" +
            "            \"type\": \"tag\",\n" +
            "            \"id\": 7346,\n" +
            "            \"slug\": \"mediabrifing\",\n" +
            "            \"url\": \"https://news.example/tema/mediabrifing/\",\n" +
            "            \"name\": \"MediaBrífing\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 7346,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/7346/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/7346/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/7346/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 2286059,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2021/02/app-icon-mediabriefing-orange-300.png?w=100&h=100&fit=crop&fm=jpg&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>MediaBrífing sumarizuje dianie v médiách a na internete. Pripravuje ho Richard Gajdoš.</li>\\r\\n \\t<li><a href=\\\"https://subscribe.news.example/mail/mail-settings/subscribe-email/mediabrifing\\\">Prihláste sa na odber a dostávajte ho každý piatok mailom.</a></li>\\r\\n</ul>\",\n" +
            "            \"tags\": [],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Komentovaný súhrn týždňa v médiách, každý piatok\",\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"type\": \"tag\",\n" +
            "            \"id\": 14254,\n" +
            "            \"slug\": \"tyzden-v-zdravi\",\n" +
            "            \"url\": \"https://news.example/tema/tyzden-v-zdravi/\",\n" +
            "            \"name\": \"Týždeň v zdraví\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 14254,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/14254/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/14254/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/14254/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 2668446,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2022/01/tyzden_V_zdravi.png?w=100&h=100&fit=crop&fm=jpg&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"Každý utorok v prinášame najdôležitejšie informácie o zdraví, prevencii ochorení, ale aj praktické rady, ako sa pohybovať v slovenskom zdravotníctve a ako dostať to, na čo máte nárok. Newsfilter Týždeň v zdraví píšu pre Denník N lekári Stanislav Lukáč a Samuel Rybár, ktorí pripravujú newsletter Od môjho lekára.\",\n" +
            "            \"tags\": [],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Každý utorok to najdôležitejšie o zdraví, prevencii, ale aj praktické rady\",\n" +
            "            \"parent_category\": 6367\n" +
            "        }\n" +
            "    ],\n" +
            "    \"daily_digest_tags\": [\n" +
            "        {\n" +
            "            \"type\": \"newsfilter\",\n" +
            "            \"id\": 6358,\n" +
            "            \"slug\": \"newsfilter\",\n" +
            "            \"url\": \"https://news.example/tema/newsfilter/\",\n" +
            "            \"name\": \"Newsfilter\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 6358,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/6358/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/6358/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/6358/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 1942360,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2020/06/app-icon-newsfilter-red-300.png?w=100&h=100&fit=crop&fm=png&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>Newsfilter Denníka N\u00a0vyberá každý večer 10 udalostí dňa. Tri najdôležitejšie vysvetľuje v dlhších bodoch, zvyšné jednou vetou. Pridáva odkazy na zaujímavé články, citát dňa, najnovšieho Shootyho a na záver Posledné slovo Igora Mazúra</li>\\r\\n \\t<li>Píšu ho editori a editorky Denníka N Martin Kováčik, Lukáš Benko, Michal Urban, Adam Kollár, Eva Mrázová a Lucia Hudáková</li>\\r\\n \\t<li>Nové vydania zverejňujeme na webe každý pracovný deň do 20:00, v nedeľu navyše vychádza súhrnný Týždenný newsfilter. Súčasne so zverejnením na webe posielame Newsfilter aj ako newsletter (<a href=\\\"https://subscribe.news.example/mail/mail-settings/subscribe-email/newsfilter\\\">aktivujte si odber tu</a>)</li>\\r\\n \\t<li>Vždy nasledujúce ráno do 6:00 garantujeme zverejnenie audioverzie v predplatiteľskej aplikácii, ale aj na všetkých podcastových platformách</li>\\r\\n</ul>\",\n" +
            "            \"tags\": [],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Komentovaný súhrn najdôležitejších udalostí, každý večer okrem soboty do 20:00\",\n" +
            "            \"parent_category\": 435\n" +
            "        },\n" +
            "        {\n" +
            "            \"type\": \"newsfilter\",\n" +
            "            \"id\": 9238,\n" +
            "            \"slug\": \"ekonomicky-newsfilter\",\n" +
            "            \"url\": \"https://news.example/tema/ekonomicky-newsfilter/\",\n" +
            "            \"name\": \"Ekonomický newsfilter\",\n" +
            "            \"image\": {\n" +
            "                \"id\": 9238,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 200,\n" +
            "                        \"height\": 134,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/9238/?w=200&h=134\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 720,\n" +
            "                        \"height\": 480,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/9238/?w=720&h=480\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"width\": 1600,\n" +
            "                        \"height\": 1067,\n" +
            "                        \"url\": \"https://news.example/api/feature/tag/9238/?w=1600&h=1067\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"icon\": {\n" +
            "                \"id\": 1942356,\n" +
            "                \"excerpt\": \"\",\n" +
            "                \"sizes\": [\n" +
            "                    {\n" +
            "                        \"width\": 100,\n" +
            "                        \"height\": 100,\n" +
            "                        \"url\": \"https://img.media.example/wp-static/2020/06/app-icon-newsfilter-blue-300.png?w=100&h=100&fit=crop&fm=png&q=85\"\n" +
            "                    }\n" +
            "                ]\n" +
            "            },\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>Ekonomický newsfilter Denníka E píšu skúsení editori Dušan Šimko, Pavol Baran a Viktor Hruška</li>\\r\\n \\t<li>Nové vydanie sumáru najdôležitejších udalostí z ekonomiky a spoločnosti vychádza každý deň najneskôr o 7:00 ráno, súčasne so zverejnením na webe posielame aj newslettrovú verziu (<a href=\\\"https://subscribe.news.example/mail/mail-settings/subscribe-email/dennike?ref=inc\\\" data-link=\\\"int\\\">aktivujte si odber tu</a>)</li>\\r\\n \\t<li>Do 8:00 ráno garantujeme zverejnenie audioverzie pre predplatiteľov, ktorí si ho môžu vypočuť na webe alebo v aplikácii Denník N</li>\\r\\n \\t<li>Ostatní poslucháči si ho môžu vypočuť po 12:00 na všetkých podcastových platformách</li>\\r\\n</ul>\",\n" +
            "            \"tags\": [],\n" +
            "            \"followable\": true,\n" +
            "            \"settings\": [\n" +
            "                \"featured\"\n" +
            "            ],\n" +
            "            \"featured_text\": \"Všetko dôležité o ekonomike za menej ako 5 minút, pracovné dni o 7:00 ráno\",\n" +
            "            \"parent_category\": 432\n" +
            "        }\n" +
            "    ],\n" +
            "    \"assets\": {\n" +
            "        \"scripts\": [\n" +
            "            \"https://news.example/wp-content/themes/dn-2-sk/minute.1693067101.js\"\n" +
            "        ],\n" +
            "        \"styles\": [\n" +
            "            \"https://news.example/wp-content/themes/dn-2-sk/minute.1693066511.css\"\n" +
            "        ]\n" +
            "    },\n" +
            "    \"capabilities\": [],\n" +
            "    \"lives\": [],\n" +
            "    \"recommended_tags\": [\n" +
            "        {\n" +
            "            \"id\": 6826,\n" +
            "            \"slug\": \"vojna-na-ukrajine\",\n" +
            "            \"name\": \"Vojna na Ukrajine\",\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>Ako pomôcť Ukrajine – <a href=\\\"https://news.example/2761860/ako-pomoct-ludom-z-ukrajiny-a-ich-aktualnym-potrebam-prehlad-organizacii/\\\" data-link=\\\"int\\\">prehľad organizácií</a></li>\\r\\n</ul>\",\n" +
            "            \"excerpt_recommend\": true,\n" +
            "            \"parent_category\": 431\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 16033,\n" +
            "            \"slug\": \"predcasne-volby\",\n" +
            "            \"name\": \"Voľby 2023\",\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>predčasné parlamentné voľby budú <strong>v sobotu</strong> <strong>30. septembra</strong> (<a href=\\\"https://news.example/3414743/volby-su-vyhlasene-kampan-oficialna-stranam-sa-do-limitu-rataju-vydavky-aj-spatne-kto-s-kym-chce-kandidovat/\\\">prehľad dôležitých termínov</a>)</li>\\r\\n \\t<li><strong>kandidátne listiny:</strong> <a href=\\\"https://news.example/3455803/kandidatna-listina-strany-aliancia-szovetseg-pre-parlamentne-volby-2023/\\\">Aliancia</a> | <a href=\\\"https://news.example/3455437/kandidatna-listina-strany-demokrati-pre-parlamentne-volby-2023/\\\">Demokrati</a> |\u00a0<a href=\\\"https://news.example/3455478/kandidatna-listina-strany-hlas-pre-parlamentne-volby-2023-neuplny-zoznam/\\\">Hlas</a> | <a href=\\\"https://news.example/3455894/kandidatna-listina-strany-krestanskodemokraticke-hnutie-pre-parlamentne-volby-2023/\\\">KDH</a> | <a href=\\\"https://news.example/3455881/kandidatna-listina-strany-kotlebovci-ludova-strana-nase-slovensko-pre-parlamentne-volby-2023/\\\">ĽSNS</a> | <a href=\\\"https://news.example/3455925/kandidatna-listina-strany-madarske-forum-ods-za-regiony-romska-koalicia-ds-pre-parlamentne-volby-2023/\\\">Maďarské fórum</a> | <a href=\\\"https://news.example/3455979/kandidatna-listina-strany-modri-most-hid-pre-parlamentne-volby-2023/\\\">Modrí, Most-Híd</a> | <a href=\\\"https://news.example/3455987/kandidatna-listina-koalicie-olano-a-priatelia-krestanska-unia-za-ludi-pre-parlamentne-volby-2023/\\\">OĽaNO</a> |\u00a0<a href=\\\"https://news.example/3455740/kandidatna-listiny-strany-progresivne-slovensko-pre-parlamentne-volby-2023/\\\">PS</a> | <a href=\\\"https://news.example/3456130/kandidatna-listina-strany-republika-pre-parlamentne-volby-2023/\\\">Republika</a> |\u00a0<a href=\\\"https://news.example/3455559/kandidatna-listina-strany-sloboda-a-solidarita-pre-parlamentne-volby-2023/\\\">SaS</a> |\u00a0<a href=\\\"https://news.example/3455930/kandidatna-listina-strany-smer-pre-parlamentne-volby-2023-neuplny-zoznam/\\\">Smer</a> | <a href=\\\"https://news.example/3455576/kandidatna-listina-strany-sme-rodina-pre-parlamentne-volby-2023/\\\">Sme rodina</a>| <a href=\\\"https://news.example/3456146/kandidatna-listina-strany-slovenska-narodna-strana-pre-parlamentne-volby-2023/\\\">SNS</a></li>\\r\\n \\t<li><strong>texty o stranách:</strong> <a href=\\\"https://news.example/tema/smk/\\\">Aliancia</a> | <a href=\\\"https://news.example/tema/modra-koalicia/\\\">Demokrati</a> | <a href=\\\"https://news.example/tema/hlas-sd-socialna-demokracia/\\\">Hlas</a>\u00a0|\u00a0<a href=\\\"https://news.example/tema/kdh/\\\">KDH</a> | <a href=\\\"https://news.example/tema/kotlebovci-lsns/\\\">ĽSNS</a> | <a href=\\\"https://news.example/tema/most-hid/\\\">Modrí, Most-Híd</a> | <a href=\\\"https://news.example/tema/olano/\\\">OĽaNO</a> | <a href=\\\"https://news.example/tema/progresivne-slovensko/\\\">PS</a>\u00a0| <a href=\\\"https://news.example/tema/strana-republika/\\\">Republika</a> | <a href=\\\"https://news.example/tema/sas/\\\">SaS</a> |\u00a0<a href=\\\"https://news.example/tema/smer/\\\">Smer</a> |\u00a0<a href=\\\"https://news.example/tema/sme-rodina/\\\">Sme rodina</a> |\u00a0<a href=\\\"https://news.example/tema/sns/\\\">SNS</a></li>\\r\\n \\t<li><a href=\\\"https://news.example/tema/prieskumy-preferencii/\\\">prieskumy politických preferencií na jednom mieste</a> (+ aké prieskumy <a href=\\\"https://news.example/3489005/ake-prieskumy-zverejnujeme-v-denniku-n/\\\">zverejňujeme</a>)</li>\\r\\n \\t<li>na voľby poštou zo zahraničia sa musíte prihlásiť do 9. augusta <a href=\\\"https://news.example/3428295/volba-postou-zo-zahranicia-ako-postupovat-dokedy-sa-prihlasit-a-preco-iba-cez-statny-web-otazky-a-odpovede/\\\">(otázky a odpovede)</a></li>\\r\\n \\t<li><strong>Volíte prvýkrát v živote?</strong> Ponúkame Vám prístup k textom zadarmo, <a href=\\\"https://subscribe.news.example/prvevolby\\\">stačí sa zaregistrovať na firstvote.example</a>.</li>\\r\\n</ul>\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 6999,\n" +
            "            \"slug\": \"snp-partizani\",\n" +
            "            \"name\": \"Slovenské národné povstanie\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 16566,\n" +
            "            \"slug\": \"jevgenij-prigozin\",\n" +
            "            \"name\": \"Jevgenij Prigožin\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 431\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 8037,\n" +
            "            \"slug\": \"andrej-danko\",\n" +
            "            \"name\": \"Andrej Danko\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 4967,\n" +
            "            \"slug\": \"sns\",\n" +
            "            \"name\": \"SNS\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 13858,\n" +
            "            \"slug\": \"strana-republika\",\n" +
            "            \"name\": \"Strana Republika\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 4090,\n" +
            "            \"slug\": \"zdravotnictvo\",\n" +
            "            \"name\": \"Zdravotníctvo\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 3586,\n" +
            "            \"slug\": \"utecenci\",\n" +
            "            \"name\": \"Migrácia\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 431\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 12708,\n" +
            "            \"slug\": \"historia\",\n" +
            "            \"name\": \"História\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 508\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 5213,\n" +
            "            \"slug\": \"skolstvo-skolska-reforma\",\n" +
            "            \"name\": \"Školstvo\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 8137,\n" +
            "            \"slug\": \"sexualne-obtazovanie\",\n" +
            "            \"name\": \"Sexuálne zneužívanie\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 7657\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 10215,\n" +
            "            \"slug\": \"automobilovy-priemysel\",\n" +
            "            \"name\": \"Automobilový priemysel\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 432\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 12043,\n" +
            "            \"slug\": \"hudba\",\n" +
            "            \"name\": \"Hudba\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 433\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 4573,\n" +
            "            \"slug\": \"volby-v-usa\",\n" +
            "            \"name\": \"Donald Trump\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 431\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 12711,\n" +
            "            \"slug\": \"vesmir\",\n" +
            "            \"name\": \"Vesmír\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 508\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 7678,\n" +
            "            \"slug\": \"zuzana-caputova\",\n" +
            "            \"name\": \"Zuzana Čaputová\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 4980,\n" +
            "            \"slug\": \"sas\",\n" +
            "            \"name\": \"SaS\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 14254,\n" +
            "            \"slug\": \"tyzden-v-zdravi\",\n" +
            "            \"name\": \"Týždeň v zdraví\",\n" +
            "            \"excerpt\": \"Každý utorok v prinášame najdôležitejšie informácie o zdraví, prevencii ochorení, ale aj praktické rady, ako sa pohybovať v slovenskom zdravotníctve a ako dostať to, na čo máte nárok. Newsfilter Týždeň v zdraví píšu pre Denník N lekári Stanislav Lukáč a Samuel Rybár, ktorí pripravujú newsletter Od môjho lekára.\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 6367\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 11779,\n" +
            "            \"slug\": \"joe-biden\",\n" +
            "            \"name\": \"Joe Biden\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 431\n" +
            "        }\n" +
            "    ],\n" +
            "    \"trending_tags\": [\n" +
            "        {\n" +
            "            \"id\": 6826,\n" +
            "            \"slug\": \"vojna-na-ukrajine\",\n" +
            "            \"name\": \"Vojna na Ukrajine\",\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>Ako pomôcť Ukrajine – <a href=\\\"https://news.example/2761860/ako-pomoct-ludom-z-ukrajiny-a-ich-aktualnym-potrebam-prehlad-organizacii/\\\" data-link=\\\"int\\\">prehľad organizácií</a></li>\\r\\n</ul>\",\n" +
            "            \"excerpt_recommend\": true,\n" +
            "            \"parent_category\": 431\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 16033,\n" +
            "            \"slug\": \"predcasne-volby\",\n" +
            "            \"name\": \"Voľby 2023\",\n" +
            "            \"excerpt\": \"<ul>\\r\\n \\t<li>predčasné parlamentné voľby budú <strong>v sobotu</strong> <strong>30. septembra</strong> (<a href=\\\"https://news.example/3414743/volby-su-vyhlasene-kampan-oficialna-stranam-sa-do-limitu-rataju-vydavky-aj-spatne-kto-s-kym-chce-kandidovat/\\\">prehľad dôležitých termínov</a>)</li>\\r\\n \\t<li><strong>kandidátne listiny:</strong> <a href=\\\"https://news.example/3455803/kandidatna-listina-strany-aliancia-szovetseg-pre-parlamentne-volby-2023/\\\">Aliancia</a> | <a href=\\\"https://news.example/3455437/kandidatna-listina-strany-demokrati-pre-parlamentne-volby-2023/\\\">Demokrati</a> |\u00a0<a href=\\\"https://news.example/3455478/kandidatna-listina-strany-hlas-pre-parlamentne-volby-2023-neuplny-zoznam/\\\">Hlas</a> | <a href=\\\"https://news.example/3455894/kandidatna-listina-strany-krestanskodemokraticke-hnutie-pre-parlamentne-volby-2023/\\\">KDH</a> | <a href=\\\"https://news.example/3455881/kandidatna-listina-strany-kotlebovci-ludova-strana-nase-slovensko-pre-parlamentne-volby-2023/\\\">ĽSNS</a> | <a href=\\\"https://news.example/3455925/kandidatna-listina-strany-madarske-forum-ods-za-regiony-romska-koalicia-ds-pre-parlamentne-volby-2023/\\\">Maďarské fórum</a> | <a href=\\\"https://news.example/3455979/kandidatna-listina-strany-modri-most-hid-pre-parlamentne-volby-2023/\\\">Modrí, Most-Híd</a> | <a href=\\\"https://news.example/3455987/kandidatna-listina-koalicie-olano-a-priatelia-krestanska-unia-za-ludi-pre-parlamentne-volby-2023/\\\">OĽaNO</a> |\u00a0<a href=\\\"https://news.example/3455740/kandidatna-listiny-strany-progresivne-slovensko-pre-parlamentne-volby-2023/\\\">PS</a> | <a href=\\\"https://news.example/3456130/kandidatna-listina-strany-republika-pre-parlamentne-volby-2023/\\\">Republika</a> |\u00a0<a href=\\\"https://news.example/3455559/kandidatna-listina-strany-sloboda-a-solidarita-pre-parlamentne-volby-2023/\\\">SaS</a> |\u00a0<a href=\\\"https://news.example/3455930/kandidatna-listina-strany-smer-pre-parlamentne-volby-2023-neuplny-zoznam/\\\">Smer</a> | <a href=\\\"https://news.example/3455576/kandidatna-listina-strany-sme-rodina-pre-parlamentne-volby-2023/\\\">Sme rodina</a>| <a href=\\\"https://news.example/3456146/kandidatna-listina-strany-slovenska-narodna-strana-pre-parlamentne-volby-2023/\\\">SNS</a></li>\\r\\n \\t<li><strong>texty o stranách:</strong> <a href=\\\"https://news.example/tema/smk/\\\">Aliancia</a> | <a href=\\\"https://news.example/tema/modra-koalicia/\\\">Demokrati</a> | <a href=\\\"https://news.example/tema/hlas-sd-socialna-demokracia/\\\">Hlas</a>\u00a0|\u00a0<a href=\\\"https://news.example/tema/kdh/\\\">KDH</a> | <a href=\\\"https://news.example/tema/kotlebovci-lsns/\\\">ĽSNS</a> | <a href=\\\"https://news.example/tema/most-hid/\\\">Modrí, Most-Híd</a> | <a href=\\\"https://news.example/tema/olano/\\\">OĽaNO</a> | <a href=\\\"https://news.example/tema/progresivne-slovensko/\\\">PS</a>\u00a0| <a href=\\\"https://news.example/tema/strana-republika/\\\">Republika</a> | <a href=\\\"https://news.example/tema/sas/\\\">SaS</a> |\u00a0<a href=\\\"https://news.example/tema/smer/\\\">Smer</a> |\u00a0<a href=\\\"https://news.example/tema/sme-rodina/\\\">Sme rodina</a> |\u00a0<a href=\\\"https://news.example/tema/sns/\\\">SNS</a></li>\\r\\n \\t<li><a href=\\\"https://news.example/tema/prieskumy-preferencii/\\\">prieskumy politických preferencií na jednom mieste</a> (+ aké prieskumy <a href=\\\"https://news.example/3489005/ake-prieskumy-zverejnujeme-v-denniku-n/\\\">zverejňujeme</a>)</li>\\r\\n \\t<li>na voľby poštou zo zahraničia sa musíte prihlásiť do 9. augusta <a href=\\\"https://news.example/3428295/volba-postou-zo-zahranicia-ako-postupovat-dokedy-sa-prihlasit-a-preco-iba-cez-statny-web-otazky-a-odpovede/\\\">(otázky a odpovede)</a></li>\\r\\n \\t<li><strong>Volíte prvýkrát v živote?</strong> Ponúkame Vám prístup k textom zadarmo, <a href=\\\"https://subscribe.news.example/prvevolby\\\">stačí sa zaregistrovať na firstvote.example</a>.</li>\\r\\n</ul>\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 6999,\n" +
            "            \"slug\": \"snp-partizani\",\n" +
            "            \"name\": \"Slovenské národné povstanie\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 16566,\n" +
            "            \"slug\": \"jevgenij-prigozin\",\n" +
            "            \"name\": \"Jevgenij Prigožin\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 431\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 8037,\n" +
            "            \"slug\": \"andrej-danko\",\n" +
            "            \"name\": \"Andrej Danko\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 4967,\n" +
            "            \"slug\": \"sns\",\n" +
            "            \"name\": \"SNS\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 13858,\n" +
            "            \"slug\": \"strana-republika\",\n" +
            "            \"name\": \"Strana Republika\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 4090,\n" +
            "            \"slug\": \"zdravotnictvo\",\n" +
            "            \"name\": \"Zdravotníctvo\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 3586,\n" +
            "            \"slug\": \"utecenci\",\n" +
            "            \"name\": \"Migrácia\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 431\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 12708,\n" +
            "            \"slug\": \"historia\",\n" +
            "            \"name\": \"História\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 508\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 5213,\n" +
            "            \"slug\": \"skolstvo-skolska-reforma\",\n" +
            "            \"name\": \"Školstvo\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 8137,\n" +
            "            \"slug\": \"sexualne-obtazovanie\",\n" +
            "            \"name\": \"Sexuálne zneužívanie\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 7657\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 10215,\n" +
            "            \"slug\": \"automobilovy-priemysel\",\n" +
            "            \"name\": \"Automobilový priemysel\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 432\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 12043,\n" +
            "            \"slug\": \"hudba\",\n" +
            "            \"name\": \"Hudba\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 433\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 4573,\n" +
            "            \"slug\": \"volby-v-usa\",\n" +
            "            \"name\": \"Donald Trump\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 431\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 12711,\n" +
            "            \"slug\": \"vesmir\",\n" +
            "            \"name\": \"Vesmír\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 508\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 7678,\n" +
            "            \"slug\": \"zuzana-caputova\",\n" +
            "            \"name\": \"Zuzana Čaputová\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 4980,\n" +
            "            \"slug\": \"sas\",\n" +
            "            \"name\": \"SaS\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 430\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 14254,\n" +
            "            \"slug\": \"tyzden-v-zdravi\",\n" +
            "            \"name\": \"Týždeň v zdraví\",\n" +
            "            \"excerpt\": \"Každý utorok v prinášame najdôležitejšie informácie o zdraví, prevencii ochorení, ale aj praktické rady, ako sa pohybovať v slovenskom zdravotníctve a ako dostať to, na čo máte nárok. Newsfilter Týždeň v zdraví píšu pre Denník N lekári Stanislav Lukáč a Samuel Rybár, ktorí pripravujú newsletter Od môjho lekára.\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 6367\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": 11779,\n" +
            "            \"slug\": \"joe-biden\",\n" +
            "            \"name\": \"Joe Biden\",\n" +
            "            \"excerpt\": \"\",\n" +
            "            \"excerpt_recommend\": false,\n" +
            "            \"parent_category\": 431\n" +
            "        }\n" +
            "    ],\n" +
            "    \"tracker\": {\n" +
            "        \"url\": \"https://tracker.media.example\",\n" +
            "        \"pageviews\": true,\n" +
            "        \"timespent\": true,\n" +
            "        \"progress\": false,\n" +
            "        \"audio\": true,\n" +
            "        \"read_later_url\": \"https://news.example/citat-neskor\"\n" +
            "    },\n" +
            "    \"notification_limit\": 80,\n" +
            "    \"test\": 2061105\n" +
            "}";

    /**
     * Process-wide guard shared by full and partial loads. forceLoad and forceLoadPartial set it
     * after startService succeeds and start nothing while it is true. handleLoad and
     * modifyResponseObject clear it. Being a static field that is never persisted, it starts false
     * in every new process.
     */
    private static boolean setupIsLoading;

    /**
     * Per-run mode taken from the starting Intent. When true, handleLoad skips the asset downloads
     * and leaves the full-load timestamp unchanged.
     */
    private boolean mPartialLoad;

    /**
     * Passes a fixed service name and the response class to BaseIntentService. The class literal
     * matches the generic argument on the class declaration.
     */
    public SetupService() {
        super("SetupService", SetupServiceResponse.class);
    }

    @Override
    public void initParams(Intent intent) {
        // getBooleanExtra returns the default false when the extra is absent, which makes a full
        // load the default for any Intent without it.
        mPartialLoad = intent.getBooleanExtra(PARAM_PARTIAL_LOAD, false);
    }

    /**
     * Works through the payload in a fixed order: menus, menu count, authors and tags, tracker,
     * featured and daily digest tags, preference scalars, then the feature, all inside one Realm
     * transaction, followed by assets on full loads. Most sections sit in their own try, so a
     * malformed part is recorded to Crashlytics and the remaining sections still load. Exceptions
     * from the network call or the menu array lookup are not caught here and propagate out of
     * handleLoad.
     */
    @Override
    public void handleLoad() throws Exception {
        // Builds the Retrofit PostServiceCaller interface from the application's shared rest
        // adapter for this run.
        PostServiceCaller postServiceCaller = BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class);
        Call<JsonObject> call = postServiceCaller.getSetup(null, "dn-3-cz");
        // Retrofit's execute() blocks, so the whole request completes on the thread running
        // handleLoad before any parsing starts.
        Response<JsonObject> response = call.execute();
        // A non-successful HTTP status goes to handleServerError and returns before any Realm or
        // preference write. The stored setup and both load timestamps stay as they were, so the
        // interval checks keep seeing the old times.
        if (!response.isSuccessful()) {
            handleServerError(response);
            return;
        }

        // Converts the response body into the org.json JSONObject that every section below reads
        // from.
        JSONObject json = getJSONObjectResponse(response);

        // Opens the transaction that runs until the commit after the feature section. All Menu and
        // AuthorTagCategory writes below happen inside it and become visible together.
        getRealm().beginTransaction();

        // The seen identifiers are collected before the delete below, because the old Menu rows
        // are the only place they are stored. isEmpty marks a first run with no stored menus.
        RealmResults<Menu> oldMenus = Menu.getAll(getRealm());
        boolean isEmpty = oldMenus.isEmpty();
        // Holds the unique identifiers of menus the user had already seen, so the flag can be
        // carried over to the rebuilt rows.
        List<String> seenMenuIds = new ArrayList<>();
        for (Menu m : oldMenus) {
            if (m.isSeen()) {
                seenMenuIds.add(m.getUniqueIdentifier());
            }
        }

        // Removes every stored Menu. The payload array rebuilds them, and
        // parseJsonResponseAndSaveToRealm receives each entry's array index i.
        getRealm().delete(Menu.class);

        // getJSONArray throws when menu is missing or is not an array. This lookup sits outside
        // any try, so a payload without a menu array ends the run here.
        JSONArray menuJsons = json.getJSONArray(JSON_MENU);
        // A failing entry stops the loop at that index. Menus parsed before it stay in the
        // transaction, and the exception is recorded.
        try {
            for (int i = 0; i < menuJsons.length(); i++) {
                JSONObject menuJson = menuJsons.getJSONObject(i);
                Menu menu = Menu.parseJsonResponseAndSaveToRealm(menuJson, getRealm(), i);
                // Menus without a type are always marked unseen. On a first run every typed menu
                // is marked seen, since no stored state says otherwise. Later runs keep the seen
                // flag only for identifiers seen before. Example: stored A seen and B unseen, with
                // payload A, B, C, gives A seen and B and C unseen, so a newly added C starts
                // unseen.
                if (menu.getType() == null) {
                    menu.setSeen(false);
                } else {
                    if (!isEmpty) {
                        menu.setSeen(seenMenuIds.contains(menu.getUniqueIdentifier()));
                    } else {
                        menu.setSeen(true);
                    }
                }
            }
        } catch (Exception e) {
            // The exception is recorded rather than rethrown, so the transaction stays open and
            // the later sections still run even when only part of the menu list was saved.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The default of 6 applies only when the key is absent. A present key that getInt cannot
        // read leaves the previously stored count in place.
        if (json.has(JSON_MENU_COUNT)) {
            try {
                int menuCount = json.getInt(JSON_MENU_COUNT);
                BaseApplication.getInstance().getSharedPrefsData().setMenuCount(menuCount);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            BaseApplication.getInstance().getSharedPrefsData().setMenuCount(6); // default value
        }

        // Clears three ordering fields on every stored author and tag before the lists are
        // re-read. An entry that no longer appears in authors, tags or featured_tags therefore
        // loses its position instead of keeping an old index. Rows are not deleted here, so all
        // other stored data on them survives.
        RealmResults<AuthorTagCategory> oldAuthorsAndTags = getRealm().where(AuthorTagCategory.class).findAll();
        oldAuthorsAndTags.setValue("authorFollowOptionsOrder", null);
        oldAuthorsAndTags.setValue("tagFollowOptionsOrder", null);
        oldAuthorsAndTags.setValue("featuredOrder", null);

        try {
            // Each author is parsed with kind author and gets its array index as follow-options
            // order, so the third entry gets order 2. A failure stops at that entry, and earlier
            // authors keep their new order.
            JSONArray authorsJson = json.getJSONArray(JSON_AUTHORS);

            for (int i = 0; i < authorsJson.length(); i++) {
                JSONObject authorJson = authorsJson.getJSONObject(i);
                AuthorTagCategory author = AuthorTagCategory.parseJsonResponseAndSaveToRealm(authorJson, getRealm(), "author");
                author.setAuthorFollowOptionsOrder(i);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            // Same pattern for tags with kind tag, writing tagFollowOptionsOrder. A missing tags
            // key throws at getJSONArray, is recorded, and leaves every tag's follow order
            // cleared.
            JSONArray tagsJson = json.getJSONArray(JSON_TAGS);

            for (int i = 0; i < tagsJson.length(); i++) {
                JSONObject tagJson = tagsJson.getJSONObject(i);
                AuthorTagCategory tag = AuthorTagCategory.parseJsonResponseAndSaveToRealm(tagJson, getRealm(), "tag");
                tag.setTagFollowOptionsOrder(i);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            // A tracker is applied only when the key is present. Without it, neither the bookmark
            // listing URL nor the stored tracker changes, unlike the scalar keys further down,
            // which are reset. Gson maps the object onto BeamTracker, and the bookmark URL is
            // copied into the listing URLs before the tracker itself is stored.
            if (json.has(JSON_TRACKER)) {
                JSONObject trackerJson = json.getJSONObject(JSON_TRACKER);
                Gson gson = new Gson();
                BeamTracker tracker = gson.fromJson(trackerJson.toString(), BeamTracker.class);
                BaseApplication.getInstance().getSharedPrefsData().getTrackerListingUrls().setBookmarkListingUrl(tracker.getBookmarkBeamUrl());
                BaseApplication.getInstance().getSharedPrefsData().setTracker(tracker);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            // Featured order follows the array index, as for authors and tags. featuredOrder was
            // cleared above, so after this loop only tags in this payload's featured list carry
            // one.
            JSONArray featuredTagsJson = json.getJSONArray(JSON_FEATURED_TAGS);

            for (int i = 0; i < featuredTagsJson.length(); i++) {
                JSONObject tagJson = featuredTagsJson.getJSONObject(i);
                AuthorTagCategory tag = AuthorTagCategory.parseJsonResponseAndSaveToRealm(tagJson, getRealm(), "tag");
                tag.setFeaturedOrder(i);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            // Sets dailyDigestOrder by array index. The sample payload's two daily digest entries
            // would get orders 0 and 1.
            JSONArray dailyDigestTagsJson = json.getJSONArray(JSON_DAILY_DIGEST_TAGS);

            for (int i = 0; i < dailyDigestTagsJson.length(); i++) {
                JSONObject tagJson = dailyDigestTagsJson.getJSONObject(i);
                AuthorTagCategory tag = AuthorTagCategory.parseJsonResponseAndSaveToRealm(tagJson, getRealm(), "tag");
                tag.setDailyDigestOrder(i);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            // An absent key stores an empty list instead of keeping the previous list. If reading
            // an entry fails, the exception is recorded and the preference keeps its previous
            // value, because the store call comes only after the loop.
            if (json.has(JSON_NEWSFILTER_AUTHORS)) {
                JSONArray newsFilterAuthorsJson = json.getJSONArray(JSON_NEWSFILTER_AUTHORS);
                List<String> newsfilterAuthors = new ArrayList<>();
                for (int i = 0; i < newsFilterAuthorsJson.length(); i++) {
                    newsfilterAuthors.add(newsFilterAuthorsJson.getString(i));
                }
                BaseApplication.getInstance().getSharedPrefsData().setNewsFilterAuthors(newsfilterAuthors);
            } else {
                BaseApplication.getInstance().getSharedPrefsData().setNewsFilterAuthors(new ArrayList<String>());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // On Android, org.json's getString also turns a number into its decimal text, so a numeric
        // test value such as the sample's is stored as a string. An absent key stores null.
        if (json.has(JSON_TEST)) {
            try {
                String test = json.getString(JSON_TEST);
                BaseApplication.getInstance().getSharedPrefsData().setTestPostId(test);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            BaseApplication.getInstance().getSharedPrefsData().setTestPostId(null);
        }

        // Same pattern as the test value: a present key is stored, an absent key clears the
        // preference to null, and a failure is recorded while the prior value is kept.
        if (json.has(JSON_AUDIO_CATEGORY)) {
            try {
                String category = json.getString(JSON_AUDIO_CATEGORY);
                BaseApplication.getInstance().getSharedPrefsData().setAudioCategory(category);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            BaseApplication.getInstance().getSharedPrefsData().setAudioCategory(null);
        }

        // Same present, absent and failure handling as the audio category, applied to the buy URL
        // preference.
        if (json.has(JSON_SHOOTY_BUY_URL)) {
            try {
                String shootyBuy = json.getString(JSON_SHOOTY_BUY_URL);
                BaseApplication.getInstance().getSharedPrefsData().setShootyBuyUrl(shootyBuy);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            BaseApplication.getInstance().getSharedPrefsData().setShootyBuyUrl(null);
        }

        try {
            // if isDeveloperMode, use JSON_FEATURE_FOR_TEST feature
            String key = BaseApplication.getInstance().getSharedPrefsData().isDeveloperMode() ? JSON_FEATURE_FOR_TEST : JSON_FEATURE;
            // has alone would accept a JSON null, so isNull also sends that case to the default
            // branch. The sample payload's feature: null ends there. Storing an empty Feature
            // instead of skipping replaces any feature kept from an earlier payload.
            if (json.has(key) && !json.isNull(key)) {
                JSONObject featureJson = json.getJSONObject(key);
                Gson gson = new Gson();
                Feature feature = gson.fromJson(featureJson.toString(), Feature.class);
                BaseApplication.getInstance().getSharedPrefsData().setFeature(feature);
            } else {
                BaseApplication.getInstance().getSharedPrefsData().setFeature(new Feature());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Commits the menu and author and tag writes together. The preference writes in between
        // are not part of the Realm transaction and have already taken effect.
        getRealm().commitTransaction();

        // Posted right after the commit and before any asset download, so listeners can redraw the
        // menu without waiting for file transfers.
        BaseApplication.postOnMain(new SetupMenuLoaded());

        // Partial loads skip the whole asset section. Later, only the partial timestamp is
        // refreshed for them.
        if (!mPartialLoad) {
            // Starts from the ids getOldAssetIds returns and removes each id whose URL still
            // appears in the payload. Whatever remains is marked for deletion. Example: stored
            // a.css as X and b.js as Y, with a payload listing a.css and c.js, removes X from the
            // list, downloads c.js and marks Y.
            List<String> oldAssetIds = Asset.getOldAssetIds(getRealm());
            List<DownloadedAsset> newAssets = new ArrayList<>();

            try {
                JSONObject assetsJson = json.getJSONObject(JSON_ASSETS);
                JSONArray stylesJson = assetsJson.getJSONArray(JSON_STYLES);
                for (int i = 0; i < stylesJson.length(); i++) {
                    // The cast requires string entries. Any other element throws
                    // ClassCastException into the asset catch.
                    String styleUrl = (String) stylesJson.get(i);
                    Asset asset = Asset.findAsset(getRealm(), styleUrl);
                    if (asset == null) {
                        // Assets are looked up by URL, so a URL is fetched only once. A random
                        // UUID name, 36 characters plus the extension, keeps a new download from
                        // landing on a file an existing Asset row already points at.
                        String fileName = UUID.randomUUID().toString() + ".css";
                        // Downloads happen before the second transaction opens, so no Realm write
                        // stays open during network transfers. The file is added to newAssets
                        // right after it is written, which lets the catch find it if a later step
                        // fails.
                        downloadFile(styleUrl, fileName);
                        newAssets.add(new DownloadedAsset(styleUrl, "style", fileName));
                    } else {
                        // An unchanged URL keeps its stored file and Asset row, and its id is
                        // taken off the deletion list.
                        oldAssetIds.remove(asset.getId());
                    }
                }

                JSONArray scriptsJson = assetsJson.getJSONArray(JSON_SCRIPTS);
                for (int i = 0; i < scriptsJson.length(); i++) {
                    String scriptUrl = (String) scriptsJson.get(i);
                    Asset asset = Asset.findAsset(getRealm(), scriptUrl);
                    if (asset == null) {
                        // Scripts follow the same lookup, download and keep rules as styles, with
                        // a .js extension and type script.
                        String fileName = UUID.randomUUID().toString() + ".js";
                        downloadFile(scriptUrl, fileName);
                        newAssets.add(new DownloadedAsset(scriptUrl, "script", fileName));
                    } else {
                        oldAssetIds.remove(asset.getId());
                    }
                }

                // Both the audio object and its lock_append key are optional. When either is
                // absent, no sound is added, and any stored lock sound goes unmatched like other
                // assets the payload no longer lists.
                if (assetsJson.has(JSON_AUDIO)) {
                    JSONObject audioJson = assetsJson.getJSONObject(JSON_AUDIO);
                    if (audioJson.has(JSON_AUDIO_LOCK)) {
                        String soundUrl = audioJson.getString(JSON_AUDIO_LOCK);
                        Asset asset = Asset.findAsset(getRealm(), soundUrl);
                        if (asset == null) {
                            String fileName = UUID.randomUUID().toString() + ".mp3";
                            downloadFile(soundUrl, fileName);
                            newAssets.add(new DownloadedAsset(soundUrl, "audioLock", fileName));
                        } else {
                            oldAssetIds.remove(asset.getId());
                        }
                    }
                }

                // Records the new files and marks the unmatched old ones in one transaction. Old
                // rows are marked here, not deleted.
                getRealm().beginTransaction();
                for (DownloadedAsset asset : newAssets) {
                    Asset.parseJsonResponseAndSaveToRealm(getRealm(), asset.url, asset.type, asset.fileName);
                }
                for (String oldAssetId : oldAssetIds) {
                    // Each leftover id is looked up again inside this transaction before
                    // markForDelete is called on it.
                    Asset oldAsset = Asset.find(getRealm(), oldAssetId);
                    oldAsset.markForDelete();
                }
                getRealm().commitTransaction();
            } catch (Exception e) {
                // Any failure in the asset section deletes the files downloaded in this run,
                // rebuilding their paths through getFile. The exception is printed but not
                // recorded. The run still posts success and stamps the timestamps below.
                e.printStackTrace();
                for (DownloadedAsset asset : newAssets) {
                    File file = asset.getFile(this);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }
        }

        // Posted through BaseApplication.postOnMain after all Realm writes of the run, so
        // receivers see the committed data. Listeners get SetupMenuLoaded first and this response
        // second.
        SetupServiceResponse setupServiceResponse = new SetupServiceResponse();
        setupServiceResponse.setStatusOk();
        BaseApplication.postOnMain(setupServiceResponse);

        // Both timestamps come from the wall clock via new Date(). The partial one is written on
        // every run that reaches this point, full or partial.
        BaseApplication.getInstance().getSharedPrefsData().setSetupPartialLoadTimestamp(new Date().getTime(), this);

        // Only full runs restart the one-day clock that loadIfNeeded checks.
        if (!mPartialLoad) {
            BaseApplication.getInstance().getSharedPrefsData().setSetupFullLoadTimestamp(new Date().getTime(), this);
        }
        // Clears the app-level request flag that loadIfNeeded also honours, so the next check
        // falls back to the timestamp test alone.
        BaseApplication.getInstance().getAppData().mSetupShouldBeLoaded = false;

        // Cleared last, after the timestamps and the app flag, so a start that forceLoad allows
        // afterwards already sees the new timestamps.
        setupIsLoading = false;
    }

    /**
     * Copies the resource at srcUrl into a private file named fileName. MODE_PRIVATE replaces an
     * existing file with the same name. IOException is not handled here and reaches handleLoad.
     */
    private void downloadFile(String srcUrl, String fileName) throws IOException {
        URL url = new URL(srcUrl);
        // The cast assumes getContent returns a stream for these URLs. Any other content type
        // throws ClassCastException, which the caller's catch also handles.
        // openFileOutput writes under getFilesDir(). DownloadedAsset.getFile builds its path from
        // the same directory, so the two must stay in step for cleanup to find the file. Both
        // streams are closed on the error path too.
        try (InputStream input = (InputStream) url.getContent();
             FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE)) {

            // read may fill less than the 1024-byte buffer, and only read bytes are written.
            // Example: a 2,500-byte resource arrives as 1024, 1024 and 452 bytes, and then read
            // returns -1 to end the loop.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            fos.flush();
        }
    }

    /**
     * Builds the failure variant of the response from the given exception.
     */
    @Override
    public SetupServiceResponse getResponseObject(Exception e) {
        return new SetupServiceResponse(e);
    }

    /**
     * Clears the loading flag so forceLoad and forceLoadPartial can start the service again.
     * handleLoad also clears it at the end of a run that gets that far.
     */
    @Override
    public void modifyResponseObject(SetupServiceResponse response) {
        setupIsLoading = false;
    }

    /**
     * Response type posted to the main thread at the end of a run. The no-argument form is marked
     * OK through setStatusOk, and the other carries an exception.
     */
    public class SetupServiceResponse extends BaseResponse {

        public SetupServiceResponse(Exception e) {
            super(e);
        }

        public SetupServiceResponse() {
            super();
        }
    }

    /**
     * Carries no data. Its arrival tells listeners that the menu transaction has committed, ahead
     * of the final SetupServiceResponse.
     */
    public class SetupMenuLoaded {

    }

    /**
     * There are three triggers: the app flag, no stored full timestamp, or a day or more since
     * that timestamp. The null test comes before the subtraction, so the Long is unboxed only when
     * present. Example: a last full load at 1,000,000 and now 87,400,000 gives a difference of
     * 86,400,000, equal to the interval, so a load starts.
     */
    public static void loadIfNeeded(Context context) {
        Long loadTimestamp = BaseApplication.getInstance().getSharedPrefsData().getSetupFullLoadTimestamp(context);
        long currentTimestamp = new Date().getTime();

        if (BaseApplication.getInstance().getAppData().mSetupShouldBeLoaded || loadTimestamp == null || (currentTimestamp - loadTimestamp >= FULL_LOAD_INTERVAL)) {
            forceLoad(context);
        }
    }

    /**
     * Starts a full load unless one is already marked as running. The flag is set only after
     * startService returns, so if the start throws, it stays false and a later call can try again.
     * Full and partial loads share the flag, so a request of either kind is dropped while the
     * other runs.
     */
    public static void forceLoad(Context context) {
        if (!setupIsLoading) {
            try {
                Intent intent = new Intent(context, SetupService.class);
                context.startService(intent);
                setupIsLoading = true;
            } catch (Exception e) {
                // the service could not be started; ignored
            }
        }
    }

    /**
     * Unlike loadIfNeeded, a missing timestamp does nothing: partial loads begin only after some
     * run has stored one. Example: a partial timestamp of 0 and now 599,999 starts no load. At now
     * 600,000, one starts.
     */
    public static void loadPartialIfNeeded(Context context) {
        Long loadTimestamp = BaseApplication.getInstance().getSharedPrefsData().getSetupPartialLoadTimestamp(context);
        long currentTimestamp = new Date().getTime();

        if (loadTimestamp != null && (currentTimestamp - loadTimestamp >= PARTIAL_LOAD_INTERVAL)) {
            forceLoadPartial(context);
        }
    }

    /**
     * Uses the same guard and start sequence as forceLoad, adding the extra that initParams reads
     * to select partial mode.
     */
    public static void forceLoadPartial(Context context) {
        if (!setupIsLoading) {
            try {
                Intent intent = new Intent(context, SetupService.class);
                intent.putExtra(PARAM_PARTIAL_LOAD, true);
                context.startService(intent);
                setupIsLoading = true;
            } catch (Exception e) {
                // the service could not be started; ignored
            }
        }
    }

    /**
     * Holds the URL, asset type and local file name of a file fetched in this run. It is kept
     * until the second transaction saves it or the catch deletes its file. The types used are
     * style, script and audioLock.
     */
    private static class DownloadedAsset {
        String url;
        String type;
        String fileName;

        public DownloadedAsset(String url, String type, String fileName) {
            this.url = url;
            this.type = type;
            this.fileName = fileName;
        }

        /**
         * Rebuilds the absolute path from the stored name alone, so nothing besides fileName is
         * needed to find the file again.
         */
        public File getFile(Context context) {
            return new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);
        }
    }
}
