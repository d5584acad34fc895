package com.calbelio.degencoinapp;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Local proxy that sends each POST /solana body unchanged to the Solana RPC named by the system
 * property solana.rpc.url (the public mainnet RPC by default) and returns that reply with CORS headers.
 */
public class SolanaServer extends NanoHTTPD {
    private static final String SOLANA_RPC_URL = System.getProperty("solana.rpc.url", "https://api.mainnet-beta.solana.com");
    private static final Logger LOGGER = Logger.getLogger(SolanaServer.class.getName());
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient client;

    public SolanaServer(int port) throws IOException {
        // Bound to loopback, so only clients on the device can connect.
        super("127.0.0.1", port); // Run on localhost port
        this.client = new OkHttpClient(); // Initialize OkHttpClient for HTTP calls
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Handle CORS preflight request
        if ("OPTIONS".equals(session.getMethod().toString())) {
            // OPTIONS is answered for any path, before the route check, so the browser's preflight
            // for /solana succeeds.
            return handleCorsPreflight();
        }

        // Only /solana POST requests are proxied
        if ("/solana".equals(session.getUri()) && Method.POST.equals(session.getMethod())) {
            try {
                // Parse request body
                Map<String, String> files = new HashMap<>();
                // parseBody must run first; NanoHTTPD stores a raw, non-form body under the
                // "postData" key.
                session.parseBody(files);
                String postData = files.get("postData");

                if (postData == null || postData.trim().isEmpty()) {
                    return createErrorResponse("Invalid request: No data provided");
                }

                // Build Solana RPC request
                RequestBody requestBody = RequestBody.create(postData, JSON_MEDIA_TYPE);
                Request rpcRequest = new Request.Builder()
                        .url(SOLANA_RPC_URL)
                        .post(requestBody)
                        .build();

                // Execute request to Solana RPC
                try (okhttp3.Response rpcResponse = client.newCall(rpcRequest).execute()) {
                    if (rpcResponse.body() != null) {
                        String rpcResult = rpcResponse.body().string();
                        // The RPC's status code is not passed on; the caller gets NanoHTTPD's
                        // default 200 with the body as is.
                        Response response = newFixedLengthResponse(rpcResult);
                        addCorsHeaders(response); // Add CORS headers
                        return response;
                    } else {
                        return createErrorResponse("Empty response from Solana RPC");
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "IOException while connecting to Solana RPC", e);
                return createErrorResponse("Failed to connect to Solana RPC");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unexpected error occurred", e);
                return createErrorResponse("An unexpected error occurred");
            }
        }

        // Return 404 Not Found for everything else
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
    }

    // Handle CORS preflight request (OPTIONS method)
    private Response handleCorsPreflight() {
        Response response = newFixedLengthResponse(""); // Empty response body
        addCorsHeaders(response);
        return response;
    }

    // Add CORS headers to the response
    private Response addCorsHeaders(Response response) {
        response.addHeader("Access-Control-Allow-Origin", "*"); // Allow all origins
        response.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
        // Preflight fails unless every custom request header the page sends is listed here.
        response.addHeader("Access-Control-Allow-Headers", "Content-Type, solana-client");
        return response;
    }

    // Helper method to create JSON error responses
    private Response createErrorResponse(String message) {
        try {
            JSONObject errorObj = new JSONObject();
            errorObj.put("error", message);
            // Every error, including an empty request body, is reported as status 500.
            return addCorsHeaders(newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", errorObj.toString()));
        } catch (Exception e) {
            // Fallback to a hand-built JSON string if constructing the JSON object fails
            return addCorsHeaders(newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", "{\"error\":\"" + message + "\"}"));
        }
    }
}
