package com.zalnodor.pixly;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/** Builds a ResourceBundle from .properties files (read as UTF-8): one root and any number of per-locale bundles. */
public class ResourceBundleResourceBuilder {
	private FileHandle root;
	private final HashMap<Locale, FileHandle> bundles = new HashMap<>();

	public ResourceBundleResourceBuilder root(FileHandle file) {
		root = file;
		return this;
	}

	public ResourceBundleResourceBuilder bundle(Locale locale, FileHandle file) {
		bundles.put(locale, file);
		return this;
	}

	/**
	 * The bundle of the locale, else of its language alone, with the root bundle as its parent for
	 * missing keys. With neither, the root bundle itself.
	 */
	public ResourceBundle build(Locale locale) {
		Bundle rootBundle = load(root);
		FileHandle file = bundles.get(locale);
		if (file == null) file = bundles.get(new Locale(locale.getLanguage()));
		if (file == null) return rootBundle;
		Bundle bundle = load(file);
		bundle.setParent(rootBundle);
		return bundle;
	}

	private static Bundle load(FileHandle file) {
		try (Reader reader = file.reader("UTF-8")) {
			return new Bundle(reader);
		} catch (IOException e) {
			throw new GdxRuntimeException("Cannot read " + file, e);
		}
	}

	private static class Bundle extends PropertyResourceBundle {
		Bundle(Reader reader) throws IOException {
			super(reader);
		}

		@Override
		protected void setParent(ResourceBundle parent) {
			super.setParent(parent);
		}
	}
}
