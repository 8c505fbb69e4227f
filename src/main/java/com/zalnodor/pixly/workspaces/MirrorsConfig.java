/*
 * Workspace for editing the symmetry mirrors: three buttons stacked at the right edge add a mirror
 * (at most four), delete the selected one, or close the workspace, and a touch near a mirror
 * selects it for editing. The `editing` state and the pointer ids link touchDown, touchDragged and
 * touchUp. One finger shifts the mirror along its normal, and a second finger rotates it by the
 * angle between the fingers, snapping to 5° steps and 2:1 pixel slopes. While one finger is held,
 * scrolling also rotates the mirror. draw renders every mirror, the highlighted selection, hint
 * text and the buttons.
 */
package com.zalnodor.pixly.workspaces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Mirror;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;
import com.zalnodor.pixly.Workspace;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.Widget;

/** Mirrors Selector windows. Enables creating, deleting and editing mirrors */
public class MirrorsConfig extends Workspace {

	/**
	 * Scratch vector reused by the touch handlers to unproject screen points into camera
	 * coordinates.
	 */
	Vector3 fPos = new Vector3();

	/**
	 * touchDown near a mirror sets 1 and a second pointer sets 2. touchUp goes from 2 back to 1,
	 * and lifting pointer1 while in 1 goes to 0.
	 */
	int editing = 0; // 0 - none; 1 - offset from center (x-axis move);  2 - rotation (r-axis rotation)
	Mirror editingMirror = null;
	/**
	 * Values captured when a gesture starts, so drags apply their delta to these rather than
	 * accumulating per event.
	 */
	Vector2 startPosition = new Vector2();
	float startDFC = 0;
	float startAngle = 0;
	float startFingersAngle = 0;
	int pointer1 = -1;
	int pointer2 = -1;
	/**
	 * Set by touchDragged and read by draw to choose the angle label.
	 */
	boolean isometric = false;
	float currentAngle = 0;
	Color selectedColor = new Color(0.3f, 0.8f, 0.9f, 1);

