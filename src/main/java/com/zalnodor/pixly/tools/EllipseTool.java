/*
 * Draws an ellipse in three stages tracked by `status`. A press starts a square bounding box at
 * the pointer (status 1). Dragging previews a circle inside that box. The first release fixes the
 * center and semi-axes and moves to status 2. In status 2, later presses and drags measure the
 * pointer against the projected center to rotate the shape and squash its second axis, and the
 * next release commits it as an undo snapshot. Each preview first reloads the image from the back
 * buffer, then paints into the shared tool buffer and composites it at the app opacity, so only
 * the latest outline is shown.
 */
package com.zalnodor.pixly.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.IntArray;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.PlottingUtil;

/**
 * A tool which draws ellipses
 */
public class EllipseTool extends Tool
{
	Color usingColor;
	
	Pixly pixly;
	
	/**
	 * 0 is idle, 1 means the bounding box is being dragged, and 2 means the ellipse is placed and
	 * waits for reshaping or commit.
	 */
	int status = 0;
	
	/**
	 * During status 1 this is the fixed box corner in image pixels. A status 2 press replaces it
	 * with the center's screen position from the camera projection.
	 */
	Vector2 last = new Vector2();
	Vector2 center = new Vector2();
	/**
	 * Half the box size per axis, rounded up. It is negative when the box was dragged left or
	 * down, which mirrors the parametric walk but traces the same outline.
	 */
	Vector2 semiAxes = new Vector2();
	Vector3 proj = new Vector3();
	/**
	 * Rotation in radians, applied to the whole shape.
	 */
	float theta = 0.0f;
	/**
	 * Scales only the second semi-axis and stays within 0 to 1. A value of 1 keeps the box shape
	 * and 0 flattens the ellipse to a line.
	 */
	float bMult = 1.0f;
	
	/**
	 * Reset before each preview or release and summed from the brush calls, so changesMade
	 * reflects only the latest drawing.
	 */
	int pixelsChanged;
	
	/**
	 * Reused tint for plotToolToTex: white, with the app opacity as alpha.
	 */
	Color multiplier = new Color();
	
	/**
	 * Construct the tool
	 * 
	 * @param pixly - the main app which this tool edits
	 */
	public EllipseTool(Pixly pixly)
	{
		pixelsChanged = 0;
		this.pixly = pixly;
		this.icon = this.pixly.atlases.get("Toolbar").get("ellipse");
	}
	
