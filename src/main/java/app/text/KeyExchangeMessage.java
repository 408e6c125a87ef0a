/*
 * Element with tag 48 whose content is an object identifier followed by an extensions list. The
 * identifier decides which element type the extensions are parsed as. readContent returns the
 * offset it has reached as soon as either part reports that it is not complete.
 */
package app.text;

public class  KeyExchangeMessage extends AbstractElement {
    public ObjectIdentifier protocolVersion = new ObjectIdentifier();
    public ChainedEncoder extensions = new ChainedEncoder(160);

    public KeyExchangeMessage() { this.tagNumber = 48; }

    @Override
    public int readContent(byte[] b, int f) {
        f = this.protocolVersion.parse(b, f);
        if (!this.protocolVersion.complete) return f;

        if (this.protocolVersion.oidText.equals(Labels.textConstant44)) {
            f = this.extensions.encodeWith(b, f, new TagElement());
            if (!this.extensions.complete) return f;
        } else if (this.protocolVersion.oidText.equals(Labels.textConstant45)) {
            f = this.extensions.encodeWith(b, f, new TrailerBlock());
            if (!this.extensions.complete) return f;
        } else throw new CryptoException(224, IntStrings.formatInts4(860, 44, 68) + this.protocolVersion.oidText);

        return skipEndOfContents(b, f);
    }

    @Override
    public void writeContent(DataWriter x) {
        // Both parts are written into a separate writer first, so they can be wrapped under
        // tagNumber as one encoded block before being appended to x.
        DataWriter y = new DataWriter();
        this.protocolVersion.writeContent(y);
        this.extensions.writeContent(y);
        y.wrapTag = this.tagNumber;
        x.appendEncoded(y.toEncodedBlock());
    }
}
