// Stand-in for the platform's MultiLangEnumBridge: a localizable text of an enum constant (returns the built-in text).
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String text;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
    }

    public String loadKDString() {
        return text;
    }
}
