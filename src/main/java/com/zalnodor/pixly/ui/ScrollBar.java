/*
 * Scrolls a rectangular area of child widgets along one axis. It draws a thin position bar and
 * offsets both drawing and touch coordinates by the scrolled amount. setSizes fixes how far
 * content can move, and clamp keeps scrolled within 0..scrollableSize after every change.
 * touchDown, touchDragged and touchUp track each pointer in pointers and decide whether it acts on
 * a child or drags the content; touchUp turns the logged drag deltas into momentumScrolling, which
 * update then applies and decays frame by frame. recalcSize must run after area changes so that
 * the clip rectangle used when pushScissors is set matches it.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class ScrollBar extends Widget implements InputProcessor {

	public Rectangle area;
	public float availableSize, necessarySize, occupiedSize, scrollableSize;
	public static enum Orientation {水平, 垂直};

	public boolean pushScissors = false;
	public Rectangle scissor = new Rectangle();

	public Orientation orientation = Orientation.垂直;
	public float scrolled = 0;
	public float deltaMultiplier = 1;
	boolean showingBar = false;
	public boolean alwaysShowBar = true;

	/**
	 * Scroll speed in units per second left by a released drag. update adds it scaled by frame
	 * time and decays it, and any tracked pointer zeroes it.
	 */
	float momentumScrolling = 0;

	Matrix4 shaperCopy = new Matrix4();
	Matrix4 batchCopy = new Matrix4();

	/**
	 * Per-pointer state, looked up by scanning for the pointer ID. The array is unordered, so a
	 * removal may reorder the remaining entries, which does not matter for those lookups.
	 */
	Array<Pixly.PointerStatus> pointers = new Array<>(false, 10);
	Pixly.PointerStatus lastRegisteredTouchDown = null;
	/**
	 * Set by touchUp to whether the released pointer was being tracked.
	 */
	boolean upFound = false;

	public ScrollBar(Rectangle area) {this.area = area;}
	public ScrollBar(Rectangle area, float available, float necessary) {
		this.area = area;
		setSizes(available, necessary);
	}

	@Override
	public void recalcSize() {
		super.recalcSize();

		Pixly g = Pixly.get();
		// Projects area through the UI camera and the current batch transform into the
		// screen-space scissor rectangle, which draw uses only when pushScissors is on.
		ScissorStack.calculateScissors(g.uicam, 0, 0,
									   Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), g.batch.getTransformMatrix(),
									   area, scissor);
	}

	@Override public void draw(SpriteBatch batch, ShapeRenderer shaper) {draw(shaper, batch);}
	@Override public Widget.DrawingType getDrawingType() {return Widget.DrawingType.Standalone;}

	public void draw(ShapeRenderer routine, SpriteBatch batch) {draw(routine, batch, 0, 0);}
	public void draw(ShapeRenderer routine, SpriteBatch batch, float offset_x, float offset_y) {
		if (!visible) return;

		// The translations below change the renderers' own transform matrices in place, so copies
		// are taken first to restore them after the children are drawn.
		shaperCopy.set(routine.getTransformMatrix());
		batchCopy.set(batch.getTransformMatrix());

		//Draw scroll bar
		if (	availableSize < necessarySize &&
			    (showingBar || alwaysShowBar || Math.abs(momentumScrolling) >= 0.1f)) {

			// Thumb start and end as fractions of the content. For example, scrolled 0, available
			// 100 and necessary 400 give 0 and 0.25.
			float pos_start = scrolled / necessarySize;
			float pos_end   = (scrolled + availableSize) / necessarySize;
			pos_start = Math.min(pos_start, 1);
			pos_end = Math.min(pos_end , 1);
			float pos_size = pos_end - pos_start;

			routine.begin(ShapeRenderer.ShapeType.Filled);

			routine.setColor(Util.scrollBarColor);
			if (orientation == Orientation.垂直) {
				// The vertical thumb is anchored at the top of area and gets a negative height, so
				// it extends downward. With the fractions above, it covers the top quarter of
				// area.height.
				float y_pos = (1.0f - pos_start) * area.height;
				routine.rect(area.x + area.width + offset_x, area.y + y_pos + offset_y,
						     Util.dp4, area.height * (1.0f - pos_end - (1.0f - pos_start)));
			} else if (orientation == Orientation.水平) {
				float x_pos = pos_start * area.width;
				routine.rect(area.x + x_pos + offset_x, area.y + offset_y,
						     area.width * pos_size, Util.dp4);
			}
			routine.end();
		}

		if (children.size > 0) {
			if (orientation == Orientation.垂直) {
				// Vertical content moves up by scrolled and horizontal content moves left,
				// matching the sign of the drag deltas that increase scrolled.
				routine.setTransformMatrix(routine.getTransformMatrix().translate(0, scrolled, 0));
				batch.setTransformMatrix(batch.getTransformMatrix().translate(0, scrolled, 0));
			} else {
				routine.setTransformMatrix(routine.getTransformMatrix().translate(-scrolled, 0, 0));
				batch.setTransformMatrix(batch.getTransformMatrix().translate(-scrolled, 0, 0));
			}

			if (pushScissors) {
				// Children are skipped entirely when pushScissors returns false, which happens
				// when the clip area is empty.
				if (ScissorStack.pushScissors(scissor)) {
					drawChildren(batch, routine, Widget.DrawingType.Standalone);
					ScissorStack.popScissors();
				}
			}
			else
				drawChildren(batch, routine, Widget.DrawingType.Standalone);

			//Reset transform
			routine.setTransformMatrix(shaperCopy);
			batch.setTransformMatrix(batchCopy);
		}

	}

	public void update() {
		// Momentum runs only while no pointer is tracked. At 1000 units/s and a 0.016 s frame,
		// scrolled gains 16 and the speed drops to 1000 × 0.9 × 0.992, about 893. Once it is at or
		// below 0.01 it snaps to zero.
		if (pointers.size == 0 && Math.abs(momentumScrolling) > 0.01f) {
			scrolled += momentumScrolling * Gdx.graphics.getDeltaTime();
			clamp();
			momentumScrolling *= 0.9f;
			momentumScrolling *= 1 - Gdx.graphics.getDeltaTime() / 2;
			// Asks for another frame while momentum remains, so the motion continues even when
			// rendering is not continuous.
			Gdx.graphics.requestRendering();
		}
		else momentumScrolling = 0;
	}

	public void setSizes(float available, float necessary) {
		this.availableSize = available;
		this.necessarySize = necessary;
		// Available 100 and necessary 400 give occupiedSize 100 and scrollableSize 300. When the
		// content fits, scrollableSize is 0 and clamp resets scrolled to 0.
		occupiedSize = Math.min(availableSize, necessarySize);
		scrollableSize = Math.max(0, necessarySize - availableSize);
		clamp();
	}

	public void clamp() {
		scrolled = Math.max(0, Math.min(scrollableSize, scrolled));
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if (!visible) return false;

		Pixly.PointerStatus pointer_status = null;
		lastRegisteredTouchDown = null;
		for (int i = 0; i < pointers.size; i++) {
			if (pointers.get(i).ID == pointer) {
				pointer_status = pointers.get(i);
				break;
			}
		}

		// A pointer left in 取消 status is refused until it is removed.
		if (pointer_status != null && pointer_status.status == Pixly.PointerStatus.ActionStatus.取消)
			return false;

		// Input Y grows downward while area uses Y-up coordinates, so the touch is flipped before
		// the hit test.
		float flippedY = Gdx.graphics.getHeight() - screenY;

		if (area.contains(screenX, flippedY)) {

			//Reset scrolling in case of touchdown
			momentumScrolling = 0;

			//Create, if not present
			if (pointer_status == null) {
				pointer_status = new Pixly.PointerStatus(pointer);
				pointers.add(pointer_status);
			}

			//Complete pointer status info
			pointer_status.button = button;
			pointer_status.lastScreenPos.set(screenX, flippedY);
			pointer_status.startTime = TimeUtils.millis();
			pointer_status.status = Pixly.PointerStatus.ActionStatus.Idle;

			//Try events on children
			for (int i = children.size - 1; i >= 0; i--) {
				Widget child = children.get(i);

				// Children are tried from the last one backwards. Each gets coordinates shifted by
				// scrolled times deltaMultiplier, so it hit-tests against its unscrolled layout.
				// The first child to accept owns the pointer until release.
				int child_x = screenX, child_y = screenY;
				if (orientation == Orientation.水平)
					child_x += scrolled * deltaMultiplier;
				else if (orientation == Orientation.垂直)
					child_y += scrolled * deltaMultiplier;

				if (child.touchDown(child_x, child_y, pointer, button)) {
					pointer_status.status = Pixly.PointerStatus.ActionStatus.ActingOnChildren;
					pointer_status.userData = child;
					break;
				}
			}

			lastRegisteredTouchDown = pointer_status;
			// Touches inside area are consumed even when no child took them. The pointer stays
			// Idle, so a later drag can start scrolling.
			return true;
		}

		//Pointer is outside the area
		if (pointer_status != null) {
			//Remove in case of miss
			pointers.removeValue(pointer_status, true);
		}
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (!visible) return false;

		Pixly.PointerStatus pointer_status = null;
		upFound = false;
		for (int i = 0; i < pointers.size; i++) {
			if (pointers.get(i).ID == pointer) {
				upFound = true;
				pointer_status = pointers.get(i);
				pointers.removeIndex(i);
				break;
			}
		}

		if (pointer_status == null) {
			float flippedY = Gdx.graphics.getHeight() - screenY;
			// A release from an untracked pointer is still consumed when it lands inside area.
			return area.contains(screenX, flippedY);
		}

		if (pointer_status.status == Pixly.PointerStatus.ActionStatus.ActingOnChildren) {
			//If waiting children
			Widget child = (Widget) pointer_status.userData;
			// The release goes to the child that accepted the touchDown, with the same scroll
			// shift used then.
			float child_x = 0, child_y = 0;
			if (orientation == Orientation.垂直) {
				child_y = scrolled * deltaMultiplier;
			}
			else if (orientation == Orientation.水平) {
				child_x = scrolled * deltaMultiplier;
			}
			return child.touchUp((int) (screenX + child_x), (int) (screenY + child_y), pointer, button);
		}
		else if (pointer_status.status == Pixly.PointerStatus.ActionStatus.Translating) {
			//If translating
			showingBar = false;
			pointer_status.normalizeMomentum();
			if (pointer_status.momentumStatus.size > 0) {
				Pixly.PointerStatus.MomentumStatus m = pointer_status.momentumStatus.get(0);
				float deltaSum = m.delta;
				long timeMin = m.time, timeMax = m.time;
				for (int i = 1; i < pointer_status.momentumStatus.size; i++) {
					m = pointer_status.momentumStatus.get(i);
					deltaSum +=  m.delta;
					if (m.time < timeMin) timeMin = m.time;
					if (m.time > timeMax) timeMax = m.time;
				}
				// Velocity is the sum of the deltas divided by the time they span in seconds, with
				// at least one frame's duration as the span. For example, deltas of 10, 12 and 8
				// across 50 ms give 600 units per second.
				float timeDelta = (timeMax - timeMin) / 1000.0f;
				if (timeDelta < Gdx.graphics.getDeltaTime()) timeDelta = Gdx.graphics.getDeltaTime();
				momentumScrolling = deltaSum / timeDelta;
			}

			return true;
		}

		// An Idle pointer, such as a tap that never passed the threshold, is released without
		// being consumed.
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if (!visible) return false;

		Pixly.PointerStatus pointer_status = null;
		for (int i = 0; i < pointers.size; i++) {
			if (pointers.get(i).ID == pointer) {
				pointer_status = pointers.get(i);
				break;
			}
		}

		float flippedY = Gdx.graphics.getHeight() - screenY;

		if (pointer_status == null || pointer_status.status == Pixly.PointerStatus.ActionStatus.取消) {
			return false;
		}
		else {
			// In the Idle and child-owned states, lastScreenPos still holds the touchDown point.
			// Delta is therefore the total distance since the press, not the distance since the
			// last event.
			float delta = 0;
			if (orientation == Orientation.水平)
				delta = screenX - pointer_status.lastScreenPos.x;
			else
				delta = flippedY - pointer_status.lastScreenPos.y;

			if (pointer_status.status == Pixly.PointerStatus.ActionStatus.Idle) {
				//If idling, time to move scroll bar!
				if (Math.abs(delta) >= Util.scrollThreshold) {
					showingBar = true;
					pointer_status.status = Pixly.PointerStatus.ActionStatus.Translating;
					// Measurement restarts here, so the distance travelled to reach the threshold
					// is not applied as scroll.
					pointer_status.lastScreenPos.set(screenX, flippedY);
					pointer_status.momentumStatus = new Array<Pixly.PointerStatus.MomentumStatus>();
				}
				else return false;
			}
			else if (pointer_status.status == Pixly.PointerStatus.ActionStatus.ActingOnChildren) {
				//If waiting children
				Widget child = (Widget) pointer_status.userData;
				float child_x = 0, child_y = 0;
				if (orientation == Orientation.水平)
					child_x = scrolled * deltaMultiplier;
				else if (orientation == Orientation.垂直)
					child_y = scrolled * deltaMultiplier;
				//Take over the drag when the child doesn't handle it
				if (!child.touchDragged((int) (screenX + child_x), (int) (screenY + child_y), pointer)) {
					// A child that declines the drag loses the pointer only after 1.5 times the
					// threshold. It is then sent a touchUp at (-1000, -1000), outside the screen,
					// which ends its press.
					if (Math.abs(delta) >= Util.scrollThreshold * 1.5f) {
						showingBar = true;
						child.touchUp(-1000, -1000, pointer, pointer_status.button);
						pointer_status.status = Pixly.PointerStatus.ActionStatus.Translating;
						pointer_status.lastScreenPos.set(screenX, flippedY);
						pointer_status.momentumStatus = new Array<Pixly.PointerStatus.MomentumStatus>();
					}
				}
			}
			else if (pointer_status.status == Pixly.PointerStatus.ActionStatus.Translating) {
				showingBar = true;
				delta *= deltaMultiplier;
				scrolled += delta;
				clamp();
				pointer_status.lastScreenPos.set(screenX, flippedY);
				// Each applied delta is logged with its timestamp for the velocity estimate in
				// touchUp.
				pointer_status.momentumStatus.add(new Pixly.PointerStatus.MomentumStatus(delta, System.currentTimeMillis()));
				pointer_status.normalizeMomentum();
			}
		}

		return true;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		if (!visible) return false;

		// While pointers are tracked, the wheel event goes to multiplexScrolled. Otherwise it
		// scrolls only when the mouse is over area.
		if (pointers.size > 0) {
			return multiplexScrolled(amountX, amount);
		} else {
			if (area.contains(Gdx.input.getX(), Gdx.graphics.getHeight() - Gdx.input.getY())) {
				amount *= Util.mouseScrollSpeed;
				scrolled += amount * deltaMultiplier;
				clamp();
				return true;
			}
		}
		return false;
	}

}
