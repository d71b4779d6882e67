package app.http2;

import okio.ByteString;

/**
 * One header field of a header block: a name and a value.
 */
public final class Header {

    public final ByteString name;
    public final ByteString value;

    public Header(ByteString name, ByteString value) {
        this.name = name;
        this.value = value;
    }
}
