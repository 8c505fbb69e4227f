/*
 * Runs the colour editing dialog as a widget with modes kept in colorEditing. When idle (-2) it
 * draws a split primary/secondary swatch button, and a press-and-drag from that button samples
 * canvas pixels. The opacity panel (-1) shows an opacity slider, both swatches and a brush
 * preview. The editing modes (0, 1, -3) show parameter bars of the selected ColorSystem, a
 * before/after comparison, hex entry and save-to-palette. touchDown records each pointer's action
 * in its PointerStatus, and touchDragged, touchUp and draw then follow the same mode switch.
 * startButtons must run before any editing mode is used, since the buttons, selector bar and
 * maxParams it sets are read by input, draw and recalcSize.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;
import com.zalnodor.pixly.Pixly.PointerStatus;
import com.zalnodor.pixly.colorSystems.CMYSystem;
import com.zalnodor.pixly.colorSystems.HSBSystem;
import com.zalnodor.pixly.colorSystems.HUSLSystem;
import com.zalnodor.pixly.colorSystems.RGBSystem;
import com.zalnodor.pixly.tools.ColorPick;
import com.zalnodor.pixly.ui.Button;
import com.zalnodor.pixly.ui.MultiAnswerDialog;
import com.zalnodor.pixly.ui.QuickList;
import com.zalnodor.pixly.ui.ScrollBar;
import com.zalnodor.pixly.ui.SimpleButton;
import com.zalnodor.pixly.ui.VisualSlider;
import com.zalnodor.pixly.ui.Widget;
import com.zalnodor.pixly.ui.YesNoDialog;

/**
 * Colours flow one way: a start method loads editStartColor and editCurrentColor and syncs the
 * selected system, input changes editCurrentColor, and finishColorEditing writes it back.
 */
