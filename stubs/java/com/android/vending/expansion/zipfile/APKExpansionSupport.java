/*
 * Part of a small working replacement for the expansion zip library, which no registry serves:
 * opens the app's expansion files (zip files whose entries are stored, not compressed).
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

	/** The main and patch files of these versions that are in the expansion folder, as one zip. */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		List<String> paths = new ArrayList<String>();
		if (mainVersion > 0)
			paths.add(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, true, mainVersion)));
		if (patchVersion > 0)
			paths.add(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, false, patchVersion)));
		List<String> present = new ArrayList<String>();
		for (String path : paths) {
			if (new File(path).exists())
				present.add(path);
		}
		return getResourceZipFile(present.toArray(new String[0]));
	}

	/** The given zip files as one; an entry of a later file replaces one of an earlier file. */
	public static ZipResourceFile getResourceZipFile(String[] expansionFiles) throws IOException {
		ZipResourceFile zip = null;
		for (String path : expansionFiles) {
			if (!new File(path).exists())
				continue;
			if (zip == null)
				zip = new ZipResourceFile(path);
			else
				zip.addPatchFile(path);
		}
		return zip;
	}
}
