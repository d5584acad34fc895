/*
 * Sets up the Capacitor web view to allow mixed content, then starts a local SolanaServer on port
 * 8888 on a background thread. The volatile destroyed flag and the volatile server field are
 * shared between that thread and onDestroy, so whichever of them runs second stops the server.
 */
package com.calbelio.degencoinapp;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.io.IOException;

public class MainActivity extends BridgeActivity {
    private volatile SolanaServer solanaServer;
    /**
     * Set by onDestroy and checked after start, so a server that finishes starting after teardown
     * is stopped at once.
     */
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load Capacitor WebView
        WebView webView = this.getBridge().getWebView();
        if (webView != null) {
            // Lets the page load plain http resources alongside secure ones.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        Log.d("MainActivity", "Capacitor WebView Loaded");

        // Start Solana Web Server
        new Thread(() -> {
            try {
                Log.d("MainActivity", "Starting SolanaServer on port 8888");
                solanaServer = new SolanaServer(8888);
                solanaServer.start();
                if (destroyed) {
                    solanaServer.stop(); // onDestroy may have run before start
                }
                Log.d("SolanaServer", "Solana server started successfully");
            } catch (IOException e) {
                Log.e("SolanaServer", "Failed to start server", e);
                // A Toast must be shown on the UI thread, so the failure is posted back from the
                // worker thread.
                runOnUiThread(() -> Toast.makeText(this, "Failed to start server: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before solanaServer is read, so if the field is still null here, the worker sees the
        // flag after its start and stops the server itself.
        destroyed = true;
        if (solanaServer != null) {
            solanaServer.stop();
            Log.d("SolanaServer", "Solana server stopped successfully");
        }
    }
}
