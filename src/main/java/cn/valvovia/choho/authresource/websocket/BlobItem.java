/*
 * Holds the file that a blob's binary frames are appended to; the no-argument form leaves file
 * null until setFile is called, and get reads the whole file into memory.
 */
package cn.valvovia.choho.authresource.websocket;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 消息中的二进制内容，保存在文件中
 */
public class BlobItem {
	private File file;

	public BlobItem() {
	}

	public BlobItem(File file) {
		this.file = file;
	}

	/**
	 * 获取文件的内容
	 * @return 文件的内容
	 * @throws IOException
	 */
	public byte[] get() throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
