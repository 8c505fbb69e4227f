package com.zalnodor.pixly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Util's file-name order and string bundle (Util's static setup needs a running libGDX app). */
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
}