	@Override
	public void press(float x, float y, int button)
	{
		
		
		// Outside status 2 a press starts a new box. In status 2 it begins reshaping the placed
		// ellipse.
		if (status != 2)
		{
			// Button 1 picks the primary colour and button 2 the secondary. Any other button keeps
			// whatever usingColor held before.
			switch (button)
			{
				case 1:
				{
					this.usingColor = this.pixly.primaryColor;
					break;
				}
				case 2:
				{
					this.usingColor = this.pixly.secondaryColor;
					break;
				}
			}
			
			pixelsChanged = 0;
			
			pixly.toolBuffer.begin();
						
			// Clears the tool buffer to zero alpha, tinted with the drawing colour, so each
			// preview starts from an empty layer.
			Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0.0f);
			Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
			
			Pixly.prepareBrush();
			
			pixelsChanged += pixly.drawBrush((int)x, (int)y, usingColor);		
			pixly.toolBuffer.end();		
			
			pixly.plotToolToTex(multiplier.set(1.0f, 1.0f, 1.0f, this.pixly.getOpacity()));
			
			// The pressed point becomes the fixed corner of the bounding box.
			last.set(x, y);
			status = 1;
		}
		else
		{
			// Reshaping starts unsquashed but keeps the current theta. The center is moved to
			// screen space so drag distances can be compared with the screen size.
			bMult = 1.0f;
			proj.set(center.x, center.y, 0.0f);
			pixly.camera.project(proj);
			last.set(proj.x, proj.y);
			drawCurve();
		}
	}
	
	private Vector2 ellipsePoint = new Vector2();
	private Vector2 ellipseDerivative = new Vector2();
	/**
	 * Find a point and the direction of a tangent to an ellipse
	 * @param r the parametric angle on the ellipse
	 */
	private void calculateEllipseAt (float r)
	{
		ellipsePoint.set(center);

		float  cosT = (float)Math.cos(theta);
		float  sinT = (float)Math.sin(theta);
		float  cosR = (float)Math.cos(r);
		float  sinR = (float)Math.sin(r);
		
		// The point (a cos r, b·bMult sin r) rotated by theta around center. For example, theta 0
		// and r = π/2 give center plus (0, b·bMult).
		ellipsePoint.x += semiAxes.x * cosT * cosR - semiAxes.y * bMult * sinT * sinR;
		ellipsePoint.y += semiAxes.x * sinT * cosR + semiAxes.y * bMult * cosT * sinR;
		
		// Derivative of the point with respect to r, not normalised. Its length scales with the
		// axes, which sets the size of the control arms in drawCurve.
		ellipseDerivative.x = -semiAxes.x * cosT * sinR - semiAxes.y * bMult * sinT * cosR;
		ellipseDerivative.y = -semiAxes.x * sinT * sinR + semiAxes.y * bMult * cosT * cosR;
	}
	
	/*	Draws the ellipse represented by center, bMult, semiAxes and theta	*/
	private void drawCurve()
	{
		// Restores the image from the back buffer so the previous outline disappears before the
		// new one is composited.
		pixly.read(pixly.getBackBuffer());
		pixly.toolBuffer.begin();

		Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0.0f);
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		Pixly.prepareBrush();

		pixly.continuousBrushStart();

		// Eight cubic segments, each spanning π/4 (0.7853982), cover the full turn. Segment k runs
		// from (k-1)·π/4 to k·π/4.
		for (float k = 1.0f; k <= 8.0f; k++)
		{
			calculateEllipseAt ((k - 1.0f) * 0.7853982f);
			// Control-arm factor for a π/4 span, the same for every segment, about 0.265. For a
			// circle of radius 10, each control point sits about 2.65 pixels along the tangent.
			float	distance = (float)(Math.sin (0.7853982f) * ((Math.sqrt (Math.pow (Math.tan (0.7853982f * 0.5), 2.0) * 3.0 + 4.0) - 1.0) / 3.0));
			float	startX = ellipsePoint.x;
			float	startY = ellipsePoint.y;
			float	controlX1 = ellipsePoint.x + ellipseDerivative.x * distance;
			float	controlY1 = ellipsePoint.y + ellipseDerivative.y * distance;
			
			
			calculateEllipseAt (k * 0.7853982f);
			
			float	endX = ellipsePoint.x;
			float	endY = ellipsePoint.y;
			// The second control point sits behind the end point, against the tangent direction
			// there.
			float	controlX2 = ellipsePoint.x - ellipseDerivative.x * distance;
			float	controlY2 = ellipsePoint.y - ellipseDerivative.y * distance;

			// All eight coordinates are rounded to whole pixels before plotting. The returned
			// array holds x,y pairs, hence the loop step of 2.
			IntArray bezierPoints = PlottingUtil.plotCubicBezier (Math.round (startX), Math.round (startY), Math.round (controlX1), Math.round (controlY1), Math.round (controlX2), Math.round (controlY2), Math.round (endX), Math.round (endY));
			
			for (int i=0; i<bezierPoints.size; i+=2)
			{
				int x = bezierPoints.get(i);
				int y = bezierPoints.get(i+1);
				
				pixelsChanged += pixly.continuousBrushDraw(x, y, usingColor);
			}
		}
		
		pixly.continuousBrushEnd();
		
		pixly.toolBuffer.end();
		
		pixly.plotToolToTex(multiplier.set(1.0f, 1.0f, 1.0f, this.pixly.getOpacity()));	
	}
	
	
	@Override
	public void drag(float x, float y)
	{
		// Counts only the preview drawn by this call.
		pixelsChanged = 0;
		
		// A drag with no press in this cycle seeds the corner and a dot itself, then falls through
		// to the status 1 branch in the same call.
		if (status == 0)
		{
			last.set(x, y);
			
			pixly.read(pixly.getBackBuffer());
			pixly.toolBuffer.begin();
			
			Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0.0f);
			Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
			Pixly.prepareBrush();
			
			pixelsChanged += pixly.drawBrush((int)x, (int)y, usingColor);
			
			pixly.toolBuffer.end();			
			pixly.plotToolToTex(multiplier.set(1.0f, 1.0f, 1.0f, this.pixly.getOpacity()));			
			
			status = 1;
		}
		
		if (status == 1)
		{
			pixly.read(pixly.getBackBuffer());
		
			pixly.toolBuffer.begin();
			
			Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0.0f);
			Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
			Pixly.prepareBrush();
			
			pixelsChanged = 0;
			
			// If the pointer is still on the corner pixel, only a brush dot is drawn.
			if ((int)last.x != (int)x || (int)last.y != (int)y)
			{

				int dx = (int)x - (int)last.x;
				int dy = (int)y - (int)last.y;
				
				// Both steps take the larger of |dx| and |dy|, which forces a square box and so a
				// circle. For example, corner (10,10) and pointer (16,13) give dx 6, dy 3, m 6 and
				// box (10,10)-(16,16). A zero delta takes the positive direction.
				float m = Math.max (Math.abs (dx), Math.abs (dy));
				
				m = Math.round (m);
			
				int xStep, yStep = 0;
				xStep = dx != 0 ?  (int)(Math.signum (dx) * m) : (int)m;
				yStep = dy != 0 ?  (int)(Math.signum (dy) * m) : (int)m;

				// Returns the outline pixels for the box between the two corners, as x,y pairs.
				IntArray ellipsePixels = PlottingUtil.EllipsePlotting((int)last.x, (int)last.y, (int)last.x + xStep, (int)last.y + yStep, false);
				
				pixly.continuousBrushStart();
				
				for (int i=0; i<ellipsePixels.size;i+=2)
				{
					int px = ellipsePixels.get(i);
					int py = ellipsePixels.get(i+1);					
					
					pixelsChanged += pixly.continuousBrushDraw(px, py, usingColor);							
				}
				
				pixly.continuousBrushEnd();
			}
			else
			{
				pixelsChanged += pixly.drawBrush((int)x, (int)y, usingColor);
			}
			
			pixly.toolBuffer.end();
			pixly.plotToolToTex(multiplier.set(1.0f, 1.0f, 1.0f, this.pixly.getOpacity()));
		}
		
		if (status == 2)
		{			
			// The pointer is projected to screen space to match last, which the status 2 press set
			// to the projected center.
			proj.set((int)x,(int)y,0.0f);
			pixly.camera.project(proj);
			
			float rX = proj.x - last.x;
			float rY = proj.y - last.y;
			
			// The squash grows with distance from the center. On an 800×600 screen the limit is
			// 300, so 150 pixels away gives bMult 0.5, and 300 or more gives 0.
			bMult = 1.0f - Math.min ((float)Math.sqrt (rX * rX + rY * rY) / (Math.min(Gdx.graphics.getWidth(),Gdx.graphics.getHeight()) * 0.5f), 1.0f);
			// The pointer's angle around the center becomes the rotation, with its sign flipped.
			theta = -(float) Math.atan2 (rY, rX);
			
			drawCurve();
		}
	}
	
	
	@Override
	public void abort()
	{
		// Before placement, abort discards the preview and returns to idle. After placement it
		// stays in status 2 and redraws the ellipse unrotated and unsquashed.
		if (status == 0 || status == 1)
		{
			pixly.read(pixly.getBackBuffer());
			status = 0;
		}
		else
		{
			bMult = 1.0f;
			theta = 0.0f;
			drawCurve();
		}
	}
	
	
	@Override
	public void release(float x, float y)
	{
		
		pixelsChanged = 0;
		
		// This second release commits the reshaped ellipse.
		if (status == 2)
		{
			proj.set((int)x,(int)y,0.0f);
			pixly.camera.project(proj);
			
			float rX = proj.x - last.x;
			float rY = proj.y - last.y;
			
			bMult = 1.0f - Math.min ((float)Math.sqrt (rX * rX + rY * rY) / (Math.min(Gdx.graphics.getWidth(),Gdx.graphics.getHeight()) * 0.5f), 1.0f);
			theta = -(float) Math.atan2 (rY, rX);
			
			drawCurve();

			status = 0;
			
			// The snapshot is registered before write, so the back buffer passed in still holds
			// the image without the ellipse. The frame index is currentFrame·layerCount +
			// currentLayer.
			if (changesMade())
			{
				pixly.changes = true;
				pixly.mementoManager.registerSnapshot(getName(), getIcon(), pixly.getBackBuffer(), pixly.frames.get(pixly.currentFrame * pixly.layerCount + pixly.currentLayer));
			
				pixly.write(pixly.getBackBuffer());
				
				// With more than one frame, the frame sheet is refreshed as well.
				if (pixly.frames.size > 1)
				{
					pixly.uploadFrameToFrameSheet();
				}
			}
			else
			{
				// Nothing was drawn, so the image is restored.
				pixly.read(pixly.getBackBuffer());				
			}
		}
		else if (status == 1)
		{
			pixly.read(pixly.getBackBuffer());
		
			pixly.toolBuffer.begin();
			
			Gdx.gl20.glClearColor(usingColor.r, usingColor.g, usingColor.b, 0.0f);
			Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
			Pixly.prepareBrush();
			
			pixelsChanged = 0;
			
			if ((int)last.x != (int)x || (int)last.y != (int)y)
			{

				int dx = (int)x - (int)last.x;
				int dy = (int)y - (int)last.y;
				
				float m = Math.max (Math.abs (dx), Math.abs (dy));
				
				m = Math.round (m);
			
				int xStep, yStep = 0;
				xStep = dx != 0 ?  (int)(Math.signum (dx) * m) : (int)m;
				yStep = dy != 0 ?  (int)(Math.signum (dy) * m) : (int)m;
				
				// The center uses integer halves while semiAxes round halves up. For example,
				// corner (10,10) with steps (-5,-5) gives center (8,8) and semi-axes (-2,-2).
				center.set((int)last.x, (int)last.y);				
				center.add (xStep / 2, yStep / 2);

				semiAxes.set (MathUtils.ceil (xStep * 0.5f), MathUtils.ceil (yStep * 0.5f));
				// Theta is cleared for each new ellipse. bMult is reset by the next press.
				theta = 0.0f;
				
				IntArray ellipsePixels = PlottingUtil.EllipsePlotting((int)last.x, (int)last.y, (int)last.x + xStep, (int)last.y + yStep, false);
				
				pixly.continuousBrushStart();
				
				for (int i=0; i<ellipsePixels.size;i+=2)
				{
					int px = ellipsePixels.get(i);
					int py = ellipsePixels.get(i+1);					
					
					pixelsChanged += pixly.continuousBrushDraw(px, py, usingColor);							
				}
				
				pixly.continuousBrushEnd();
			}
			else
			{
				pixelsChanged += pixly.drawBrush((int)x, (int)y, usingColor);
			}
			
			pixly.toolBuffer.end();
			pixly.plotToolToTex(multiplier.set(1.0f, 1.0f, 1.0f, this.pixly.getOpacity()));
			// Every status 1 release moves to status 2, which leaves the ellipse open for
			// reshaping instead of committing it.
			status = 2;
		}
	}
	
	@Override
	public boolean allowUndo()
	{
		return status == 2;
	}
	
	@Override
	public boolean undo()
	{
		// Undo during placement drops the uncommitted ellipse and returns to idle.
		if (status == 2)
		{
			pixly.read(pixly.getBackBuffer());
			status = 0;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean changesMade()
	{
		return pixelsChanged > 0;
	}	

	@Override public String getName()
	{
		return "椭圆";
	}

	@Override
	public boolean isDoingComplexStuff()
	{
		return true;
	}

}
