/*
 * Modal first-run panel that tints the whole screen, shows a greeting with two choices, and closes
 * on any tap in the lower half. It draws nothing unless it is first in pixly.panels.
 * Util.deviceType 0 selects a layout with a centred title and wrapped body; other values place
 * single lines around 75% and 25% of the screen height. A tap on the lower-left quarter also asks
 * pixly.ar to open the wiki before done is set.
 */
package com.zalnodor.pixly.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.zalnodor.pixly.FontUtil;
import com.zalnodor.pixly.Pixly;
import com.zalnodor.pixly.Util;

public class WelcomeDialog extends Panel {
  Pixly pixly;
  Color colorYes = new Color(0.7f,0.95f,0.8f,1);
  Color colorNo = new Color(0.95f,0.8f,0.9f,1);

  public WelcomeDialog(Pixly pixly) {
    super(false);
    this.pixly = pixly;
    modal = true;
  }

  @Override
  public void draw(SpriteBatch batch, ShapeRenderer r) {
    // indexOf compares by identity; the panel draws only at index 0, and not at all when it is
    // absent (-1).
    if(pixly.panels.indexOf(this,true) != 0) return;
    // Blending lets the 0.333-alpha tint show the scene beneath; it is switched off again before
    // the text is drawn.
    Gdx.gl20.glEnable(GL20.GL_BLEND);
    r.begin(ShapeRenderer.ShapeType.Filled);
    r.setColor(0.5f,0.6f,0.8f,0.333f);
    r.rect(0,0,Gdx.graphics.getWidth(),Gdx.graphics.getHeight());
    r.end();
    Gdx.gl20.glDisable(GL20.GL_BLEND);

    batch.begin();
    if(Util.deviceType == 0) {
      FontUtil.tmpGlyphs.setText(FontUtil.dialogFont,"Hi there!");
      // The title is centred by measuring it into tmpGlyphs first; the body wraps to the screen
      // width minus dp48 and dp16.
      FontUtil.drawStrokedText(batch,FontUtil.dialogFont,(Gdx.graphics.getWidth()-FontUtil.tmpGlyphs.width)*0.5f,Gdx.graphics.getHeight()-Util.dp48,Util.uniLine*1.5f,Color.BLACK,Color.WHITE,"Hi there!");
      FontUtil.drawStrokedWrappedText(batch,FontUtil.dialogFont,Util.dp48,Gdx.graphics.getHeight()-Util.dp48-FontUtil.dialogFont.getLineHeight(),Util.uniLine*1.5f,Gdx.graphics.getWidth()-Util.dp48-Util.dp16,Color.BLACK,Color.WHITE,"It seems you are new here, I hope you enjoy Pixly!\nHave you checked out the Wiki already?\nPlenty of info can be found there!");
      FontUtil.drawStrokedText(batch,FontUtil.dialogFont,Util.dp48,Util.dp48+FontUtil.dialogFont.getCapHeight(),Util.uniLine*1.5f,Color.BLACK,colorYes,"Take me there!");
      FontUtil.tmpGlyphs.setText(FontUtil.dialogFont,"我已经看过它了");
      // The right-hand choice is measured first so that its right edge ends dp48 from the screen
      // edge.
      FontUtil.drawStrokedText(batch,FontUtil.dialogFont,Gdx.graphics.getWidth()-Util.dp48-FontUtil.tmpGlyphs.width,Util.dp48+FontUtil.dialogFont.getCapHeight(),Util.uniLine*1.5f,Color.BLACK,colorNo,"我已经看过它了");
    } else {
      // Lines are spaced one line height apart around three quarters of the height: title above,
      // body on it, question below.
      FontUtil.drawStrokedText(batch,FontUtil.dialogFont,Util.dp48,Gdx.graphics.getHeight()*0.75f+FontUtil.dialogFont.getCapHeight()*0.5f           +FontUtil.dialogFont.getLineHeight(),Util.uniLine*1.5f,Color.BLACK,Color.WHITE,"Hi there!");
      FontUtil.drawStrokedText(batch,FontUtil.dialogFont,Util.dp48,Gdx.graphics.getHeight()*0.75f+FontUtil.dialogFont.getCapHeight()*0.5f                                                            ,Util.uniLine*1.5f,Color.BLACK,Color.WHITE,"It seems you are new here, I hope you enjoy Pixly!");
      FontUtil.drawStrokedText(batch,FontUtil.dialogFont,Util.dp48,Gdx.graphics.getHeight()*0.75f+FontUtil.dialogFont.getCapHeight()*0.5f           -FontUtil.dialogFont.getLineHeight(),Util.uniLine*1.5f,Color.BLACK,Color.WHITE,"你已经看过Wiki了吗?");
      FontUtil.drawStrokedText(batch,FontUtil.dialogFont,Util.dp48,Gdx.graphics.getHeight()*0.25f+FontUtil.dialogFont.getCapHeight()*0.5f           +FontUtil.dialogFont.getLineHeight(),Util.uniLine*1.5f,Color.BLACK,colorYes,"Take me there!");
      FontUtil.tmpGlyphs.setText(FontUtil.dialogFont,"我已经看过它了");
      FontUtil.drawStrokedText(batch,FontUtil.dialogFont,Gdx.graphics.getWidth()-Util.dp48-FontUtil.tmpGlyphs.width,Gdx.graphics.getHeight()*0.25f+FontUtil.dialogFont.getCapHeight()*0.5f           +FontUtil.dialogFont.getLineHeight(),Util.uniLine*1.5f,Color.BLACK,colorNo,"我已经看过它了");
    }
    batch.end();
  }

  @Override
  public boolean touchDown(int screenX, int screenY, int pointer, int button) {
    // screenY counts from the top, so this is the lower half where both choices sit; the left half
    // opens the wiki and the right half only dismisses.
    if(screenY > Gdx.graphics.getHeight()*0.5f) {
      //it's one of the two buttons
      if(screenX <= Gdx.graphics.getWidth()*0.5f) {
        //open wiki
        pixly.ar.openURL("http://wiki.example/guide/");
      }
      done = true;
      return true;
    }
    // modal is set in the constructor, so taps in the upper half are swallowed instead of reaching
    // what lies beneath.
    return modal;
  }
}
