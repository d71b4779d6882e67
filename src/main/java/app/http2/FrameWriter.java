/*
 * Declares the writing side of the same frame protocol: one method per outgoing frame kind,
 * largely mirroring FrameReader.Handler's callbacks, plus flush and a query for the largest data
 * length. Like the reader it extends Closeable.
 */
package app.http2;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import okio.Buffer;

public interface FrameWriter extends Closeable {

	 void connectionPreface() throws IOException;

	 void ackSettings(Settings peerSettings) throws IOException;

	 void flush() throws IOException;

	 void synStream(boolean outFinished, boolean inFinished, int streamId,
			int associatedStreamId, List<Header> headerBlock)
			throws IOException;

	 void rstStream(int streamId, ErrorCode errorCode)
			throws IOException;

	 /**
	  * byteCount is passed apart from source, so one call can send fewer bytes than the Buffer
	  * holds.
	  */
	 void data(boolean outFinished, int streamId, Buffer source, int byteCount)
			throws IOException;

	 void settings(Settings okHttpSettings) throws IOException;

	 void ping(boolean reply, int payload1, int payload2) throws IOException;

	 void goAway(int lastGoodStreamId, ErrorCode errorCode, byte[] debugData)
			throws IOException;

	 void windowUpdate(int streamId, long windowSizeIncrement)
			throws IOException;

	 int maxDataLength();
}
