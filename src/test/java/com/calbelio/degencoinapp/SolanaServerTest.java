package com.calbelio.degencoinapp;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.URI;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import solana.SolanaRpcStandIn;

public class SolanaServerTest {
    private final OkHttpClient client = new OkHttpClient();
    private SolanaServer server;
    private SolanaRpcStandIn rpc;

    @Before
    public void startServer() throws IOException {
        server = new SolanaServer(8888);
        server.start();
    }

    @After
    public void stopServers() {
        server.stop();
        if (rpc != null) {
            rpc.stop();
        }
    }

    private Response call(String method, String path, String body) throws IOException {
        // A null body is needed for GET and OPTIONS, since OkHttp rejects a body on GET; an empty
        // string still sends a zero-length JSON body with POST.
        RequestBody requestBody = body == null ? null : RequestBody.create(body, MediaType.get("application/json"));
        return client.newCall(new Request.Builder().url("http://127.0.0.1:8888" + path).method(method, requestBody).build()).execute();
    }

    private static String answer(Response response, int code) throws IOException {
        // Closing the Response even when the status assertion fails frees its connection for the
        // next call.
        try (response) {
            assertEquals(code, response.code());
            return response.body().string();
        }
    }

    private static void assertCorsHeaders(Response response) {
        assertEquals("*", response.header("Access-Control-Allow-Origin"));
        assertEquals("POST, GET, OPTIONS", response.header("Access-Control-Allow-Methods"));
        assertEquals("Content-Type, solana-client", response.header("Access-Control-Allow-Headers"));
    }

    private JSONObject rpcReply(String method, String params) throws Exception {
        // The fixed id 7 lets the reply be checked for echoing the caller's id through the proxy.
        Response response = call("POST", "/solana", "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}");
        assertCorsHeaders(response);
        JSONObject reply = new JSONObject(answer(response, 200));
        assertEquals(7, reply.getInt("id"));
        return reply;
    }

    @Test
    public void proxiesJsonRpcCallsToTheRpcAndBack() throws Exception {
        rpc = new SolanaRpcStandIn(URI.create(System.getProperty("solana.rpc.url")).getPort());
        rpc.start();
        rpcReply("requestAirdrop", "[\"KeyA\",5000]").getString("result");
        assertEquals(5000, rpcReply("getBalance", "[\"KeyA\"]").getJSONObject("result").getLong("value"));
    }

    @Test
    public void answersPreflightOnAnyPath() throws IOException {
        Response response = call("OPTIONS", "/anything", null);
        assertCorsHeaders(response);
        assertEquals("", answer(response, 200));
    }

    @Test
    public void answersErrorsAndUnknownRoutes() throws IOException {
        // An empty POST body is rejected with 500 before any RPC is tried.
        assertEquals("{\"error\":\"Invalid request: No data provided\"}", answer(call("POST", "/solana", ""), 500));
        // No RPC listens at solana.rpc.url in this test.
        assertEquals("{\"error\":\"Failed to connect to Solana RPC\"}", answer(call("POST", "/solana", "{\"id\":1}"), 500));
        // GET on /solana gives the same 404 as an unknown path, so only POST there is routed.
        assertEquals("Not Found", answer(call("GET", "/solana", null), 404));
        assertEquals("Not Found", answer(call("POST", "/other", "{}"), 404));
    }
}
