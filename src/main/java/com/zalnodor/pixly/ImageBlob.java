package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ShortArray;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Representation a single image on the canvas.
 * 
 */
public class ImageBlob
{
	/**
	 * Shared scratch color, reused for every pixel in getPixelsPremultiplied.
	 */
	static Color tmp = new Color();
	
	/** Mask pixmap, which describes on which pixels the image is present. */
	private Pixmap			mask;
	
	/** Helper pixmap, which allows keeping track of processed pixels in trace method. */
	private Pixmap			helper;
	
	/** Frame buffer, which describes which pixels are present on the screen. */
	public FrameBuffer		buffer;
	
	/**
	 * Both start at 0, so a first updateSize(0, 0) returns early and leaves mask, helper and
	 * buffer null.
	 */
	int lastSetWidth;
	int lastSetHeight;
	
	/** Bounds of the image in the virtual world, in nonvertical coordinates system. */
	private Rectangle		boundaries			= new Rectangle();
	
	/** Bounds of the image in the virtual world, in vertical coordinates system, used for visualisation purposes. */
	private Rectangle		visualBoundaries	= new Rectangle();

	/** Polygon outlining the image/mask. */
	private Array<Vector2> verts	= new Array<Vector2>( true, 16 );
	
	/** Polygon indices. */
	private ShortArray indices	= new ShortArray( true, 16 );
	
	/**
	 * If true, the mask needs an update. This can be caused by drawing to the mask pixmap. Threfore every public method
	 * should check by calling updateIfDirty, if it needs to update.
	 */
	private boolean			dirty				= false;

	/**
	 * Counts 4 bytes per RGBA8888 pixel, 8 per vertex and 2 per index. A 100x50 mask alone adds
	 * 100*50*4 = 20000.
	 */
	public int getEstimatedSizeInBytes ()
	{
		int sz = 0;
		if( buffer != null )
			sz += buffer.getWidth()*buffer.getHeight()*4;
		sz += 32; // rectangles

		if( mask != null )
			sz += mask.getWidth()*mask.getHeight()*4;
		
		if( helper != null )
			sz += helper.getWidth()*helper.getHeight()*4;
		
		sz += verts.size * (4+4);
		sz += indices.size * 2;
		return sz;
	}
	
	/** Returns the mask. The returned pixmap should be treated as read only, any modifications to the pixmap would
	 * leave the texture and the pixmap in permanently inconsistent state. */
	public Pixmap getMask ()
	{
		updateIfDirty();
		return mask;
	}
	
	/** Sets the mask dirty. The mask is not dirty by default. If something at the outside draws directly to the mask
	 * pixmap, it SHOULD call this method, because the pixmap may have changed. */
	public void setDirty ()
	{
		this.dirty = true;
	}
	
	/**
	 * Returns the boundaries of the image, in nonvertical coordinates system, as understood by gl. Remember, that the coordinates
	 * in LibGDX's Pixmap class are in vertical coordinates system, so they start in upper-left corner. */
	public Rectangle getBoundaries ()
	{
		updateIfDirty();
		return boundaries;
	}
	
	/** Returns the visual boundaries of the image, in vertical coordinates system, as opposed to gl's nonvertical coordinates.
	 * This means, that 0,0 is in upper-left of the texture, which corresponds to LibGDX's Pixmap. */
	public Rectangle getVisualBoundaries ()
	{
		updateIfDirty();
		return visualBoundaries;
	}

	public Array<Vector2> getPolygonVertices ()
	{
		updateIfDirty();
		return verts;
	}

	public ShortArray getPolygonIndices ()
	{
		updateIfDirty();
		return indices;
	}
	
	/** Call this method before you read any of the pixels from the mask pixmap, to make sure that the mask is up to date
	 * with any changes applied to the image.*/
	public void updateIfDirty ()
	{
		if (dirty) update();
	}
	
