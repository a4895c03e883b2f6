// Part of the server stand-in (StubServer): the launcher shop API that NeizzirShopClient calls
// under /shop/ (catalog, session, quote, orders, refresh, cancel, verify, restore). Billing is not
// rebuilt: it keeps the orders it creates, and every order stays unpaid (nothing here marks one
// paid). It knows no bot purchases, so history has no legacy rows and /restore finds nothing.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class ShopRoutes {
    private static final String CATALOG = """
        [{"id":"premium_30d","title":"Premium на 30 дней","price":"199","currency":"RUB"},
         {"id":"black_coins","title":"Black Coins","price":"0.5","currency":"RUB"},
         {"id":"neizzir_blue","title":"Сборка Blue","price":"149","currency":"RUB"},
         {"id":"course_forever","title":"Обучение навсегда","price":"299","currency":"RUB"}]""";
    private static final String METHODS = """
        [{"id":"pally","title":"Банковская карта"},{"id":"cryptobot","title":"Crypto Bot"},
         {"id":"platega","title":"Platega"}]""";
    private static final Set<String> WAITING = Set.of("pending", "creating", "unknown");

    private final JsonArray products = JsonParser.parseString(CATALOG).getAsJsonArray();
    /** Session token -> launcher key it was opened for. */
    private final Map<String, String> sessions = new LinkedHashMap<>();
    /** Order id -> order; owners holds the key each order belongs to. */
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, String> owners = new LinkedHashMap<>();

    static void install(StubServer server) {
        ShopRoutes shop = new ShopRoutes();
        for (JsonElement product : shop.products) {
            product.getAsJsonObject().add("methods", JsonParser.parseString(METHODS));
        }
        server.route("/shop/", ex -> {
            synchronized (shop) {
                shop.handle(ex);
            }
        });
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().substring("/shop".length());
        String text = StubServer.body(ex);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        if (method.equals("POST") && path.equals("/session")) {
            String token = UUID.randomUUID().toString();
            sessions.put(token, string(body, "key"));
            reply(ex, 200, new JsonObject(), "token", token);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", ""));
        if (key == null) {
            reply(ex, 401, new JsonObject(), "error", "Сессия магазина истекла. Откройте магазин заново.");
            return;
        }
        String[] parts = path.split("/");
        if (method.equals("GET") && path.equals("/catalog")) {
            JsonObject out = new JsonObject();
            out.add("products", products);
            StubServer.send(ex, 200, out.toString());
        } else if (method.equals("POST") && path.equals("/quote")) {
            JsonObject quote = quote(ex, body, key);
            if (quote != null) StubServer.send(ex, 200, quote.toString());
        } else if (method.equals("POST") && path.equals("/orders")) {
            createOrder(ex, body, key);
        } else if (method.equals("GET") && path.equals("/orders")) {
            JsonArray mine = new JsonArray();
            List<String> ids = new ArrayList<>(orders.keySet());
            for (int i = ids.size() - 1; i >= 0; i--) {
                if (key.equals(owners.get(ids.get(i)))) mine.add(orders.get(ids.get(i)));
            }
            JsonObject out = new JsonObject();
            out.add("orders", mine);
            out.add("legacy", new JsonArray());
            out.addProperty("verified", false);
            StubServer.send(ex, 200, out.toString());
        } else if (parts.length >= 3 && parts[1].equals("orders")) {
            JsonObject order = orders.get(parts[2]);
            if (order == null || !key.equals(owners.get(parts[2]))) {
                reply(ex, 404, new JsonObject(), "error", "Заказ не найден.");
            } else if (parts.length == 3 && method.equals("GET")
                    || parts.length == 4 && method.equals("POST") && parts[3].equals("refresh")) {
                // No payment ever arrives here, so a refresh finds the order as it was.
                StubServer.send(ex, 200, order.toString());
            } else if (parts.length == 4 && method.equals("POST") && parts[3].equals("cancel")) {
                if (!WAITING.contains(order.get("state").getAsString())) {
                    reply(ex, 409, new JsonObject(), "error", "Этот заказ уже нельзя отменить.");
                    return;
                }
                order.addProperty("state", "cancelled");
                order.remove("checkout");
                StubServer.send(ex, 200, order.toString());
            } else {
                reply(ex, 404, new JsonObject(), "error", "Неизвестный запрос.");
            }
        } else if (method.equals("POST") && path.equals("/verify")) {
            reply(ex, 200, new JsonObject(), "url", "https://t.me/example_bot?start=verify_" + UUID.randomUUID());
        } else if (method.equals("POST") && path.equals("/restore")) {
            reply(ex, 404, new JsonObject(), "error", "Покупка не найдена.");
        } else {
            reply(ex, 404, new JsonObject(), "error", "Неизвестный запрос.");
        }
    }

    /** Checks the request against the catalog and prices it; answers 400 itself and returns null when it is refused. */
    private JsonObject quote(HttpExchange ex, JsonObject body, String key) throws IOException {
        JsonObject product = null;
        for (JsonElement item : products) {
            if (item.getAsJsonObject().get("id").getAsString().equals(string(body, "product"))) product = item.getAsJsonObject();
        }
        String error = null;
        int units = body.has("units") ? body.get("units").getAsInt() : 1;
        if (product == null) {
            error = "Товар не найден.";
        } else if (!METHODS.contains("\"" + string(body, "method") + "\"")) {
            error = "Этот способ оплаты недоступен.";
        } else if (product.get("id").getAsString().equals("black_coins")) {
            String nickname = string(body, "nickname").trim();
            if (units < 50 || units > 10_000 || nickname.length() < 3 || nickname.length() > 24) {
                error = "Укажите игровой ник (3–24 символа) и количество от 50 до 10 000 BC.";
            }
        } else if (product.get("id").getAsString().equals("premium_30d") && string(body, "target_key").length() != 12) {
            error = "Нужен ключ получателя из 12 символов.";
        }
        if (error != null) {
            reply(ex, 400, new JsonObject(), "error", error);
            return null;
        }
        JsonObject quote = new JsonObject();
        quote.addProperty("title", product.get("title").getAsString());
        quote.addProperty("price", new BigDecimal(product.get("price").getAsString()).multiply(BigDecimal.valueOf(units)).toPlainString());
        quote.addProperty("currency", product.get("currency").getAsString());
        String target = string(body, "target_key");
        if (!target.isEmpty()) {
            quote.addProperty("target_hint", target.substring(0, 4) + "••••" + target.substring(8));
            quote.addProperty("own_key", target.equals(key));
        }
        return quote;
    }

    private void createOrder(HttpExchange ex, JsonObject body, String key) throws IOException {
        String requestKey = string(body, "request_key");
        // A repeated request_key from the same key gives back the order it created.
        for (Map.Entry<String, JsonObject> order : orders.entrySet()) {
            if (key.equals(owners.get(order.getKey())) && requestKey.equals(string(order.getValue(), "request_key"))) {
                StubServer.send(ex, 200, order.getValue().toString());
                return;
            }
        }
        JsonObject order = quote(ex, body, key);
        if (order == null) return;
        String id = "NZ" + (100000 + orders.size() + 1);
        order.addProperty("id", id);
        order.addProperty("state", "pending");
        order.addProperty("product", string(body, "product"));
        order.addProperty("method", string(body, "method"));
        order.addProperty("request_key", requestKey);
        if (body.has("nickname")) {
            order.addProperty("nickname", string(body, "nickname").trim());
            order.addProperty("units", body.get("units").getAsInt());
        }
        order.addProperty("checkout", "https://pay.example/checkout/" + id);
        orders.put(id, order);
        owners.put(id, key);
        StubServer.send(ex, 200, order.toString());
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static void reply(HttpExchange ex, int code, JsonObject out, String name, String value) throws IOException {
        out.addProperty(name, value);
        StubServer.send(ex, code, out.toString());
    }
}
