/*
 * Starts MainActivity under Robolectric next to a SolanaRpcStandIn on port 8899, blocks until
 * standard input yields a byte, then destroys the activity before stopping the RPC server.
 */
package com.calbelio.degencoinapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import solana.SolanaRpcStandIn;

/** Starts the app as Android would, under Robolectric, with the Solana RPC stand-in; Enter stops both. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        SolanaRpcStandIn rpc = new SolanaRpcStandIn(8899);
        rpc.start();
        // Set before the activity is built, so the property already exists when setup runs
        // onCreate.
        System.setProperty("solana.rpc.url", "http://127.0.0.1:8899");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("SolanaServer: http://127.0.0.1:8888/solana (Solana RPC stand-in on 127.0.0.1:8899). Press Enter to stop.");
        System.in.read();
        app.destroy();
        rpc.stop();
    }
}
