/*
 * Starts the Capacitor bridge activity with the printer, LAN and customer display plugins
 * registered.
 */
package com.telvario.pos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.telvario.pos.display.TelvarioDisplayPlugin;
import com.telvario.pos.lan.TelvarioLanPlugin;
import com.telvario.pos.printer.TelvarioPrinterPlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(TelvarioPrinterPlugin.class);
    registerPlugin(TelvarioLanPlugin.class);
    registerPlugin(TelvarioDisplayPlugin.class);
    // Registration comes first because super.onCreate builds the bridge from the plugins
    // registered so far.
    super.onCreate(savedInstanceState);
  }
}
