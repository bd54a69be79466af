/*
 * Encrypts and decrypts strings for storage with a Tink AEAD primitive whose keyset is itself
 * encrypted by a key-encryption key (KEK) held in the Android Keystore. encrypt and decrypt each
 * call ensureInitialized first, which builds the primitive under a class lock and caches it in
 * static state. The stored keyset is loaded when both it and the Keystore key exist. When only one
 * exists, when neither exists, or when the keyset fails with a padding error, a new keyset is
 * generated, previously encrypted data is cleared, and the new keyset is saved. Keyset loading is
 * retried with randomized, growing waits.
 */
package com.ea.eadp.notifications;

import android.content.Context;

import com.ea.eadp.foundation.Log;
import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.RegistryConfiguration;
import com.google.crypto.tink.TinkProtoKeysetFormat;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.aead.PredefinedAeadParameters;
import com.google.crypto.tink.integration.android.AndroidKeystore;
import com.google.crypto.tink.subtle.Hex;

import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;

public class EncryptionManager
{
    private static final String TAG = "EncryptionManager";
    private static final String KEYSTORE_KEK_ALIAS = "shared_prefs_key";
    /**
     * Both fields are set only inside ensureInitialized's synchronized block, and s_aead is
     * non-null once s_isInitialized is true.
     */
    private static boolean s_isInitialized = false;
    private static Aead s_aead = null;

    /**
     * Encrypts the provided plaintext. The encrypted ciphertext is returned as a hex string for easier storage in
     * Android SharedPreferences.
     *
     * @param plaintext The plaintext to encrypt.
     * @return The encrypted ciphertext as a hex string.
     */
    public static String encrypt(Context context, String plaintext)
    {
        try
        {
            if (!ensureInitialized(context))
            {
                return null;
            }

            // The associated data is empty, so decrypt must also pass an empty array; the hex
            // output is twice as long as the ciphertext's byte count.
            return Hex.encode(s_aead.encrypt(plaintext.getBytes(), new byte[0]));
        }
        catch (GeneralSecurityException e)
        {
            Log.error(TAG, "Failed to encrypt data: %s", e.toString());
            return null;
        }
    }

    /**
     * Decrypts the provided ciphertext. The ciphertext must be a hex string.
     *
     * @param ciphertext The ciphertext to decrypt.
     * @return The decrypted plaintext.
     */
    public static String decrypt(Context context, String ciphertext)
    {
        try
        {
            if (!ensureInitialized(context))
            {
                return null;
            }

            // Input that was altered, or that was encrypted under another keyset, fails
            // authentication with GeneralSecurityException, and null is returned.
            return new String(s_aead.decrypt(Hex.decode(ciphertext), new byte[0]));
        }
        catch (GeneralSecurityException e)
        {
            Log.error(TAG, "Failed to decrypt data: %s", e.toString());
            return null;
        }
    }

    private static boolean ensureInitialized(Context context)
    {
        // The lock ensures that concurrent first calls build the primitive only once, and later
        // calls return at the flag check; a failure leaves the flag false, so the next call runs
        // the whole setup again.
        synchronized (EncryptionManager.class)
        {
            if (s_isInitialized)
            {
                return true;
            }

            try
            {
                Log.debug(TAG, "Initializing Tink AEAD primitive.");
                // Registration must happen before the keyset's primitive is looked up through
                // RegistryConfiguration.
                AeadConfig.register();
                KeysetHandle keysetHandle = getOrCreateEncryptedKeysetWithRetry(context);
                s_aead = keysetHandle.getPrimitive(RegistryConfiguration.get(), Aead.class);
                s_isInitialized = true;
                return true;
            }
            catch (GeneralSecurityException e)
            {
                Log.error(TAG, "Failed to initialize Tink AEAD primitive: %s", e.toString());
                return false;
            }
            catch (Exception e)
            {
                Log.error(TAG, "Unexpected exception thrown during Tink initialization: %s", e.toString());
                return false;
            }
        }
    }

