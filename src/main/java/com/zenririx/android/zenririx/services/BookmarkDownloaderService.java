/*
 * Runs as a background intent service that refreshes the posts behind bookmarks and keeps image
 * files on disk in step with them. It first fetches, in one request, the posts of bookmarks that
 * need them and saves each one. Only while the user is logged in does it go on: it rebuilds the
 * set of images marked for download, fetches each of their sizes, and deletes files of images that
 * are no longer marked. It then preloads images embedded in each bookmarked post's HTML, records
 * their paths as ImageDownload rows, and removes rows and files whose URLs no longer appear. One
 * Realm instance is opened per intent and closed before each return.
 */
package com.zenririx.android.zenririx.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.data.realm.Image;
import com.zenririx.android.zenririx.data.realm.ImageDownload;
import com.zenririx.android.zenririx.data.realm.Post;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public class BookmarkDownloaderService extends IntentService {

	private static final String JSON_POSTS = "posts";

	public BookmarkDownloaderService() {
		super("ImageDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Realm realm = Realm.getDefaultInstance();

		List<String> postIds = new ArrayList<>();
		// This list is reused by every later phase, which is why each use re-checks isValid in
		// case the object was deleted in the meantime.
		List<Bookmark> bookmarksForDownload = Bookmark.getForDownload(realm);
		for(Bookmark b : bookmarksForDownload) {
			if(b.isValid()) {
				// Only bookmarks that ask for their post contribute an id; the ids are joined into
				// one comma-separated parameter, so "12" and "34" become "12,34".
				if(b.shouldLoadPost()) postIds.add(b.getRemoteId());
			}
		}

		//nacitaj posts
		try {
			if(!postIds.isEmpty()) {
				PostServiceCaller postCaller = BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class);
				Response<JsonObject> resp = postCaller.getPostsForIds(BaseApplication.getInstance().getDeviceTokenHeaderValue(), TextUtils.join(",", postIds), "dn-3-cz").execute();
				if(resp.isSuccessful()) {
					JSONObject response = BaseIntentService.getJSONObjectResponse(resp);
					JSONArray postsArray = response.getJSONArray(JSON_POSTS);
					for(int i = 0; i < postsArray.length(); i++) {
						try {
							JSONObject postJson = postsArray.getJSONObject(i);
							// Each post gets its own transaction, so a post that fails to parse
							// does not roll back the posts saved before it.
							realm.beginTransaction();
							Post.parseJsonResponseAndSaveToRealm(postJson, realm);
							realm.commitTransaction();
						} catch (Exception e) {
							e.printStackTrace();
							FirebaseCrashlytics.getInstance().recordException(e);
						}
						// If parsing threw after beginTransaction, the transaction is still open;
						// cancelling it discards that post's partial writes and lets the next
						// iteration begin a fresh one.
						if(realm.isInTransaction()) realm.cancelTransaction();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		// A logged-out user still gets refreshed posts, but no image work is done.
		if(!BaseApplication.getInstance().isUserLoggedIn()) {
			realm.close();
			return;
		}

		// The previous marks are copied into a plain list before they are cleared, so the old set
		// survives as the candidates for file deletion.
		List<Image> imagesToDelete = new ArrayList<>(Image.getImagesToDownload(realm));
		Image.clearAllImagesToDownload(realm);

		realm.beginTransaction();
		//nastav obrazky na stiahnutie
		for(Bookmark b : bookmarksForDownload) {
			if(b.isValid()) b.markImagesToDownload();
		}
		// After this commit, getImagesToDownload returns only the images marked from the current
		// bookmarks.
		realm.commitTransaction();

		try {
			//stiahni obrazky
			for (Image img : Image.getImagesToDownload(realm)) {
				for(Image.ImageSize imgSize : img.getImageSizes()) {
					// Login is re-checked for each size, so a logout during the run stops further
					// downloads; downloadFile also skips sizes whose file already exists.
					if(BaseApplication.getInstance().isUserLoggedIn()) downloadFile(imgSize.url, imgSize.getFile(img.getId()).getPath());
				}
				//kazdy obrazok co je v akt. zozname ktory sa ma stiahnut, nema sa odstranovat
				imagesToDelete.remove(img);
			}

			//odstran nepotrebne obrazky
			for(Image img : imagesToDelete) {
				for(Image.ImageSize imgSize : img.getImageSizes()) {
					File file = imgSize.getFile(img.getId());
					// Files are removed only for images that were marked before this run but are
					// not marked now.
					if(file.exists()) file.delete();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}

        List<Post.HtmlImage> htmlImages = new ArrayList<>();

        try {
			//preloadni HTML a Google Static obrazky, nastav cestu k nim k image url aby sa nahradili v html
            for(Bookmark b : bookmarksForDownload) {
                // Login is checked again for every bookmark, so a logout partway through stops the
                // HTML preloading.
                if(BaseApplication.getInstance().isUserLoggedIn() && b.isValid() && b.containsPost()) {
                    for(Post.HtmlImage htmlImage : b.getPost().getContentHtmlImages(this)) {
                        htmlImages.add(htmlImage);
                        ImageDownload imageDownload = ImageDownload.findOrCreate(realm, htmlImage.getUrlKey());
                        // A file is fetched only when the row has none yet, and it is saved under
                        // a new random name in the images folder.
                        if(!imageDownload.fileExists()) {
                            String fname = BaseApplication.getInstance().getImagesFolder().toString() + "/" + UUID.randomUUID().toString();
                            // The path is recorded only on success, so a failed download leaves
                            // the row without a file and it is tried again on the next run.
                            if(downloadFile(htmlImage.getUrlToDownload(), fname)) {
                                realm.beginTransaction();
                                imageDownload.setFile(fname);
                                realm.commitTransaction();
                            }
                        }
                    }
                }
            }

            //vymaz obrazky ktorych bookmarky sme vymazali, alebo ich vec neobsahuje
            List<ImageDownload> imageDownloadsToDelete = ImageDownload.getImagesWithoutUrls(realm, htmlImages);
            // Because this cleanup sits in the same try block as the preloading, an exception
            // during preloading skips it.
            if(!imageDownloadsToDelete.isEmpty()) {
                realm.beginTransaction();
                for(ImageDownload imageDownload : imageDownloadsToDelete) {
                    if(imageDownload.fileExists()) {
                        // The file is deleted before its row, because the file name is read from
                        // the row.
                        new File(imageDownload.getFileName()).delete();
                    }
                    imageDownload.deleteFromRealm();
                }
                realm.commitTransaction();
            }
        } catch(Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		realm.close();
	}

	/**
	 * Returns true only when the file did not exist yet, Glide delivered it and it was moved to
	 * fname. An existing file, a failed download or a failed move returns false. get() blocks, so
	 * this must run off the main thread.
	 */
	private boolean downloadFile(String url, String fname) {
		try {
			File file = new File(fname);
			if(!file.exists()) {
				// Target.SIZE_ORIGINAL requests the source file without resizing. Runtime
				// exceptions are not caught here and reach the caller's catch block.
				File cacheFile = Glide.with(this).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
				return cacheFile.renameTo(file);
			}
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Starts the service with an empty intent, since onHandleIntent reads no extras; a failure to
	 * start is only printed.
	 */
	public static void downloadImages(Context c) {
		try {
			Intent downloaderService = new Intent(c, BookmarkDownloaderService.class);
			c.startService(downloaderService);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
