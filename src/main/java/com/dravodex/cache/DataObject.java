/*
 * Stores one object in a file and reads it back using Java serialization, with optional AES
 * through CipherTools. setObject serializes, encrypts when enabled and writes the whole file,
 * creating parent directories; getData reads the whole file, decrypts and deserializes. The
 * one-argument constructor always encrypts with a shared key, the two-argument one unless its key
 * is blank.
 */
package com.dravodex.cache;

import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CipherTools;
import com.dravodex.tool.CommonTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DataObject implements Serializable {
	private static final Logger log = LoggerFactory.getLogger(DataObject.class);
	private String path;
	/**
	 * Generated once when the class loads and used by every one-argument instance in this process.
	 */
	private static final String defaultAesKey = CommonTools.generateId(256);
	private String aesKey = null;
	private boolean useEncrypt = true;

	public DataObject(String path) throws Exception {
		this.path = path;
		this.aesKey = defaultAesKey;
	}

	/**
	 * With a blank key, bytes are written and read without encryption; a file must be read with
	 * the same mode and key it was written with.
	 */
	public DataObject(String aesKey, String path) throws Exception {
		this.path = path;
		if (CommonTools.isBlank(aesKey)) {
			useEncrypt = false;
		} else {
			this.aesKey = aesKey;
			useEncrypt = true;
		}
	}

	public Object getData() throws Exception {
		// The whole file is read into memory; a missing file throws here.
		byte[] encData = Files.readAllBytes(Paths.get(this.path));
		byte[] dec = decrypt(encData);
		ByteArrayInputStream bais = null;
		ObjectInputStream oips = null;
		try {
			bais = new ByteArrayInputStream(dec);
			oips = new ObjectInputStream(bais);
			return oips.readObject();
		} finally {

			// Close failures are logged, not thrown, so the read object or the original exception
			// still reaches the caller.
			try {
				if (bais != null) {
					bais.close();
				}
			} catch (Exception e) {
				Logger.systemError(DataObject.class, e.getMessage(), e);
			}
			try {
				if (oips != null) {
					oips.close();
				}
			} catch (Exception e) {
				Logger.systemError(DataObject.class, e.getMessage(), e);
			}
		}
	}

	public void setObject(Object data) throws Exception {
		setObjectTo(data);
	}

	private void setObjectTo(Object data) throws Exception {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream objectOut = null;
		try {
			File file = new File(this.path);
			File parent = file.getParentFile();
			// Missing parent directories are created before writing; a bare file name has none.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			baos = new ByteArrayOutputStream();
			objectOut = new ObjectOutputStream(baos);
			objectOut.writeObject(data);
			// Flushing pushes the serializer's buffered bytes into baos before toByteArray copies
			// them.
			objectOut.flush();
			baos.flush();
			byte[] encBytes = encrypt(baos.toByteArray());
			// Creates the file or truncates an existing one.
			Files.write(file.toPath(), encBytes);
		} finally {

			try {
				if (objectOut != null) {
					objectOut.close();
				}
			} catch (Exception e) {
				Logger.systemError(DataObject.class, e.getMessage(), e);
			}

			try {
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {
				Logger.systemError(DataObject.class, e.getMessage(), e);
			}
		}
	}

	private byte[] encrypt(byte[] data) throws Exception {
		if (useEncrypt) {
			return CipherTools.AESEncrypt(this.aesKey, data);
		} else {
			return data;
		}
	}

	private byte[] decrypt(byte[] encData) throws Exception {
		if (useEncrypt) {
			return CipherTools.AESDecrypt(this.aesKey, encData);
		} else {
			return encData;
		}
	}
}
