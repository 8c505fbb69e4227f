package com.zalnodor.pixly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.zalnodor.pixly.desktop.EditorHarness;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Util's file-name order and string bundle (Util's static setup needs a running libGDX app), and the fonts' glyphs for the strings. */
public class UtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void filesInNaturalOrderAndStrings() throws Exception {
		for (String name : new String[] {"img10.png", "img2.png", "Img1.png", "img02b.png", "notes.txt"})
			folder.newFile(name);
		folder.newFolder("z9");
		folder.newFolder("z10");
		final String root = folder.getRoot().getAbsolutePath();
		GlHarness.run(() -> {
			FileHandle[] files = Gdx.files.absolute(root).list();
			Arrays.sort(files, Util.filesDefaultOrderer);
			String[] names = new String[files.length];
			for (int i = 0; i < files.length; i++)
				names[i] = files[i].name();
			assertArrayEquals(new String[] {"z9", "z10", "Img1.png", "img2.png", "img02b.png", "img10.png", "notes.txt"}, names);

			// The English bundle, and the same text for a locale without its own file.
			Util.loadStrings(Locale.ENGLISH);
			String name = Util.getString("Brush.Name");
			assertEquals(false, name.isEmpty());
			Util.loadStrings(Locale.CHINA);
			assertEquals(name, Util.getString("Brush.Name"));
		});
	}

	/** Each of the editor's three fonts has a glyph for every character of the strings in src/main/java (unicode escapes read as Java reads them). */
	@Test
	public void fontsHoldEveryDrawnCharacter() throws Exception {
		StringBuilder drawn = new StringBuilder();
		for (Object f : Files.walk(Paths.get("src/main/java")).filter(f -> f.toString().endsWith(".java")).toArray()) {
			String src = Pattern.compile("\\\\u+(\\p{XDigit}{4})").matcher(Files.readString((Path) f))
				.replaceAll(u -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
			Matcher m = Pattern.compile("\"(?:[^\"\\\\\n]|\\\\.)*\"").matcher(src);
			while (m.find()) drawn.append(m.group());
		}
		EditorHarness.run(h -> {
			for (BitmapFont font : new BitmapFont[] { FontUtil.dialogFont, FontUtil.small24pt, FontUtil.munroNarrow48pt })
				for (char c : drawn.toString().toCharArray())
					assertTrue("no glyph for " + c + " in " + font, c < ' ' || font.getData().hasGlyph(c));
		});
	}
}
