/*
 * Decoders subclass this and implement parseBytes. feed is the single entry for incoming
 * notification bytes, and the light and horn methods are hooks that a decoder overrides when its
 * wheel has those commands. The static half works without any decoder: deviceKey creates or loads
 * an EC key in AndroidKeyStore, devicePublicJwk and sign expose its public half and its
 * signatures, and parseClaims checks an HMAC-signed lease before returning its payload. The
 * remaining statics wrap android.util.Log and trim trace labels.
 */
package app.base64url;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.garvitro.monoeye.bootstrap.shield.NativeShield;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every wheel decoder. It also holds static helpers that other classes call: the licence
 * crypto and the logging statics.
 */
public abstract class FrameReceiver {

    /**
     * Application context for the decoders, set by DeviceConnector.
     */
    public static Context appContext;

    /**
     * Hands one BLE notification to the decoder. True when it completed a reading, so the
     * telemetry is updated.
     */
    public boolean feed(byte[] data) {
        // Adds nothing around parseBytes, so the boolean is the decoder's own answer.
        return parseBytes(data);
    }

    public abstract boolean parseBytes(byte[] data);

    /**
     * Light command by mode (Begode, KingSong: 1 on, 0 off). Wheels without modes switch the
     * light on for any mode above 0.
     */
    public void setLightMode(int mode) {
        // Any positive mode means on: mode 2 switches the light on, while 0 or a negative mode
        // switches it off. Decoders with real modes override this method instead.
        setLightFlag(mode > 0);
    }

    /**
     * Light on or off. Wheels without a light command ignore it.
     */
    public void setLightFlag(boolean on) {
    }

    /**
     * Sounds the wheel's horn. Wheels without a horn command ignore it.
     */
    public void sendHorn() {
    }

    // Licence crypto: the device key is an EC P-256 pair kept in the AndroidKeyStore; the lease is
    // a compact JWS that the vendor signs with the release key of the native shield.
    private static final String DEVICE_KEY_ALIAS = "monoeye_licence_device";

    /**
     * The device key entry, made on first use. The private key never leaves the key store.
     */
    private static KeyStore.PrivateKeyEntry deviceKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with null parameters, before any entry can be read.
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(DEVICE_KEY_ALIAS, null);
        // A missing alias, or an entry of another kind under it, leads to a fresh pair. Generating
        // under the same alias stores the pair in the key store, so the entry is read back from
        // there rather than taken from the generator.
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            final KeyPairGenerator generator =
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            // The key allows only signing, on P-256 with SHA-256, which matches the
            // SHA256withECDSA that sign asks for.
            generator.initialize(new KeyGenParameterSpec.Builder(DEVICE_KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
            entry = keyStore.getEntry(DEVICE_KEY_ALIAS, null);
        }
        return (KeyStore.PrivateKeyEntry) entry;
    }

    /**
     * The device public key as a JWK: {"kty":"EC","crv":"P-256","x":…,"y":…}, the coordinates as
     * 32-byte big-endian base64url.
     */
    public static JSONObject devicePublicJwk()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, JSONException {
        // Every call goes through deviceKey, so on a fresh install the first call also creates the
        // key.
        final ECPublicKey key = (ECPublicKey) deviceKey().getCertificate().getPublicKey();
        final JSONObject jwk = new JSONObject();
        jwk.put("kty", "EC");
        jwk.put("crv", "P-256");
        jwk.put("x", Base64Url.encode(coordinate(key.getW().getAffineX())));
        jwk.put("y", Base64Url.encode(coordinate(key.getW().getAffineY())));
        return jwk;
    }

    private static byte[] coordinate(BigInteger value) {
        // toByteArray gives the shortest two's-complement form. A coordinate with its top bit set
        // comes back as 33 bytes led by a 0 byte, and one with leading zero bytes comes back
        // shorter than 32.
        final byte[] bytes = value.toByteArray();
        final byte[] fixed = new byte[32];
        // toByteArray may add a sign byte or drop leading zeros; keep the low 32 bytes.
        final int length = Math.min(bytes.length, 32);
        // Copies right-aligned. A 33-byte array loses its first byte, and a 31-byte value lands in
        // fixed[1..31] with fixed[0] left at 0.
        System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
        return fixed;
    }

    /**
     * SHA256withECDSA signature of the message with the device key, as base64url of its DER form.
     */
    public static String sign(byte[] message)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, UnrecoverableEntryException, CertificateException {
        final Signature signature = Signature.getInstance("SHA256withECDSA");
        // Loads the key, or creates it if missing, on each call, so a first signature may also pay
        // for key generation.
        signature.initSign(deviceKey().getPrivateKey());
        signature.update(message);
        // Signature.sign returns the DER encoding of r and s, whose length varies, unlike a fixed
        // 64-byte pair.
        return Base64Url.encode(signature.sign());
    }

    /**
     * The claims of a compact JWS lease once its HS256 signature verifies with the release key.
     * The key comes only from the native shield; without it nothing verifies. A signature that
     * does not verify, or no key, throws SecurityException; a lease that is not a JWS throws
     * IllegalArgumentException or JSONException.
     */
    public static JSONObject parseClaims(String jws) throws JSONException {
        // Limit -1 keeps trailing empty parts. "a.b." therefore splits into three parts with an
        // empty signature and later fails the MAC check, while "a.b" stops here.
        final String[] parts = jws.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("lease is not a compact JWS");
        }
        final JSONObject header = new JSONObject(new String(Base64Url.decode(parts[0]), StandardCharsets.UTF_8));
        // The algorithm is checked before the key is fetched, so a lease with another alg, or
        // none, never touches the native key.
        if (!"HS256".equals(header.optString("alg"))) {
            throw new SecurityException("unsupported lease algorithm");
        }
        final byte[] key;
        try {
            key = NativeShield.releaseKey();
        } catch (IllegalStateException e) {
            throw new SecurityException("licence key unavailable", e);
        }
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // The MAC covers the first two parts exactly as they appear in the lease, still
            // encoded, not the decoded JSON.
            final byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            // MessageDigest.isEqual compares the whole arrays without stopping at the first
            // differing byte. A signature of another length simply does not match.
            if (!MessageDigest.isEqual(expected, Base64Url.decode(parts[2]))) {
                throw new SecurityException("lease signature mismatch");
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new SecurityException("lease signature unverifiable", e);
        } finally {
            // Runs on every path, match or not, so the key bytes are zeroed before this method
            // returns or throws.
            Arrays.fill(key, (byte) 0);
        }
        // The payload is decoded only after the signature has matched.
        return new JSONObject(new String(Base64Url.decode(parts[1]), StandardCharsets.UTF_8));
    }

    // Logging statics (CameraX's Logger).
    public static void logDebug(String tag, String message) {
        // These wrappers pass straight to android.util.Log at debug, error and warn level and drop
        // Log's int result.
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    /** A trace section label, cut to the 127 characters that Trace allows. */
    public static String traceLabel(String label) {
        // Labels of up to 127 characters pass unchanged; a 200-character label becomes its first
        // 127 characters.
        return label.length() <= 127 ? label : label.substring(0, 127);
    }
}
