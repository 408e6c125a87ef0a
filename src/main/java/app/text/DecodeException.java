package app.text;

public class DecodeException extends HmacBase {
	public DecodeException() {
		super(Decoder.xorDecode("isy\u000b\u000b\t",0,6,60), null);
	}
}
