package com.dravodex.file;

import java.sql.Timestamp;

/**
 * Callback of DiskFile.split: each part in order, then completed once every part was read, then
 * ended whatever happened.
 */
public interface FilePart {

	void process(int index, byte[] part) throws Exception;

	void completed(int lastIndex, Timestamp modifyTime, long size) throws Exception;

	void ended(int lastIndex, long size);
}