    // Retries keyset creation or retrieval with a randomized, doubling back-off between attempts.
    private static KeysetHandle getOrCreateEncryptedKeysetWithRetry(Context context) throws GeneralSecurityException
    {
        // With 3 retries there are at most 4 attempts, and the waits are random within 0–99, 0–199
        // and 0–399 ms, so less than 700 ms in total.
        final int maxRetries = 3;
        final int initialSleepTime = 100;

        int curTry = 0;
        int sleepTime = initialSleepTime;

        while (true)
        {
            try
            {
                Log.verbose(TAG, "Attempting to create or retrieve encrypted keyset. Attempt %d.", curTry + 1);
                return getOrCreateEncryptedKeyset(context);
            }
            catch (GeneralSecurityException e)
            {
                // If we hit the max retry count, rethrow the Exception.
                if (curTry >= maxRetries)
                {
                    throw e;
                }

                // Otherwise, sleep for a random amount of time before trying again.
                sleepRandomAmount(sleepTime);

                curTry++;
                sleepTime *= 2;
            }
        }
    }

    private static KeysetHandle getOrCreateEncryptedKeyset(Context context) throws GeneralSecurityException
    {
        String encryptedKeysetHex = PersistenceManager.loadEncryptedKeyset(context);
        // An empty stored string counts as having no keyset.
        boolean hasEncryptedKeyset = encryptedKeysetHex != null && !encryptedKeysetHex.isEmpty();
        boolean hasKeystoreKey = AndroidKeystore.hasKey(KEYSTORE_KEK_ALIAS);

        if (hasKeystoreKey && hasEncryptedKeyset)
        {
            Log.verbose(TAG, "The KEK and encrypted keyset exist, decrypting keyset.");

            try
            {
                // Only BadPaddingException is recovered from here; any other
                // GeneralSecurityException propagates to the retry loop.
                return TinkProtoKeysetFormat.parseEncryptedKeyset(Hex.decode(encryptedKeysetHex), AndroidKeystore.getAead(KEYSTORE_KEK_ALIAS), new byte[0]);
            }
            catch (BadPaddingException e)
            {
                Log.warn(TAG, "Encrypted keyset was corrupted or potentially encrypted with a different KEK. Recovering by creating a new keyset and deleting all encrypted data.");
            }
        }
        else if (!hasKeystoreKey && hasEncryptedKeyset)
        {
            Log.warn(TAG, "The encrypted keyset exists, but the KEK is missing, most likely because the device was restored from a backup. Recovering by creating a new KEK + keyset and deleting all encrypted data.");
        }
        else if (hasKeystoreKey && !hasEncryptedKeyset)
        {
            Log.warn(TAG, "The KEK exists, but the encrypted keyset is missing. Recovering by creating a new keyset and deleting all encrypted data.");
        }
        else
        {
            // First run, should only hit this once.

            Log.verbose(TAG, "First run detected, creating a new KEK and encrypted keyset.");
        }

        // An existing KEK is kept and reused to encrypt the new keyset.
        if (!hasKeystoreKey)
        {
            Log.debug(TAG, "Generating new KEK in Android Keystore.");
            AndroidKeystore.generateNewAes256GcmKey(KEYSTORE_KEK_ALIAS);
        }

        // Generate the new keyset and encrypt it with the KEK from the Android Keystore.
        Log.debug(TAG, "Generating new keyset.");
        KeysetHandle keysetHandle = KeysetHandle.generateNew(PredefinedAeadParameters.AES256_GCM);
        byte[] serializedEncryptedKeyset = TinkProtoKeysetFormat.serializeEncryptedKeyset(keysetHandle, AndroidKeystore.getAead(KEYSTORE_KEK_ALIAS), new byte[0]);
        // Data encrypted under the old keyset is cleared because the new keyset cannot decrypt it,
        // and the new keyset is saved afterwards.
        PersistenceManager.clearAllEncryptedData(context);
        PersistenceManager.saveEncryptedKeyset(context, Hex.encode(serializedEncryptedKeyset));

        return keysetHandle;
    }

    private static void sleepRandomAmount(int sleepTimeMs)
    {
        // The wait is uniform in [0, sleepTimeMs), so 100 gives 0 to 99 ms.
        int sleepAmount = (int)(Math.random() * sleepTimeMs);

        Log.debug(TAG, "Sleeping for %d ms before retrying.", sleepAmount);

        try
        {
            Thread.sleep(sleepAmount);
        }
        catch (InterruptedException e)
        {
            // Restore the flag so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
