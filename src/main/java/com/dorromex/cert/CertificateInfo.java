/*
 * Exposes a certificate's identifying fields as strings and its validity window as two long
 * values.
 */
package com.dorromex.cert;

public interface CertificateInfo {
    public String getSerialNumber();
    public String getSigAlgName();
    public String getSubject();
    public String getType();
    public String getVersion();
    public String getIssuer();

    public long getNotBefore();
    public long getNotAfter();
}
