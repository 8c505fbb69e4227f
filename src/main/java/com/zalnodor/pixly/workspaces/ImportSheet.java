/*
 * Runs a sprite-sheet import screen: it shows a picture, lets the user place and size a first
 * frame rectangle (r1), and lays out `amount - 1` more rectangles from it. The user also sets the
 * gap between frames, the stepping direction and the bounds frames may use. touchDown sorts each
 * new pointer into an ActionStatus and an edge index (scalingSide), touchDragged applies that
 * action, and touchUp drops the pointer. The ActionStatus values are reused here with local
 * meanings: DialogPicking drags a gap handle, BrushResize moves an edge of r1, Tool moves r1, and
 * HSBEditing moves a bound line. Every change to r1, the gaps, the direction or `amount` is
 * followed by update(), which rebuilds `others`. Tapping the load button turns r1 and `others`
 * into the program's frames.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Frame;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.Widget;

public class ImportSheet extends Workspace {

	/**
	 * Frame count including r1; update() may lower it when the frames do not fit inside the
	 * bounds, and the minus button and the text input keep it at 1 or more.
	 */
	int amount = 8;

	/**
	 * Active pointers in the order they went down; entries 0 and 1 are the ones a pinch uses.
	 */
	Array<Pixly.PointerStatus> pointers = new Array<Pixly.PointerStatus>(4);
    Vector3 unproj = new Vector3();
    /**
     * Screen pixels per image pixel, before the pixel aspect is applied; updateZoom clamps it to
     * [0.25, 128].
     */
    float currentZoom = 1f;
    Vector2 cameraStartPos = new Vector2();
    Vector2 centerStartPos = new Vector2();
    /**
     * Set when a second pointer arrives; the first Pinch drag after that only clears it, so
     * zooming starts from the next event.
     */
    boolean pinchingStarted = false;

    float startDistance, startZoom;
    Vector2 currentCenter = new Vector2();
    float lastPinchDistance;
    /**
     * Edge or handle a drag acts on: 0 or 1 pick the left or right side (x), and 2 or 3 pick the
     * top or bottom (y); for gap handles, 0 means gapX and 1 means gapY.
     */
    int scalingSide = -1;
	/**
	 * True steps frames along rows (x first); false steps them down columns.
	 */
	boolean directionVal = true;
    boolean valid = false;

	/**
	 * Rectangles for frames 2..amount, rebuilt from scratch by update() each time it runs.
	 */
	Array<Rectangle> others = new Array<Rectangle>(amount);

	Pixmap image;

	/**
	 * Area frames may occupy, in image pixels; the end values are edges a frame may touch but not
	 * cross.
	 */
	int tilesStartX, tilesStartY, tilesEndX, tilesEndY;
	TextureRegion tr;
	Rectangle r1;
	int gapX, gapY;
	/**
	 * Stepping directions: when false, the next frame is placed to the left of r1 or above it
	 * instead of to the right or below.
	 */
	boolean right, bottom;

	OrthographicCamera camera;

	public ImportSheet(final Pixly pixly, Pixmap arg) {
		super(pixly);

		// All later pixel reads, the texture and the frame copies work on this Util.flipY copy of
		// arg.
		image = Util.flipY(arg);

		// The top-left pixel's colour is treated as background. The two scans then find the first
		// column and the first row holding any other colour. For example, a 3-pixel plain border
		// gives tilesStartX = 3; if the image is a single colour, both starts stay 0.
		int flagColor = image.getPixel(0, 0);

		tilesStartY = 0;
		tilesStartX = 0;
		tilesEndX = image.getWidth();
		tilesEndY = image.getHeight();
        boolean flagFound = false;
        for (int x=0; x<image.getWidth() && !flagFound; ++x) {
            for (int y=0; y<image.getHeight() && !flagFound; ++y) {
                if (image.getPixel(x, y) != flagColor) {
                    flagFound = true;
                    tilesStartX = x;
                }
            }
        }
        flagFound = false;
        for (int y=0; y<image.getHeight() && !flagFound; ++y) {
            for (int x=0; x<image.getWidth() && !flagFound; ++x) {
                if (image.getPixel(x, y) != flagColor) {
                    flagFound = true;
                    tilesStartY = y;
                }
            }
        }

		// The region spans the whole image; the texture is disposed in end().
		tr = new TextureRegion(new Texture(image), 0, 0, image.getWidth(), image.getHeight());

		// The first frame starts as a 32x32 rectangle at the scanned corner, with 2-pixel gaps,
		// stepping right and down.
		r1 = new Rectangle(tilesStartX, tilesStartY, 32, 32); gapX = 2; gapY = 2; right = true; bottom = true;

		camera = new OrthographicCamera();

		camera.update();

		// Positions come from recalcSize and captions from start(); only their hit tests and
		// drawing are used here.
		load = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		cancel = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		minus = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		plus = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		direction = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
		// The spinner is a plain rectangle, drawn as a 9-patch; tapping it opens a text prompt for
		// the frame count.
		spinner = new Rectangle();

		recalcSize();
	}

	@Override
	public void recalcSize() {
		// The y-down camera makes unprojected touches land in image rows that grow downward. Each
		// resize recentres the camera on the image, then updateZoom reapplies the current zoom to
		// the viewport.
		camera.setToOrtho(true, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera.position.set(image.getWidth() * .5f, image.getHeight() * .5f, 0);
		updateZoom();
		// The bottom row holds minus, spinner and plus from the left, with load at the right. The
		// row above holds direction, which spans those three and their gaps, with cancel at the
		// right.
		spinner.set(Util.dp8 * 2 + Util.dp48, Util.dp8, Util.dp48phi2, Util.dp48);
		load.setRect(Gdx.graphics.getWidth() - Util.dp48phi2 - Util.dp8, Util.dp8, Util.dp48phi2, Util.dp48);
		cancel.setRect(Gdx.graphics.getWidth() - Util.dp48phi2 - Util.dp8, Util.dp8 * 2 + Util.dp48, Util.dp48phi2, Util.dp48);
		minus.setRect(Util.dp8, Util.dp8, Util.dp48, Util.dp48);
		plus.setRect(Util.dp8 * 3 + Util.dp48 + Util.dp48phi2, Util.dp8, Util.dp48, Util.dp48);
		direction.setRect(Util.dp8, Util.dp48 + Util.dp8 * 2, Util.dp48phi2 + Util.dp8 * 2 + Util.dp48 * 2, Util.dp48);
		super.recalcSize();
	}

	/**
	 * Cached by update(): the count as text and its width in dialogFont, used to centre it in the
	 * spinner.
	 */
	String amountText;
	float amountTextOffset;


	Rectangle spinner;
	SimpleButton load;
	SimpleButton cancel;
	SimpleButton minus;
	SimpleButton plus;
	SimpleButton direction;
	/**
	 * Mini view visibility saved in start() and restored in end().
	 */
	boolean miniState;

    @Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// the UI widgets are hit-tested with a bottom-up y axis
		int flippedY = Gdx.graphics.getHeight() - screenY;
		// Buttons are checked before anything else; a hit consumes the touch and no pointer is
		// tracked, so later drags of that pointer are ignored.
		if (direction.inside(screenX, flippedY)) {
			directionVal = !directionVal;
			if (directionVal) {
				direction.setText("水平");
			} else {
				direction.setText("垂直");
			}
			update();
			return true;
		}
        if (cancel.inside(screenX, flippedY)) {
            end();
            return true;
        }
        // update() runs first so that `others` matches the current settings before pixels are
        // copied.
        if (load.inside(screenX, flippedY)) {
			update();
			// r1 holds whole numbers, because drags only ever add rounded deltas, so these casts
			// lose nothing.
			int newWidth = (int)r1.width;
			int newHeight = (int)r1.height;
			pixly.newArtboard(newWidth, newHeight);

			// The backup flags are cleared and flushed before the current frames are replaced.
			Util.preferences.putBoolean("hasBackup", false);
			Util.preferences.putBoolean("backupHasHandles", false);
			Util.preferences.putBoolean("backupHasAnimDef", false);
			Util.preferences.flush();

			// Old frames are disposed, skipping null entries, before the list is emptied; capacity
			// for `amount` frames is reserved.
			for (int i=0; i<pixly.frames.size; ++i) {
				Frame f = pixly.frames.get(i);
				if (f != null) f.dispose();
			}
			pixly.frames.clear(); pixly.frames.ensureCapacity(amount);

			Frame fr = new Frame();
			fr.duration = 33;
			fr.backBuffer = new Pixmap(newWidth, newHeight, image.getFormat());
			// The rectangles are in the rows of the sheet as shown (image flipped back, top row
			// first), which is the order the frames hold too.
			Pixmap upright = Util.flipY(image);
			// Copies a frame-sized block starting at (r1.x, r1.y) of the upright sheet to the
			// origin of the new frame.
			fr.backBuffer.drawPixmap(upright, 0, 0, (int)r1.x, (int)r1.y, newWidth, newHeight);
			pixly.frames.add(fr);
			// One frame per rectangle in `others`. update() keeps others.size at amount - 1, so
			// the total is exactly `amount`.
			for (int i=0; i<others.size; ++i) {
				fr = new Frame();
				fr.duration = 33;
				fr.backBuffer = new Pixmap(newWidth, newHeight, image.getFormat());
				Rectangle r = others.get(i);
				fr.backBuffer.drawPixmap(upright, 0, 0, (int)r.x, (int)r.y, newWidth, newHeight);
				pixly.frames.add(fr);
			}
			// The upright copy is only needed for the copies above.
			upright.dispose();

			pixly.useTransparency = false;
			// Checks frames 0, layerCount, 2*layerCount and so on, stopping at the first one with
			// transparency.
			for (int y=0; y<pixly.frames.size && !pixly.useTransparency; y+=pixly.layerCount) {
				pixly.useTransparency |= Util.hasTransparency(pixly.frames.get(y).backBuffer);
			}

			// Rebuilds the frame sheet and refreshes both editors, then clears handles and marks
			// the document changed.
			pixly.updateFrameSheetRegions();
			pixly.uploadFramesToFrameSheet();
			pixly.read(pixly.getBackBuffer());
			pixly.animationEditor.updateFrameCountText();
			pixly.animationEditor.calculateScrollLength();
			pixly.layerEditor.updateLayerCountText();
			pixly.layerEditor.calculateScrollLength();
			pixly.handles = null;
			pixly.loadedFromBackup = false;
			pixly.changes = true;

			// Only the pixmap is freed here; its texture is freed by end().
			image.dispose();

			end();
			return true;
		}
		if (plus.inside(screenX, flippedY)) {
			// No upper limit here; update() trims `amount` when the frames run out of room.
			amount += 1;
			update();
			return true;
		}
		if (minus.inside(screenX, flippedY)) {
			amount -= 1; if (amount < 1) { amount = 1; }
			update();
			return true;
		}
		if (spinner.contains(screenX, flippedY)) {
			// The prompt returns later through the listener. Non-integers show an error, and
			// values below 1 become 1.
			Gdx.input.getTextInput(new Input.TextInputListener() {
				@Override
				public void input(String text) {
					try {
						int a = Integer.parseInt(text);
						amount = Math.max(a, 1);
						update();
					} catch (Exception e) {
						Util.error("Type in a valid integer number.");
					}
				}

				@Override
				public void canceled() { }
			}, "输入你的帧数", String.valueOf(amount), "");
			return true;
		}

        // Finds this pointer by ID, or starts tracking it as Idle at its image-space position.
        camera.unproject(unproj.set(screenX, screenY, 0));
        Pixly.PointerStatus newP = null;
        for (int i=0; i<pointers.size; ++i) {
            Pixly.PointerStatus p = pointers.get(i);
            if (p.ID == pointer) {
                newP = p;
                break;
            }
        }
        if (newP == null) {
            newP = new Pixly.PointerStatus(pointer);
            newP.button = button;
			newP.status = Pixly.PointerStatus.ActionStatus.Idle;
            newP.lastPos.set(unproj.x, unproj.y);
            newP.lastScreenPos.set(screenX, screenY);
            pointers.add(newP);
        }

        // With two or more pointers, the first two become a pinch. The start distance, the
        // midpoint, the camera position and the zoom are recorded as the base for touchDragged.
        if (pointers.size >= 2) {
            Pixly.PointerStatus p1 = pointers.get(0);
            Pixly.PointerStatus p2 = pointers.get(1);
            p1.status = Pixly.PointerStatus.ActionStatus.Pinch;
            p2.status = Pixly.PointerStatus.ActionStatus.Pinch;
            pinchingStarted = true;

            startDistance = p1.lastScreenPos.dst(p2.lastScreenPos);
            lastPinchDistance = startDistance;
            cameraStartPos.set(camera.position.x, camera.position.y);
            centerStartPos.set(p1.lastScreenPos).add(p2.lastScreenPos).scl(.5f);
            startZoom = currentZoom;
        } else {
            if (pointers.size == 1) {
				// bx and by are the image-space size of dp32 screen pixels, so the hit zones keep
				// the same on-screen size at any zoom. For example, at zoom 4 with pixel aspect 1,
				// dp32 = 32 gives bx = 8 image pixels.
				camera.unproject(unproj.set(Util.dp32, Util.dp32, 0));
				float bx = unproj.x, by = unproj.y;
				camera.unproject(unproj.set(0, 0, 0));
				bx = Math.abs(bx - unproj.x);
				by = Math.abs(by - unproj.y);
				float rcx = r1.x + r1.width * .5f, rcy = r1.y + r1.height * .5f;
				// (cx, cy) is the far end of the gap handles, where the next frame's edge begins,
				// taken on the side set by right and bottom.
				int cx = right ? (int)(r1.x + r1.width) + gapX : (int)r1.x - gapX;
				int cy = bottom ? (int)(r1.y + r1.height) + gapY : (int)r1.y - gapY;
				// Zones are tested in order, and the first match wins where they overlap: gap
				// handles, then r1's edges, then r1's inside, then the bound lines; anything else
				// pans. The middle button always pans.
				if (button == Input.Buttons.MIDDLE) {
					newP.status = Pixly.PointerStatus.ActionStatus.Translating;
				} else if (newP.lastPos.x >= cx - bx * .5f && newP.lastPos.x <= cx + bx * .5f
						&& newP.lastPos.y >= rcy - by * .25f && newP.lastPos.y <= rcy + by * .25f) {
					newP.status = Pixly.PointerStatus.ActionStatus.DialogPicking;
					scalingSide = 0;
				} else if (newP.lastPos.y >= cy - by * .5f && newP.lastPos.y <= cy + by * .5f
						&& newP.lastPos.x >= rcx - bx * .25f && newP.lastPos.x <= rcx + bx * .25f) {
					newP.status = Pixly.PointerStatus.ActionStatus.DialogPicking;
					scalingSide = 1;
				} else if (newP.lastPos.y >= r1.y && newP.lastPos.y <= r1.y + r1.height
						&& newP.lastPos.x >= r1.x - bx && newP.lastPos.x <= r1.x + bx) {
					scalingSide = 0;
					newP.status = Pixly.PointerStatus.ActionStatus.BrushResize;
				} else if (newP.lastPos.y >= r1.y && newP.lastPos.y <= r1.y + r1.height
						&& newP.lastPos.x >= r1.x + r1.width - bx && newP.lastPos.x <= r1.x + r1.width + bx) {
					scalingSide = 1;
					newP.status = Pixly.PointerStatus.ActionStatus.BrushResize;
				} else if (newP.lastPos.x >= r1.x && newP.lastPos.x <= r1.x + r1.width
						&& newP.lastPos.y >= r1.y - by && newP.lastPos.y <= r1.y + by) {
					scalingSide = 2;
					newP.status = Pixly.PointerStatus.ActionStatus.BrushResize;
				} else if (newP.lastPos.x >= r1.x && newP.lastPos.x <= r1.x + r1.width
						&& newP.lastPos.y >= r1.y + r1.height - by && newP.lastPos.y <= r1.y + r1.height + by) {
					scalingSide = 3;
					newP.status = Pixly.PointerStatus.ActionStatus.BrushResize;
				} else if (r1.contains(newP.lastPos)) {
					newP.status = Pixly.PointerStatus.ActionStatus.Tool;
				} else if (newP.lastPos.x >= tilesStartX - bx && newP.lastPos.x <= tilesStartX + bx) {
					newP.status = Pixly.PointerStatus.ActionStatus.HSBEditing;
					scalingSide = 0;
				} else if (newP.lastPos.x >= tilesEndX - bx && newP.lastPos.x <= tilesEndX + bx) {
					newP.status = Pixly.PointerStatus.ActionStatus.HSBEditing;
					scalingSide = 1;
				} else if (newP.lastPos.y >= tilesStartY - by && newP.lastPos.y <= tilesStartY + by) {
					newP.status = Pixly.PointerStatus.ActionStatus.HSBEditing;
					scalingSide = 2;
				} else if (newP.lastPos.y >= tilesEndY - by && newP.lastPos.y <= tilesEndY + by) {
					newP.status = Pixly.PointerStatus.ActionStatus.HSBEditing;
					scalingSide = 3;
				} else {
					newP.status = Pixly.PointerStatus.ActionStatus.Translating;
				}
            }
        }
		return true;
	}

    @Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		// An unknown pointer is ignored.
		Pixly.PointerStatus newP = null;
		int index = 0;
		for (int i=0; i<pointers.size; ++i) {
			Pixly.PointerStatus p = pointers.get(i);
			if (p.ID == pointer) {
				newP = p;
				index = i;
				break;
			}
		}
        if (newP != null) {
			// When a pinch finger lifts, any remaining pointers become Translating, and the list
			// is cut to one so the other finger keeps panning. Any other release drops all
			// pointers.
			if (newP.status == Pixly.PointerStatus.ActionStatus.Pinch) {
				for (int i=0; i<pointers.size; ++i) {
					pointers.get(i).status = Pixly.PointerStatus.ActionStatus.Translating;
				}
				pointers.removeIndex(index);
				pointers.truncate(1);
			} else {
				pointers.clear();
			}
        }
		return true;
	}

    @Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		Pixly.PointerStatus newP = null;
		for (int i=0; i<pointers.size; ++i) {
			Pixly.PointerStatus p = pointers.get(i);
			if (p.ID == pointer) {
				newP = p;
				break;
			}
		}

		// Drags of untracked pointers, such as those that began on a button, are ignored.
		if (newP == null) {
			return true;
		}

		switch (newP.status) {
			case DialogPicking: {
				int dx, dy;
				newP.lastScreenPos.set(screenX, screenY);
				camera.unproject(unproj.set(newP.lastScreenPos, 0));
				// Deltas are rounded to whole image pixels, and lastPos advances only by the
				// rounded amount, so fractions carry into the next event.
				dx = MathUtils.round(unproj.x - newP.lastPos.x);
				dy = MathUtils.round(unproj.y - newP.lastPos.y);

				if (Math.abs(dx) > 0) {
					if (scalingSide == 0) {
						// The gap grows as the handle is dragged away from r1. At 0 it stops; once
						// the pointer is within one pixel of r1's far edge, the direction flips.
						// For example, with right true and r1.x = 10, the flip happens when
						// unproj.x <= 11, and further leftward drags then grow gapX.
						gapX += right ? dx : -dx;
						if (gapX < 0) {
							gapX = 0;
							if (right) {
								if (unproj.x <= r1.x + 1) right = false;
							} else {
								if (unproj.x >= r1.x + r1.width - 1) right = true;
							}
						}
						update();
					}
					newP.lastPos.x += dx;
				}

				if (Math.abs(dy) > 0) {
					if (scalingSide == 1) {
						gapY += bottom ? dy : -dy;
						if (gapY < 0) {
							gapY = 0;
							if (bottom) {
								if (unproj.y <= r1.y + 1) bottom = false;
							} else {
								if (unproj.y >= r1.y + r1.height - 1) bottom = true;
							}
						}
						update();
					}
					newP.lastPos.y += dy;
				}
			} // falls through

			case BrushResize: {
				int dx, dy;
				newP.lastScreenPos.set(screenX, screenY);
				camera.unproject(unproj.set(newP.lastScreenPos, 0));
				dx = MathUtils.round(unproj.x - newP.lastPos.x);
				dy = MathUtils.round(unproj.y - newP.lastPos.y);

				if (Math.abs(dx) > 0) {
					// The left edge moves, staying at or after tilesStartX and at least one pixel
					// before the right edge. Width changes by the actual move, so the right edge
					// stays put. For example, x=10, w=32, dx=-3, tilesStartX=8 gives x=8, w=34.
					if (scalingSide == 0) {
						float prx = r1.x;
						r1.x = Math.max(Math.min(r1.x + dx, r1.x + r1.width - 1), tilesStartX);
						r1.width = Math.max(r1.width - (r1.x - prx), 1);
						update();
					} else if (scalingSide == 1) {
						// The right edge moves; width stays at least 1 and never carries r1 past
						// tilesEndX.
						r1.width = Math.max(Math.min(r1.width + dx, tilesEndX - r1.x), 1);
						update();
					}
					newP.lastPos.x += dx;
				}

				if (Math.abs(dy) > 0) {
					if (scalingSide == 2) {
						float pry = r1.y;
						r1.y = Math.max(Math.min(r1.y + dy, r1.y + r1.height - 1), tilesStartY);
						r1.height = Math.max(r1.height - (r1.y - pry), 1);
						update();
					} else if (scalingSide == 3) {
						r1.height = Math.max(Math.min(r1.height + dy, tilesEndY - r1.y), 1);
						update();
					}
					newP.lastPos.y += dy;
				}
			} break;

			case HSBEditing: {
				int dx, dy;
				newP.lastScreenPos.set(screenX, screenY);
				camera.unproject(unproj.set(newP.lastScreenPos, 0));
				dx = MathUtils.round(unproj.x - newP.lastPos.x);
				dy = MathUtils.round(unproj.y - newP.lastPos.y);

				if (Math.abs(dx) > 0) {
					if (scalingSide == 0) {
						// A start line can move no closer than one frame width to its end line,
						// and the reverse holds too. For example, tilesEndX=100 with width 32 caps
						// tilesStartX at 68.
						tilesStartX = Math.min(Math.max(tilesStartX + dx, 0), tilesEndX - (int)r1.width);
						update();
					} else if (scalingSide == 1) {
						tilesEndX = Math.max(Math.min(tilesEndX + dx, image.getWidth()), tilesStartX + (int)r1.width);
						update();
					}
					newP.lastPos.x += dx;
				}

				if (Math.abs(dy) > 0) {
					if (scalingSide == 2) {
						tilesStartY = Math.min(Math.max(tilesStartY + dy, 0), tilesEndY - (int)r1.height);
						update();
					} else if (scalingSide == 3) {
						tilesEndY = Math.max(Math.min(tilesEndY + dy, image.getHeight()), tilesStartY + (int)r1.height);
						update();
					}
					newP.lastPos.y += dy;
				}

				// After a bound moves, r1 is pushed back inside the new bounds.
				r1.x = Math.min(Math.max(r1.x, tilesStartX), tilesEndX - r1.width);
				r1.y = Math.min(Math.max(r1.y, tilesStartY), tilesEndY - r1.height);
			} break;

			case Tool: {
				int dx, dy;
				newP.lastScreenPos.set(screenX, screenY);
				camera.unproject(unproj.set(newP.lastScreenPos, 0));
				dx = MathUtils.round(unproj.x - newP.lastPos.x);
				dy = MathUtils.round(unproj.y - newP.lastPos.y);

				if (Math.abs(dx) > 0) {
					// Moving r1 is clamped so that it stays wholly within the bounds.
					r1.x = Math.min(Math.max(r1.x + dx, tilesStartX), tilesEndX - r1.width);
					newP.lastPos.x += dx;
					update();
				}
				if (Math.abs(dy) > 0) {
					r1.y = Math.min(Math.max(r1.y + dy, tilesStartY), tilesEndY - r1.height);
					newP.lastPos.y += dy;
					update();
				}
			} break;

			case Translating: {
				newP.lastScreenPos.set(screenX, screenY);
				unproj.set(newP.lastScreenPos, 0);
				camera.unproject(unproj);
				// Moves the camera by the old minus the new image position, so the image point
				// under the finger stays under it. After clamping, lastPos is unprojected again
				// with the moved camera.
				camera.translate(newP.lastPos.x - unproj.x, newP.lastPos.y - unproj.y);
				updatePosition();
				unproj.set(newP.lastScreenPos, 0);
				camera.unproject(unproj);
				newP.lastPos.set(unproj.x, unproj.y);
			} // falls through

			case Pinch: {
				// When no two pointers are in Pinch status, this returns after updating the
				// pointer's position.
				if (!pinchingStarted) {
					unproj.set(screenX, screenY, 0);
					camera.unproject(unproj);
					newP.lastScreenPos.set(screenX, screenY);
					newP.lastPos.set(unproj.x, unproj.y);

					Pixly.PointerStatus pinchP1 = null;
					Pixly.PointerStatus pinchP2 = null;
					for (int i=0; i<pointers.size; ++i) {
						Pixly.PointerStatus p = pointers.get(i);
						if (p.status == Pixly.PointerStatus.ActionStatus.Pinch) {
							if (pinchP1 == null) {
								pinchP1 = p;
							} else {
								pinchP2 = p;
								break;
							}
						}
					}

					if (pinchP2 == null) {
						return true;
					}

					// The screen shift of the midpoint, divided by zoom and aspect, gives the
					// image-space camera move. The zoom scales with the finger distance, so going
					// from 200 to 400 pixels apart doubles startZoom. Both start values are
					// re-based each event.
					currentCenter.set(pinchP1.lastScreenPos).add(pinchP2.lastScreenPos).scl(.5f);
					float cxd = (currentCenter.x - centerStartPos.x);
					float cyd = (currentCenter.y - centerStartPos.y);
					centerStartPos.set(currentCenter);

					cxd /= currentZoom * pixly.settings.pixelAR.x;
					cyd /= currentZoom * pixly.settings.pixelAR.y;

					camera.position.set(cameraStartPos.x - cxd, cameraStartPos.y - cyd, 0);
					lastPinchDistance = pinchP1.lastScreenPos.dst(pinchP2.lastScreenPos);
					currentZoom = startZoom * (lastPinchDistance / startDistance);
					updateZoom();
					updatePosition();
					cameraStartPos.set(camera.position.x, camera.position.y);
				} else {
					pinchingStarted = false;
				}
			} break;
		}
		return true;
	}

	public void updatePosition() {
		// Clamps the camera centre to the wider of two ranges. The first lets 35% of the view pass
		// either image edge; the second lets the image reach either view edge. The second only
		// wins when the image is under 15% of the view: vw=1000, W=50 gives [-450, 500] instead of
		// [-350, 400].
		float PADDING = .35f;
		float minX = camera.viewportWidth * -PADDING, maxX = camera.viewportWidth * PADDING + tr.getRegionWidth(),
				minY = camera.viewportHeight * -PADDING, maxY = camera.viewportHeight * PADDING + tr.getRegionHeight();
		float minX2 = camera.viewportWidth * -0.5f + tr.getRegionWidth(), maxX2 = camera.viewportWidth * 0.5f,
				minY2 = camera.viewportHeight * -0.5f + tr.getRegionHeight(), maxY2 = camera.viewportHeight * 0.5f;
		minX = Math.min(minX, minX2);
		maxX = Math.max(maxX, maxX2);
		minY = Math.min(minY, minY2);
		maxY = Math.max(maxY, maxY2);
		camera.position.x = Math.max(minX, Math.min(maxX, camera.position.x));
		camera.position.y = Math.max(minY, Math.min(maxY, camera.position.y));
		camera.update();
	}

	public void updateZoom() {
		float minZoom = .25f;
		float maxZoom = 128f;
		// The viewport width is divided by pixelAR.y and the height by pixelAR.x.
		currentZoom = Math.max(minZoom, Math.min(maxZoom, currentZoom));
		camera.viewportWidth = Gdx.graphics.getWidth() / currentZoom / pixly.settings.pixelAR.y;
		camera.viewportHeight = Gdx.graphics.getHeight() / currentZoom / pixly.settings.pixelAR.x;
		camera.update();
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		// Each scroll step halves or doubles the zoom; amount 1 gives zoom * 0.5.
		currentZoom *= Math.pow(2, -amount);
		updateZoom();
		return true;
	}

	@Override
	public void start() {
		// Hides the canvas, the checkerboard and the mini view, remembering the mini view state,
		// then sets captions and builds the layout.
		pixly.setDrawingCanvas(false);
		pixly.setDrawingCheckerboard(false);
		miniState = pixly.miniView.getShowing();
		pixly.miniView.setShowing(false);
		cancel.setText("取消");
		load.setText("载入");
		plus.setText("+");
		minus.setText("-");
		direction.setText("水平");
		recalcSize();
		update();
	}

	@Override
	public void end() {
		// Restores what start() changed and clears currentWorkspace to leave this screen.
		pixly.setDrawingCanvas(true);
		pixly.setDrawingCheckerboard(true);
		tr.getTexture().dispose();
		pixly.miniView.setShowing(miniState);
		pixly.currentWorkspace = null;
	}

	void update() {
		others.clear();
		// Places amount - 1 rectangles one step apart along the primary axis. When one leaves the
		// bounds, it wraps to the next row (or column), starting at tilesStartX or at tilesEndX -
		// width depending on right (or bottom). If it is still outside, amount becomes n + 1 and
		// layout stops. For example, bounds 0..100 with w=32 and gap 2 give x = 34, 68, then 102
		// wraps to x = 0 on the row 34 lower.
		int i = amount - 1;
		int cx, cy;
		if (directionVal) {
			cy = (int)r1.y;
			cx = (int)(right ? r1.x + r1.width + gapX : r1.x - r1.width - gapX);
		} else {
			cx = (int)r1.x;
			cy = (int)(bottom ? r1.y + r1.height + gapY : r1.y - r1.height - gapY);
		}
		for (int n=0; n<i; ++n) {
			Rectangle r = new Rectangle(cx, cy, r1.width, r1.height);
            if (isInvalidRect(r)) {
                if (directionVal) {
                    cy = (int)(bottom ? cy + (r1.height + gapY) : cy - (r1.height + gapY));
                    if(right) {
                        cx = tilesStartX;
                    } else {
                        cx = tilesEndX - (int)r.width;
                    }
                } else {
                    cx = (int)(right ? cx + (r1.width + gapX) : cx - (r1.width + gapX));
                    if (bottom) {
                        cy = tilesStartY;
                    } else {
                        cy = tilesEndY - (int)r.height;
                    }
                }
                r.y = cy; r.x = cx;
                if (isInvalidRect(r)) {
                    amount = n + 1;
                    break;
                }
            }
			if (directionVal) {
				cx = (int)(right ? cx + (r1.width + gapX) : cx - (r1.width + gapX));
			} else {
				cy = (int)(bottom ? cy + (r1.height + gapY) : cy - (r1.height + gapY));
			}
			others.add(r);
		}
		// The cached text and its width are refreshed for the spinner.
		amountText = String.valueOf(amount);
		FontUtil.tmpGlyphs.setText(FontUtil.dialogFont, amountText);
		amountTextOffset = FontUtil.tmpGlyphs.width;
	}

    /**
     * True if any edge lies outside the bounds; touching an end line is allowed, so x=68 with w=32
     * and end 100 is valid.
     */
    private boolean isInvalidRect(Rectangle r) {
        return r.x < tilesStartX || r.x > tilesEndX || r.x + r.width < tilesStartX || r.x + r.width > tilesEndX
                || r.y < tilesStartY || r.y > tilesEndY || r.y + r.height < tilesStartY || r.y + r.height > tilesEndY;
    }

	@Override
	public void draw(SpriteBatch batch, ShapeRenderer r) {
		// The background and the image are drawn without blending; the overlays after them use it.
		Gdx.gl20.glDisable(GL20.GL_BLEND);

		r.begin(ShapeRenderer.ShapeType.Filled);
		r.setColor(pixly.settings.backgroundColor);
		r.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		r.end();

		batch.setProjectionMatrix(camera.combined);
		r.setProjectionMatrix(camera.combined);

		batch.begin();
		batch.draw(this.tr, 0, 0, this.tr.getRegionWidth(), this.tr.getRegionHeight());
		batch.end();

		batch.begin();

		Gdx.gl20.glEnable(GL20.GL_BLEND);

		r.begin(ShapeRenderer.ShapeType.Line);
		r.setColor(0.25f, 0.25f, 0.25f, .25f);
		camera.unproject(unproj.set(0, 0, 0));
		int startX = MathUtils.ceil(unproj.x);
		int startY = MathUtils.ceil(unproj.y) - 1;
		camera.unproject(unproj.set(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 0));
		int endX = MathUtils.ceil(unproj.x);
		int endY = MathUtils.ceil(unproj.y);
		// The pixel grid is only drawn at zoom 4 or more, and only over the visible part of the
		// image.
		if (currentZoom >= 4) {
			int gridStartX = Math.max(0, startX);
			int gridStartY = Math.max(0, startY);
			int gridEndX = Math.min(tr.getRegionWidth(), endX);
			int gridEndY = Math.min(tr.getRegionHeight(), endY);
			for (int x=gridStartX; x<gridEndX; ++x) {
				r.line(x, gridStartY, x, gridEndY);
			}
			for (int y=gridStartY; y<gridEndY; ++y) {
				r.line(gridStartX, y, gridEndX, y);
			}
		}
		r.end();

		// The font's y scale is negated to match the y-down camera while "1" is centred on r1,
		// then restored.
		FontUtil.munroNarrow48pt.getData().setScale(1, -1);
		FontUtil.drawSmallStrokedText(batch, FontUtil.munroNarrow48pt, r1.x + (r1.width - FontUtil.munroNarrow48pt.getSpaceXadvance()) * .5f, r1.y + (r1.height + FontUtil.munroNarrow48pt.getCapHeight()) * .5f, 1f, Color.BLACK, Color.WHITE, "1");
		FontUtil.munroNarrow48pt.getData().setScale(1, 1);

		batch.end();

		Gdx.gl20.glEnable(GL20.GL_BLEND);

		r.begin(ShapeRenderer.ShapeType.Line);

		r.setColor(.45f, .1f, .3f, .3f);
		// Bound lines span the whole visible area.
		r.line(tilesStartX, startY, tilesStartX, endY);
		r.line(tilesEndX, startY, tilesEndX, endY);
		r.line(startX, tilesStartY, endX, tilesStartY);
		r.line(startX, tilesEndY, endX, tilesEndY);

		r.setColor(.85f, .7f, .6f, .3f);
		for (int i=0; i<others.size; ++i) {
			Rectangle rect = others.get(i);
			r.rect(rect.x, rect.y, rect.width, rect.height);
		}

		r.setColor(.4f, .6f, .9f, 1f);
		r.rect(r1.x, r1.y, r1.width, r1.height);

		r.setColor(.9f, .2f, .4f, 1f);
		r.line(r1.x + r1.width * .5f, r1.y + r1.height * .05f, r1.x + r1.width * .5f, r1.y + r1.height * .95f);
		r.line(r1.x + r1.width * .05f, r1.y + r1.height * .5f, r1.x + r1.width * .95f, r1.y + r1.height * .5f);

		r.setColor(.2f, .9f, .4f, 1f);
		// Green handles show each gap's length and direction, each ending in a 2-pixel tick.
		if (right) {
			r.line(r1.x + r1.width, r1.y + r1.height * .5f, r1.x + r1.width + gapX, r1.y + r1.height * .5f);
			r.line(r1.x + r1.width + gapX, r1.y + r1.height * .5f - 1, r1.x + r1.width + gapX, r1.y + r1.height * .5f + 1);
		} else {
			r.line(r1.x, r1.y + r1.height * .5f, r1.x - gapX, r1.y + r1.height * .5f);
			r.line(r1.x - gapX, r1.y + r1.height * .5f - 1, r1.x - gapX, r1.y + r1.height * .5f + 1);
		}

		if (bottom) {
			r.line(r1.x + r1.width * .5f, r1.y + r1.height, r1.x + r1.width * .5f, r1.y + r1.height + gapY);
			r.line(r1.x + r1.width * .5f - 1, r1.y + r1.height + gapY, r1.x + r1.width * .5f + 1, r1.y + r1.height + gapY);
		} else {
			r.line(r1.x + r1.width * .5f, r1.y, r1.x + r1.width * .5f, r1.y - gapY);
			r.line(r1.x + r1.width * .5f - 1, r1.y - gapY, r1.x + r1.width * .5f + 1, r1.y - gapY);
		}

		r.end();

		r.begin(ShapeRenderer.ShapeType.Filled);
		r.setColor(.4f, .6f, .9f, .2f);
		r.rect(r1.x, r1.y, r1.width, r1.height);
		r.end();

		// Widgets and text are drawn with the UI camera. The size label sits above the direction
		// row.
		batch.setProjectionMatrix(pixly.uicam.combined);
		r.setProjectionMatrix(pixly.uicam.combined);

		batch.begin();

		SimpleButton.draw9Patch(batch, spinner.x, spinner.y, spinner.width, spinner.height);

		plus.draw(batch);
		minus.draw(batch);
		direction.draw(batch);
		load.draw(batch);
		cancel.draw(batch);

		FontUtil.drawSmallStrokedText(batch, FontUtil.dialogFont, spinner.x + (spinner.width - amountTextOffset) * .5f, spinner.y + (spinner.height + FontUtil.dialogFont.getCapHeight()) * .5f, 1, Color.BLACK, Color.WHITE, amountText);
		FontUtil.drawSmallStrokedText(batch, FontUtil.dialogFont, Util.dp8, FontUtil.dialogFont.getLineHeight() + 0 + Util.dp8 * 3 + Util.dp48 * 2, 1, Color.BLACK, Color.WHITE, "帧尺寸: (" + r1.width + ", " + r1.height + ")");

		batch.end();

		Gdx.gl20.glDisable(GL20.GL_BLEND);
	}

	@Override
	public boolean isCustomHandlingInput() {
		// Tells the host that this workspace handles its own input.
		return true;
	}

	// ignore mouse inputs
	@Override
	public boolean mouseMoved(int x, int y) {
		return true;
	}

	@Override
	public boolean keyDown(int keycode) {
		// Keys are not consumed.
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}
}
