/*
 * Part of a small working replacement for the expansion zip library, which no registry serves:
 * reads a zip file's central directory and gives a file descriptor on each stored entry, with the
 * entry's offset and length in the file.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Each file is indexed by entry name from its central directory. An entry's data offset is found
 * by skipping past its local header. An entry in a later file replaces an earlier file's entry of
 * the same name. Unlike the library's class, this stub has no getInputStream, so compressed
 * entries cannot be read through it.
 */
public class ZipResourceFile {

	private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
	private static final int CENTRAL_DIRECTORY_ENTRY = 0x02014b50;
	private static final int LOCAL_HEADER_SIZE = 30;
	private static final int STORED = 0;

	private static class Entry {
		File file;
		long offset;
		long length;
		boolean stored;
	}

	private final Map<String, Entry> mEntries = new HashMap<String, Entry>();

	public ZipResourceFile(String zipFileName) throws IOException {
		addPatchFile(zipFileName);
	}

	void addPatchFile(String zipFileName) throws IOException {
		File file = new File(zipFileName);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			ByteBuffer tail = read(raf, Math.max(0, raf.length() - 65557), (int) Math.min(raf.length(), 65557));
			int eocd = -1;
			for (int i = tail.limit() - 22; i >= 0; i--) {
				if (tail.getInt(i) == END_OF_CENTRAL_DIRECTORY) {
					eocd = i;
					break;
				}
			}
			if (eocd < 0)
				throw new IOException("Not a zip file: " + zipFileName);
			int count = tail.getShort(eocd + 10) & 0xffff;
			long size = tail.getInt(eocd + 12) & 0xffffffffL;
			long start = tail.getInt(eocd + 16) & 0xffffffffL;
			ByteBuffer dir = read(raf, start, (int) size);
			int pos = 0;
			for (int i = 0; i < count; i++) {
				if (dir.getInt(pos) != CENTRAL_DIRECTORY_ENTRY)
					throw new IOException("Bad central directory in " + zipFileName);
				int nameLength = dir.getShort(pos + 28) & 0xffff;
				byte[] name = new byte[nameLength];
				dir.position(pos + 46);
				dir.get(name);
				Entry entry = new Entry();
				entry.file = file;
				entry.stored = (dir.getShort(pos + 10) & 0xffff) == STORED;
				entry.length = dir.getInt(pos + 20) & 0xffffffffL;
				long localHeader = dir.getInt(pos + 42) & 0xffffffffL;
				ByteBuffer local = read(raf, localHeader, LOCAL_HEADER_SIZE);
				entry.offset = localHeader + LOCAL_HEADER_SIZE + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
				mEntries.put(new String(name, "UTF-8"), entry);
				pos += 46 + nameLength + (dir.getShort(pos + 30) & 0xffff) + (dir.getShort(pos + 32) & 0xffff);
			}
		} finally {
			raf.close();
		}
	}

	private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
		byte[] bytes = new byte[length];
		raf.seek(offset);
		raf.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** A descriptor on a stored entry; null for an absent or compressed one. */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		Entry entry = mEntries.get(assetPath);
		if (entry == null || !entry.stored)
			return null;
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry.offset, entry.length);
		} catch (IOException e) {
			return null;
		}
	}
}
