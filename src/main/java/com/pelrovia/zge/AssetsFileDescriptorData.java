package com.pelrovia.zge;

import java.io.FileDescriptor;

/**
 * The place of an asset for the engine: an open file descriptor, and the offset and length of the
 * asset's bytes in that file.
 */
public class AssetsFileDescriptorData {
	public FileDescriptor FD;
	public long Offset;
	public long Length;
}