	/** Updates the mask pixmap, so it is in sync with the current image, and all calculated metrics such as boundaries and such. */
	public void update ()
	{
		verts.clear();
		indices.clear();
		boundaries.set(0, 0, 0, 0);
		visualBoundaries.set(0, 0, 0, 0);
		
		// No mask, no data.
		if (mask == null || mask.getWidth() <= 0 || mask.getHeight() <= 0)
		{
			dirty = false;
			return;
		}
		
		// Load buffer into the mask pixmap.
		buffer.begin();
			// Rows are read with no padding, so they line up with the mask pixmap's rows.
			Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
			ByteBuffer pixels = mask.getPixels();
			// Reads only the mask-sized lower-left region of the buffer, so mask row 0 is the
			// bottom gl row.
			Gdx.gl.glReadPixels(0, 0, mask.getWidth(), mask.getHeight(), mask.getGLFormat(), mask.getGLType(), pixels);
		buffer.end();
		
		// Reset the helper pixmap, to help keeping track of processed pixels in the image.
		helper.setColor(0);
		helper.fill();
		
		// First find the boundaries.
		int bx1 = Integer.MAX_VALUE;
		int by1 = Integer.MAX_VALUE;
		int bx2 = Integer.MIN_VALUE;
		int by2 = Integer.MIN_VALUE;
		
		boolean found = false;
		for (int y = 0; y < mask.getHeight(); y++)
		{
			for (int x = 0; x < mask.getWidth(); x++)
			{
				// Tests only the lowest byte, the alpha of an RGBA8888 pixel.
				if ((mask.getPixel(x, y) & 0xFF) != 0)
				{
					bx1 = Math.min(bx1, x);
					bx2 = Math.max(bx2, x);
					by1 = Math.min(by1, y);
					by2 = Math.max(by2, y);
					found = true;
				}
			}
		}
		if (found == false)
		{
			// Nothing to trace, we're done.
			dirty = false;
			return;
		}
		// Makes the upper bounds exclusive: set pixels at x 3..5 give bx1 3, bx2 6, width 3.
		bx2++;
		by2++;
		
		boundaries.set(bx1, by1, bx2-bx1, by2-by1);
		// Flips y: mask height 10, y 2 and height 3 give visual y 10-2-3 = 5.
		visualBoundaries.set(boundaries.x, mask.getHeight()-boundaries.y-boundaries.height, boundaries.width, boundaries.height);
		// Now trace the area and generate the polygon.
		final int PASSES = 2;
		
		// The tracer walks pixel corners. Corner (nx, ny) sits between pixels (tx, y), (nx, y),
		// (tx, ny) and (nx, ny), so the helper is one larger in each dimension.
		int sx = 0;
		int sy = 0;
		int lastDir = -1;
		for (int y = by1; y < by2; y++)
		{
			int tx = bx1-1;
			while (tx < bx2)
			{
				int nx = tx+1;
				int ny = y+1;
				// Number of times this helper pixel has been visited.
				int p = helper.getPixel(nx, ny);
				// A corner visited PASSES times ends the current edge there.
				if (p >= PASSES)
				{
					if (lastDir != -1)
					{
						indices.add(verts.size);
						// Vertex y is flipped by the mask height.
						verts.add(new Vector2(sx, mask.getHeight()-sy));
						indices.add(verts.size);
						verts.add(new Vector2(nx, mask.getHeight()-ny));
					}
					tx = nx;
				}
				else
				{
					// The helper stores the visit count directly as the pixel value.
					helper.drawPixel(nx, ny, p + 1);
					
					// Neighbor flags: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right.
					int n;
					if (tx >= 0 && y >= 0 && mask.getPixel(tx, y) != 0)
					{
						bx1 = Math.min(bx1, tx);
						bx2 = Math.max(bx2, tx);
						by1 = Math.min(by1, y);
						by2 = Math.max(by2, y);
						n = 1;
					}
					else n = 0;
					if (nx < mask.getWidth() && y >= 0 && mask.getPixel(nx, y) != 0)
					{
						bx1 = Math.min(bx1, nx);
						bx2 = Math.max(bx2, nx);
						by1 = Math.min(by1, y);
						by2 = Math.max(by2, y);
						n |= 2;
					}
					if (tx >= 0 && ny < mask.getHeight() && mask.getPixel(tx, ny) != 0)
					{
						bx1 = Math.min(bx1, tx);
						bx2 = Math.max(bx2, tx);
						by1 = Math.min(by1, ny);
						by2 = Math.max(by2, ny);
						n |= 4;
					}
					if (nx < mask.getWidth() && ny < mask.getHeight() && mask.getPixel(nx, ny) != 0)
					{
						bx1 = Math.min(bx1, nx);
						bx2 = Math.max(bx2, nx);
						by1 = Math.min(by1, ny);
						by2 = Math.max(by2, ny);
						n |= 8;
					}
					
					// A corner is traced on its first visit. Diagonal pairs (6 and 9) may be
					// traced again, because two boundaries pass through them; that is why PASSES
					// is 2.
					if (p == 0 || n == 6 || n == 9)
					{
						if (n > 0)
						{
							// Fully surrounded, step back.
							if (n >= 15)
							{
								tx--;
								continue;
							}
							int dir;
							switch (n)
							{
							case 1: case 5: case 13: dir = 1; break;
							case 2: case 3: case 7: dir = 0; break;
							case 4: case 12: case 14: dir = 2; break;
							// At a saddle, the previous direction decides which of the two
							// boundaries is followed.
							case 6: dir = (lastDir==1?2:0); break;
							case 8: case 10: case 11: dir = 3; break;
							case 9: dir = (lastDir==0?3:1); break;
							default: continue;
							}
							
							// Direction changed, close the previous edge and start a new one.
							if (lastDir != dir)
							{
								if (lastDir != -1)
								{
									indices.add(verts.size);
									verts.add(new Vector2(sx, mask.getHeight()-sy));
									indices.add(verts.size);
									verts.add(new Vector2(nx, mask.getHeight()-ny));
								}
								lastDir = dir;
								sx = nx;
								sy = ny;
							}
							
							// Move the tracer.
							switch (dir)
							{
							case 1: y--; continue;
							case 2: tx--; continue;
							case 3: y = ny; continue;
							}
						}
						tx = nx;
						continue;
					}
					
					if (lastDir != -1)
					{
						indices.add(verts.size);
						verts.add(new Vector2(sx, mask.getHeight()-sy));
						indices.add(verts.size);
						verts.add(new Vector2(nx, mask.getHeight()-ny));
					}
					tx = nx;
				}
				// Any scan step that gets here starts a fresh edge next time.
				lastDir = -1;
			}
		}
		
		dirty = false;
	}
	
