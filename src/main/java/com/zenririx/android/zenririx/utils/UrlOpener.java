/*
 * Routes a url to the right screen. Image urls go to the photo viewer, using the local file when
 * it is already downloaded. Mailto urls start an email app at once. Urls of the app's own site are
 * turned into ids by UrlIdResolver and opened as an article, audio, author, tag or category
 * screen, or handed to another app through a custom scheme. Anything left over falls back to a
 * browser chosen by LinkOpener. openUrl either returns an Intent for the caller to start, or
 * starts something itself and returns null.
 */
package com.zenririx.android.zenririx.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenririx.android.zenririx.R;
import com.zenririx.android.zenririx.data.realm.Audio;
import com.zenririx.android.zenririx.data.realm.AuthorTagCategory;
import com.zenririx.android.zenririx.data.realm.ImageDownload;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.ui.HtmlActivity;
import com.zenririx.android.zenririx.ui.InternalWebViewActivity;
import com.zenririx.android.zenririx.ui.PhotoActivity;
import com.zenririx.android.zenririx.ui.articles.ArticleDetailActivity;
import com.zenririx.android.zenririx.ui.articles.ArticlesActivity;
import com.zenririx.android.zenririx.ui.audio.ui.AudioPlayerActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;

import java.net.URISyntaxException;

/**
 * Static helpers only; the branches that read stored data open the default Realm and close it
 * before building the result.
 */
public class UrlOpener {
    /**
     * @return Intent if needs to open internal part of app, or null if the url was already handled here (e.g. opened in web)
     */
    public static Intent openUrl(Context context, String url, String referrer) {
        // Delegates with wantsInternalBrowserOnly false, so an unhandled url falls back to
        // HtmlActivity unless it contains #browser.
        return UrlOpener.openUrl(context, url, referrer, false);
    }

