/*
 * Fetches silhouette images in pages from a timeline and hands them to a panel, driven by the
 * integer state. loadMore submits this task to the executor. call reads timeline pages, picks one
 * photo per qualifying status and sends an HTTP GET for each. Every Responder posts its work to
 * the render thread, where it decodes the image into a Pixmap and Texture and counts down
 * amountLoading. When the count reaches zero, state becomes 3 and getLoaded moves the results out,
 * or it becomes -1 if nothing decoded.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.zalnodor.pixly.ui.DailySilhouettesPanel;

import java.util.Calendar;

import twitter4j.ExtendedMediaEntity;
import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;

public class SilhouetteLoader implements AsyncTask<Status> {
	/**
	 * Kept across calls, so each loadMore resumes at the page after the last one read; only
	 * clearState resets it to 1.
	 */
	int page = 1;
	/**
	 * -1:failed;0:don't loading;1:queuing;2:loading;3:loaded.
	 */
	int state = 0;
	Array<DailySilhouettesPanel.Silhouette> queue;
	Pixly pixly;
	int amountLoading = 0;

	public SilhouetteLoader(Pixly pixly) {
		super();
		this.pixly = pixly;
		queue = new Array<DailySilhouettesPanel.Silhouette>();
	}

	/**
	 * States 0 and -1 both pass this check, so a failed loader can be retried. State 1 is set
	 * before submitting, so isLoading reports true at once.
	 */
	public void loadMore() {
		if (state > 0) {
			Gdx.app.error("Silhouette Loader",
					"Trying to load more, but the loader isn't idle, it's " + ((state <= 2) ? "loading." : "done."));
			return;
		}
		state = 1;
		pixly.asyncExecutor.submit(this);
	}

	public void clearState() {
		page = 1;
		state = 0;
	}

	@Override
	public Status call() {
		Gdx.app.log("Silhouette Loader", "Trying to load more silhouettes. Page: " + page);
		boolean loadingMedia = false;
		Array<Runnable> requests = new Array<Runnable>();
		try {
			Paging paging = new Paging(page, 10);
			int counter = 0;
			// Reads at most 5 pages and stops at the first page that queued a request or at an
			// empty page. For example, if page 1 has only retweets, page 2 is read next.
			while (!loadingMedia && counter < 5) {
				counter++;
				paging.setPage(page++);
				ResponseList<Status> user_timeline;
				//INTERNET
				user_timeline = pixly.twitter.getUserTimeline(Pixly.silhouettesID, paging);
				if (user_timeline == null || user_timeline.size() == 0) {
					break;
				}

				for (Status status : user_timeline) {
					// Skips retweets, replies and statuses without media.
					if (status.isRetweet() || status.getInReplyToUserId() != -1 || status.getExtendedMediaEntities() == null
						|| status.getExtendedMediaEntities().length < 1) {
						continue;
					}

					ExtendedMediaEntity[] entities = status.getExtendedMediaEntities();
					//pick the photo whose size at index 2 has the smallest area
					long largestArea = Long.MAX_VALUE;
					int indextoUse = -1;

					// Among photo entities, keeps the one whose third size entry has the smallest
					// area. The long cast keeps width times height from overflowing int. Because
					// the scan runs downward with a strict comparison, a tie goes to the higher
					// index.
					for (int i = entities.length - 1; i >= 0; i--) {
						if (entities[i].getType().equals("photo")) {
							MediaEntity.Size size = entities[i].getSizes().get(2);
							long area = size.getWidth() * (long) size.getHeight();
							if (area < largestArea) {
								largestArea = area;
								indextoUse = i;
							}
						}
					}
					if (indextoUse != -1) {
						//request image
						Net.HttpRequest httpGet = new Net.HttpRequest("GET");
						httpGet.setUrl(entities[indextoUse].getMediaURLHttps());
						try {
							httpGet.setContent(null);
						} catch (Exception e) {
							state = -1;
							Util.requestAsyncRendering();
							return null;
						}
						// One request per qualifying status on the page; amountLoading counts the
						// outstanding ones. They are sent at the end, once all are counted.
						requests.add(() -> Gdx.net.sendHttpRequest(httpGet, new Responder(status)));
						loadingMedia = true;
						state = 2;
						amountLoading++;
					}
				}
				//If no status of this page was used, the next page is tried.
			}
		} catch (Exception e) {
			state = -1;
			Util.requestAsyncRendering();
			return null;
		}
		// The page counter has still moved on, so a retry starts further along the timeline.
		if (!loadingMedia) {
			state = -1;
		}
		for (Runnable request : requests) request.run();
		Util.requestAsyncRendering();
		return null;
	}

	public boolean hasLoaded() {
		return state == 3;
	}

	public boolean isLoading() {
		return state == 1 || state == 2;
	}

	/**
	 * Each silhouette is inserted at index 0, which reverses the order and places it ahead of
	 * older entries. A queue of [a, b] gives [b, a, ...old]. The loader then returns to idle.
	 */
	public void getLoaded(Array<DailySilhouettesPanel.Silhouette> newQueue) {
		if (state != 3) {
			Gdx.app.error("Silhouette Loader",
					"Trying to load more, but the loader hasn't finished, it's " + ((state >= 1) ? "loading." : "idle."));
			return;
		}
		for (DailySilhouettesPanel.Silhouette silhouette : queue) {
			newQueue.insert(0, silhouette);
		}
		queue.clear();
		state = 0;
	}

	public boolean hasFailed() {
		return state == -1;
	}

	class Responder implements Net.HttpResponseListener {
		int favCount;
		Calendar date;

		public Responder(Status status) {
			super();
			favCount = status.getFavoriteCount();
			date = Calendar.getInstance();
			date.setTime(status.getCreatedAt());
		}

		@Override
		public void handleHttpResponse(Net.HttpResponse response) {
			final byte[] rawImageBytes = response.getResult();
			Gdx.app.postRunnable(new Runnable() {                //runs on the rendering thread

				@Override
				public void run() {
					// The counter drops before decoding, so the last response ends loading even if
					// its bytes cannot be decoded. That case turns into -1 only when nothing was
					// queued.
					amountLoading--;
					if (amountLoading <= 0) {
						amountLoading = 0;
						state = 3;
					}
					int length = rawImageBytes.length;
					Pixmap pixmap;
					try {
						pixmap = new Pixmap(rawImageBytes, 0, length);
					} catch (Exception e) {
						Gdx.app.error("Silhouette Loader", "Could not decode a silhouette image.", e);
						if (state == 3 && queue.size == 0) {
							state = -1;
						}
						return;
					}
					// The Texture is built here because libGDX textures need the render thread's
					// GL context.
					Texture image = new Texture(pixmap);
					DailySilhouettesPanel.Silhouette silhouette = new DailySilhouettesPanel.Silhouette();
					silhouette.image = pixmap;
					silhouette.texture = image;
					Calendar now = Calendar.getInstance();
					silhouette.text = Util.smartDate(date, now) + " - " + favCount + " favs";
					queue.add(silhouette);
				}
			});
		}

		@Override
		public void failed(Throwable t) {
			// Posted to the render thread, like the successful responses.
			Gdx.app.postRunnable(() -> {
				amountLoading--;
				if (amountLoading <= 0) {
					amountLoading = 0;
					// When the last outstanding request fails, the outcome depends on whether any
					// earlier image decoded.
					state = (queue.size > 0) ? 3 : -1;
				}
			});
			return;
		}

		@Override
		public void cancelled() {
		}
	}
}
