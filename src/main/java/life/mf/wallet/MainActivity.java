/*
 * The app's start: a WebView with JavaScript on that shows the bundled wallet page and hands it the
 * BiometricUnlock bridge as MFCoinBiometric.
 */
package life.mf.wallet;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

public final class MainActivity extends FragmentActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new BiometricUnlock(this, webView), "MFCoinBiometric");
    setContentView(webView);
    webView.loadUrl("file:///android_asset/index.html");
  }
}
