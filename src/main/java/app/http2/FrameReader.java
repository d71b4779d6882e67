/*
 * Declares a frame-reading contract in which a caller hands nextFrame a Handler, and Handler
 * offers one callback per HTTP/2 frame kind, each taking that kind's decoded fields such as stream
 * ids, header lists, error codes, settings or window increments.
 */
package app.http2;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;

import okio.BufferedSource;
import okio.ByteString;

public interface FrameReader extends Closeable {
	 boolean nextFrame(Handler handler) throws IOException;

	 interface Handler {
		 void headers(boolean inFinished, boolean outFinished,
                      int streamId, int associatedStreamId, List<Header> headerBlock,
					 HeadersMode headersMode);

		 /**
		  * The data callback receives the source and a length instead of a byte array, so the
		  * payload bytes are still to be read from source.
		  */
		 void data(boolean inFinished, int streamId, BufferedSource source,
                   int length) throws EOFException;

		 void rstStream(int streamId, ErrorCode errorCode);

		 void settings(boolean clearPrevious, Settings settings);

		 void pushPromise(int streamId, int promisedStreamId, List<Header> requestHeaders);

		 void ping(boolean ack, int payload1, int payload2);

		 void ackSettings();

		 void goAway(int lastGoodStreamId, ErrorCode errorCode, ByteString debugData);

		 void windowUpdate(int streamId, long windowSizeIncrement);

		void priority(int streamId, int streamDependency, int weight, boolean exclusive);
	}
}