    /**
     * @return Intent if needs to open internal part of app, or null if the url was already handled here (e.g. opened in web)
     */
    public static Intent openUrl(Context context, String url, String referrer, boolean wantsInternalBrowserOnly) {
        // forceBrowser skips the own-site id mapping below, so a marked url reaches a browser even
        // when it carries article ids; wantedLinkOpener decides which browser.
        boolean forceBrowser;
        LinkOpener wantedLinkOpener;

        // Matching ignores case and looks anywhere in the url, so an address ending in #WEB also
        // counts; #web is tested first, so a url holding both markers takes the #web route.
        if (url.toLowerCase().contains("#web")) {
            // # sign is used as custom (not official) url parameter to force opening article url in web
            wantedLinkOpener = LinkOpener.USER_PREFERRED_BROWSER;
            forceBrowser = true;
        }
        else if (url.toLowerCase().contains("#browser")) {
            // # sign is used as custom (not official) url parameter to force opening article url in web
            wantedLinkOpener = LinkOpener.EXTERNAL_BROWSER;
            forceBrowser = true;
        }
        else {
            // Without a marker, the caller's flag chooses between the in-app web view and
            // HtmlActivity.
            if (wantsInternalBrowserOnly) {
                wantedLinkOpener = LinkOpener.INTERNAL_BROWSER;
            }
            else {
                wantedLinkOpener = LinkOpener.USER_PREFERRED_BROWSER;
            }
            forceBrowser = false;
        }

        // Cleared once the url is handled inside the app
        boolean openInWeb = true;
        // Stays null on the browser paths; only the in-app branches fill it.
        Intent intent = null;

        // Image detection runs before the marker check, so an image url opens the photo viewer
        // even when it carries #web or #browser.
        if (UrlUtils.isImageUrl(url)) {
            // Open photo activity
            Realm realm = Realm.getDefaultInstance();
            // Looks up a stored download record for this url; the Realm is closed as soon as the
            // intent is built.
            ImageDownload download = ImageDownload.findForClick(realm, url);

            // Intent will have either URL, or local file path, depending on if the file is already downloaded or not
            if (download != null && download.fileExists()) {
                intent = PhotoActivity.getIntentForFile(context, download.getFileName());
            }
            else {
                intent = PhotoActivity.getIntentForUrl(context, url);
            }
            realm.close();
            openInWeb = false;
        }
        else {
            Uri uri = Uri.parse(url);
            // The comparison is case-sensitive, so only a lowercase mailto scheme is caught here.
            if ("mailto".equals(uri.getScheme())) {
                // This path needs an activity context; any other context fails at the cast.
                AppCompatActivity activity = (AppCompatActivity)context;
                try {
                    MailTo mailTo = MailTo.parse(url);
                    activity.startActivity(UrlOpener.newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc()));
                } catch (ActivityNotFoundException e) {
                    // With no email app installed, the user only gets a short toast and nothing
                    // else opens.
                    Toast.makeText(activity, context.getString(R.string._no_email_client), Toast.LENGTH_SHORT).show();
                }
                return null; // Return null intent. The email activity was already started here
            }
            else if (UrlIdResolver.isDnUrl(url) && !forceBrowser) {
                // Url is pointing to a page of the app's own site and may contain IDs that tell what we want to load

                Realm realm = Realm.getDefaultInstance();
                // All ids are read up front and then checked in a fixed order: article, audio, the
                // three other-app ids, then author, tag and category. A url that yields several
                // ids opens only the first of these.
                String articleId = UrlIdResolver.getDnArticleId(url);
                String authorSlug = UrlIdResolver.getDnAuthorId(url);
                String tagSlug = UrlIdResolver.getDnTemaId(url);
                String mpmItemId = UrlIdResolver.getMpmDetailId(url);
                String mpmTopicSlug = UrlIdResolver.getMpmTopicSlug(url);
                String mpmLiveId = UrlIdResolver.getMpmLiveId(url);
                String category = UrlIdResolver.getDnCategorySlug(url);
                String audioId = UrlIdResolver.getDnAudioId(url);

                if (!TextUtils.isEmpty(articleId)) {
                    // Comments mode replaces the normal open data when the url also names a
                    // comment id.
                    ArticleDetailActivity.OpenData openData = new ArticleDetailActivity.OpenData(ArticleDetailActivity.OpenMode.NORMAL);

                    String articleCommentId = UrlIdResolver.getDnArticleCommentId(url);
                    if (!TextUtils.isEmpty(articleCommentId)) {
                        openData = new ArticleDetailActivity.OpenData(ArticleDetailActivity.OpenMode.COMMENTS);
                        openData.commentId = articleCommentId;
                    }

                    // It's a real article

                    intent = ArticleDetailActivity.getIntent((AppCompatActivity)context, articleId, openData, false, referrer, null);
                    openInWeb = false;
                }
                else if (!TextUtils.isEmpty(audioId)) {
                    // Open audioplayer when this url points to audio
                    Post post = Post.find(realm, audioId);
                    // Stays null when the post is not stored locally or has no audio; the player
                    // still receives the audio id.
                    String audioEnclosureId = null;
                    Audio audioEnc;
                    if (post != null && (audioEnc = post.getAudio()) != null) {
                        audioEnclosureId = audioEnc.getId();
                    }
                    intent = AudioPlayerActivity.getIntent(context, audioId, audioEnclosureId, false, true);
                    openInWeb = false;
                }
                else if (!TextUtils.isEmpty(mpmItemId)) {
                    // The custom-scheme intent is built only when the other app's package is
                    // present; otherwise openInWeb stays true and the browser fallback below takes
                    // the url.
                    if (UrlOpener.isMpmInstalled(context)) {
                        // Open specific MPM Article
                        String mpmUrl = "minutacz://open?mpmItemID=" + mpmItemId;
                        // The item id is appended to the query as it stands, without encoding.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mpmUrl));
                        openInWeb = false;
                    }
                    else {
                        // MPM not installed, url is opened in web
                    }
                }
                else if (!TextUtils.isEmpty(mpmLiveId)) {
                    // Same install check as above, for a live id.
                    if (UrlOpener.isMpmInstalled(context)) {
                        // Open MPM Article
                        String mpmUrl = "minutacz://open?mpmLiveID=" + mpmLiveId;
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mpmUrl));
                        openInWeb = false;
                    }
                    else {
                        // MPM not installed, url is opened in web
                    }
                }
                else if (!TextUtils.isEmpty(mpmTopicSlug)) {
                    // Same install check again, this time opening a topic screen.
                    if (UrlOpener.isMpmInstalled(context)) {
                        // Open MPM at Topic screen
                        String mpmUrl = "minutacz://open?mpmTopicSlug=" + mpmTopicSlug;
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mpmUrl));
                        openInWeb = false;
                    }
                    else {
                        // MPM not installed, url is opened in web
                    }
                }
                else {
                    // Used by the author and tag branches: when a stored record is found, it
                    // supplies the name, object id and type.
                    AuthorTagCategory authorTagCategory = null;
                    if (!TextUtils.isEmpty(authorSlug)) {
                        // It's link to author.

                        String categoryName = null;
                        String categoryId = null;
                        String categoryType = "author";
                        String categorySlug = null;
                        // A numeric slug is treated as an object id and anything else as a slug.
                        // When no stored record matches, the raw value is passed on as id or slug,
                        // e.g. author 123 with no record gives categoryId 123, with slug and name
                        // null.
                        if (StringUtils.isNumeric(authorSlug)) {
                            authorTagCategory = AuthorTagCategory.find(realm, authorSlug, categoryType);
                            if (authorTagCategory == null) {
                                categoryId = authorSlug;
                            }
                        }
                        else {
                            authorTagCategory = AuthorTagCategory.findForSlug(realm, authorSlug, categoryType);
                            if (authorTagCategory == null) {
                                categorySlug = authorSlug;
                            }
                        }

                        // A stored record overrides id and type; categorySlug stays null because
                        // it is only set when the lookup fails.
                        if (authorTagCategory != null) {
                            categoryName = authorTagCategory.getName();
                            categoryId = authorTagCategory.getObjectId();
                            categoryType = authorTagCategory.getType();
                        }

                        // Opened even without a local record, so a url naming an author never
                        // falls back to the web.
                        intent = ArticlesActivity.getIntent((AppCompatActivity)context, categoryName, categoryId, categoryType, categorySlug, null, referrer);
                        openInWeb = false;
                    }
                    else if (!TextUtils.isEmpty(tagSlug)) {
                        // It's link to tag

                        String categoryName = null;
                        String categoryId = null;
                        String categoryType = "tag";
                        String categorySlug = null;

                        // Tag category
                        if (StringUtils.isNumeric(tagSlug)) {
                            // Same numeric-id versus slug split as the author branch, with type
                            // tag.
                            authorTagCategory = AuthorTagCategory.find(realm, tagSlug, categoryType);
                            if (authorTagCategory == null) {
                                categoryId = tagSlug;
                            }
                        }
                        else {
                            authorTagCategory = AuthorTagCategory.findForSlug(realm, tagSlug, categoryType);
                            if (authorTagCategory == null) {
                                categorySlug = tagSlug;
                            }
                        }

                        if (authorTagCategory != null) {
                            categoryName = authorTagCategory.getName();
                            categoryId = authorTagCategory.getObjectId();
                            categoryType = authorTagCategory.getType();
                        }

                        intent = ArticlesActivity.getIntent((AppCompatActivity)context, categoryName, categoryId, categoryType, categorySlug, null, referrer);
                        openInWeb = false;
                    }
                    else if (!TextUtils.isEmpty(category)) {
                        // It's category
                        AuthorTagCategory tagCategory = null;
                        String categoryType = "category";

                        // Categories are looked up by slug only; there is no numeric-id path.
                        tagCategory = AuthorTagCategory.findForSlug(realm, category, categoryType);

                        // Unlike author and tag, an unknown category is not sent to
                        // ArticlesActivity; openInWeb stays true and the url goes to a browser.
                        if (tagCategory != null) {
                            intent = ArticlesActivity.getIntent((AppCompatActivity)context, tagCategory.getName(), tagCategory.getObjectId(), tagCategory.getType(), null, null, referrer);
                            openInWeb = false;
                        }
                        else {
                            // We didnt found such category. Leave this url to be opened in web browser.
                        }
                    }
                }
                // Closed only after every branch has finished reading the stored records' getters
                // above.
                realm.close();
            }
            else {
                // Url not handled by the app. Necessary to be opened in web browser
            }
        }

        // Reached for urls outside the app's site, marked urls, unknown categories and other-app
        // ids whose app is missing. Each browser route starts its own activity, so null is
        // returned.
        if (openInWeb) {
            if (wantedLinkOpener == LinkOpener.INTERNAL_BROWSER) {
                // Needs an activity context, like the casts above.
                InternalWebViewActivity.start((AppCompatActivity)context, url);
                intent = null;
            }
            else if (wantedLinkOpener == LinkOpener.EXTERNAL_BROWSER) {
                UrlOpener.openInExternalBrowser(context, url);
                intent = null;
            }
            else {
                HtmlActivity.startActivityForUrl(context, url);
                intent = null;
            }
        }
        // Non-null only for photo, article, audio, list or other-app intents, which the caller
        // must start.
        return intent;
    }

    /**
     * Presence is decided by fetching package info; the not-found exception means the app is
     * absent.
     */
    public static boolean isMpmInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled = false;
        try {
            pm.getPackageInfo("sk.zenririx.cz.android.minutapominute", PackageManager.GET_META_DATA);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Tries in order: any activity for the url as a plain view; for intent: urls, the parsed
     * intent; then its browser_fallback_url loaded in the given WebView; finally the store page
     * for the intent's package. Returns true once something was started or loaded, and false when
     * every step fails, including non-intent urls that no activity handles.
     */
    public static boolean openIntentUrl(Context context, WebView webView, String url) {
        Uri uri = Uri.parse(url);
        Intent browseIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
        try {
            context.startActivity(browseIntent);
            return true;
        } catch (ActivityNotFoundException ex) {
            if (url.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // BROWSABLE is added and component and selector are cleared, so the parsed
                    // intent can only reach activities that accept browsable links, not a
                    // component named inside the url.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        context.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException noHandler) {
                        // No application can handle this custom intent. Try a web fallback url, then the market.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        // isNetworkUrl accepts only http and https urls, so a missing or non-web
                        // fallback skips to the store step.
                        if (URLUtil.isNetworkUrl(fallbackUrl)) {
                            webView.loadUrl(fallbackUrl);
                            return true;
                        }
                        // The store lookup uses the package named in the intent url.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        try {
                            context.startActivity(marketIntent);
                            return true;
                        } catch (ActivityNotFoundException noMarket) {
                            // Application is not available on market or there is absolutely no application that can handle this url scheme
                        }
                    }
                } catch (URISyntaxException e) {
                    // An intent url that cannot be parsed opens nothing.
                }
            }
        }
        return false;
    }

    /**
     * Falls back to a fixed web page in HtmlActivity when the package is missing.
     */
    public static void openMpmMainScreen(Context context) {
        if (UrlOpener.isMpmInstalled(context)) {
            // Open MPM main screen
            String mpmUrl = "minutacz://open";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mpmUrl));
            context.startActivity(intent);
        }
        else {
            // MPM not installed, open its web page
            String link = "https://newspaper.example/minuta/";
            HtmlActivity.startActivityForUrl(context, link);
        }
    }

    /**
     * First targets the package that resolves as default for a generic http link. If starting that
     * fails for any reason, the exception is recorded in Crashlytics and the url is retried as a
     * plain view intent with no category or package. A toast is shown only when that also fails.
     */
    public static void openInExternalBrowser(Context context, String urlStr) {
        try {
            Intent defaultBrowser = new Intent(Intent.ACTION_VIEW);
            defaultBrowser.setData(Uri.parse(urlStr));
            defaultBrowser.addCategory(Intent.CATEGORY_BROWSABLE);

            String packageName = getDefaultBrowserPackageName(context);
            // A null or empty result leaves the package unset, so the system picks the handler.
            if (!TextUtils.isEmpty(packageName)) {
                defaultBrowser.setPackage(packageName);
            }

            context.startActivity(defaultBrowser);
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            try {
                // Nothing found to handle url. Try at least to open it by default android behavior.
                Intent simpleIntent = new Intent(Intent.ACTION_VIEW);
                simpleIntent.setData(Uri.parse(urlStr));
                context.startActivity(simpleIntent);
            }
            catch (Exception e1) {
                FirebaseCrashlytics.getInstance().recordException(e1);
                Toast.makeText(context, context.getString(R.string.bad_url), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Recipients, subject and body travel as extras rather than in the uri; Cc is added only when
     * it is non-null.
     */
    private static Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        return intent;
    }

    /**
     * Plain view intent with no browser targeting; any failure is printed and shown as a bad-url
     * toast rather than reported to Crashlytics.
     */
    public static void openRegularUrlInBrowser(Context context, String url) {
        try {
            Intent simpleIntent = new Intent(Intent.ACTION_VIEW);
            simpleIntent.setData(Uri.parse(url));
            context.startActivity(simpleIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.bad_url), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves a generic http address with the BROWSABLE category and default-only matching, and
     * returns the package of the matched activity, or null when nothing resolves.
     */
    public static String getDefaultBrowserPackageName(Context context) {
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = null;
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            packageName = resolveInfo.activityInfo.packageName;
        }
        return packageName;
    }

    /**
     * Used by openUrl only once a url falls back to the web.
     */
    public enum LinkOpener {
        EXTERNAL_BROWSER, // Always open into external application (browser)
        USER_PREFERRED_BROWSER, // Opened through HtmlActivity
        INTERNAL_BROWSER, // Always open into internal app browser
    }
}
