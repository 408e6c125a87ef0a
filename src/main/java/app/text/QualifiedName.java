/*
 * A local name with a prefix that can be compared directly with a String and printed with the
 * local name in double quotes.
 */
package app.text;

public class QualifiedName extends CryptoBase {
   public String localName;
   public String prefix;

   public QualifiedName() {
      this.localName = "";
      this.prefix = "";
   }

   public QualifiedName(String localName, String prefix) {
      this.localName = localName;
      this.prefix = prefix;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   @Override
   public boolean equals(Object obj) {
      // A String holding ':' after its first character is matched against prefix:localName, and
      // any other String against localName alone. With prefix "a" and localName "b", both "a:b"
      // and "b" are equal, while ":b" is compared with "b".
      if (obj instanceof String) {
         String fullName = (String)obj;
         String other;
         if (fullName.indexOf(":") > 0) {
            other = this.prefix + ":" + this.localName;
         } else {
            other = this.localName;
         }

         return fullName.equals(other);
      } else {
         return super.equals(obj);
      }
   }

   @Override
   public int hashCode() {
      return super.hashCode();
   }

   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(Decoder.xorDecode("", 0, 5, 5));
      // The prefix part appears only when it differs from the decoded text.
      if (!this.prefix.equals(Decoder.xorDecode("", 5, 5, 63))) {
         sb.append(StringBuilderFactory.newBuilder(":").append(this.prefix).toString());
      }

      sb.append(StringBuilderFactory.newBuilder("=\"").append(this.localName).append("\"").toString());
      return sb.toString();
   }
}