	/**
	 * Updates the dimensions of the image. This is necessary, if the image contents are about to be changed, and its dimension differ from
	 * the mask's dimensions.
	 */
	public void updateSize (int width, int height)
	{
		// Unchanged size keeps the current contents; any other size discards the mask, helper and
		// buffer.
		if (lastSetWidth == width && lastSetHeight == height) return;
		
		if (mask != null) mask.dispose();
		if (helper != null) helper.dispose();
		if (buffer != null) buffer.dispose();
		
		mask = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		helper = new Pixmap(width+1, height+1, Pixmap.Format.RGBA8888);
		// The buffer may be larger than the mask; only its mask-sized corner is read back.
		buffer = new FrameBuffer(Pixmap.Format.RGBA8888, Util.nextPOT(width), Util.nextPOT(height), false);
		// Nearest filtering keeps mask texels from blending with their neighbours when sampled.
		buffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		buffer.begin();
			Gdx.gl20.glClearColor(0, 0, 0, 0);
			Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		buffer.end();
		
		mask.setColor(0);
		mask.fill();
		verts.clear();
		indices.clear();
		boundaries.set(0, 0, 0, 0);
		visualBoundaries.set(0, 0, 0, 0);
		dirty = false;
		lastSetWidth = width;
		lastSetHeight = height;
	}
	
	/** Releases the mask, helper and frame buffer. A later updateSize with a non-zero size recreates them. */
	public void dispose ()
	{
		if (mask != null) mask.dispose();
		if (helper != null) helper.dispose();
		if (buffer != null) buffer.dispose();
		mask = null;
		helper = null;
		buffer = null;
		lastSetWidth = 0;
		lastSetHeight = 0;
		verts.clear();
		indices.clear();
		boundaries.set(0, 0, 0, 0);
		visualBoundaries.set(0, 0, 0, 0);
		dirty = false;
	}
	
	/** Clears the image, sets the empty mask. */
	public void clear ()
	{
		if (isEmpty()) return;
		
		buffer.begin();
			Gdx.gl20.glClearColor(0, 0, 0, 0);
			Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		buffer.end();
		
		mask.setColor(0);
		mask.fill();
		verts.clear();
		indices.clear();
		boundaries.set(0, 0, 0, 0);
		visualBoundaries.set(0, 0, 0, 0);
		dirty = false;
	}
	
	/** Returns true, if the image is empty. This can be caused by an un-initialized state, or after the mask has been
	 * cleared or the whole image has been selected and cut. */
	public boolean isEmpty ()
	{
		updateIfDirty();
		// Also true after update found no set pixel, since boundaries stay zero.
		return boundaries.width <= 0 || boundaries.height <= 0 || mask == null || buffer == null;
	}
	
	/** Merges the given image blob into this one, blending mode takes pixels from <code>blob</code>, and adds it
	 * on top of this blob. */
	public void merge (ImageBlob blob)
	{
		if (blob.isEmpty()) return;
		
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		// Additive blending, so the blob's pixels add onto this buffer's.
		Gdx.gl20.glBlendFuncSeparate(GL20.GL_ONE, GL20.GL_ONE, GL20.GL_ONE, GL20.GL_ONE);
		Gdx.gl20.glBlendEquationSeparate(GL20.GL_FUNC_ADD, GL20.GL_FUNC_ADD);
		
		Pixly.plotFullscreen(Color.WHITE, null, buffer, blob.buffer.getColorBufferTexture());
		
		// Restores alpha blending before disabling; the later disable does not reset the function.
		Gdx.gl20.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE);
		Gdx.gl20.glBlendEquationSeparate(GL20.GL_FUNC_ADD, GL20.GL_FUNC_ADD);
		