public class ColorDialog extends Widget {
	/**
	 * Height of the colour-system selector buttons: dp48invphi when Util.deviceType is 0, dp48
	 * otherwise.
	 */
	static final float selectorsH = Util.deviceType==0?Util.dp48invphi:Util.dp48;
	/**
	 * Used by custom editing (-3): colorChanged fires on each change while editing, and
	 * finishColorEditing then calls colorChanged followed by endedEditing with the final colour.
	 */
	public interface CDCallback{
		public void colorChanged(Color newColor);
		public void endedEditing(Color newColor);
		public void startedEditing();
	}
	Pixly pixly;
	/**-2: not editing, -1: opacity panel, -3: custom color, 0/1: primary/secondary color*/
	public int colorEditing = -2; 
	/**
	 * editStartColor is shown as the "previous" swatch and is restored when that swatch is tapped;
	 * editCurrentColor is the live result.
	 */
	public Color editStartColor = new Color();
	public Color editCurrentColor = new Color();
	/**
	 * Items are rebuilt by updatePaletteListItems: index 0 places a live colour, index 1 creates a
	 * palette, and index 2 and up map to user palettes.
	 */
	public QuickList paletteList;
	/**
	 * Index into both colorSystems and systemSelectors; it starts at 1, the HSBSystem entry.
	 */
	int selectedSystem;
	public ColorSystem[] colorSystems;
	ScrollBar selectorsBar; 
	/**
	 * Scratch vector for HSB values in draw, and also the unprojection target in touchDragged.
	 */
	Vector3 tmpHSB = new Vector3();
	/**
	 * Snapshot read by the palette list callback, so the saved colour is fixed when the list
	 * opens.
	 */
	public Color toSaveCol;
	public ShaderProgram shader;
	/**
	 * A single quad shared by every parameter bar; draw shifts it per row through the u_off
	 * uniform.
	 */
	Mesh barMesh;
	/**
	 * Last opacity slider value, snapped to exactly 0 or 1 near the ends; it is copied back into
	 * the slider each time the panel opens.
	 */
	float opacity = 1f; 
	CDCallback callback;
	Button hexColor;
	Button saveColor; 
	SimpleButton[] systemSelectors;
	public VisualSlider opacitySlider;
	/**
	 * Number of parameter rows the layout reserves; it is 0 until startButtons sets it.
	 */
	int maxParams;
	/**
	 * Vertical step between parameter bars, equal to the row height that touchDown and scrolled
	 * divide by.
	 */
	static final float offset = Util.dp8 + Util.dp48;
	/**
	 * Reads the six characters after the first '#', or from the start when there is none, since
	 * indexOf gives -1. Example: "#1a2b3c" gives start 1, end 7 and tryHex "#1a2b3cFF", which is
	 * always opaque.
	 */
	private Input.TextInputListener hexListener = new Input.TextInputListener(){
		@Override public void input(String text) {
			int start = text.indexOf("#")+1;
			int length = text.length();
			int end = start+6;
			// Input with fewer than six characters after start is dropped without a message.
			if(length>=end){
				String tryHex = "#" + text.substring(start, end) + "FF";
				Color store = new Color();
				try{
					if(!Util.stringToColor(tryHex, store)) throw new IllegalArgumentException(tryHex);
					editCurrentColor.set(store);
					// Re-syncs the selected system so its bars match the typed colour.
					colorSystems[selectedSystem].fromRGB(editCurrentColor);
					// Only custom editing reports live changes; base colours are written back in
					// finishColorEditing.
					if(colorEditing==-3&&callback!=null){
						callback.colorChanged(editCurrentColor);
					}
				} catch(Exception e){
					pixly.basicToast.show("Wrong format",2.5f);
				}
			}
		}
		@Override public void canceled() {
		}
	};
	/**
	 * Pointer currently sampling the canvas during an idle-mode drag. draw traces a line from its
	 * press point to its current point; null when not sampling.
	 */
	Pixly.PointerStatus canvasPicking = null;
	/**
	 * Chooses which colour a left-button pick targets, which colour tints the opacity shader, and
	 * where the selection marker is drawn.
	 */
	public int selectedColor = 0; //Primary, Secondary
	/**
	 * The three rectangles are set in recalcSize in y-up coordinates, which is why touch tests
	 * pass actualY.
	 */
	Rectangle previousColorRect = new Rectangle();
	Rectangle currentColorRect = new Rectangle();
	Rectangle colorsOutline = new Rectangle();
	/**
	 * colorNameScale is the hex label font scale; colorNameHalfCap is half of the font's ascent
	 * plus cap height minus descent, added to a centre y to centre a label vertically.
	 */
	private float colorNameHalfCap, colorNameScale = 1f;
	float currentColorNameX, currentColorNameY, previousColorNameX, previousColorNameY;
	/**
	 * Margin around the swatch area: dp32 when deviceType is 0, dp64 otherwise.
	 */
	private final float deviceOff;
	/**
	 * Builds the palette list callback, the bar mesh, the four colour systems, the selection
	 * marker regions, the opacity shader and the opacity slider.
	 */
	public ColorDialog( Pixly pixly ){
		this.pixly = pixly;
		paletteList = new QuickList(this.pixly, new String[]{}, new QuickList.QuickListCallback(){
			@Override public void triggerChoose( final int item ){
				// An index of -1 selects nothing and is ignored.
				if(item==-1) return;
				// Captured as final so the asynchronous name prompt and the yes/no dialog add the
				// colour that was current when the list opened.
				final Color col = toSaveCol;
				if(item==0){
					LiveColorManager.LiveColor liveColor = new LiveColorManager.LiveColor();
					liveColor.color = new Color(col);
					// Random point around the screen centre, offset by up to a third of the width
					// and height. Example: on a 1080-wide screen x falls between 540-360=180 and
					// 540+360=900. It is then unprojected into canvas coordinates.
					Vector3 pos = new Vector3(Gdx.graphics.getWidth()*0.5f,Gdx.graphics.getHeight()*0.5f,0);
					pos.add(Gdx.graphics.getWidth()*0.3333f*MathUtils.random(-1f,1f),Gdx.graphics.getHeight()*0.3333f*MathUtils.random(-1f,1f),0f);
					pixly.camera.unproject(pos);
					liveColor.position.set(pos.x,pos.y);
					pixly.lcm.setGuessedSize(liveColor);
					pixly.lcm.colors.add(liveColor);
					// Color.toString gives RRGGBBAA hex, so substring(0,6) keeps only the RGB
					// digits.
					pixly.basicToast.show("Added #" + col.toString().substring(0,6) + "到当前画板",2.5f);
				}
				else if(item==1){
					Input.TextInputListener listener = new Input.TextInputListener(){
						@Override public void input( String name ){
							pixly.createOwnPalette(name,false,col);
							pixly.basicToast.show(name + Util.getString("ColorDialog.PaletteCreated") + col.toString().substring(0,6),2.5f);
						}
						@Override public void canceled(){}
					};
					// The prompt is asynchronous; the palette is created only when the listener
					// receives a name.
					Gdx.input.getTextInput(listener, Util.getString("ColorDialog.CreatePaletteButton"), Util.getString("ColorDialog.Name"),"");
				} else {
					// List indices after the two fixed items map past the system palettes: item 2
					// is palette index SYSTEM_PALLETES.
					int k = (item-2)+Pixly.SYSTEM_PALLETES;
					final Palette pal = pixly.palettes.get(k);
					// A full palette triggers a confirmation, and addAnyway runs only when the
					// user answers yes.
					if(pal.spaceAvailable()){
						pixly.basicToast.show("#" + col.toString().substring(0,6) 
							+ Util.getString("ColorDialog.AddedTo") + pal.name,2.5f);
						pal.addColor(col);
					} else {
						YesNoDialog yesNoDialog = new YesNoDialog( Util.getString("ColorDialog.NoSpaceTitle"), Util.getString("ColorDialog.NoSpaceMes1")+pal.name+Util.getString("ColorDialog.NoSpaceMes2"), true, new YesNoDialog.YesNoCallback(){
							@Override public void trigger( boolean answer ){
								if(answer){
									pal.addAnyway(col);
								}
							}
						});
						// Inserted at the front of pixly.panels rather than appended.
						pixly.panels.insert(0,yesNoDialog);
					}
				}
			}
		},0,0,-1);
		createMeshes();
		colorSystems = new ColorSystem[]{
			new RGBSystem(), new HSBSystem(), new HUSLSystem(), new CMYSystem()
		};
		selectedSystem = 1;
		ArrayMap<String,TextureRegion> UIAtlas = pixly.atlases.get("UI");
		sel1 = UIAtlas.get("selected");
		sel2 = UIAtlas.get("selected2");
		shader = new ShaderProgram(Gdx.files.internal("data/hsb.vert"), Gdx.files.internal("data/opacity.frag"));
		// A compile failure is only logged; construction continues with the uncompiled shader.
		if (shader.isCompiled() == false) {
			Gdx.app.error("Opacity slider shader failed to load", "here's the log: " + shader.getLog());
		}
		// This width formula is repeated in recalcSize; both must change together. The extra
		// dp48+dp8 is subtracted when deviceType is not 2.
		opacitySlider = new VisualSlider(shader, Util.dp8*4 + Util.dp48*2, Util.dp8, Gdx.graphics.getWidth()-(Util.dp8*2+Util.dp48phi)-(Util.dp8*3+Util.dp48*2) - Util.dp8 - (Util.deviceType!=2?(Util.dp48 + Util.dp8):0f));
		opacitySlider.callback = new VisualSlider.VSCallback(){
			// Values within 0.01 of either end snap to fully transparent or fully opaque.
			float lowerLimit = 0.01f;
			float upperLimit = 0.99f;
			Vector2 tmp = new Vector2();
			Vector3 tmp2 = new Vector3();
			@Override public void valueChanged( float newValue ){
				// Example: 0.005 gives 0, 0.995 gives 1, and 0.42 stays 0.42 and is labelled
				// "42%".
				if(newValue<=lowerLimit){
					opacity = 0f;
				}
				else if(newValue>=upperLimit){
					opacity = 1f;
				} else {
					opacity = newValue;
				}
			}
			@Override public void setShaderParams( ShaderProgram shader ){
				// Passes the slider size in density-independent units.
				shader.setUniformf("u_dps",tmp.set(opacitySlider.rect.width/Gdx.graphics.getDensity(),Util.dp24/Gdx.graphics.getDensity()));
				// Tints the slider with the RGB of the currently selected base colour.
				if(selectedColor == 0){
					shader.setUniformf("u_color",tmp2.set(pixly.primaryColor.r,pixly.primaryColor.g,pixly.primaryColor.b));
				} else {
					shader.setUniformf("u_color",tmp2.set(pixly.secondaryColor.r,pixly.secondaryColor.g,pixly.secondaryColor.b));
				}
			}
			@Override public String getFormattedValue( float newValue ){
				if(newValue<=lowerLimit){
					return Util.getString("ColorDialog.Transparent");
				}
				else if(newValue>=upperLimit){
					return Util.getString("ColorDialog.Opaque");
				} else {
					return Math.round(newValue*100)+"%";
				}
			}
			@Override public boolean formatsValue() {
				return true;
			}
		};
		opacitySlider.progress = opacity;
		deviceOff = Util.deviceType==0?Util.dp32:Util.dp64;
	}
	/**
	 * Creates the system selectors, their scroll bar and the Save and Hex buttons, and sets
	 * maxParams.
	 */
	public void startButtons(){
		systemSelectors = new SimpleButton[colorSystems.length];
		maxParams = 3;
		// Selector row sits above maxParams parameter rows. Example with dp8=8 and dp48=48:
		// 8*4+48*3=176.
		float selectorsY = (Util.dp8 * (maxParams + 1) + Util.dp48 * maxParams);
		for(int i = 0;i<colorSystems.length;i++){
			// Selectors are laid out left to right, each dp48phi2 wide with dp8 gaps, in
			// scroll-content coordinates.
			systemSelectors[i] = new SimpleButton(new Rectangle(Util.dp8+(Util.dp48phi2+Util.dp8)*i,selectorsY,Util.dp48phi2,selectorsH),colorSystems[i].getName());
			systemSelectors[i].selected = i==selectedSystem;
		}
		// The scroll area is dp4*1.5 taller than the buttons on each side.
		selectorsBar = new ScrollBar(new Rectangle(0,selectorsY-Util.dp4*1.5f,Gdx.graphics.getWidth(),selectorsH + Util.dp4*3));
		selectorsBar.alwaysShowBar = false;
		selectorsBar.orientation = ScrollBar.Orientation.水平;
		selectorsBar.deltaMultiplier = -1;
		// Content width is the count times (button width + gap), so the bar scrolls only when the
		// selectors overflow the screen width.
		selectorsBar.setSizes(Gdx.graphics.getWidth(),colorSystems.length*(Util.dp48phi2+Util.dp8));
		// Save sits in the second row from the top; Hex sits in the top row.
		saveColor = new Button(new Rectangle( Util.dp8, Gdx.graphics.getHeight()-2*(Util.dp8+Util.dp48), Util.dp48phi, Util.dp48 ), Util.getString("ColorDialog.Save")); {
			saveColor.callback = new Button.Callback(){
				@Override public void trigger(){
					// The list items are refreshed first, and the edited colour is snapshotted
					// before the list shows.
					pixly.ar.checkFilesPermissionIfNecessary();
					updatePaletteListItems();
					toSaveCol = new Color(editCurrentColor);
					paletteList.quickShow(x, y);
				}
			};
		}
		hexColor = new Button(new Rectangle( Util.dp8, Gdx.graphics.getHeight()-(Util.dp8+Util.dp48), Util.dp48phi, Util.dp48 ), "Hex"); {
			hexColor.callback = new Button.Callback(){
				@Override public void trigger(){
					// The hex prompt is prefilled from editCurrentColor as six zero-padded digits.
					// Example: green 0x00ff00 becomes "ff00", then "00ff00", then "#00ff00".
					toSaveCol = colorSystems[selectedSystem].convertToRGB();
					String currentColor = Integer.toHexString(Color.rgb888(editCurrentColor));
					while(currentColor.length()<6){
						currentColor = "0"+currentColor;
					}
					currentColor = "#"+currentColor;
					Gdx.input.getTextInput(hexListener, "颜色十六进制代码", currentColor,
						"");
				}
			};
		}
	}
	/**
	 * Recomputes all screen-size dependent layout; the bar mesh is rebuilt because its vertices
	 * hold the absolute screen width.
	 */
	@Override public void recalcSize(){
		opacitySlider.rect.width = Gdx.graphics.getWidth()-(Util.dp8*2+Util.dp48phi)-(Util.dp8*3+Util.dp48*2) - Util.dp8- (Util.deviceType!=2?(Util.dp48 + Util.dp8):0f);
		opacitySlider.recreateMesh();
		disposeMeshes();
		createMeshes();
		if(selectorsBar!=null){
			selectorsBar.area.width = Gdx.graphics.getWidth();
			selectorsBar.setSizes(Gdx.graphics.getWidth(),colorSystems.length*(Util.dp48phi2+Util.dp8));
		}
		if(saveColor!=null){
			saveColor.setRect(new Rectangle( Util.dp8, Gdx.graphics.getHeight()-2*(Util.dp8+Util.dp48), Util.dp48phi, Util.dp48 ));
		}
		if(hexColor!=null){
			hexColor.setRect(new Rectangle( Util.dp8, Gdx.graphics.getHeight()-(Util.dp8+Util.dp48), Util.dp48phi, Util.dp48 ));
		}
		// Font scale is density times 8, 6 or 4 by device type, rounded. Example: density 2 with
		// deviceType 2 gives 16.
		colorNameScale = Math.round(Util.deviceType==2?Util.density*8:(Util.deviceType==1?Util.density*6:Util.density*4));
		FontUtil.munroNarrow48pt.getData().setScale(colorNameScale);
		colorNameHalfCap = (FontUtil.munroNarrow48pt.getAscent()+FontUtil.munroNarrow48pt.getCapHeight()-FontUtil.munroNarrow48pt.getDescent());
		colorNameHalfCap*=0.5f;
		// Both labels use the half width of the fixed sample "#222222", so they centre the same
		// way whatever colour is shown.
		FontUtil.tmpGlyphs.setText(FontUtil.munroNarrow48pt, "#222222");
		float currentColorNameHalfWidth = FontUtil.tmpGlyphs.width*0.5f;
		// Height taken by the parameter rows, the selector row and a gap; the swatches fill the
		// rest. Example with dp8=8, dp48=48, selectorsH=48 and maxParams 3: 24+144+48+8=224. On a
		// 1000-high screen spritesMaxH is 776 and the centre is 612.
		float remainderOfScreenY = Util.dp8*maxParams + Util.dp48 * maxParams + selectorsH + Util.dp8;
		float spritesMaxH = Gdx.graphics.getHeight()-remainderOfScreenY;
		float centrePickerY = remainderOfScreenY + spritesMaxH*0.5f;
		// With deviceOff 64 in that example, pixScale is 712 and pixY is 612-356=256.
		float pixScale = spritesMaxH - deviceOff;
		float pixY = centrePickerY-pixScale*0.5f;
		float pixX = Util.dp48phi + deviceOff;
		float maxWidth = Gdx.graphics.getWidth()-deviceOff- pixX;
		colorsOutline.x = pixX;
		colorsOutline.y = pixY;
		colorsOutline.width = maxWidth;
		colorsOutline.height = pixScale;
		// Landscape splits the area side by side, with current getting the invphi share (about
		// 0.618) on the right. Portrait stacks it, with current at the bottom.
		if(Util.getCurrentDeviceOrientation() == Input.Orientation.Landscape){
			float currentWidth = maxWidth*Util.invphi;
			float previousWidth = maxWidth-currentWidth;
			previousColorRect.x = pixX;
			previousColorRect.y = pixY;
			previousColorRect.width = previousWidth;
			previousColorRect.height = pixScale;
			
			currentColorRect.x = pixX+previousWidth;
			currentColorRect.y = pixY;
			currentColorRect.width = currentWidth;
			currentColorRect.height = pixScale;
			
			currentColorNameX = pixX + currentWidth*0.5f + previousWidth-currentColorNameHalfWidth;
			currentColorNameY = centrePickerY + colorNameHalfCap;
			previousColorNameX = pixX + previousWidth*0.5f-currentColorNameHalfWidth;
			previousColorNameY = currentColorNameY;
		} else {
			float currentHeight = pixScale*Util.invphi;
			float previousHeight = pixScale-currentHeight;
			previousColorRect.x = pixX;
			previousColorRect.y = pixY + currentHeight;
			previousColorRect.width = maxWidth;
			previousColorRect.height = previousHeight;
			
			currentColorRect.x = pixX;
			currentColorRect.y = pixY;
			currentColorRect.width = maxWidth;
			currentColorRect.height = currentHeight;
			
			currentColorNameX = pixX + maxWidth*0.5f - currentColorNameHalfWidth;
			currentColorNameY = pixY + currentHeight*0.5f + colorNameHalfCap;
			previousColorNameX = currentColorNameX;
			previousColorNameY = previousColorRect.y + previousHeight*0.5f + colorNameHalfCap;
		}
		super.recalcSize();
	}
	/**
	 * One quad from (dp8,dp8) to (width-dp8, dp8+dp24) with texture v flipped (1 at the bottom),
	 * drawn as two triangles 0-1-2 and 2-3-0.
	 */
	private void createMeshes() {
		barMesh = new Mesh(true, 4, 6, new VertexAttribute(Usage.Position, 2,"a_position"), new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0"));  
		FloatArray verts = new FloatArray();
		ShortArray indices = new ShortArray();
		verts.addAll(Util.dp8,Util.dp8,0f,1f);
		verts.addAll(Gdx.graphics.getWidth()-Util.dp8,Util.dp8,1f,1f);
		verts.addAll(Gdx.graphics.getWidth()-Util.dp8,Util.dp8+Util.dp24,1f,0f);
		verts.addAll(Util.dp8,Util.dp8+Util.dp24,0f,0f);
		indices.addAll(new short[]{0,1,2});
		indices.addAll(new short[]{2,3,0});
		barMesh.setVertices(verts.items, 0, verts.size);
		barMesh.setIndices(indices.items,0,indices.size);
	}
	/**
	 * Releases the shader, the slider, the mesh and every colour system's resources.
	 */
	public void dispose(){
		shader.dispose();
		opacitySlider.dispose();
		disposeMeshes();
		for(int i = 0;i<colorSystems.length;i++){
			colorSystems[i].dispose();
		}
	}
	private void disposeMeshes(){
		barMesh.dispose();
	}
	/**
	 * Commits editCurrentColor with alpha forced to 1, round-tripped through rgba8888 so each
	 * channel is quantised to 8 bits. Example: r 0.5 becomes 127/255. Mode -3 gets colorChanged
	 * then endedEditing; modes -1 and -2 only reset. It always ends in mode -2.
	 */
	private void finishColorEditing(){
		Color rgbCol = new Color(editCurrentColor.r,editCurrentColor.g,editCurrentColor.b,1f);
		rgbCol.set(Color.rgba8888(rgbCol));
		switch(colorEditing){
		case 0: 
			pixly.setPrimaryColor(rgbCol.r,rgbCol.g,rgbCol.b,rgbCol.a);
			pixly.addRecentColor(rgbCol);
			break;
		case 1: 
			pixly.setSecondaryColor(rgbCol.r,rgbCol.g,rgbCol.b,rgbCol.a);
			pixly.addRecentColor(rgbCol);
			break;
		case -3: if(callback!=null){ callback.colorChanged(rgbCol); callback.endedEditing(rgbCol);} break;
		}
		colorEditing = -2;
	}
	/**
	 * Maps pointer x across the bar to 0..1, clamped. Example with width 1000 and dp8=8: x=504
	 * gives 496/984≈0.504. status.userFloat holds the row index stored by touchDown.
	 */
	private void HSBUpdate(PointerStatus status) {
		float percentage = Math.max(0f,Math.min(1f,(status.lastScreenPos.x - Util.dp8)/(Gdx.graphics.getWidth()-Util.dp8*2)));
		int upDownParam = (int)status.userFloat;
		colorSystems[selectedSystem].getParameters()[upDownParam].setPercentage(percentage);
		editCurrentColor.set(colorSystems[selectedSystem].convertToRGB());
		// Quantises to 8 bits per channel so the live colour matches its hex label.
		editCurrentColor.set(Color.rgba8888(editCurrentColor));
		if(colorEditing==-3&&callback!=null){
			callback.colorChanged(editCurrentColor);
		}
	}
	@Override
	public boolean keyDown( int keyCode ){
		// Back, Delete or Escape commits an edit rather than reverting it, and closes the opacity
		// panel without change.
		if(keyCode==Input.Keys.BACK||keyCode==Input.Keys.DEL||keyCode==Input.Keys.ESCAPE){
			if(colorEditing==-3||colorEditing>=0){
				finishColorEditing();
				return true;
			} else if(colorEditing==-1){
				colorEditing = -2;
				return true;
			}
		}
		return false;
	}
	/**
	 * A convenience method to use the color dialog with a single given
	 * callback. This is because the dialog can be used primarily to handle primary
	 * or secondary color, and this can be used with whatever color you like.
	 */
	public void startEditingCustom(final Color color, CDCallback newCallback) {
		callback = newCallback;
		editStartColor.set(color);
		editCurrentColor.set(editStartColor);
		colorSystems[selectedSystem].fromRGB(editCurrentColor);
		colorEditing = -3;
		// A null callback is replaced by one that writes into the caller's Color, so that object
		// follows the edit live.
		if(callback==null){
			callback = new CDCallback(){
				@Override public void colorChanged( Color newColor ){ color.set(newColor); }
				@Override public void endedEditing( Color newColor ){ color.set(newColor); }
				@Override public void startedEditing(){}
			};
		}
	}
	/**
	 * Loads the start colour from the secondary (1) or primary (0) colour and syncs the selected
	 * system; other values are only logged.
	 */
	public void startEditingBase( int newEditing ){
		if(newEditing==1){
			editStartColor.set(pixly.secondaryColor);
		}
		else if(newEditing==0){
			editStartColor.set(pixly.primaryColor);
		} else {
			Gdx.app.error("ColorDialog","Trying to start editing inexistent base.");
		}
		editCurrentColor.set(editStartColor);
		colorSystems[selectedSystem].fromRGB(editCurrentColor);
		colorEditing = newEditing;
	}
	/**
	 * True for modes 0, 1 and -3.
	 */
	public boolean isOnEdit(){
		return colorEditing!=-2&&colorEditing!=-1;
	}
	@Override
	public boolean touchDown( int screenX, int screenY, int pointer, int button ){
		// libGDX touch y grows downward; actualY flips it to match the y-up layout.
		float actualY = Gdx.graphics.getHeight() - screenY;
		if(colorEditing==-2){ // just selecting mode
			// maxX is the left edge of the swatch button, moved left of the layer editor when it
			// is open and not minimised.
			float maxX = pixly.layerEditor.isShowing()&&!pixly.layerEditor.isMinimized()?
				pixly.layerEditor.rect.x - Util.dp48-Util.dp8:Gdx.graphics.getWidth()-Util.dp8-Util.dp48;
			float segSize = Util.dp48;
			// When deviceType is not 2, the hit area extends dp8+dp24 further left, and segSize
			// grows by the same amount so the right edge stays put.
			if(Util.deviceType!=2){
				maxX -= Util.dp8+Util.dp24;
				segSize+=Util.dp8+Util.dp24;
			}
			// The swatch button row is at the bottom in landscape and near the top in portrait.
			if((Util.getCurrentDeviceOrientation()==Input.Orientation.Landscape) ? 
				(actualY>=Util.dp8&&actualY<=Util.dp8+Util.dp48):
				(actualY>=Gdx.graphics.getHeight()-2*Util.dp8-2*Util.dp48&&actualY<=Gdx.graphics.getHeight()-1.5f*Util.dp8-Util.dp48)){
				if(screenX>=maxX&&screenX<=maxX+segSize){
					PointerStatus status = pixly.findOrCreatePointer(pointer);
					status.status = PointerStatus.ActionStatus.DialogPicking;
					// Left button targets selectedColor; any other button targets the other one.
					// Example: selectedColor 1 with a right click gives 0, the primary.
					status.userFloat = button==Input.Buttons.LEFT?selectedColor:1-selectedColor;
					if(status.userFloat==0){
						editStartColor.set(pixly.primaryColor);
					} else {
						editStartColor.set(pixly.secondaryColor);
					}
					status.lastScreenPos.set(screenX,screenY);
					return true;
				}
			}
		} else if(colorEditing!=-1){
			if(saveColor.touchDown(screenX, screenY, pointer, button)){
				return true;
			}
			if(hexColor.touchDown(screenX, screenY, pointer, button)){
				return true;
			}
			if(selectorsBar.touchDown(screenX, screenY, pointer, button)){
				return true;
			}
			// Rows are dp8+dp48 tall from the bottom. Example with dp8=8 and dp48=48: y=70 gives
			// 70/56=1, the second parameter.
			int upDownParam = (int)(actualY/(Util.dp8+Util.dp48));
			if(upDownParam<colorSystems[selectedSystem].getParameters().length){ // chosen a parameter
				PointerStatus status = pixly.findOrCreatePointer(pointer);
				status.status = PointerStatus.ActionStatus.HSBEditing;
				status.userFloat = upDownParam;
				status.lastScreenPos.set(screenX,screenY);
				HSBUpdate(status);
				return true;
			}
			if(previousColorRect.contains(screenX, actualY)){ // clicked at 'old' color, revert to previous color state
				editCurrentColor.set(editStartColor);
				colorSystems[selectedSystem].fromRGB(editCurrentColor);
				if(colorEditing==-3&&callback!=null){
					callback.colorChanged(editCurrentColor);
				}
				return true;
			}
			finishColorEditing();
			return true;
		} else {
			if(opacitySlider.touchDown(screenX, screenY, pointer, button)){
				return true;
			}
			// A tap on the brush preview square closes the panel and starts the brush workspace.
			if(screenX>=Gdx.graphics.getWidth()-(Util.dp8+Util.dp48phi)){
				if(actualY>=Util.dp8*3+Util.dp48*2+Util.dp4
					&&actualY<=Util.dp8*4+Util.dp48*2+Util.dp48phi+Util.dp8){
					colorEditing = -2;
					pixly.currentWorkspace = pixly.brushWorkspace;
					pixly.currentWorkspace.start();
					return true;
				}
			}
			int whichColor = -1;
			// Bottom row (y ≤ dp8+dp48) is the secondary colour and the row above it is the
			// primary, matching the draw order in the opacity branch.
			if(actualY<=(Util.dp8+Util.dp48)*2){
				if(actualY<=Util.dp8+Util.dp48){
					whichColor = 1;
				} else {
					whichColor = 0;
				}
			}
			if(whichColor>=0){
				if(screenX>=Gdx.graphics.getWidth()-(Util.dp8+Util.dp48phi)){
					startEditingBase(whichColor);
					return true;
				}
				// Outside desktop builds, the strip just left of the swatches toggles
				// selectedColor.
				if(Gdx.app.getType()!= Application.ApplicationType.Desktop&&screenX>=Gdx.graphics.getWidth()-(Util.dp8*2+Util.dp48phi+Util.dp48)){
					selectedColor = 1 - selectedColor;
					return true;
				}
			}
		}
		// Any touch not handled above returns the dialog to idle.
		colorEditing = -2;
		return false;
	}
	/**
	 * Builds one entry per user palette plus two fixed entries at indices 0 and 1, matching the
	 * index mapping in the palette callback.
	 */
	public void updatePaletteListItems(){
		String[] newItems = new String[pixly.palettes.size-Pixly.SYSTEM_PALLETES+2];
		for(int i = Pixly.SYSTEM_PALLETES;i<pixly.palettes.size;i++){
			newItems[i-Pixly.SYSTEM_PALLETES+2] = pixly.palettes.get(i).name;
		}
		newItems[0] = "颜料瓶放置";
		newItems[1] = Util.getString("ColorDialog.Create");
		paletteList.items = newItems;
		paletteList.invert = true;
	}
	@Override
	public boolean touchUp( final int screenX, final int screenY, int pointer, int button ){
		PointerStatus status = null;
		// Linear search for this pointer's status; it stays null when the pointer is not tracked.
		for(int i = 0;i<pixly.pointers.size;i++){
			status = pixly.pointers.get(i);
			if(status.ID==pointer){
				break;
			}
			status = null;
		}
		if(colorEditing==-1&&opacitySlider.touchUp(screenX, screenY, pointer, button)){
			return true;
		}
		float actualY = Gdx.graphics.getHeight() - screenY;
		if(colorEditing==-2){ // mode to select colour
			if((Util.getCurrentDeviceOrientation()==Input.Orientation.Landscape) ? 
				(actualY>=Util.dp4&&actualY<=Util.dp8*1.5f+Util.dp48):
				(actualY>=Gdx.graphics.getHeight()-2.5f*Util.dp8-2*Util.dp48&&actualY<=Gdx.graphics.getHeight()-1.5f*Util.dp8-Util.dp48)){
				float maxX = pixly.layerEditor.isShowing()&&!pixly.layerEditor.isMinimized()?
					pixly.layerEditor.rect.x - Util.dp48-Util.dp8:Gdx.graphics.getWidth()-Util.dp8-Util.dp48;
				// On a DialogPicking release over the swatch row: ending on the button opens the
				// opacity panel, ending on the marker strip toggles selectedColor, and anywhere
				// else on the row commits the sampled colour.
				if(status!=null&&status.status==PointerStatus.ActionStatus.DialogPicking){
					if(screenX>=maxX&&screenX<=maxX+Util.dp48+Util.dp8){
						canvasPicking = null;
						colorEditing = -1;
						opacitySlider.progress = opacity;
						return true;
					}
					if(Gdx.app.getType()!= Application.ApplicationType.Desktop&&screenX>=maxX-(Util.dp8+Util.dp24+Util.dp4)&&screenX<=maxX-Util.dp4){
						canvasPicking = null;
						selectedColor = 1 - selectedColor;
						return true;
					}
					if(status.userFloat==0){
						pixly.primaryColor.set(editCurrentColor.r,editCurrentColor.g,editCurrentColor.b,1f);
					} else {
						pixly.secondaryColor.set(editCurrentColor.r,editCurrentColor.g,editCurrentColor.b,1f);
					}
					pixly.addRecentColor(editCurrentColor);
					canvasPicking = null;
					return true;
				}
				return false;
			}
			// A release away from the swatch row commits the colour sampled during the drag.
			if(status!=null&&status.status==PointerStatus.ActionStatus.DialogPicking){
				if(status.userFloat==0){
					pixly.primaryColor.set(editCurrentColor.r,editCurrentColor.g,editCurrentColor.b,1f);
				} else {
					pixly.secondaryColor.set(editCurrentColor.r,editCurrentColor.g,editCurrentColor.b,1f);
				}
				pixly.addRecentColor(editCurrentColor);
				canvasPicking = null;
				return true;
			}
			return false;
		} else if(colorEditing!=-1&&colorEditing!=-2){
			if(saveColor.touchUp(screenX, screenY, pointer, button)){
				return true;
			}
			if(hexColor.touchUp(screenX, screenY, pointer, button)){
				return true;
			}
			if(selectorsBar.touchUp(screenX, screenY, pointer, button)){
				return true;
			}
			// Taps inside the selector bar are always consumed, even between buttons.
			if(selectorsBar.area.contains(screenX,actualY)){
				for(int i = 0;i<systemSelectors.length;i++){
					// Selector rectangles are in content coordinates, so the scroll offset is
					// added to the touch x.
					if(systemSelectors[i].inside(screenX+selectorsBar.scrolled,actualY)){
						// Systems whose shaders failed to build cannot be selected; only a message
						// is shown.
						if(colorSystems[i].constructFailed){
							MultiAnswerDialog.showMessageDialog(pixly, "Incompatible Device", "Your device is incompatible with the shader algorithms used in the " + colorSystems[i].getName() + " color system!");
						} else {
							systemSelectors[selectedSystem].selected = false;
							selectedSystem = i;
							// Re-syncs the newly selected system from the current colour so its
							// bars start there.
							colorSystems[selectedSystem].fromRGB(editCurrentColor);
							systemSelectors[selectedSystem].selected = true;
						}
						return true;
					}
				}
				return true;
			}
		} 
		// A parameter drag gets one final update at the release point.
		if(status!=null){
			switch(status.status){
			case HSBEditing: 
				status.lastScreenPos.set(screenX,screenY);
				HSBUpdate(status); 
				return true;
			default:
				return false;
			}
		}
		return false;
	}
	@Override
	public boolean touchDragged( int screenX, int screenY, int pointer ){
		float actualY = Gdx.graphics.getHeight() - screenY;
		if(colorEditing==-1&&opacitySlider.touchDragged(screenX, screenY, pointer)){
			return true;
		}
		if(colorEditing!=-1&&colorEditing!=-2){
			if(saveColor.touchDragged(screenX, screenY, pointer)){
				return true;
			}
			if(hexColor.touchDragged(screenX, screenY, pointer)){
				return true;
			}
			if(selectorsBar.touchDragged(screenX, screenY, pointer)){
				return true;
			}
		}
		PointerStatus status = null;
		for(int i = 0;i<pixly.pointers.size;i++){
			status = pixly.pointers.get(i);
			if(status.ID==pointer){
				break;
			}
			status = null;
		}
		if(status==null) return false;
		switch(status.status){
		case HSBEditing:
			status.lastScreenPos.set(screenX,screenY);
			HSBUpdate(status);
			return true;
		case DialogPicking:
			// lastPos is the drag end for the line draw shows; lastScreenPos keeps the press point
			// from touchDown.
			status.lastPos.set(screenX,screenY);
			float maxX = pixly.layerEditor.isShowing()&&!pixly.layerEditor.isMinimized()?
				pixly.layerEditor.rect.x - Util.dp48-Util.dp8:Gdx.graphics.getWidth()-Util.dp8-Util.dp48;
			if(Util.deviceType!=2){
				maxX -= Util.dp8+Util.dp24+Util.dp4;
			}
			// Dragging back onto the swatch area at the bottom cancels sampling and restores the
			// start colour.
			if(actualY<=Util.dp16+Util.dp48&&screenX>=maxX){
				editCurrentColor.set(editStartColor);
				canvasPicking = null;
			} else {
				pixly.camera.unproject(tmpHSB.set(screenX,screenY,0)); // just use as an existing variable
				// Points outside the image fall back to the start colour.
				if(tmpHSB.x>=0&&tmpHSB.x<pixly.imageWidth&&tmpHSB.y>=0&&tmpHSB.y<pixly.imageHeight){
					ColorPick.PickResult pixel = ColorPick.getPixel((int)tmpHSB.x, (int)tmpHSB.y, pixly, false, editStartColor);
					editCurrentColor.set(pixel.color);
				} else {
					editCurrentColor.set(editStartColor);
				}
				// Fully transparent pixels also fall back, and the result is made opaque.
				if(editCurrentColor.a==0f) editCurrentColor.set(editStartColor);
				editCurrentColor.a = 1f;
				canvasPicking = status;
			}
			// The target base colour is updated live while dragging; touchUp then commits it and
			// adds it to the recent colours.
			if(status.userFloat==0){
				pixly.setPrimaryColor(editCurrentColor.r,editCurrentColor.g,editCurrentColor.b,1f);
			} else {
				pixly.setSecondaryColor(editCurrentColor.r,editCurrentColor.g,editCurrentColor.b,1f);
			}
			return true;
		
		}
		return false;
	}
	@Override
	public boolean keyTyped( char character ){
		return false;
	}
	@Override
	public boolean keyUp( int keyCode ){
		return false;
	}
	@Override
	public boolean mouseMoved( int screenX, int screenY ){
		return false;
	}
	@Override
	public boolean scrolled(float amountX, float amount){
		if((colorEditing==-1&&opacitySlider.scrolled(amountX, amount))){
			return true;
		}
		if(colorEditing!=-1&&colorEditing!=-2){
			float actualY = Gdx.graphics.getHeight() - Gdx.input.getY();
			int upDownParam = (int)(actualY/(Util.dp8+Util.dp48));
			if(upDownParam<colorSystems[selectedSystem].getParameters().length){
				float newPercentage = Math.max(0f,Math.min(1f,(colorSystems[selectedSystem].getParameters()[upDownParam].getPercentage()-amount*0.01f)));
				colorSystems[selectedSystem].getParameters()[upDownParam].setPercentage(newPercentage);
				editCurrentColor.set(colorSystems[selectedSystem].convertToRGB());
				if(colorEditing==-3&&callback!=null){
					callback.colorChanged(editCurrentColor);
				}
				return true;
			}
		} 
		return false;
	}
	/**
	 * Selection markers from the UI atlas: sel1 is drawn in idle mode, sel2 in the opacity panel.
	 */
	TextureRegion sel1, sel2;
	@Override
	public void draw( SpriteBatch batch, ShapeRenderer renderer ){
		// While a workspace is active, nothing is drawn outside editing mode, unless the workspace
		// takes the input itself: then only it draws the dialog (the tutorial).
		if(pixly.currentWorkspace!=null&&!pixly.currentWorkspace.isCustomHandlingInput()&&(colorEditing==-2||colorEditing==-1)){
			return;
		}
		Camera uicam = pixly.uicam;
		// Idle mode: the swatch button is assembled from template pieces, primary on the top half
		// and secondary on the bottom, each made of two 4px corners, two side strips and a centre.
		if(colorEditing==-2){
			float buttonSize = Util.dp48;
			float profileElementsX, buttonY, selectionLedY = buttonSize/2;
			if(pixly.layerEditor.isShowing()&&!pixly.layerEditor.isMinimized()){
				profileElementsX = pixly.layerEditor.rect.x - buttonSize-Util.dp8;
			} else {
				profileElementsX = Gdx.graphics.getWidth()-Util.dp8-buttonSize;
			}
			if(Util.getCurrentDeviceOrientation()==Input.Orientation.Landscape){
				buttonY = Util.dp8;
			} else {
				buttonY = Gdx.graphics.getHeight()-(Util.dp8*2)-Util.dp48-buttonSize;
			}
			batch.begin();
			batch.setColor(pixly.primaryColor);
			batch.draw(Pixly.complexTemplate.getTexture(),profileElementsX, buttonY + buttonSize - Util.dp8, Util.dp8, Util.dp8, Pixly.complexTemplateRegX+24, Pixly.complexTemplateRegY, 4, 4, false, false);
			batch.draw(Pixly.complexTemplate.getTexture(),profileElementsX + buttonSize - Util.dp8, buttonY + buttonSize - Util.dp8, Util.dp8, Util.dp8, Pixly.complexTemplateRegX+44, Pixly.complexTemplateRegY, 4, 4, false, false);
			batch.draw(Pixly.complexTemplate.getTexture(),profileElementsX, buttonY + buttonSize*0.5f, Util.dp8, buttonSize*0.5f - Util.dp8, Pixly.complexTemplateRegX+24, Pixly.complexTemplateRegY + 4, 4, 16, false, false);
			batch.draw(Pixly.complexTemplate.getTexture(),profileElementsX + buttonSize - Util.dp8, buttonY + buttonSize*0.5f, Util.dp8, buttonSize*0.5f - Util.dp8, Pixly.complexTemplateRegX+44, Pixly.complexTemplateRegY + 4, 4, 16, false, false);
			batch.draw(Pixly.complexTemplate.getTexture(),profileElementsX + Util.dp8, buttonY + buttonSize - Util.dp8, buttonSize - Util.dp16, Util.dp8, Pixly.complexTemplateRegX+28, Pixly.complexTemplateRegY, 16, 4, false, false);
			batch.draw(Pixly.complexTemplate.getTexture(),profileElementsX + Util.dp8, buttonY + buttonSize*0.5f, buttonSize - Util.dp16, buttonSize*0.5f - Util.dp8, Pixly.complexTemplateRegX+28, Pixly.complexTemplateRegY + 4, 16, 16, false, false);
			
			batch.setColor(pixly.secondaryColor);
			batch.draw(Pixly.complexTemplate.getTexture(),profileElementsX, buttonY, Util.dp8, Util.dp8, 
				Pixly.complexTemplateRegX+24, Pixly.complexTemplateRegY+20, 4, 4, false, false);
			batch.draw(Pixly.complexTemplate.getTexture(),profileElementsX + buttonSize - Util.dp8, buttonY, Util.dp8, Util.dp8, 
				Pixly.complexTemplateRegX+44, Pixly.complexTemplateRegY+20, 4, 4, false, false);
			batch.draw(Pixly.complexTemplate.getTexture(),profileElementsX, buttonY+Util.dp8, Util.dp8, 0.5f*buttonSize - Util.dp8, 
				Pixly.complexTemplateRegX+24, Pixly.complexTemplateRegY + 4, 4, 16, false, false);
			batch.draw(Pixly.complexTemplate.getTexture(),profileElementsX + buttonSize - Util.dp8, buttonY+Util.dp8, Util.dp8, 0.5f*buttonSize - Util.dp8, 
				Pixly.complexTemplateRegX+44, Pixly.complexTemplateRegY + 4, 4, 16, false, false);
			batch.draw(Pixly.complexTemplate.getTexture(),profileElementsX + Util.dp8, buttonY, buttonSize - Util.dp16, Util.dp8, 
				Pixly.complexTemplateRegX+28, Pixly.complexTemplateRegY + 20, 16, 4, false, false);
			batch.draw(Pixly.complexTemplate.getTexture(),profileElementsX + Util.dp8, buttonY+Util.dp8, buttonSize - Util.dp16, 0.5f*buttonSize - Util.dp8, 
				Pixly.complexTemplateRegX+28, Pixly.complexTemplateRegY + 4, 16, 16, false, false);
			
			batch.setColor(Color.WHITE);
			Pixly.drawComplex48Border(batch, profileElementsX, buttonY, buttonSize, buttonSize);
			Pixly.drawComplex48Shade(batch, profileElementsX, buttonY, buttonSize);
			batch.end();
			renderer.begin(ShapeType.Filled);
			renderer.setColor(pixly.primaryColor);
			renderer.setColor(pixly.secondaryColor);
			renderer.end();
			if(Gdx.app.getType() != Application.ApplicationType.Desktop ){
				batch.begin();
				// Marker y is buttonY + selectionLedY when selectedColor is 0 (upper, primary
				// half) and buttonY when it is 1.
				batch.draw(sel1, profileElementsX-(Util.dp8+Util.dp24), buttonY + selectionLedY*(1-selectedColor), Util.dp24, Util.dp24);
				batch.end();
			}
			// Line from press point to current drag point in the sampled colour at 30% alpha; y is
			// flipped back to y-up.
			if(canvasPicking!=null){
				renderer.begin(ShapeType.Filled);
				renderer.setColor(editCurrentColor.r,editCurrentColor.g,editCurrentColor.b,0.3f);
				renderer.rectLine(canvasPicking.lastScreenPos.x, Gdx.graphics.getHeight() - canvasPicking.lastScreenPos.y,canvasPicking.lastPos.x, Gdx.graphics.getHeight() - canvasPicking.lastPos.y, Util.dp4);
				renderer.end();
			}
			return ;
		} else if(colorEditing!=-1){
			// Editing mode: a blended dim overlay first, then opaque swatches with blending turned
			// off.
			selectorsBar.update();
			Gdx.gl20.glEnable(GL20.GL_BLEND);
			Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			renderer.begin(ShapeType.Filled);
			renderer.setColor(Util.modalWorkspaceColor);
			renderer.rect(0,0,Gdx.graphics.getWidth(),Gdx.graphics.getHeight());
			renderer.flush();
			Gdx.gl20.glDisable(GL20.GL_BLEND);
			renderer.setColor(editStartColor);
			renderer.rect(previousColorRect.x,previousColorRect.y,previousColorRect.width,previousColorRect.height);
			renderer.setColor(editCurrentColor);
			renderer.rect(currentColorRect.x,currentColorRect.y,currentColorRect.width,currentColorRect.height);
			renderer.end();
			ColorSystem.Parameter[] parameters = colorSystems[selectedSystem].getParameters();
			ColorSystem.Parameter parameter;
			for(int i = 0;i<parameters.length;i++){
				parameter = parameters[i];
				parameter.shader.begin();
				parameter.shader.setUniformMatrix("u_projectionViewMatrix", uicam.combined);
				colorSystems[selectedSystem].setOrigin(parameter.shader);
				// u_off lifts the shared mesh to row i. Example with dp8=8 and dp48=48: row 1
				// starts at 8+56=64, the same y the outline uses.
				parameter.shader.setUniformf("u_off", offset*i);
				barMesh.render(parameter.shader, GL20.GL_TRIANGLES);
				parameter.shader.end();
				float progress = parameter.getPercentage();
				Gdx.gl20.glLineWidth(Util.duoLine*2.5f);
				renderer.begin(ShapeType.Line);
				renderer.setColor(Color.BLACK);
				// Marker x is the bar width times progress plus dp8. Example on a 1000-wide
				// screen: progress 0.25 gives 984*0.25+8=254. A wide black line is drawn first,
				// then a thin white one on top.
				renderer.line((Gdx.graphics.getWidth()-Util.dp8*2)*progress + Util.dp8, Util.dp8*(i+1)+Util.dp48*i+Util.dp24, (Gdx.graphics.getWidth()-Util.dp8*2)*progress + Util.dp8,Util.dp8*(i+1)+Util.dp48*(i+1));
				renderer.flush();
				Gdx.gl20.glLineWidth(Util.duoLine);
				renderer.setColor(Color.WHITE);
				renderer.line((Gdx.graphics.getWidth()-Util.dp8*2)*progress + Util.dp8, Util.dp8*(i+1)+Util.dp48*i+Util.dp24, (Gdx.graphics.getWidth()-Util.dp8*2)*progress + Util.dp8,Util.dp8*(i+1)+Util.dp48*(i+1)-Util.duoLine*0.625f);
				renderer.flush();
				Gdx.gl20.glLineWidth(Util.duoLine);
				renderer.setColor(Color.BLACK);
				renderer.rect(Util.dp8, Util.dp8*(i+1)+Util.dp48*i, Gdx.graphics.getWidth()-Util.dp8*2, Util.dp24);
				renderer.end();
				batch.setProjectionMatrix(uicam.combined);
				batch.begin();
				// The value label sits right of the marker up to the midpoint and left of it
				// beyond, measured with tmpGlyphs so it stays on the bar.
				if(progress<=0.5f){
					FontUtil.small24pt.draw(batch, parameter.valuePrefix + parameter.getValue() + parameter.valueSuffix, 
						progress*(Gdx.graphics.getWidth()-Util.dp8*2) + 2*Util.dp8, 
						Util.dp8*(i+1)+Util.dp48*i+Util.dp24*1.5f + FontUtil.small24HalfCap );
				} else {
					String text = parameter.valuePrefix + parameter.getValue() + parameter.valueSuffix;
					FontUtil.tmpGlyphs.setText(FontUtil.small24pt, text);
					FontUtil.small24pt.draw(batch, FontUtil.tmpGlyphs, 
						progress*(Gdx.graphics.getWidth()-Util.dp8*2) - FontUtil.tmpGlyphs.width, 
						Util.dp8*(i+1)+Util.dp48*i+Util.dp24*1.5f + FontUtil.small24HalfCap );
				}
				batch.end();
			}
			Gdx.gl20.glLineWidth(Util.duoLine);
			renderer.begin(ShapeType.Line);
			renderer.setColor(Color.BLACK);
			renderer.rect(colorsOutline.x, colorsOutline.y,colorsOutline.width,colorsOutline.height);
			renderer.end();
			batch.setProjectionMatrix(uicam.combined);
			batch.begin();
			String currentColor = Integer.toHexString(Color.rgb888(editCurrentColor));
			String oldColor;
			while(currentColor.length()<6){
				currentColor = "0"+currentColor;
			}
			currentColor = "#"+currentColor;
			for(int i = 0;i<systemSelectors.length;i++){
				systemSelectors[i].draw(batch,null,-selectorsBar.scrolled,0f);
			}
			saveColor.draw(batch);
			hexColor.draw(batch);
			{
				FontUtil.munroNarrow48pt.getData().setScale(colorNameScale);
				// Label colour keeps the swatch hue with fixed contrast: swatches with brightness
				// ≥ 0.5 get saturation 0.8 and brightness 0.4, darker ones get 0.6 and 0.6.
				ColorUtil.RGBtoHSB(tmpHSB, editCurrentColor);
				tmpHSB.y = tmpHSB.z >= 0.5f ? 0.8f : 0.6f;
				tmpHSB.z = tmpHSB.z >= 0.5f ? 0.4f : 0.6f;
				FontUtil.munroNarrow48pt.setColor(ColorUtil.HSBtoRGB(FontUtil.munroNarrow48pt.getColor(), tmpHSB));
				FontUtil.munroNarrow48pt.draw(batch, currentColor, currentColorNameX, currentColorNameY);
				oldColor = Integer.toHexString(Color.rgb888(editStartColor));
				while(oldColor.length()<6){
					oldColor = "0"+oldColor;
				}
				oldColor = "#"+oldColor;
				ColorUtil.RGBtoHSB(tmpHSB, editStartColor);
				tmpHSB.y = tmpHSB.z >= 0.5f ? 0.8f : 0.6f;
				tmpHSB.z = tmpHSB.z >= 0.5f ? 0.4f : 0.6f;
				FontUtil.munroNarrow48pt.setColor(ColorUtil.HSBtoRGB(FontUtil.munroNarrow48pt.getColor(), tmpHSB));
				FontUtil.munroNarrow48pt.draw(batch, oldColor, previousColorNameX, previousColorNameY);
			}
			batch.end();
			selectorsBar.draw(renderer, batch);
		} else { // opacity draw
			float borderX, borderY, width, height;
			borderX = Gdx.graphics.getWidth()-(Util.dp8+Util.dp48phi);
			borderY = Util.dp8;
			width = Util.dp48phi; height = Util.dp48;
			batch.begin();
			batch.setColor(pixly.secondaryColor);
			Pixly.drawComplex48Inside(batch,borderX,borderY, width, height);
			batch.setColor(Color.WHITE);
			Pixly.drawComplex48Border(batch, borderX, borderY, width, height);
			Pixly.drawComplex48Shade(batch, borderX, borderY, width);
			borderY = Util.dp16+Util.dp48;
			batch.setColor(pixly.primaryColor);
			Pixly.drawComplex48Inside(batch,borderX,borderY, width, height);
			batch.setColor(Color.WHITE);
			Pixly.drawComplex48Border(batch, borderX, borderY, width, height);
			Pixly.drawComplex48Shade(batch, borderX, borderY, width);
			batch.end();
			renderer.begin(ShapeType.Filled);
			renderer.setColor(pixly.secondaryColor);
			// The assignments inside the call also set borderX, borderY, width and height for the
			// outline drawn below.
			renderer.rect(borderX = Gdx.graphics.getWidth()-(Util.dp8+Util.dp48phi), borderY = Util.dp8*4+Util.dp48*2, width = Util.dp48phi, height = Util.dp48phi);
			renderer.setColor(pixly.primaryColor);
			renderer.end();
			renderer.begin(ShapeType.Line);
			renderer.setColor(Color.BLACK);
			renderer.line(Gdx.graphics.getWidth()-(Util.dp8+Util.dp48phi+Util.dp4), Util.dp8*3+Util.dp48*2, Gdx.graphics.getWidth() - Util.dp4, Util.dp8*3+Util.dp48*2);
			renderer.rect(borderX, borderY, width, height);
			
			renderer.end();
			batch.begin();
			// Preview size is the zoomed brush size, capped so the larger aspect side fits inside
			// dp48phi-dp8. Example with zoom 4, brush 8 and aspect 1 by 2: s=min(32,
			// (dp48phi-dp8)/2).
			float s = Math.min(pixly.currentZoom*pixly.currentBrushSize,(Util.dp48phi-Util.dp8)/Math.max(pixly.settings.pixelAR.x,pixly.settings.pixelAR.y));
			float w =  s*pixly.settings.pixelAR.x, h = s*pixly.settings.pixelAR.y;
			batch.setColor(pixly.primaryColor.r,pixly.primaryColor.g,pixly.primaryColor.b,pixly.getOpacity());
			batch.draw(pixly.brushTexture,Gdx.graphics.getWidth()-(Util.dp8+Util.dp48phi) + (Util.dp48phi-w)*0.5f,Util.dp8*4 + Util.dp48*2 + (Util.dp48phi-h)*0.5f,w,h,0,0,pixly.currentBrushSize,pixly.currentBrushSize,false,false);
			batch.setColor(Color.WHITE);
			if(Gdx.app.getType() != Application.ApplicationType.Desktop ){
				// Marker y is dp16+dp48 (primary row) when selectedColor is 0 and dp8 (secondary
				// row) when it is 1.
				batch.draw(sel2, Gdx.graphics.getWidth()-(Util.dp8+Util.dp48phi+Util.dp8+Util.dp48), Util.dp8 + (Util.dp48+Util.dp8)*(1-selectedColor), Util.dp48, Util.dp48);
			}
			batch.end();
			opacitySlider.draw(batch, renderer);
		}
	}
}
