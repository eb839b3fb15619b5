/*
 * Inflates activity_main without a parent and looks up each view the code uses once by id, keeping
 * it in a final field. Callers such as MainActivity, returnToKiosk and the tests then reach the
 * views through these fields. The layout's root must be a FrameLayout, or inflate fails with a
 * ClassCastException; an id missing from the layout leaves its field null.
 */
package ch.cyrelin.device.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.cyrelin.device.R;

/// View binding for activity_main.xml: the views that the code uses.
public final class ActivityMainBinding {
  public final FrameLayout root;
  public final WebView webView;
  /**
   * Each click here counts toward the five-tap unlock gesture.
   */
  public final View tapArea;
  /**
   * Shown while the device is unpaired and after the open-setup button.
   */
  public final LinearLayout setupPanel;
  public final EditText pinInput;
  public final Button pairButton;
  public final TextView statusText;
  public final EditText ssidInput;
  public final EditText passwordInput;
  public final Button saveWifiButton;
  public final TextView resultText;
  /**
   * Shown after the fifth tap, for entering the exit PIN.
   */
  public final LinearLayout unlockPanel;
  public final EditText exitPinInput;
  public final Button verifyPinButton;
  /**
   * Shown after a correct exit PIN; infoText then holds label, role and kiosk URL.
   */
  public final LinearLayout adminPanel;
  public final TextView infoText;
  public final Button backToKioskButton;
  public final Button applyKioskModeButton;
  public final Button openSetupButton;

  private ActivityMainBinding(FrameLayout root) {
    this.root = root;
    webView = root.findViewById(R.id.webView);
    tapArea = root.findViewById(R.id.tapArea);
    setupPanel = root.findViewById(R.id.setupPanel);
    pinInput = root.findViewById(R.id.pinInput);
    pairButton = root.findViewById(R.id.pairButton);
    statusText = root.findViewById(R.id.statusText);
    ssidInput = root.findViewById(R.id.ssidInput);
    passwordInput = root.findViewById(R.id.passwordInput);
    saveWifiButton = root.findViewById(R.id.saveWifiButton);
    resultText = root.findViewById(R.id.resultText);
    unlockPanel = root.findViewById(R.id.unlockPanel);
    exitPinInput = root.findViewById(R.id.exitPinInput);
    verifyPinButton = root.findViewById(R.id.verifyPinButton);
    adminPanel = root.findViewById(R.id.adminPanel);
    infoText = root.findViewById(R.id.infoText);
    backToKioskButton = root.findViewById(R.id.backToKioskButton);
    applyKioskModeButton = root.findViewById(R.id.applyKioskModeButton);
    openSetupButton = root.findViewById(R.id.openSetupButton);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // With a null parent and attachToRoot false, inflate returns the layout's own root view.
    return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
  }
}