		Gdx.gl20.glDisable(GL20.GL_BLEND);
		
		// The buffer changed, so the mask and polygon must be rebuilt on the next read.
		dirty = true;
	}
	
	/** Returns a pixmap with pixels selected. Pixels outside the selection are transparent. If this
	 * image is empty, returns null. */
	public Pixmap getPixels (Pixmap source)
	{
		updateIfDirty();
		
		if (isEmpty() || source == null) return null;
		
		// The source is read in mask coordinates; the result covers only the boundaries.
		Pixmap pixmap = new Pixmap( (int)boundaries.width, (int)boundaries.height, source.getFormat() );
		
		pixmap.drawPixmap(source, 0, 0, (int)boundaries.x, (int)boundaries.y, pixmap.getWidth(), pixmap.getHeight());

		// Make sure only the selected pixels are copied.
		for (int y = (int)boundaries.y; y < boundaries.y+boundaries.height; y++)
		{
			for (int x = (int)boundaries.x; x < boundaries.x+boundaries.width; x++)
			{
				// If this is not selected, nullify alpha.
				if (!isPixelSet(x, y)) pixmap.drawPixel(x-(int)boundaries.x, y-(int)boundaries.y, pixmap.getPixel(x-(int)boundaries.x, y-(int)boundaries.y) & 0xFFFFFF00);
			}
		}
		
		return pixmap;
	}
	
	/** Returns a pixmap with pixels selected, with premultiplied alpha. Pixels outside the selection are transparent. If this
	 * image is empty, returns null. */
	public Pixmap getPixelsPremultiplied (Pixmap source)
	{
		updateIfDirty();
		
		if (isEmpty() || source == null) return null;
		
		Pixmap pixmap = new Pixmap( (int)boundaries.width, (int)boundaries.height, source.getFormat() );
		
		pixmap.drawPixmap(source, 0, 0, (int)boundaries.x, (int)boundaries.y, pixmap.getWidth(), pixmap.getHeight());

		// Make sure only the selected pixels are copied.
		for (int y = (int)boundaries.y; y < boundaries.y+boundaries.height; y++)
		{
			for (int x = (int)boundaries.x; x < boundaries.x+boundaries.width; x++)
			{
				// If this is selected, premultiply the alpha.
				if (isPixelSet(x, y))
				{
					tmp.set(pixmap.getPixel(x-(int)boundaries.x, y-(int)boundaries.y)).premultiplyAlpha();
					pixmap.drawPixel(x-(int)boundaries.x, y-(int)boundaries.y, Color.rgba8888(tmp));
				}
				// Otherwise clear the pixel.
				else pixmap.drawPixel(x-(int)boundaries.x, y-(int)boundaries.y, 0);
			}
		}
		
		return pixmap;
	}
	/** Returns true, if the mask contains data in the given location. */
	public boolean isPixelSet (int x, int y)
	{
		updateIfDirty();
		return mask.getPixel(x, y) != 0;
	}
	
	/**
	 * Returns true, if the mask contains data in the given location. Unlike isPixelSet, this does not update the mask
	 * if it is dirty.
	 */
	public boolean isPixelSetFast (int x, int y)
	{
		// May read a stale mask if the buffer changed since the last update.
		return mask.getPixel(x, y) != 0;
	}
	
	/** Inverts the mask. */
	public void invert ()
	{
		// Load the buffer into the mask pixmap.
		buffer.begin();
			Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
			ByteBuffer pixels = mask.getPixels();
			Gdx.gl.glReadPixels(0, 0, mask.getWidth(), mask.getHeight(), mask.getGLFormat(), mask.getGLType(), pixels);
		buffer.end();

		// Same buffer as pixels; the int view writes straight into the mask's pixels.
		ByteBuffer cpy = pixels;
		IntBuffer pixelBuffer = cpy.asIntBuffer();
		
		while (pixelBuffer.hasRemaining())
		{
			int pos = pixelBuffer.position();
			int pix = pixelBuffer.get(pos);
			// The absolute get leaves the position alone, and the relative put advances it, so
			// each pixel is visited once.
			pixelBuffer.put((pix & 0xFF) == 0 ? 255 : 0);
		}
		
		// Uploads the inverted mask into the buffer texture; the mask is then marked dirty, so it
		// is read back and retraced.
		buffer.getColorBufferTexture().draw(mask, 0, 0);
		
		setDirty();
	}
}
