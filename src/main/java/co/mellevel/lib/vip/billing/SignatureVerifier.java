package co.mellevel.lib.vip.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Play's signature of a purchase: SHA1withRSA over the purchase JSON, with the app's
 * base64 public key (manifest meta-data IAB_APPKEY).
 */
public class SignatureVerifier {

    /** False for a missing key, data or signature, or a signature that doesn't match. */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // TextUtils.isEmpty is true for null and "", so both are refused before any decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            throw new IOException("bad base64", e);
        } catch (Exception e) {
            // Any other failure, such as a key that isn't an RSA X.509 key, counts as a signature
            // that doesn't match.
            return false;
        }
    }
}
