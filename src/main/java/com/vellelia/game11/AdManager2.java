/*
 * Keeps a static list of cross-promotion entries, each with a store link and two images, and loads
 * each image's texture from a file cache or over HTTP. register adds an entry and starts both
 * image loads, and lookups by type read the shared list afterwards. Textures are always built in
 * runnables posted to the render thread, while downloaded bytes are written to an external or
 * local cache file on the HTTP callback thread. A lock-guarded list of in-flight URLs stops the
 * same URL from being fetched twice at once. Registering a type-1 entry sets a flag that
 * unregistering that type clears.
 */
package com.vellelia.game11;

import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.Gdx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AdManager2 {

	/**
	 * Pairs an image URL with its texture, which stays null until a posted runnable creates it.
	 */
	static class PromoImage {
		String url = null;
		Texture texture = null;
		PromoImage (String url) {
			this.url = url;
		}
	}
	
	static class PromoEntry {
		int type = 0;
		int slot = 0;
		String title = null;
		String baseUrl = null;
		PromoImage primaryImage = null;
		PromoImage secondaryImage = null;
		
		/**
		 * Both images are always created, even for an empty URL, so callers can read
		 * primaryImage.url and secondaryImage.url without null checks, and loadImage skips the
		 * empty ones.
		 */
		PromoEntry (int type, String title, String basePath, String primaryUrl, String secondaryUrl) {
			this.type = type;
			this.title = title;
			this.baseUrl = basePath;
			this.primaryImage = new PromoImage(primaryUrl);
			this.secondaryImage = new PromoImage(secondaryUrl);
		}
		
		/**
		 * On iOS a base that starts with a digit is returned unchanged, and any other base gets a
		 * query string. Elsewhere the suffix begins with '&', so the base must already carry a
		 * query. Type 1 picks the "-new" variant of either suffix. On iOS an empty baseUrl throws
		 * at charAt(0).
		 */
		String buildUrl () {
			String ret;
			if (App.isIos()) {
				char ch = baseUrl.charAt(0);
				if (Character.isDigit(ch)) {
					ret = baseUrl;
				} else {
					if (type != 1) {
						ret = baseUrl+"?pt=PROVIDER_TOKEN&ct=cross-promo-011&mt=8";
					} else {
						ret = baseUrl+"?pt=PROVIDER_TOKEN&ct=cross-promo-011-new&mt=8";
					}
				}
			} else {
				if (type != 1) {
					ret = baseUrl+"&referrer=utm_source%3Dgame11%26utm_medium%3Dcrosspromo";
				} else {
					ret = baseUrl+"&referrer=utm_source%3Dgame11%26utm_medium%3Dcrosspromo-new";
				}
			}
			return ret;
		}
	}
		
	/**
	 * Only the reference is volatile; the list itself is read and changed without the lock.
	 */
	private static volatile ArrayList<PromoEntry> entries = new ArrayList<PromoEntry>();
	/**
	 * Holds the URLs whose download has started and whose bytes are not yet cached, guarded by
	 * lock.
	 */
	private static volatile ArrayList<String> loadingUrls = new ArrayList<String>();
	
	private static final Object lock = new Object();
	/**
	 * Set by registering a type-1 entry and cleared by unregistering one.
	 */
	private static boolean promoActive = false;
	
	/** Loads the image from the local cache, or downloads and caches it if not present. */
	private static void loadImage (PromoImage promoImage) {
		if (promoImage.url.isEmpty() || Gdx.files == null) {
			return;
		}
		
		String[] segments = promoImage.url.split("[/]+");
		final String fileName = "com.example/img/"+segments[segments.length-2]+"-"+segments[segments.length-1];
		FileHandle file;
		file = Gdx.files.external(fileName);
		// The external copy is used only when the externalStorage flag is set and that file exists
		// with content; otherwise the local copy is checked.
		if (!App.externalStorage || file == null || !file.exists() || file.length() == 0) {
			file = Gdx.files.local(fileName);
		}
				
		if (file.exists() && file.length() > 0) {
			final FileHandle cachedFile = file;
			// GL textures must be created on the render thread, so the load is posted there.
			Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run() {
					try {
						promoImage.texture = new Texture(cachedFile, Pixmap.Format.RGBA8888, false);
						promoImage.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
					} catch (Exception ex) {
						// A cached copy that can't be read is dropped, so the next register downloads it.
						cachedFile.delete();
					}
				}
			});
		} else {
			// The check and the add happen under one lock, so only one caller starts a given URL.
			boolean alreadyLoading = false;
			synchronized (lock) {
				try {
					for (int i = 0; i < loadingUrls.size(); i++) {
						if (loadingUrls.get(i).equals(promoImage.url)) {
							alreadyLoading = true;
							// Setting i to the size ends the loop after the first match.
							i = loadingUrls.size();
						}
					}
					if (!alreadyLoading) {
						loadingUrls.add(promoImage.url);
					}
				} catch (Exception ex) {
				}
			}

			if (!alreadyLoading) {
				Net.HttpRequest imgRequest = new Net.HttpRequest("GET");
				imgRequest.setUrl(promoImage.url);
				// libGDX delivers this response off the render thread, which is why texture
				// creation is posted below.
				Gdx.net.sendHttpRequest(imgRequest, new Net.HttpResponseListener() {
					public void handleHttpResponse(Net.HttpResponse httpResponse) {

						// Any status from 200 up to 399 is treated as success; other responses are
						// ignored.
						if (httpResponse.getStatus().getStatusCode() >= 200 && httpResponse.getStatus().getStatusCode() < 400) {
							final byte bytes[] = httpResponse.getResult();

							Gdx.app.postRunnable(new Runnable() {

								@Override
								public void run() {
									try {
										Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
										promoImage.texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
										promoImage.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
										pixmap.dispose(); // the texture holds its own copy
										// Entries whose load was skipped as a duplicate share this
										// texture through a matching URL, if theirs is still null.
										for (int i = 0; i < entries.size(); i++) {
											PromoEntry entry = entries.get(i);
											if (entry.secondaryImage.url.equals(promoImage.url)) {
												if (entry.secondaryImage.texture == null) {
													entry.secondaryImage.texture = promoImage.texture;
												}
											}
											if (entry.primaryImage.url.equals(promoImage.url)) {
												if (entry.primaryImage.texture == null) {
													entry.primaryImage.texture = promoImage.texture;
												}
											}
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							});											

							// The cache write runs on this callback thread, at the same time as
							// the posted texture creation.
							InputStream input = new ByteArrayInputStream(bytes);
							try {
								FileHandle file;
								if (App.externalStorage && Gdx.files.isExternalStorageAvailable()) {
									file = Gdx.files.external(fileName);
								} else {
									file = Gdx.files.local(fileName);							
								}
								BufferedOutputStream output;
								// If the chosen file can't be opened, the write falls back to
								// local storage.
								try {
									output = new BufferedOutputStream(file.write(false));
								} catch (Exception ex) {
									file = Gdx.files.local(fileName);
									output = new BufferedOutputStream(file.write(false));
								}
								BufferedInputStream bufferedInput = new BufferedInputStream(input);
								byte[] buffer = new byte[16384];
								int chunk;
								// Copies in 16 KB chunks until read returns no more bytes.
								while ((chunk = bufferedInput.read(buffer)) > 0) {
									output.write(buffer, 0, chunk);
								}
								output.flush();
								output.close();
								bufferedInput.close();

								// The URL leaves the in-flight list only after its bytes are
								// cached; i-- keeps the index on the next element after a removal.
								synchronized (lock) {
									try {
										for (int i = 0; i < loadingUrls.size(); i++) {
											if (loadingUrls.get(i).equals(promoImage.url)) {
												loadingUrls.remove(i);
												i--;
											}
										}
									} catch (Exception ex) {
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								try {
									input.close();
								} catch (IOException ex) {}
							}
						}
					}

					// A failed request is only logged.
					public void failed(Throwable t) {
						t.printStackTrace();
					}

					public void cancelled() {
					}
				});
			}
		}
	}
				
	/**
	 * Synchronized on the class, so concurrent registrations add entries and start loads one at a
	 * time.
	 */
	public static synchronized void register (int promoType, String promoTitle, String promoBasePath, String primaryUrl, String secondaryUrl) {
		PromoEntry entry = new PromoEntry(promoType, promoTitle, promoBasePath, primaryUrl, secondaryUrl);
		entries.add(entry);
		loadImage(entry.primaryImage);
		loadImage(entry.secondaryImage);
		if (promoType == 1) {
			promoActive = true;
		}
	}

	/**
	 * Removes every entry with this type and base path; i-- makes the next pass check the element
	 * that moved into the freed slot.
	 */
	public static void unregister (int promoType, String promoBasePath) {
		for (int i = 0; i < entries.size(); i++) {
			AdManager2.PromoEntry entry = entries.get(i);
			if (entry.type == promoType && entry.baseUrl.equals(promoBasePath)) {
				if (entry.type == 1) {
					promoActive = false;
				}	
				entries.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * Returns the first match in registration order, or null.
	 */
	public static PromoEntry findByType (int promoType) {
		PromoEntry ret = null;
		for (int i = 0; i < entries.size(); i++) {
			AdManager2.PromoEntry entry = entries.get(i);
			if (entry.type == promoType) {
				ret = entry;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Picks uniformly among all entries of the type, or returns null if there are none.
	 */
	public static PromoEntry pickRandomByType (int promoType) {
		ArrayList<PromoEntry> matches = new ArrayList<PromoEntry>();
		for (int i = 0; i < entries.size(); i++) {
			AdManager2.PromoEntry entry = entries.get(i);
			if (entry.type == promoType) {
				matches.add(entry);
			}
		}
		if (matches.size() > 0) {
			return matches.get(RandomSource.random.nextInt(matches.size()));
		} else {
			return null;
		}
	}
	
	static boolean isPromoActive () {
		return promoActive;
	}
}
