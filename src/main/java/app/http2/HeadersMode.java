package app.http2;

/**
 * The kind of frame that carried a header block.
 */
public enum HeadersMode {
    SYN_STREAM,
    REPLY,
    HEADERS
}
