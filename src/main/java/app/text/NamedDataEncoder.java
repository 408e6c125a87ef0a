/*
 * Writes a sequence holding an identifier sequence followed by txt as a bit string. The identifier
 * sequence is the fixed OID Labels.textConstant15 and then this.oid.
 */
package app.text;

public class NamedDataEncoder extends AbstractElement
{
  public byte[] txt;
  public String oid;

  public NamedDataEncoder()
  {
    this.tagNumber = 48;
  }

  @Override
  public void writeContent(DataWriter data_writer)
  {
    DataWriter algorithm = new DataWriter();

    algorithm.markSequence();
    algorithm.putOid2(Labels.textConstant15);

    algorithm.putOid2(this.oid);
    DataWriter outer = new DataWriter();

    outer.markSequence();

    outer.appendEncoded(algorithm.toEncodedBlock());

    outer.putBitString(this.txt, 3);

    data_writer.appendEncoded(outer.toEncodedBlock());
  }
}