	SimpleButton delete = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
	SimpleButton ok = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);
	SimpleButton add = add(new SimpleButton(), Widget.MIDDLE_PRIORITY);

	@Override
	public void recalcSize () {
		// Buttons stack bottom-up with dp8 gaps, each dp48 tall: add at y=dp8, ok at dp48+2·dp8,
		// delete at 2·dp48+3·dp8.
		delete.setRect(delete.getRect().set(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi3,
				Util.dp48 * 2 + Util.dp8 * 3, Util.dp48phi3, Util.dp48));

		ok.setRect(ok.getRect().set(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi3, Util.dp48 * 1 + Util.dp8 * 2,
				Util.dp48phi3, Util.dp48));

		add.setRect(add.getRect().set(Gdx.graphics.getWidth() - Util.dp8 - Util.dp48phi3, Util.dp8, Util.dp48phi3,
				Util.dp48));

		// Called after the rects are set, so the base layout sees the new button positions.
		super.recalcSize();
	}

	public MirrorsConfig (Pixly parent) {
		super(parent);
	}

	@Override
	public boolean keyDown (int keycode) {
		// Back and Escape both close the workspace; every key returns true, so none passes
		// through.
		if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
			end();
			pixly.currentWorkspace = null;
		}
		return true;
	}

	@Override
	public boolean touchDown (int screenX, int screenY, int pointer, int button) {
		// y flipped to UI coordinates (origin at bottom)
		float flippedY = Gdx.graphics.getHeight() - screenY;
		// While one finger moves a mirror, any other pointer starts rotation, recording the mirror
		// angle and the angle from pointer1 to the new finger so touchDragged rotates relative to
		// both.
		if (editing == 1) {
			if (pointer != pointer1) {
				editing = 2;
				pointer2 = pointer;
				startAngle = (float)(Math.atan2(editingMirror.direction.y, editingMirror.direction.x) * MathUtils.radiansToDegrees);
				startFingersAngle = (float)(Math.atan2((float)screenY - Gdx.input.getY(pointer1)
							, screenX - (float)Gdx.input.getX(pointer1)) * MathUtils.radiansToDegrees);
			}
			return true;
		}

		// to handle all presses in this Workspace
		if (editingMirror != null && delete.inside(screenX, flippedY)) {
			pixly.mirrors.remove(editingMirror);
			editingMirror = null;
			return true;
		}
		if (ok.inside(screenX, flippedY)) {
			end();
			pixly.currentWorkspace = null;
			return true;
		}
		if (add.inside(screenX, flippedY)) {
			if (pixly.mirrors.size() >= 4) {
				pixly.basicToast.show("你不能创建4条以上的镜像线", 2.5f);
				return true;
			}

			Vector2 vector = new Vector2();

			// A new mirror's direction is the sum of each existing direction turned 90°, weighted
			// 1, 1/2, 1/3. With one mirror (0,1), the new one is (-1,0); with (0,1) and (-1,0), it
			// is (-1,-0.5).
			if (pixly.mirrors.isEmpty()) {
				vector.set(0, 1); // first symmetry axis on Y
			} else {
				int size = 1;
				for (Mirror mirror : pixly.mirrors) {
					vector.add(-mirror.direction.y / size, mirror.direction.x / size);
					size++;
				}
			}
			pixly.mirrors.add(new Mirror(vector, 0));
			return true;
		}

		// Select closest mirror to draw colored then as editing:
		fPos.set(screenX, screenY, 0);
		pixly.camera.unproject(fPos);

		// Only mirrors strictly closer than dp32 are candidates, and the nearest one wins.
		float closestDistance = Util.dp32;
		Mirror closestMirror = null;

		for (int i = 0; i < pixly.mirrors.size(); i++) {
			Mirror mirror = pixly.mirrors.get(i);
			float distance = mirror.distanceToPoint(screenX, flippedY, pixly, pixly.camera);
			if (distance < closestDistance) {
				closestDistance = distance;
				closestMirror = mirror;
			}
		}
		if (closestMirror != null) {
			editing = 1;
			editingMirror = closestMirror;
			pointer1 = pointer;
			startPosition.set(fPos.x, fPos.y);
			startDFC = closestMirror.distanceFromCenter;
			startAngle = (float)(Math.atan2(closestMirror.direction.y, closestMirror.direction.x) * MathUtils.radiansToDegrees);


			return true;
		} else {
			// A touch away from the buttons and mirrors clears the selection and returns false,
			// leaving the event to other handlers.
			editingMirror = null;
		}

		return false;
	}

	@Override
	public boolean touchUp (int screenX, int screenY, int pointer, int button) {
		// Lifting the only finger ends the gesture but keeps the selection, so delete stays
		// available.
		if (editing == 1 && pointer == pointer1) {
			editing = 0;
			return true;
		}
		if (editing == 2) {
			if (pointer == pointer2) {
				editing = 1;
				return true;
			}
			// If the first finger lifts during rotation, the second becomes pointer1 and the move
			// origin is re-based on it, so the offset does not jump.
			if (pointer == pointer1) {
				pointer1 = pointer2;
				fPos.set(Gdx.input.getX(pointer1), Gdx.input.getY(pointer1), 0);
				pixly.camera.unproject(fPos);
				startPosition.set(fPos.x, fPos.y);
				startDFC = editingMirror.distanceFromCenter;
				editing = 1;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean touchDragged (int screenX, int screenY, int pointer) {
		if (editing == 1) {
			if (pointer == pointer1) {
				fPos.set(screenX, screenY, 0);
				pixly.camera.unproject(fPos);
				// The drag is projected onto the mirror's normal (-dir.y, dir.x) and rounded. For
				// direction (0,1) and a drag of +3.4 in x, this gives -3.
				float changeOfAlpha = Math.round(-editingMirror.direction.y * (fPos.x - startPosition.x)
					+ editingMirror.direction.x * (fPos.y - startPosition.y));
				editingMirror.distanceFromCenter = startDFC + changeOfAlpha;

				editingMirror.updateOffset();
				return true;
			}
		} else if (editing == 2) {
			float x1, y1, x2, y2;
			// Coordinates are ordered so the angle is always measured from pointer1 to pointer2,
			// the same as in touchDown.
			if (pointer == pointer1) {
				x1 = screenX;
				y1 = screenY;
				x2 = Gdx.input.getX(pointer2);
				y2 = Gdx.input.getY(pointer2);
			} else if (pointer == pointer2) {
				x1 = Gdx.input.getX(pointer1);
				y1 = Gdx.input.getY(pointer1);
				x2 = screenX;
				y2 = screenY;
			} else {
				return false;
			}
			float angle = (float)(Math.atan2(y2 - y1, x2 - x1) * MathUtils.radiansToDegrees);
			angle = startAngle + (angle - startFingersAngle);

			// Snap to isometric axis:
			angle = Math.round(angle / 5) * 5;
			if (angle > 180) {
				angle = angle - 360;
			}
			if (angle < -180) {
				angle = angle + 360;
			}
			// Snapped ±25, ±155, ±115 and ±65 are replaced by the 2:1 slope angle atan(0.5) ≈
			// 26.57° and its mirrors (153.43, 116.57, 63.43), keeping the sign.
			if (Math.abs(Math.abs(angle) - 25) <= 0.001f) {
				angle = (float)(Math.atan(0.5f) * MathUtils.radiansToDegrees * Math.signum(angle));
				isometric = true;
			} else if (Math.abs(Math.abs(angle) - 155) <= 0.001f) {
				angle = (float)(180 - Math.atan(0.5f) * MathUtils.radiansToDegrees * Math.signum(angle));
				isometric = true;
			} else if (Math.abs(Math.abs(angle) - 115) <= 0.001f) {
				angle = (float)(90 + Math.atan(0.5f) * MathUtils.radiansToDegrees * Math.signum(angle));
				isometric = true;
			} else if (Math.abs(Math.abs(angle) - 65) <= 0.001f) {
				angle = (float)(90 - Math.atan(0.5f) * MathUtils.radiansToDegrees * Math.signum(angle));
				isometric = true;
			} else {
				isometric = false;
			}
			Gdx.app.log("currentAngle", angle + "");
			currentAngle = angle;

			// The direction is rebuilt as a unit vector from the final angle.
			editingMirror.direction.set((float)Math.cos(angle * MathUtils.degreesToRadians),
				(float)Math.sin(angle * MathUtils.degreesToRadians));
			editingMirror.updateOffset();

			return true;
		}
		return false;
	}

	@Override
	public boolean mouseMoved (int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean isCustomHandlingInput () {
		// Reports true while a move or rotate gesture is in progress.
		return editing >= 1;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		// Scrolling rotates by 9° per unit, rounded to whole degrees, but only while one finger or
		// button holds a mirror.
		if (editing == 1) {
			startAngle += amount * 9;
			startAngle = Math.round(startAngle);
			editingMirror.direction.set((float)Math.cos(startAngle * MathUtils.degreesToRadians),
				(float)Math.sin(startAngle * MathUtils.degreesToRadians));

			editingMirror.updateOffset();

			return true;
		} else {
			return false;
		}
	}

	@Override
	public void start () {
		// Sets the button labels and then lays them out.
		ok.setText("好");
		add.setText("添加镜像线");
		delete.setText("删除所选");

		recalcSize();
	}

	@Override
	public void draw (SpriteBatch screen, ShapeRenderer shapes) {
		// The selected mirror is drawn a second time in selectedColor, and its own drawColor is
		// restored afterwards.
		for (Mirror mirror : pixly.mirrors) {
			mirror.draw(pixly, shapes, pixly.camera, pixly.uicam);
		}
		if (editingMirror != null) {
			Color color = editingMirror.drawColor;
			editingMirror.drawColor = selectedColor;
			editingMirror.draw(pixly, shapes, pixly.camera, pixly.uicam);
			editingMirror.drawColor = color;
		}
		// Text and buttons use the UI camera, not the canvas camera used by the mirrors.
		screen.setProjectionMatrix(pixly.uicam.combined);

		screen.begin();
		FontUtil.drawSmallStrokedText(screen, FontUtil.dialogFont, Util.dp8, Gdx.graphics.getHeight() - Util.dp8,
			Util.duoLine, Color.BLACK, Color.WHITE,
			"用一个手指移动\n" + "两个手指旋转");

		// The bottom-left status line shows the offset while moving and the angle while rotating.
		if (editing == 1) {
			FontUtil.drawSmallStrokedText(screen, FontUtil.dialogFont, Util.dp8, Util.dp8 + FontUtil.dialogFont.getCapHeight(),
				Util.duoLine, Color.BLACK, Color.WHITE, "Offset:" + editingMirror.distanceFromCenter);

		} else if (editing == 2) {
			if (isometric) {
				// The isometric label names the quadrant from the signs of the direction
				// components.
				FontUtil.drawSmallStrokedText(screen, FontUtil.dialogFont, Util.dp8, Util.dp8 + FontUtil.dialogFont.getCapHeight(),
					Util.duoLine, Color.BLACK, Color.WHITE,
					"当前角度: 等距" + (Math.signum(editingMirror.direction.x) > 0 ? "+X" : "-X")
							+ (Math.signum(editingMirror.direction.y) > 0 ? "+Y" : "-Y"));
			} else {
				FontUtil.drawSmallStrokedText(screen, FontUtil.dialogFont, Util.dp8, Util.dp8 + FontUtil.dialogFont.getCapHeight(),
					Util.duoLine, Color.BLACK, Color.WHITE, "当前角度:" + currentAngle + "°");
			}
		}

		// Delete is drawn only with a selection, matching its hit test in touchDown.
		if (editingMirror != null) {
			delete.draw(screen);
		}
		ok.draw(screen);
		add.draw(screen);

		screen.end();
	}
}
