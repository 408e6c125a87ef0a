package app.text;

public abstract class ConfigStrings extends BaseConfig {

    static {
        // evaluated once when the class is loaded; the result is not kept
        Decoder.xorDecode("", 0, 10, 116);
    }

    public static String getLabel() {
        return Decoder.xorDecode("", 10, 38, 46);
    }
}
