/*
 * Plain holder of app options as public mutable fields with their defaults, such as a 2 by 2 pixel
 * aspect ratio and a landscape rotation lock; it has no behaviour or checks.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;

public class Settings {
	public boolean miniMovesOnDraw = false;
	public boolean disableZoomLimits = false;
	public Color backgroundColor = new Color();
	public Vector2 pixelAR = new Vector2(2, 2);
	public boolean drawFrame = true;
	public float frameBorderWidth = 1;
	public float transparentGridScale = 1f;
	public int historyCapacity = -1;
	public boolean enableContinousRendering=false;
	public LockRotation lockRotation = LockRotation.AUTO_ROTATE_LANDSCAPE;
	public boolean immersiveMode = true;
}
