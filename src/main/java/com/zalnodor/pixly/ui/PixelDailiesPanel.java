/*
 * Shows fetched statuses, held in the public result field, as one wrapped block of text, with a
 * close button and a button that opens a profile link. recalcSize lays out the panel, both buttons
 * and the centred positions of the error and fetching messages. draw picks a message or the status
 * text from the state of result, and touchUp handles the two buttons. The status text is built on
 * the first draw that finds a finished, non-empty result and is cached in text, which nothing in
 * this class resets.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.async.AsyncResult;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

import java.util.Calendar;

import twitter4j.Status;

public class PixelDailiesPanel extends Panel {
	/**
	 * Cached display text, null until the first draw that finds a finished, non-empty result.
	 */
	String text = null;
	String errorMessage, fetchingMessage;
	Vector2 errorPos, fetchingPos;
	SimpleButton closeButton, profileButton;
	Pixly pixly;
	/**
	 * Set from outside: null shows the error message, an unfinished fetch shows the fetching
	 * message.
	 */
	public AsyncResult<Status[]> result;

	public PixelDailiesPanel(Pixly pixly) {
		super(true);

		tb.title = "Pixel Dailies";
		this.pixly = pixly;

		closeButton = add(new SimpleButton(new Rectangle(), "关闭"), Widget.MIDDLE_PRIORITY);
		profileButton = add(new SimpleButton(new Rectangle(), "打开剖面?"), Widget.MIDDLE_PRIORITY);

		errorMessage = "Error. Try again.";
		fetchingMessage = "获取任务......";

		errorPos = new Vector2();
		fetchingPos = new Vector2();

		// so that errorPos and fetchingPos is in place
		recalcSize();
	}

	@Override
	public void recalcSize() {
		float h;
		// Device types other than 0 lose dp32 at both top and bottom; type 0 loses only dp24 in
		// total.
		if (Util.deviceType != 0) {
			h = Gdx.graphics.getHeight() - Util.dp32 * 2;
		} else {
			h = Gdx.graphics.getHeight() - Util.dp24;
		}

		calcSize(Gdx.graphics.getWidth() - Util.dp48 * 2, h);
		// The close button sits dp8 in from the right and bottom edges, and the profile button
		// sits to its left after another dp8 gap; both are dp48 tall.
		closeButton.setRect(closeButton.getRect().set(
				rect.x + rect.width - Util.dp8 * 1 - Util.dp48phi2,
				rect.y + Util.dp8, Util.dp48phi2, Util.dp48));
		profileButton.setRect(profileButton.getRect().set(
				rect.x + rect.width - Util.dp8 * 2 - Util.dp48phi3
						- Util.dp48phi2, rect.y + Util.dp8, Util.dp48phi3,
				Util.dp48));

		// tmpGlyphs is a shared scratch layout, so each message is measured just before its
		// position is set, centring the text's width and height on the panel centre.
		FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, errorMessage);
		errorPos.set(rect.x + rect.width * 0.5f - FontUtil.tmpGlyphs.width
				* 0.5f, rect.y + rect.height * 0.5f - FontUtil.tmpGlyphs.height
				* 0.5f);

		FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, fetchingMessage);
		fetchingPos.set(rect.x + rect.width * 0.5f - FontUtil.tmpGlyphs.width
				* 0.5f, rect.y + rect.height * 0.5f - FontUtil.tmpGlyphs.height
				* 0.5f);

		super.recalcSize();
	}

	@Override
	public void draw(SpriteBatch batch, ShapeRenderer renderer) {
		super.draw(batch, renderer);
		
		batch.begin();
		
		if (result == null) {
			FontUtil.dialogFont.setColor(Color.BLACK);
			FontUtil.dialogFont.draw(batch, errorMessage, errorPos.x, errorPos.y);
		} else {
			if (!result.isDone()) {
				FontUtil.dialogFont.setColor(Color.BLACK);
				FontUtil.dialogFont.draw(batch, fetchingMessage, fetchingPos.x, fetchingPos.y);
			} else if (result.get() == null || result.get().length == 0) {
				// A finished fetch that yields null or an empty array is also shown as an error.
				FontUtil.dialogFont.setColor(Color.BLACK);
				FontUtil.dialogFont.draw(batch, errorMessage, errorPos.x, errorPos.y);
			} else {
				Status status[] = result.get();
				FontUtil.dialogFont.setColor(Color.BLACK);
				
				if (text == null) {
					text = "";
					// calendar1 holds the current time and serves both as the reference for the
					// relative date prefix and for telling whether a status is from an earlier
					// day.
					Calendar calendar1 = Calendar.getInstance();
					for (int i = 0; i < status.length; i++) {
						// Null entries are skipped and add no text at all.
						if (status[i] == null) continue;
						Calendar calendar2 = Calendar.getInstance();
						calendar2.setTime(status[i].getCreatedAt());

						text += Util.smartDate(calendar2, calendar1);
						
						// Only earlier days in the same era and year count, so a status from the
						// previous year fails the YEAR test and keeps present tense.
						if (calendar2.get(Calendar.ERA) == calendar1.get(Calendar.ERA)  &&
								calendar2.get(Calendar.YEAR) == calendar1.get(Calendar.YEAR) &&
								calendar2.get(Calendar.DAY_OF_YEAR) < calendar1.get(Calendar.DAY_OF_YEAR)){
							// posted on an earlier day: rewrite present tense into past tense
							
							text += status[i].getText()
									.replace("Today's", "'s")
									.replace("todays", "'s")
									.replace(" is ", " was ")
									.replace(" are ", " were ")
									.replace("Today", " ")
									.replace("we're", "we were");
						}else{
							// Same-day statuses keep present tense and only have the possessive
							// "today" wording trimmed.
							text += status[i].getText()
									.replace("Today's", "'s")
									.replace("todays", "'s");
						}
						// Each entry ends with its favourite count and a dashed separator line,
						// for example " - 42 favs" followed by the dashes.
						text += " - " + status[i].getFavoriteCount() + " favs\n" + "---------" + "\n";
					}

					// The tag with its leading comma is removed before the bare tag, so no stray
					// comma is left behind.
					text = text.replace(", #pixel_dailies", "");
					text = text.replace("#pixel_dailies", "");
					text = text.replace("@Pixel_Dailies", "");
				}
				if(text != null){
					// Wrapping at the panel width minus dp32 matches the dp16 inset on each side,
					// and the block starts dp16 below the title bar.
					FontUtil.tmpGlyphs.setText(
						FontUtil.dialogFont,
						text,
						FontUtil.dialogFont.getColor(), rect.width - Util.dp32,
						Align.left, true);
					FontUtil.dialogFont.draw(batch, FontUtil.tmpGlyphs,
					rect.x + Util.dp16,
					rect.y + rect.height - Util.dialogTitleBarHeight
					- Util.dp16);
				}
				
			}
		}

		closeButton.draw(batch);
		profileButton.draw(batch);

		batch.end();
	}

	@Override
	public boolean touchUp(int x, int y, int ptr, int btn) {
		// Input y counts from the top of the screen while the button rects use y up, so y is
		// flipped before hit testing.
		int flippedY = Gdx.graphics.getHeight() - y;

		if (closeButton.inside(x, flippedY)) {
			// Setting done marks the panel as finished, and the touch is consumed.
			done = true;
			return true;
		} else if (profileButton.inside(x, flippedY)) {
			// Builds a profile link from Pixly.dailiesID and hands it to the platform's URL
			// opener.
			String url = "https://twitter.com/intent/user?user_id="
					+ Pixly.dailiesID;
			pixly.ar.openURL(url);
			return true;
		}

		// Touches outside both buttons go to the base panel with the unflipped y.
		return super.touchUp(x, y, ptr, btn);
	}
}
