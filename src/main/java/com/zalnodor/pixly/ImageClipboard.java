package com.zalnodor.pixly;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;

/**
 * Holds a copied image and the offset where it was taken.
 */
public class ImageClipboard
{
	/** Clipboard image, or null. */
	public Pixmap image = null;
	
	/** Offset of the image. */
	public Vector2 offset = new Vector2();
	
	public ImageClipboard (Pixmap image, float offsetX, float offsetY)
	{
		this.image = image;
		this.offset.set(offsetX, offsetY);
	}
}
