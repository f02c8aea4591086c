// Stand-in for the platform's kd.bos.lang.Lang: the languages this module offers.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language a tag such as en_US or en-US names; zh_CN for any other. */
    public static Lang from(String tag) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(tag.replace('-', '_'))) {
                return lang;
            }
        }
        return zh_CN;
    }
}
