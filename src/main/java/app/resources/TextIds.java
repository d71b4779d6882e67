package app.resources;

/**
 * 텍스트 자원의 식별자다.
 */
public final class TextIds {

    /** 텍스트 자원 식별자 */
    public static final int TEXT_TITLE = 2131623936;

}
