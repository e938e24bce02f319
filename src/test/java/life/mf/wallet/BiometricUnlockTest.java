/*
 * Runs the wallet's start screen under Robolectric and drives the MFCoinBiometric bridge taken
 * from its WebView, with Robolectric's biometric shadows playing the sensor and the prompt. Each
 * test calls a bridge method, runs the main looper, and for flows that prompt, settles the current
 * prompt session, then reads the last JavaScript the WebView evaluated to check the reply. The
 * setup installs an in-memory AndroidKeyStore provider ahead of all others before the activity is
 * built, so key lookups in the bridge and in these tests both reach it. The tests rely on that
 * provider's enrollBiometric() to void keys.
 */
package life.mf.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;

import keystore.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public final class BiometricUnlockTest {
  /**
   * At 21 characters this passes the bridge's password check, while "too short" (9 characters) is
   * refused.
   */
  private static final String PASSWORD = "correct horse battery";
  /**
   * Must match the alias the bridge generates its key under, since tests delete and read the key
   * through it.
   */
  private static final String KEY_ALIAS = "mfcoin.wallet.unlock.v1";
  private static final String UNAVAILABLE = "Biometric unlock is unavailable. Use your wallet password";
  private static final String CHANGED =
    "Biometric credentials changed. Enable biometric unlock again with your password";

  private MainActivity activity;
  private WebView webView;
  private BiometricUnlock bridge;
  private ShadowBiometricManager sensor;

  @Before
  public void start() {
    // A fresh provider per test starts each test with an empty keystore, and position 1 makes it
    // the first one JCA asks.
    Security.removeProvider("AndroidKeyStore");
    Security.insertProviderAt(new AndroidKeyStoreStandIn(), 1);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
    sensor.setCanAuthenticate(true);
    sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    // MainActivity sets the WebView itself as the content view, so it is the only child of the
    // content frame.
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (BiometricUnlock) shadowOf(webView).getJavascriptInterface("MFCoinBiometric");
  }

  @Test
  public void startShowsTheBundledPageWithTheBridge() throws Exception {
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertNotNull(bridge);
    assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    String page = new String(activity.getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(page.contains("globalThis.MFCoinBiometricCallback"));
  }

  @Test
  public void statusFollowsTheSensorTheStoredCredentialAndTheKey() throws Exception {
    assertEquals("{\"available\":true,\"enabled\":false}", bridge.getStatus());
    enable(PASSWORD, "bio-1");
    assertEquals("{\"available\":true,\"enabled\":true}", bridge.getStatus());
    // Availability follows the sensor alone, so enabled stays true here.
    sensor.setCanAuthenticate(false);
    assertEquals("{\"available\":false,\"enabled\":true}", bridge.getStatus());
    // The stored credential is left in place, yet enabled turns false once the key is gone, so
    // status needs both.
    keyStore().deleteEntry(KEY_ALIAS);
    assertEquals("{\"available\":false,\"enabled\":false}", bridge.getStatus());
  }

  @Test
  public void enableThenUnlockReturnsThePassword() throws Exception {
    enable(PASSWORD, "bio-1");
    assertReply("bio-1", "{\"ok\":true}");
    bridge.unlock("bio-2");
    succeed();
    assertReply("bio-2", new JSONObject().put("ok", true).put("password", PASSWORD).toString());
  }

  @Test
  public void enablingAgainReplacesThePasswordUnderAFreshKey() throws Exception {
    enable(PASSWORD, "bio-1");
    Key first = keyStore().getKey(KEY_ALIAS, null);
    enable("another long password", "bio-2");
    // Each enable generates a new random key under the same alias, so the two keys differ.
    assertNotEquals(first, keyStore().getKey(KEY_ALIAS, null));
    bridge.unlock("bio-3");
    succeed();
    assertReply("bio-3", "{\"ok\":true,\"password\":\"another long password\"}");
  }

  @Test
  public void shortPasswordAndUnlockWithNothingEnabledGetTheirErrors() throws Exception {
    bridge.enable("too short", "bio-1");
    idle();
    assertError("bio-1", "A verified wallet password is required");
    // With nothing enabled the error comes without any prompt, so only the looper is run.
    bridge.unlock("bio-2");
    idle();
    assertError("bio-2", UNAVAILABLE);
  }

  @Test
  public void disableWipesTheCredentialAndTheKey() throws Exception {
    enable(PASSWORD, "bio-1");
    bridge.disable();
    idle();
    assertEquals("{\"available\":true,\"enabled\":false}", bridge.getStatus());
    assertNull(keyStore().getKey(KEY_ALIAS, null));
    bridge.unlock("bio-2");
    idle();
    assertError("bio-2", UNAVAILABLE);
  }

  @Test
  public void promptErrorsGiveLockoutOrCancelled() throws Exception {
    bridge.enable(PASSWORD, "bio-1");
    idle();
    // The lockout code and the negative button code get different messages.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
    idle();
    assertError("bio-1", "Too many biometric attempts. Use your wallet password");
    bridge.enable(PASSWORD, "bio-2");
    idle();
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "Use password");
    idle();
    assertError("bio-2", "Biometric authentication was cancelled. Use your wallet password");
  }

  @Test
  public void credentialsThatNoLongerWorkAreWiped() throws Exception {
    enable(PASSWORD, "bio-1");
    // Overwriting the stored ciphertext makes decryption fail after a successful prompt; the
    // bridge must then report the change and wipe what it stored.
    activity.getSharedPreferences("mfcoin.biometric.v1", Context.MODE_PRIVATE).edit()
      .putString("ciphertext", "AAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
    bridge.unlock("bio-2");
    succeed();
    assertError("bio-2", CHANGED);
    assertEquals("{\"available\":true,\"enabled\":false}", bridge.getStatus());
    enable(PASSWORD, "bio-3");
    ((AndroidKeyStoreStandIn) Security.getProvider("AndroidKeyStore")).enrollBiometric();
    bridge.unlock("bio-4");
    idle();
    assertError("bio-4", CHANGED);
    assertEquals("{\"available\":true,\"enabled\":false}", bridge.getStatus());
  }

  @Test
  public void otherPagesAndBadCallbackIdsGetNothing() throws Exception {
    // Ids with letters after the prefix or nothing after it get no reply at all.
    bridge.enable("too short", "bio-AB");
    bridge.unlock("bio-");
    idle();
    assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    // Once the WebView has left the bundled page, even a well-formed id gets no reply.
    webView.loadUrl("https://example.org/");
    bridge.enable("too short", "bio-1");
    idle();
    assertNull(shadowOf(webView).getLastEvaluatedJavascript());
  }

  private void enable(String password, String callbackId) {
    bridge.enable(password, callbackId);
    succeed();
  }

  private void succeed() {
    // The first idle lets the bridge show its prompt so there is a session to settle; the second
    // runs the result callback and the reply.
    idle();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    idle();
  }

  private static void idle() {
    ShadowLooper.idleMainLooper();
  }

  private static KeyStore keyStore() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // JCA requires load before getKey.
    keyStore.load(null);
    return keyStore;
  }

  private void assertError(String callbackId, String message) throws Exception {
    assertReply(callbackId, new JSONObject().put("ok", false).put("error", message).toString());
  }

  private void assertReply(String callbackId, String json) {
    // Both the callback id and the JSON reply reach the page as quoted JavaScript string literals.
    assertEquals("globalThis.MFCoinBiometricCallback(" + JSONObject.quote(callbackId) + ","
      + JSONObject.quote(json) + ")", shadowOf(webView).getLastEvaluatedJavascript());
  }
}
