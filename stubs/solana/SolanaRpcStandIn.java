// Stand-in for a Solana JSON-RPC server, which these machines can't reach: answers requestAirdrop
// and getBalance over HTTP on 127.0.0.1 from balances held in memory.
package solana;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolanaRpcStandIn {
    private final HttpServer server;
    private final Map<String, Long> balances = new ConcurrentHashMap<>();
    private final AtomicLong slot = new AtomicLong();

    public SolanaRpcStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] reply;
        try {
            reply = answer(body).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private JSONObject answer(String body) throws JSONException {
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0");
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            return error(reply.put("id", JSONObject.NULL), -32700, "Parse error");
        }
        reply.put("id", request.opt("id"));
        JSONArray params = request.optJSONArray("params");
        switch (request.optString("method")) {
            case "requestAirdrop":
                // The balance rises at once here, whereas a real airdrop credits lamports only
                // after its transaction is processed.
                balances.merge(params.getString(0), params.getLong(1), Long::sum);
                slot.incrementAndGet();
                // The result is a random 32-hex-digit string, unlike the real RPC, which returns a
                // base58 transaction signature.
                return reply.put("result", UUID.randomUUID().toString().replace("-", ""));
            case "getBalance":
                long lamports = balances.getOrDefault(params.getString(0), 0L);
                JSONObject context = new JSONObject().put("slot", slot.get());
                return reply.put("result", new JSONObject().put("context", context).put("value", lamports));
            default:
                return error(reply, -32601, "Method not found");
        }
    }

    private static JSONObject error(JSONObject reply, int code, String message) throws JSONException {
        return reply.put("error", new JSONObject().put("code", code).put("message", message));
    }
}
