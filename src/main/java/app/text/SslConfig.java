/*
 * Holds socket factory, client certificate and strict-check flag, all starting null or false.
 */
package app.text;

import javax.net.ssl.SSLSocketFactory;

public class SslConfig {
   public SSLSocketFactory socketFactory;
   public DnNode clientCert;
   public boolean strictCertCheck;

   public SslConfig() {
      this.socketFactory = null;
      this.clientCert = null;
      this.strictCertCheck = false;
   }
}
