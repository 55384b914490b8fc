package com.valtarex.plugin.common;

import com.valtarex.plugin.common.utils.LoggerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * InputStream implementation that hold an instance of a temporary file and
 * remove it when disposing this stream.
 */
public class TmpFileInputStream extends InputStream {

	private static Logger logger = LoggerUtil.getLogger();
	
	private File file;
	/**
	 * This is null after close. Every delegating method dereferences it, so none of them may be
	 * called once the stream is closed.
	 */
	private FileInputStream fileInput;

	/**
	 * Create a new TmpFileInputStream with a existing temporary file. 
	 * @param tmpFile
	 * @throws FileNotFoundException
	 */
	public TmpFileInputStream(final File tmpFile) throws FileNotFoundException {
		this.file = tmpFile;
		this.fileInput  = new FileInputStream(this.file);
	}

	/**
	 * @see InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		return this.fileInput.read();	
	}

	/**
	 * @see FileInputStream#close()
	 */
	@Override
	public void close() throws IOException {
		// The finally block deletes the file even when closing the stream throws. Both fields are
		// nulled, so a second close, including the one from finalize, does nothing.
		try {
			// close the file input stream
			if (this.fileInput != null) {
				this.fileInput.close();
				this.fileInput = null;
			}
		} finally {
			// delete the temporary file
			if (this.file != null) {
				logger.info("removing file " + this.file.getAbsolutePath());
				// A failed delete is only logged, and close does not throw for it.
				if (file.delete() == false) {
					logger.warning("failed to remove file " + this.file.getAbsolutePath());
				}
			}
			this.file = null;
		}
	}

	/**
	 * @see FileInputStream#available()
	 */
	@Override
	public int available() throws IOException {
		return this.fileInput.available();
	}

	/**
	 * @see FileInputStream#equals(Object)
	 */
	@Override
	public boolean equals(final Object object) {
		// Equality is identity: two streams are equal only if they are the same instance.
		return this == object;
	}

	/**
	 * @see FileInputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		return this.fileInput.markSupported();
	}

	/**
	 * @see FileInputStream#hashCode()
	 */
	@Override
	public int hashCode() {
		return this.fileInput.hashCode();
	}

	/**
	 * @see FileInputStream#read(byte[])
	 */
	@Override
	public int read(final byte[] b) throws IOException {
		return this.fileInput.read(b);
	}

	/**
	 * @see FileInputStream#read(byte[], int, int)
	 */
	@Override
	public int read(final byte[] b, final int off, final int len)
			throws IOException {
		
		return this.fileInput.read(b, off, len);
	}

	/**
	 * @see FileInputStream#skip(long)
	 */
	@Override
	public long skip(final long n) throws IOException {
		return this.fileInput.skip(n);
	}

	/**
	 * @see FileInputStream#mark(int)
	 */
	@Override
	public void mark(final int readlimit) {
		this.fileInput.mark(readlimit);
	}

	/**
	 * @see FileInputStream#reset()
	 */
	@Override
	public void reset() throws IOException {
		this.fileInput.reset();
	}

	/**
	 * @see FileInputStream#toString()
	 */
	public String toString() {
		if (this.file != null) {
			// This shows the path and the delegate while the file is held. After close it falls
			// back to the default form.
			return "[temporary " + this.file.getAbsolutePath() + " - " + this.fileInput + "]";
		} else {
			return super.toString();
		}
	}

	/**
	 * Finalize the instance and dispose all resources. 
	 */
	@Override
	protected void finalize() {
		try {
			// An unclosed stream still removes its file when collected. Any error is logged and
			// never rethrown.
			close();
		} catch (final Throwable ex) {
			logger.log(Level.WARNING, "finalize error", ex);
		}
	}

	
}
