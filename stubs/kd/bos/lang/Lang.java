// Stand-in for the platform's Lang: the current user language (system property iscb.lang).
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return valueOf(System.getProperty("iscb.lang", "zh_CN"));
    }
}
