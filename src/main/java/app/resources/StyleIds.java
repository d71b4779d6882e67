package app.resources;

/**
 * 스타일 자원의 식별자다.
 */
public final class StyleIds {

    /** 스타일 자원 식별자 */
    public static final int STYLE_PRIMARY = 2131755009;

    /** 스타일 자원 식별자 */
    public static final int STYLE_ACCENT = 2131755012;

}
