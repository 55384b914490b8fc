/*
 * Wraps a non-blocking SocketChannel registered with a Selector, with itself as the key
 * attachment. It holds a read buffer and a write path made of a default write buffer plus a queue
 * of byte arrays. The selector thread calls handle(), which writes from the active buffer and then
 * reads, each step resetting the key's interest ops from buffer state. Other threads call write(),
 * which locks pendingWrites for the queue and the shared lock while waking the selector and
 * changing interest ops.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

public class SocketAttachment
{

	/**
	 * Wrapped arrays waiting to be sent; every access holds this list's monitor.
	 */
	private LinkedList pendingWrites = new LinkedList();
	/**
	 * Kept in read mode between calls: doRead compacts, fills and then flips it back.
	 */
	private ByteBuffer readBuffer;

	private ByteBuffer writeBuffer;

	/**
	 * Either writeBuffer itself or a buffer taken from pendingWrites; doWrite drains whichever one
	 * it is.
	 */
	private ByteBuffer activeWriteBuffer;

	SelectionKey key;
	SocketChannel channel;
	
	private Object lock;

	public SocketAttachment(SocketChannel channel, Selector selector,
			Object lock, ByteBuffer readBuffer, ByteBuffer writeBuffer)
			throws IOException
	{
		channel.configureBlocking(false);
		this.channel = channel;
		this.readBuffer = readBuffer;
		this.writeBuffer = writeBuffer;
		this.activeWriteBuffer = this.writeBuffer;
		this.lock = lock;
		register(selector);
	}

	/**
	 * Cancels any earlier key, registers with no interest, then sets read and write interest from
	 * the current buffers.
	 */
	void register(Selector selector) throws IOException
	{
		Trace.logInfo(strings[4], strings[3] + channel + " " + selector + " "
				+ key);
		
		if (key != null)
		{
			try
			{
				key.cancel();
			}
			catch (Exception e)
			{
			}
		}

		key = channel.register(selector, 0, this);
		Trace.logInfo(strings[5], strings[6] + channel + " " + key);
		updateReadInterest();
		updateWriteInterest();
	}

	/**
	 * Each step has its own try block so one failure does not skip the rest; the attachment is
	 * cleared before the key is cancelled.
	 */
	public void close()
	{

		try
		{
			key.attach(null);
		}
		catch (Exception e)
		{

		}
		readBuffer = null;
		writeBuffer = null;
		activeWriteBuffer = null;

		try
		{
			key.cancel();
		}
		catch (Exception e)
		{

		}

		try
		{
			channel.close();
		}
		catch (Exception e)
		{

		}
	}

	public void write(byte[] data)
	{
		synchronized (pendingWrites)
		{
			pendingWrites.addLast(ByteBuffer.wrap(data));
			// Promotes the new buffer only if the queue was empty and the default buffer is
			// active; otherwise doWrite picks it up later.
			if (pendingWrites.size() == 1)
			{
				if (activeWriteBuffer == writeBuffer)
				{
					activeWriteBuffer = (ByteBuffer)pendingWrites
							.removeFirst();
				}
			}
		}

		synchronized (lock)
		{
			// Wakes a blocked select so the new write interest takes effect.
			key.selector().wakeup();
			try
			{
				updateWriteInterest();
			}
			catch (CancelledKeyException cke)
			{
				Trace.logError(strings[8], strings[7], cke);
			}
		}
	}

	final void updateWriteInterest()
	{
		if (activeWriteBuffer.hasRemaining())
		{
			key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
		}
		else
		{
			key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
		}
	}

	final void updateReadInterest()
	{
		// In read mode, limit equal to capacity with position 0 means the buffer is full of unread
		// bytes, e.g. 4096 of 4096, so reading pauses until the consumer frees space.
		if (readBuffer.limit() == readBuffer.capacity()
				&& readBuffer.position() == 0)
		{
			key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
		}
		else
		{
			key.interestOps(key.interestOps() | SelectionKey.OP_READ);
		}
	}
	
	ByteBuffer getReadBuffer()
	{
		return readBuffer;
	}

	ByteBuffer getWriteBuffer()
	{
		return writeBuffer;
	}

	void setReadBuffer(ByteBuffer buffer)
	{
		readBuffer = buffer;
	}

	/**
	 * If the default buffer was active, the new one becomes active too; a queued buffer already
	 * being sent keeps going.
	 */
	void setWriteBuffer(ByteBuffer buffer)
	{
		synchronized (pendingWrites)
		{
			ByteBuffer oldBuffer = writeBuffer;

			writeBuffer = buffer;

			if (oldBuffer == activeWriteBuffer)
			{
				activeWriteBuffer = writeBuffer;
			}
		}
	}

	void doWrite() throws IOException
	{
		if ((key.readyOps() & SelectionKey.OP_WRITE) != 0)
		{
			int bytesWritten;

			// Keeps writing while each call moves more than 1024 bytes, and stops after the first
			// smaller write.
			for (bytesWritten = channel.write(activeWriteBuffer); bytesWritten > 1024; bytesWritten = channel
					.write(activeWriteBuffer))
			{

			}

			// When a queued buffer drains, the next queued one or the default buffer becomes
			// active.
			if (!activeWriteBuffer.hasRemaining()
					&& activeWriteBuffer != writeBuffer)
			{
				synchronized (pendingWrites)
				{
					if (pendingWrites.size() == 0)
					{
						activeWriteBuffer = writeBuffer;
					}
					else
					{
						activeWriteBuffer = (ByteBuffer)pendingWrites
								.removeFirst();
					}
				}
			}
			updateWriteInterest();
		}
	}

	void doRead() throws IOException
	{
		if ((key.readyOps() & SelectionKey.OP_READ) != 0)
		{
			// compact moves unread bytes to the front and switches to write mode, so data the
			// consumer has not taken is kept.
			readBuffer.compact();
			int bytesRead = channel.read(readBuffer);

			// End of stream is turned into an IOException for the caller to handle.
			if (bytesRead == -1)
			{
				Trace.logError(strings[1], strings[0]);
				throw new IOException(strings[2]);
			}

			while (bytesRead > 1024)
			{
				bytesRead = channel.read(readBuffer);
			}

			readBuffer.flip();
							
			updateReadInterest();
		}
	}

	void handle() throws IOException
	{
		doWrite();
		doRead();
	}
	
	
	private static char[] stringToChars(String str)
	{
		char[] chars = str.toCharArray();
		if (chars.length < 2)
		{
			chars[0] = (char)(chars[0] ^ 'p');
		}
		return chars;
	}
	
	private static String decodeString(char[] chars)
	{
		for (int i = 0, strlen = chars.length; i < strlen; i++)
		{
			switch (i % 5)
			{
				case 0:
					chars[i] = (char) (chars[i] ^ 92);
					break;
				case 1:
					chars[i] = (char) (chars[i] ^ 2);
					break;
				case 2:
					chars[i] = (char) (chars[i] ^ 54);
					break;
				case 3:
					chars[i] = (char) (chars[i] ^ 10);
					break;
				default:
					chars[i] = (char) (chars[i] ^ 112);
					break;
			}
		}
		return (new String(chars)).intern();
	}

	private static final String[] strings = { 
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			} ;
}
