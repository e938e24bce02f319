/*
 * Lets a page in the WebView save the wallet password under an Android Keystore AES-GCM key that
 * needs strong biometrics, and read it back later. enable() makes a fresh key and an encrypting
 * cipher, and unlock() rebuilds a decrypting cipher from the saved IV; both pass the cipher to
 * authenticate(). Only the prompt's success callback runs doFinal and writes or reads the Base64
 * ciphertext and IV in private SharedPreferences. Every outcome reaches the page through
 * complete(), which posts a JSON result to a global script function on the main thread.
 */
package life.mf.wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native Android biometric unlock.  The wallet password is encrypted with an AES-GCM Keystore key
 * that requires strong biometrics for every operation.  Key invalidation after enrollment changes
 * returns the caller to the normal password path.
 */
public final class BiometricUnlock {
  private static final String PREFERENCES = "mfcoin.biometric.v1";
  private static final String KEY_ALIAS = "mfcoin.wallet.unlock.v1";
  /**
   * These preference keys hold the Base64 ciphertext and GCM IV. Status and unlock count as
   * enabled only when both exist and the key alias still resolves.
   */
  private static final String CIPHERTEXT = "ciphertext";
  private static final String IV = "iv";

  private final FragmentActivity activity;
  private final WebView webView;
  private final SharedPreferences preferences;
  /**
   * JavascriptInterface methods are called off the UI thread, so prompt and WebView work is posted
   * here. The executor runs BiometricPrompt callbacks on the same main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Executor mainExecutor = command -> mainHandler.post(command);

  public BiometricUnlock(FragmentActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
    this.preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  @JavascriptInterface
  public String getStatus() throws JSONException {
    int availability = BiometricManager.from(activity).canAuthenticate(
      BiometricManager.Authenticators.BIOMETRIC_STRONG);
    JSONObject status = new JSONObject();
    status.put("available", availability == BiometricManager.BIOMETRIC_SUCCESS);
    // A key removed by the system reports as not enabled even if the stored preferences remain.
    status.put("enabled", preferences.contains(CIPHERTEXT) && preferences.contains(IV) && getSecretKey() != null);
    return status.toString();
  }

  @JavascriptInterface
  public void enable(String password, String callbackId) {
    // Passwords under 10 characters are rejected. complete() drops invalid callback ids itself, so
    // a bad id gets no reply at all.
    if (!validCallback(callbackId) || password.length() < 10) {
      complete(callbackId, error("A verified wallet password is required"));
      return;
    }
    mainHandler.post(() -> {
      try {
        // Deleting first means the new ciphertext is always bound to a freshly generated key
        // rather than a leftover one.
        deleteKey();
        createSecretKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No parameter spec is given, so the provider picks the IV; it is read back with getIV()
        // after encryption.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        authenticate(callbackId, cipher, password, true);
      } catch (Exception unavailable) {
        complete(callbackId, error("Biometric unlock could not be configured"));
      }
    });
  }

  @JavascriptInterface
  public void unlock(String callbackId) {
    if (!validCallback(callbackId)) return;
    mainHandler.post(() -> {
      try {
        String encodedCiphertext = preferences.getString(CIPHERTEXT, null);
        String encodedIv = preferences.getString(IV, null);
        SecretKey secretKey = getSecretKey();
        // Any missing piece throws into the catch below, which sends the password-fallback error.
        if (encodedCiphertext == null || encodedIv == null || secretKey == null) {
          throw new IllegalStateException("Biometric unlock is not enabled");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length and the IV saved at enrollment must match what encryption used,
        // or doFinal fails.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)));
        authenticate(callbackId, cipher, encodedCiphertext, false);
      } catch (KeyPermanentlyInvalidatedException invalidated) {
        // A biometric enrolled since enable() voids the key for good, so the credential is wiped.
        clearCredential();
        complete(callbackId, error("Biometric credentials changed. Enable biometric unlock again with your password"));
      } catch (Exception unavailable) {
        complete(callbackId, error("Biometric unlock is unavailable. Use your wallet password"));
      }
    });
  }

  @JavascriptInterface
  public void disable() {
    // Disabling posts the wipe to the main thread and sends no callback.
    mainHandler.post(this::clearCredential);
  }

  private void authenticate(String callbackId, Cipher cipher, String encodedData, boolean enroll) {
    BiometricPrompt prompt = new BiometricPrompt(activity, mainExecutor,
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationError(int code, CharSequence message) {
            // Only the two lockout codes get their own message. Every other error, including the
            // "Use password" negative button, is reported as cancelled.
            String detail = code == BiometricPrompt.ERROR_LOCKOUT || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT
              ? "Too many biometric attempts. Use your wallet password"
              : "Biometric authentication was cancelled. Use your wallet password";
            // enable() has already replaced the key, so the old ciphertext can no longer be unlocked.
            if (enroll) clearCredential();
            complete(callbackId, error(detail));
          }

          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            try {
              // encodedData is the plain password when enrolling and the Base64 ciphertext when
              // unlocking.
              if (enroll) {
                byte[] plaintext = encodedData.getBytes(StandardCharsets.UTF_8);
                byte[] ciphertext = cipher.doFinal(plaintext);
                // The plaintext byte copy is zeroed once it has been encrypted.
                Arrays.fill(plaintext, (byte) 0);
                preferences.edit()
                    .putString(CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                    .putString(IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .apply();
                complete(callbackId, success(null));
              } else {
                byte[] ciphertext = Base64.decode(encodedData, Base64.NO_WRAP);
                byte[] plaintext = cipher.doFinal(ciphertext);
                String password = new String(plaintext, StandardCharsets.UTF_8);
                Arrays.fill(plaintext, (byte) 0);
                complete(callbackId, success(password));
              }
            } catch (Exception unavailable) {
              // Any failure in the crypto step wipes the preferences and the key. Status then
              // reads disabled and the user must re-enable with the password.
              clearCredential();
              complete(callbackId, error("Biometric credentials changed. Enable biometric unlock again with your password"));
            }
          }
        });

    // A negative button is required here because only BIOMETRIC_STRONG is allowed and device
    // credentials are not.
    BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
      .setTitle(enroll ? "Enable biometric unlock" : "Unlock MFCoin Wallet")
      .setSubtitle(enroll
        ? "Confirm your biometrics to protect the encrypted wallet credential"
        : "Use your fingerprint or supported face unlock")
      .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
      .setNegativeButtonText("Use password")
      .setConfirmationRequired(true)
      .build();
    // Wrapping the cipher in a CryptoObject makes the Keystore authorize that exact operation
    // after the prompt succeeds.
    prompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
  }

  private void createSecretKey() throws Exception {
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    KeyGenParameterSpec specification = new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setUserAuthenticationRequired(true)
      .setUserAuthenticationValidityDurationSeconds(-1)
      .setInvalidatedByBiometricEnrollment(true)
      .build();
    generator.init(specification);
    generator.generateKey();
  }

  private SecretKey getSecretKey() {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      // AndroidKeyStore must be loaded before querying; it takes no input stream.
      keyStore.load(null);
      // An absent alias gives null, and any exception also gives null, which callers treat as not
      // enabled.
      return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    } catch (Exception unavailable) {
      return null;
    }
  }

  private void clearCredential() {
    // clear() removes every entry in this preferences file, not just the two credential keys.
    preferences.edit().clear().apply();
    deleteKey();
  }

  private void deleteKey() {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      keyStore.deleteEntry(KEY_ALIAS);
    } catch (Exception ignored) {
      // Removing an absent key is acceptable during reset and re-enrollment.
    }
  }

  private boolean validCallback(String callbackId) {
    // The whole id must match. For example "bio-a1-b2" passes, while "bio-" (no suffix) and
    // "bio-AB" (uppercase) fail.
    return callbackId != null && callbackId.matches("bio-[a-z0-9-]{1,64}");
  }

  private JSONObject success(String password) throws JSONException {
    JSONObject result = new JSONObject();
    result.put("ok", true);
    // The password field is only present on a successful unlock. Enrollment success carries just
    // ok=true.
    if (password != null) result.put("password", password);
    return result;
  }

  private JSONObject error(String message) {
    try {
      JSONObject result = new JSONObject();
      result.put("ok", false);
      result.put("error", message);
      return result;
    } catch (JSONException impossible) {
      // JSONException is checked, so it is wrapped to keep error() usable without a throws clause.
      throw new IllegalStateException(impossible);
    }
  }

  private void complete(String callbackId, JSONObject result) {
    if (!validCallback(callbackId)) return;
    mainHandler.post(() -> {
      // Results are dropped when the page has no URL or was not loaded from the app's bundled
      // assets.
      if (webView.getUrl() == null || !webView.getUrl().startsWith("file:///android_asset/")) return;
      // Both arguments are quoted as script string literals. The page therefore gets the result as
      // a JSON string, such as "{\"ok\":true}", which it must parse.
      String script = "globalThis.MFCoinBiometricCallback("
        + JSONObject.quote(callbackId) + ","
        + JSONObject.quote(result.toString()) + ")";
      webView.evaluateJavascript(script, null);
    });
  }
}
