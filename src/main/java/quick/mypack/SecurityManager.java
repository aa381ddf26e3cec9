/*
 * Loads one private key and its certificate in the constructor and keeps them for the other
 * methods; if loading fails, both stay null and isError reports it. getCertUser takes the CN from
 * the certificate subject. getNewSignature signs that name together with the current time and
 * caches the bytes, which getSignature later returns. bytesToString turns such bytes into hex
 * text.
 */
package quick.mypack;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the user's login key, a PKCS12 key store among the program's local files, and signs with
 * its private key.
 */
public class SecurityManager {

    /**
     * Fixed absolute path: every instance reads the same file, so whichever key store sits there
     * decides the user.
     */
    private static final String KEY_FILE = "C:/aisa/key.p12";
    private static Log logger = LogFactory.getLog(SecurityManager.class);

    private PrivateKey key;
    private X509Certificate cert;
    private byte[] signature = new byte[0];

    public SecurityManager(String password) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // A missing file or a wrong password throws here and goes to the catch below, which
            // leaves key and cert null; a null password fails the same way.
            try (FileInputStream in = new FileInputStream(KEY_FILE)) {
                store.load(in, password.toCharArray());
            }
            // Only the first alias that holds a private key is used; if the store has none, key
            // and cert stay null and isError is true.
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    key = (PrivateKey) store.getKey(alias, password.toCharArray());
                    cert = (X509Certificate) store.getCertificate(alias);
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("Key not read: " + e);
        }
    }

    public boolean isError() {
        return key == null || cert == null;
    }

    /**
     * Returns the value of the first CN in the subject, e.g. "Some Name" for "CN=Some Name,O=Org";
     * a subject without CN, or any failure (a null cert when the key was not read included), gives
     * "".
     */
    public String getCertUser() {
        try {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
        } catch (Exception e) {
            logger.error("No user in certificate: " + e);
        }
        return "";
    }

    /**
     * Lower-case hexadecimal without leading zeros; the cert must have been read, since a null
     * cert throws here.
     */
    public String getCertSerial() {
        return cert.getSerialNumber().toString(16);
    }

    /**
     * Signs the user's name and the current time; an empty array when the key was not read.
     */
    public byte[] getNewSignature() {
        if (isError()) {
            return new byte[0];
        }
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            // The signed text is the CN directly followed by the epoch milliseconds, with no
            // separator, e.g. "Name" and 12345 give "Name12345".
            signer.update((getCertUser() + new Date().getTime()).getBytes("UTF-8"));
            // Kept in the field so that getSignature returns the latest; if signing fails, the
            // previous signature (initially empty) is returned instead.
            signature = signer.sign();
        } catch (Exception e) {
            logger.error("Signing failed: " + e);
        }
        return signature;
    }

    public byte[] getSignature() {
        return signature;
    }

    /**
     * Two lower-case hex digits per byte, negative bytes included: {0x0f, (byte) 0xa0} gives
     * "0fa0"; an empty array gives "".
     */
    public String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
