/*
 * Runs a device integrity check and reports the outcome through MidlandClient. loadConfig must run
 * before verify: with an integrity_key it prepares a Play Integrity client, a nonce and an AES
 * key, otherwise it only creates the random source for the SafetyNet path. verify picks one of the
 * two paths, and the listener classes call back into reportResult. decryptPayload opens Play
 * Integrity tokens for IntegrityTokenListener.
 */
package app.integrity;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.mainapp.MainApp;

import it.dravelia.midland.MidlandClient;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.lang.JoseException;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrityChecker
{
    private IntegrityManager client;
    private String requestToken;
    private Random random;
    private String aesKey;

    /**
     * Created lazily on the first getInstance call, so every caller shares the client, nonce and
     * key that loadConfig stores.
     */
    private static IntegrityChecker instance;

    private IntegrityChecker()
    {

    }

    public static IntegrityChecker getInstance()
    {
        if (instance == null)
            instance = new IntegrityChecker();
        return instance;
    }

    /**
     * With a Play Integrity client the request also needs a non-empty nonce, or nothing is sent;
     * without a client a SafetyNet attestation runs with a fresh 24-byte random nonce. Either way
     * the result arrives later through the listeners, not as a return value.
     */
    public void verify(Context m)
    {
        AppPreferences prefs = new AppPreferences(m);
        String resp = prefs.getSafetynetResponse();

        // only check again while no response has been persisted
        if (resp == null)
        {
            if (this.client != null)
            {
                if (this.requestToken != null && this.requestToken.length() > 0)
                {
                    IntegrityTokenRequest tmp = IntegrityTokenRequest.builder().setNonce(this.requestToken).build();
                    this.client.requestIntegrityToken(tmp).addOnSuccessListener(new IntegrityTokenListener(this)).addOnFailureListener(new AttestFailureListener(this));
                }
            }
            else
            {
                SafetyNetClient client = SafetyNet.getClient(m);

                byte[] nonce = new byte[24];
                this.random.nextBytes(nonce);

                client.attest(nonce, "YOUR_API_KEY")
                        .addOnSuccessListener(new AttestSuccessListener(this))
                        .addOnFailureListener(new ApiErrorListener(this));
            }
        }
    }

    /**
     * Stores data through AppPreferences.setSafetynetResponse, the same preference verify reads
     * before deciding to check; the length is computed with null counted as 0.
     */
    public void persistResponse(Context m, String data)
    {
        int len = data == null ? 0 : data.length();
        String tmp = String.format("[INTEGRITY] Persist response (size %d)", len);

        AppPreferences prefs = new AppPreferences(m);
        prefs.setSafetynetResponse(data);
    }

    /**
     * Every success and failure from the listeners ends here; the flag becomes 1 for a failure and
     * 0 for a success in the message sent along with the data.
     */
    static void reportResult(IntegrityChecker checker, String data, boolean wasFailure)
    {
        MidlandClient.getInstance().sendMessage(75000, wasFailure ? 1 : 0, -1, data);
    }

    /**
     * Decodes aesKey from Base64 into an AES key and decrypts the compact JWE token with it. It
     * then parses the decrypted text as a compact JWS and returns that JWS's payload. Returns null
     * when either JOSE step throws, which IntegrityTokenListener reports as an unreadable token.
     */
    static String decryptPayload(IntegrityChecker checker, String data)
    {
        byte[] decodedKey = Base64.decode(checker.aesKey, Base64.DEFAULT);
        SecretKeySpec secretKey = new SecretKeySpec(decodedKey, "AES");
        String retVal = null;

        try
        {
            JsonWebEncryption decrypter = (JsonWebEncryption) JsonWebStructure.fromCompactSerialization(data);
            decrypter.setKey(secretKey);

            String plaintext = decrypter.getPayload();
            JsonWebSignature info = (JsonWebSignature) JsonWebStructure.fromCompactSerialization(plaintext);
            retVal = info.getUnverifiedPayload();
        }
        catch (JoseException ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Reads a JSON config. With an integrity_key it also requires token, builds the nonce and the
     * Play Integrity client, and returns early. A missing key or any JSON error leaves client
     * unset and falls through to creating the SecureRandom.
     */
    public void  loadConfig(String input)
    {
        try
        {
            JSONObject o = new JSONObject(input);

            if (o.has("integrity_key"))
            {
                String tmp = o.getString("token");
                // The nonce is the token repeated three times, so token "abc" gives "abcabcabc".
                this.requestToken = String.format("%s%s%s", tmp, tmp, tmp);
                this.aesKey = o.getString("integrity_key");

                // The client is built from MainApp.getInstance(), not from a caller's context.
                this.client = IntegrityManagerFactory.create(MainApp.getInstance());
                return;
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        // without an integrity key the SafetyNet fallback needs a nonce source
        this.random = new SecureRandom();
    }
}
