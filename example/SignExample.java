/*
 * Command-line example that connects to the URL in the first argument or to a local default, and
 * logs on. It prints every key with its policy name and takes the first key whose policy allows
 * signing. It signs a text through an incremental SHA-256 signature, verifies the result locally
 * with that key's public key, and finally logs off and disconnects.
 */
import com.evvitec.signer.api.user.KeyEntry;
import com.evvitec.signer.sdk.user.IncrementalSignerSignature;
import com.evvitec.signer.sdk.user.SignatureFactory;
import com.evvitec.signer.sdk.user.SignerUserConnection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Connects, logs on, lists the keys, signs a text with SHA-256 and verifies the signature. */
public class SignExample {
    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "signer://localhost:7070";
        // The settings path is relative to the working directory.
        SignerUserConnection connection = new SignerUserConnection(url, new File("stubs/signer-stub.properties"), null);
        connection.connect();
        System.out.println("Logon: " + connection.logon("alice", "alice-secret"));
        KeyEntry signingKey = null;
        for (KeyEntry key : connection.getKeys()) {
            System.out.println("Key " + key.keyId + " of policy '" + key.owningPolicyEntry.name + "'");
            // Takes the first key whose policy allows signing; later matches are only printed.
            if (signingKey == null && key.owningPolicyEntry.canSign) {
                signingKey = key;
            }
        }
        byte[] text = "Hello from the signer example".getBytes(StandardCharsets.UTF_8);
        // update and then complete must both come before sign.
        IncrementalSignerSignature toBeSigned = SignatureFactory.getPkcs1Sha256Signature();
        toBeSigned.update(text);
        toBeSigned.complete();
        byte[] signature = connection.sign(signingKey, null, toBeSigned);

        Signature verifier = Signature.getInstance("SHA256withRSA");
        // Verification runs locally on the key's X.509-encoded public key; the signer is not
        // involved.
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(signingKey.publicKey)));
        verifier.update(text);
        System.out.println("Signature by key " + signingKey.keyId + ": " + Base64.getEncoder().encodeToString(signature));
        System.out.println("Verified with the key's public key: " + verifier.verify(signature));
        // The session is ended before the transport is closed.
        connection.logoff();
        connection.disconnect();
    }
}
