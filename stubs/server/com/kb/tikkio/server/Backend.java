// Stand-in for the app's API server: its users, events, bookmarks, carts, payments and wallets,
// kept in memory and seeded from events.json.
package com.kb.tikkio.server;

import com.kb.tikkio.server.ApiServer.Html;
import com.kb.tikkio.server.ApiServer.Redirect;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's state and the work behind each request. Callers hold its lock.
 */
final class Backend {

    /** A refused request: HTTP status and the message the app shows. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final String[] EVENT_KEYS = {"event_id", "name", "image", "latitude", "longitude", "description",
            "location", "time_start", "time_end", "website", "slug", "show_start_string"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** How long a seat map page holds its seats for the purchase. */
    private static final long HOLD_MILLIS = 15 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Event {
        JSONObject seed;
        int id;
        double lat;
        double lon;
        JSONObject seatmap;
        LocalDateTime start;
        LocalDateTime end;
        final List<Item> tickets = new ArrayList<>();
        final List<Item> products = new ArrayList<>();
        /** Booked seats, "row-seat". */
        final Set<String> taken = new HashSet<>();

        int popularity() {
            int p = seed.optInt("popularity");
            for (Item i : tickets) p += i.sold;
            return p;
        }
    }

    /** A ticket or product for sale. */
    static final class Item {
        Event event;
        int id;
        boolean ticket;
        boolean seated;
        boolean extra;
        String name;
        String description;
        int price;
        int quantity;
        int sold;

        int left() {
            return quantity - sold;
        }
    }

    static final class User {
        int id;
        String name;
        String email;
        String phone;
        String password;
        String key;
        String card;
        final Set<Integer> bookmarks = new LinkedHashSet<>();
        final Set<String> devices = new LinkedHashSet<>();
        final List<Line> wallet = new ArrayList<>();
    }

    /** A wallet entry; seated tickets get one each. */
    static final class Line {
        Item item;
        int quantity;
        String seat;
    }

    /** A purchase, or with cardOnly a card registration, until it is completed. */
    static final class Tx {
        int id;
        User user;
        boolean cardOnly;
        final Map<Item, Integer> cart = new LinkedHashMap<>();
        int sum;
        Session session;
        String card;
        JSONArray fields;
        boolean done;
    }

    /** Seats chosen on the seat map page. */
    static final class Session {
        String id;
        User user;
        Event event;
        int quantity;
        long until;
        List<String> seats = new ArrayList<>();
    }

    private final String base;
    private final Map<Integer, Event> events = new LinkedHashMap<>();
    private final Map<Integer, Item> items = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> facebook = new HashMap<>();
    private final Map<Integer, Tx> txs = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private JSONArray outbox;
    private double originLat;
    private double originLon;
    private int nextId;

    Backend(String base) throws JSONException {
        this.base = base;
        reset();
    }

    void reset() throws JSONException {
        events.clear();
        items.clear();
        users.clear();
        facebook.clear();
        txs.clear();
        sessions.clear();
        outbox = new JSONArray();
        nextId = 0;
        JSONObject seed;
        try (InputStream in = Backend.class.getResourceAsStream("events.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        originLat = seed.getJSONObject("origin").getDouble("lat");
        originLon = seed.getJSONObject("origin").getDouble("lon");
        JSONArray list = seed.getJSONArray("events");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Event e = new Event();
            e.seed = o;
            e.id = o.getInt("event_id");
            e.seatmap = o.optJSONObject("seatmap");
            e.lat = Double.parseDouble(o.getString("latitude"));
            e.lon = Double.parseDouble(o.getString("longitude"));
            e.start = LocalDateTime.parse(o.getString("time_start"), TIME);
            e.end = LocalDateTime.parse(o.getString("time_end"), TIME);
            addItems(e, o.optJSONArray("tickets"), true);
            addItems(e, o.optJSONArray("products"), false);
            events.put(e.id, e);
        }
        list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            newUser(o.getString("name"), o.getString("email"), o.optString("phone", null), o.getString("password"));
        }
    }

    private void addItems(Event e, JSONArray list, boolean ticket) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Item it = new Item();
            it.event = e;
            it.ticket = ticket;
            it.id = o.getInt(ticket ? "ticket_id" : "product_id");
            it.name = o.getString("name");
            it.description = o.optString("description");
            it.price = o.getInt("price");
            it.quantity = o.getInt("quantity");
            it.seated = o.optInt("seatmap") == 1;
            it.extra = o.optInt("extra_fields") == 1;
            (ticket ? e.tickets : e.products).add(it);
            items.put(it.id, it);
        }
    }

    /* ---------- users ---------- */

    private User newUser(String name, String email, String phone, String password) {
        if (blank(name)) throw new Fail(400, "Enter your name");
        if (blank(email) || !email.contains("@")) throw new Fail(400, "Enter a valid email address");
        if (blank(password)) throw new Fail(400, "Choose a password");
        if (byEmail(email) != null) throw new Fail(409, "A user with this email address already exists");
        User u = new User();
        u.id = users.size() + 1;
        u.name = name;
        u.email = email.trim();
        u.phone = blank(phone) ? null : phone;
        u.password = password;
        u.key = hex(16);
        users.add(u);
        return u;
    }

    private User byEmail(String email) {
        for (User u : users) if (email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private User userOrNull(String token) {
        for (User u : users) if (u.key.equals(token)) return u;
        return null;
    }

    /** The user of an X-API-Token; 401 for none or an unknown one. */
    User auth(String token) {
        User u = userOrNull(token);
        if (u == null) throw new Fail(401, "Please sign in again");
        return u;
    }

    private JSONObject user(User u) throws JSONException {
        return new JSONObject().put("name", u.name).put("email", u.email).put("phone", orNull(u.phone))
                .put("user_key", u.key).put("masked_pan", orNull(u.card))
                .put("qr", Png.qr("tikkio:user:" + u.id))
                .put("connections", new JSONObject().put("facebook", facebook.containsValue(u)));
    }

    JSONObject register(Map<String, String> p) throws JSONException {
        return user(newUser(p.get("name"), p.get("email"), p.get("telephone"), p.get("password")));
    }

    JSONObject login(Map<String, String> p) throws JSONException {
        User u = byEmail(p.get("email"));
        if (u == null || !u.password.equals(p.get("password"))) throw new Fail(400, "Wrong email or password");
        return user(u);
    }

    JSONObject forgot(Map<String, String> p) throws JSONException {
        User u = byEmail(p.get("email"));
        if (u == null) throw new Fail(404, "No user has this email address");
        outbox.put(new JSONObject().put("to", u.email).put("subject", "Reset your password")
                .put("text", "Hi " + u.name + ", use the code " + hex(3) + " to choose a new password."));
        return new JSONObject().put("status", 1);
    }

    JSONObject facebookLogin(Map<String, String> p) throws JSONException {
        User u = facebook.get(p.get("facebook_token"));
        if (u == null) throw new Fail(401, "This Facebook account is not connected to a user");
        return user(u);
    }

    JSONObject facebookCheck(Map<String, String> p) throws JSONException {
        return new JSONObject().put("status", facebook.containsKey(p.get("facebook_token")) ? 1 : 0);
    }

    JSONObject facebookConnect(User u, Map<String, String> p) throws JSONException {
        String token = p.get("facebook_token");
        if (blank(token)) throw new Fail(400, "No Facebook token");
        User other = facebook.get(token);
        if (other != null && other != u) throw new Fail(409, "This Facebook account is connected to another user");
        facebook.put(token, u);
        return new JSONObject().put("facebook", true);
    }

    JSONObject facebookDisconnect(User u) throws JSONException {
        facebook.values().removeIf(v -> v == u);
        return new JSONObject().put("facebook", false);
    }

    JSONObject edit(User u, String field, Map<String, String> p) throws JSONException {
        String v = p.get(field.equals("password") ? "password" : "value");
        switch (field) {
            case "name":
                if (blank(v)) throw new Fail(400, "Enter your name");
                u.name = v;
                break;
            case "email":
                if (blank(v) || !v.contains("@")) throw new Fail(400, "Enter a valid email address");
                User other = byEmail(v);
                if (other != null && other != u) throw new Fail(409, "A user with this email address already exists");
                u.email = v.trim();
                break;
            case "phone":
                u.phone = blank(v) ? null : v;
                break;
            default:
                if (blank(v)) throw new Fail(400, "Choose a password");
                u.password = v;
        }
        return user(u);
    }

    JSONObject device(User u, Map<String, String> p) throws JSONException {
        if (!blank(p.get("token"))) u.devices.add(p.get("token"));
        return new JSONObject().put("devices", u.devices.size());
    }

    /* ---------- events ---------- */

    /** Events not yet ended, in the order of the filter. */
    private List<Event> open(String filter, JSONObject body) {
        LocalDateTime now = LocalDateTime.now();
        List<Event> l = new ArrayList<>();
        for (Event e : events.values()) if (e.end.isAfter(now)) l.add(e);
        if ("popular".equals(filter)) {
            l.sort(Comparator.comparingInt(Event::popularity).reversed());
        } else if ("closest".equals(filter)) {
            double lat = body == null ? originLat : body.optDouble("lat", originLat);
            double lon = body == null ? originLon : body.optDouble("lon", originLon);
            l.sort(Comparator.comparingDouble(e -> distance(e, lat, lon)));
        } else {
            l.sort(Comparator.comparing(e -> e.start));
        }
        return l;
    }

    private static double distance(Event e, double lat, double lon) {
        double la = Math.toRadians(e.lat);
        double lo = Math.toRadians(e.lon);
        double dLat = la - Math.toRadians(lat);
        double dLon = lo - Math.toRadians(lon);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(la) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.asin(Math.sqrt(h));
    }

    private JSONObject pub(Event e, User u) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : EVENT_KEYS) if (e.seed.has(k)) o.put(k, e.seed.get(k));
        return o.put("user_has_ticket", u != null && hasTicket(u, e) ? 1 : 0)
                .put("is_bookmarked", u != null && u.bookmarks.contains(e.id) ? 1 : 0);
    }

    private static boolean hasTicket(User u, Event e) {
        for (Line l : u.wallet) if (l.item.event == e && l.item.ticket) return true;
        return false;
    }

    private JSONArray page(List<Event> l, int offset, int limit, User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = Math.max(offset, 0); i < l.size() && a.length() < limit; i++) a.put(pub(l.get(i), u));
        return a;
    }

    JSONObject lists(JSONObject body, String token) throws JSONException {
        User u = userOrNull(token);
        JSONObject r = new JSONObject();
        for (String f : new String[]{"upcoming", "popular", "closest"}) r.put(f, page(open(f, body), 0, 10, u));
        return r;
    }

    JSONObject more(JSONObject body, String token) throws JSONException {
        String f = body.optString("filter", "upcoming");
        return new JSONObject().put(f, page(open(f, body), body.optInt("offset"), body.optInt("limit", 10), userOrNull(token)));
    }

    /** Every word must occur in the name, place or description; "_" finds all. */
    JSONObject search(Map<String, String> p, String token) throws JSONException {
        String s = p.getOrDefault("search_string", "").trim().toLowerCase(Locale.ROOT);
        User u = userOrNull(token);
        JSONArray a = new JSONArray();
        next:
        for (Event e : open("upcoming", null)) {
            String text = (e.seed.getString("name") + " " + e.seed.getString("location") + " "
                    + e.seed.getString("description")).toLowerCase(Locale.ROOT);
            if (!s.equals("_")) for (String w : s.split("\\s+")) if (!text.contains(w)) continue next;
            a.put(pub(e, u));
        }
        return new JSONObject().put("events", a);
    }

    private Event find(String id) {
        Event e = id == null || !id.trim().matches("\\d{1,9}") ? null : events.get(Integer.valueOf(id.trim()));
        if (e == null) throw new Fail(404, "No such event");
        return e;
    }

    JSONObject event(Map<String, String> p, String token) throws JSONException {
        Event e = find(p.get("event_id"));
        JSONArray tickets = new JSONArray();
        JSONArray products = new JSONArray();
        for (Item i : e.tickets) tickets.put(item(i).put("extra_fields", i.extra ? 1 : 0).put("seatmap", i.seated ? 1 : 0));
        for (Item i : e.products) products.put(item(i));
        return new JSONObject().put("event", pub(e, userOrNull(token))).put("tickets", tickets).put("products", products);
    }

    private static JSONObject item(Item i) throws JSONException {
        return new JSONObject().put(i.ticket ? "ticket_id" : "product_id", String.valueOf(i.id)).put("name", i.name)
                .put("price", String.valueOf(i.price)).put("quantity_left", String.valueOf(i.left()))
                .put("description", i.description);
    }

    byte[] image(String name) throws JSONException {
        for (Event e : events.values()) if (e.seed.getString("image").equals(name)) return Png.placeholder(name);
        throw new Fail(404, "No such image");
    }

    /* ---------- bookmarks, context, wallet ---------- */

    JSONObject bookmarks(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (int id : u.bookmarks) a.put(pub(events.get(id), u));
        return new JSONObject().put("events", a);
    }

    JSONObject bookmark(User u, Map<String, String> p, boolean save) throws JSONException {
        Event e = find(p.get("event_id"));
        if (save) u.bookmarks.add(e.id);
        else u.bookmarks.remove(e.id);
        return new JSONObject().put("is_bookmarked", save ? 1 : 0);
    }

    JSONArray homeContext(User u) throws JSONException {
        List<Event> l = open("upcoming", null);
        for (Event e : l) if (hasTicket(u, e)) return parts("Your next event is ", e, ", " + day(e) + ". See you there!");
        return parts("Hi " + u.name.trim().split(" ")[0] + "! Next up is ", l.isEmpty() ? null : l.get(0), l.isEmpty() ? "" : ", " + day(l.get(0)) + ".");
    }

    JSONArray listContext(User u) throws JSONException {
        for (Event e : open("upcoming", null)) if (u.bookmarks.contains(e.id)) return parts("Your next bookmarked event is ", e, ", " + day(e) + ".");
        List<Event> l = open("popular", null);
        return parts("No bookmarks coming up. Popular right now: ", l.isEmpty() ? null : l.get(0), ".");
    }

    private static String day(Event e) {
        return e.start.format(DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH));
    }

    private static JSONArray parts(String before, Event e, String after) throws JSONException {
        JSONArray a = new JSONArray().put(new JSONObject().put("type", "text").put("string", before));
        if (e == null) return a;
        return a.put(new JSONObject().put("type", "event").put("string", e.seed.getString("name")).put("eventId", e.id))
                .put(new JSONObject().put("type", "text").put("string", after));
    }

    /** The user's purchases grouped by event, in the order of the events' start. */
    JSONObject wallet(User u) throws JSONException {
        List<Event> mine = new ArrayList<>();
        for (Line l : u.wallet) if (!mine.contains(l.item.event)) mine.add(l.item.event);
        mine.sort(Comparator.comparing(e -> e.start));
        JSONArray a = new JSONArray();
        for (Event e : mine) {
            JSONArray lines = new JSONArray();
            for (Line l : u.wallet) {
                if (l.item.event != e) continue;
                JSONObject o = new JSONObject().put("type", l.item.ticket ? "ticket" : "product").put("name", l.item.name)
                        .put("quantity", l.quantity);
                if (l.seat != null) {
                    String[] rs = l.seat.split("-");
                    o.put("seat", rs[1]).put("row", rs[0]).put("section", e.seatmap.getString("section"))
                            .put("field", e.seatmap.getString("field"));
                }
                lines.put(o);
            }
            a.put(new JSONObject().put("event_id", e.id).put("name", e.seed.getString("name"))
                    .put("date", e.seed.getString("time_start")).put("items", lines));
        }
        return new JSONObject().put("events", a);
    }

    /* ---------- cards, cart and payment ---------- */

    private Tx add(Tx t) {
        t.id = ++nextId;
        txs.put(t.id, t);
        return t;
    }

    /** A transaction by id; a user, when given, must own it. */
    private Tx tx(User u, String id, boolean cardOnly) {
        Tx t = id == null || !id.matches("\\d{1,9}") ? null : txs.get(Integer.valueOf(id));
        if (t == null || u != null && t.user != u || t.cardOnly != cardOnly) throw new Fail(404, "No such transaction");
        return t;
    }

    JSONObject cardChange(User u) throws JSONException {
        Tx t = new Tx();
        t.user = u;
        t.cardOnly = true;
        return new JSONObject().put("url", base + "/card/" + add(t).id);
    }

    JSONObject cardSave(User u, Map<String, String> p) throws JSONException {
        Tx t = tx(u, p.get("transaction_id"), true);
        if (t.card == null) throw new Fail(402, "The card is not registered");
        t.done = true;
        u.card = t.card;
        return new JSONObject().put("masked_pan", u.card);
    }

    JSONObject cardRemove(User u) throws JSONException {
        u.card = null;
        return new JSONObject().put("masked_pan", JSONObject.NULL);
    }

    /** Items as StoreActivity sends them: {"0":{"ticket_id":1,"quantity":"2"},...}. */
    JSONObject purchase(User u, Map<String, String> p) throws JSONException {
        JSONObject in = new JSONObject(p.getOrDefault("items", "{}"));
        Tx t = new Tx();
        t.user = u;
        Event e = null;
        int seated = 0;
        for (Iterator<String> k = in.keys(); k.hasNext(); ) {
            JSONObject o = in.getJSONObject(k.next());
            boolean ticket = o.has("ticket_id");
            Item it = items.get(o.getInt(ticket ? "ticket_id" : "product_id"));
            int n = o.getInt("quantity");
            if (it == null || it.ticket != ticket) throw new Fail(400, "The cart holds an unknown item");
            if (e != null && it.event != e) throw new Fail(400, "The cart holds items of more than one event");
            if (n < 1) throw new Fail(400, "Choose a quantity for " + it.name);
            if (t.cart.merge(it, n, Integer::sum) > it.left()) throw new Fail(409, "Only " + it.left() + " left of " + it.name);
            e = it.event;
            t.sum += n * it.price;
            if (it.seated) seated += n;
        }
        if (e == null) throw new Fail(400, "The cart is empty");
        if (seated > 0) {
            Session s = sessions.get(p.get("session_id"));
            if (s == null || s.user != u || s.event != e || s.seats.size() != seated) throw new Fail(400, "Choose your seats first");
            t.session = s;
        }
        JSONObject r = new JSONObject().put("transaction_id", add(t).id).put("sum", t.sum).put("quickCheckout", u.card != null ? 1 : 0);
        return u.card != null ? r : r.put("url", base + "/pay/" + t.id);
    }

    /** Books a paid purchase into the wallet. */
    private void book(Tx t) {
        if (t.done) throw new Fail(409, "This purchase is already completed");
        for (Map.Entry<Item, Integer> c : t.cart.entrySet()) {
            if (c.getKey().extra && t.fields == null) throw new Fail(400, "Fill in the ticket details first");
            if (c.getValue() > c.getKey().left()) throw new Fail(409, c.getKey().name + " is sold out");
        }
        Iterator<String> seats = t.session == null ? null : t.session.seats.iterator();
        if (t.session != null) {
            for (String s : t.session.seats) if (t.session.event.taken.contains(s)) throw new Fail(409, "Seat " + s + " is taken");
            sessions.remove(t.session.id);
        }
        for (Map.Entry<Item, Integer> c : t.cart.entrySet()) {
            Item it = c.getKey();
            it.sold += c.getValue();
            if (!it.seated) line(t.user, it, false).quantity += c.getValue();
            for (int i = 0; it.seated && i < c.getValue(); i++) {
                Line l = line(t.user, it, true);
                l.quantity = 1;
                l.seat = seats.next();
                it.event.taken.add(l.seat);
            }
        }
        t.done = true;
    }

    private static Line line(User u, Item it, boolean fresh) {
        for (Line w : u.wallet) if (!fresh && w.item == it) return w;
        Line l = new Line();
        l.item = it;
        u.wallet.add(l);
        return l;
    }

    JSONObject easyPayment(User u, Map<String, String> p) throws JSONException {
        Tx t = tx(u, p.get("transaction_id"), false);
        if (u.card == null) throw new Fail(402, "No card is stored");
        book(t);
        return new JSONObject().put("payment", "success");
    }

    JSONObject capture(User u, Map<String, String> p) throws JSONException {
        Tx t = tx(u, p.get("transaction_id"), false);
        if (t.card == null) throw new Fail(402, "The payment is not approved");
        book(t);
        u.card = t.card;
        return new JSONObject().put("payment", "success").put("masked_pan", u.card);
    }

    /* ---------- web pages ---------- */

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String error(String error) {
        return error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>";
    }

    /** The payment page of a purchase, or with card the page that registers a card. */
    Html payPage(String id, boolean card, String error) {
        Tx t = tx(null, id, card);
        String path = (card ? "/card/" : "/pay/") + t.id;
        if (t.done) return new Html(page("Done", "<p>This is already completed.</p>"));
        StringBuilder b = new StringBuilder(error(error));
        if (!card) {
            b.append("<table>");
            for (Map.Entry<Item, Integer> c : t.cart.entrySet()) {
                b.append("<tr><td>").append(c.getValue()).append(" x ").append(esc(c.getKey().name)).append("</td><td>")
                        .append(c.getValue() * c.getKey().price).append(",-</td></tr>");
            }
            b.append("<tr><th>Sum</th><th>").append(t.sum).append(",-</th></tr></table>");
        }
        b.append("<form action=\"").append(path).append("/confirm\"><label>Card number <input name=\"card\" inputmode=\"numeric\">")
                .append("</label> <button type=\"submit\">").append(card ? "Save card" : "Pay " + t.sum + ",-").append("</button></form>");
        if (!card) b.append("<p><a href=\"").append(path).append("/done?transactionId=").append(t.id).append("&amp;responseCode=Cancel\">Cancel</a></p>");
        return new Html(page(card ? "Add a card" : "Payment", b.toString()));
    }

    /** Takes the card number; a good one leads to the URL the app waits for. */
    Object payConfirm(String id, boolean card, Map<String, String> p) {
        Tx t = tx(null, id, card);
        String number = p.getOrDefault("card", "").replaceAll("[ -]", "");
        if (!number.matches("\\d{12,19}")) return payPage(id, card, "Enter a valid card number");
        t.card = "**** **** **** " + number.substring(number.length() - 4);
        return new Redirect((card ? "/card/" : "/pay/") + t.id + "/done?transactionId=" + t.id + (card ? "" : "&responseCode=OK"));
    }

    /** Opens a seat map session holding the first free seats, which the page lets the user change. */
    Html seatmap(User u, String eventId, String quantity) throws JSONException {
        Event e = find(eventId);
        if (e.seatmap == null) throw new Fail(404, "This event has no seat map");
        int n = quantity.matches("\\d{1,4}") ? Integer.parseInt(quantity) : 0;
        if (n < 1) throw new Fail(400, "Choose at least one seat");
        Session s = new Session();
        s.id = hex(8);
        s.user = u;
        s.event = e;
        s.quantity = n;
        s.until = System.currentTimeMillis() + HOLD_MILLIS;
        for (String seat : allSeats(e)) if (s.seats.size() < n && free(seat, s)) s.seats.add(seat);
        if (s.seats.size() < n) throw new Fail(409, "Not enough free seats");
        sessions.put(s.id, s);
        return seatPage(s, null);
    }

    Html seatsChosen(String id, String chosen) throws JSONException {
        Session s = sessions.get(id);
        if (s == null) throw new Fail(404, "The seat choice has expired");
        List<String> l = new ArrayList<>(new LinkedHashSet<>(Arrays.asList(blank(chosen) ? new String[0] : chosen.split(","))));
        for (String seat : l) if (!allSeats(s.event).contains(seat) || !free(seat, s)) return seatPage(s, "Seat " + seat + " is not free");
        if (l.size() != s.quantity) return seatPage(s, "Choose " + s.quantity + " seats");
        s.seats = l;
        s.until = System.currentTimeMillis() + HOLD_MILLIS;
        return seatPage(s, null);
    }

    private static List<String> allSeats(Event e) throws JSONException {
        List<String> l = new ArrayList<>();
        for (int r = 1; r <= e.seatmap.getInt("rows"); r++) for (int c = 1; c <= e.seatmap.getInt("seats"); c++) l.add(r + "-" + c);
        return l;
    }

    private boolean free(String seat, Session mine) {
        if (mine.event.taken.contains(seat)) return false;
        for (Session o : sessions.values()) {
            if (o != mine && o.event == mine.event && o.until > System.currentTimeMillis() && o.seats.contains(seat)) return false;
        }
        return true;
    }

    private Html seatPage(Session s, String error) throws JSONException {
        JSONObject m = s.event.seatmap;
        StringBuilder b = new StringBuilder("<p>").append(esc(s.event.seed.getString("name"))).append(": ")
                .append(esc(m.getString("field"))).append(", section ").append(esc(m.getString("section"))).append("</p>")
                .append(error(error)).append("<form action=\"/seatmap/session/").append(s.id).append("\"><table>");
        for (int r = 1; r <= m.getInt("rows"); r++) {
            b.append("<tr><th>Row ").append(r).append("</th>");
            for (int c = 1; c <= m.getInt("seats"); c++) {
                String seat = r + "-" + c;
                b.append("<td><label><input type=\"checkbox\" name=\"seat\" value=\"").append(seat).append('"')
                        .append(s.seats.contains(seat) ? " checked" : free(seat, s) ? "" : " disabled").append('>')
                        .append(c).append("</label></td>");
            }
            b.append("</tr>");
        }
        b.append("</table><button type=\"submit\">Choose these ").append(s.quantity).append("</button></form><p>Your seats: ")
                .append(String.join(", ", s.seats).replaceAll("(\\d+)-(\\d+)", "row $1 seat $2")).append("</p><script>if (window.Android) window.Android.setSessionId(\"")
                .append(s.id).append("\");</script>");
        return new Html(page("Seats", b.toString()));
    }

    /** The form for the ticket details of a purchase's extra-field tickets. */
    Html fieldsPage(User u, String id) {
        return fieldsForm(tx(u, id, false), null);
    }

    private Html fieldsForm(Tx t, String error) {
        StringBuilder b = new StringBuilder(error(error)).append("<form action=\"/cart/fields/").append(t.id).append("/save\">");
        int n = 0;
        for (Map.Entry<Item, Integer> c : t.cart.entrySet()) {
            for (int i = 0; c.getKey().extra && i < c.getValue(); i++) {
                b.append("<p><label>").append(esc(c.getKey().name)).append(' ').append(i + 1)
                        .append(", name of the holder <input name=\"holder").append(n++).append("\"></label></p>");
            }
        }
        return new Html(page("Ticket details", b.append("<button type=\"submit\">Save</button></form>").toString()));
    }

    Object fieldsSave(String id, Map<String, String> p) throws JSONException {
        Tx t = tx(null, id, false);
        JSONArray holders = new JSONArray();
        for (Map.Entry<Item, Integer> c : t.cart.entrySet()) {
            for (int i = 0; c.getKey().extra && i < c.getValue(); i++) {
                String v = p.get("holder" + holders.length());
                if (blank(v)) return fieldsForm(t, "Fill in every name");
                holders.put(new JSONObject().put("ticket_id", c.getKey().id).put("holder", v.trim()));
            }
        }
        t.fields = holders;
        return new Redirect("/cart/fields/" + t.id + "/done?success=true");
    }

    /* ---------- test hooks ---------- */

    /** Finds the user by email or registers one, then links the Facebook token and stores the card given. */
    JSONObject testUser(Map<String, String> p) throws JSONException {
        User u = byEmail(p.get("email"));
        if (u == null) u = newUser(p.get("name"), p.get("email"), p.get("phone"), p.get("password"));
        if (!blank(p.get("facebook_token"))) facebook.put(p.get("facebook_token"), u);
        String card = p.getOrDefault("card", "");
        if (card.length() >= 4) u.card = "**** **** **** " + card.substring(card.length() - 4);
        return user(u);
    }

    JSONObject state() throws JSONException {
        JSONArray a = new JSONArray();
        for (User u : users) {
            JSONArray fb = new JSONArray();
            for (Map.Entry<String, User> f : facebook.entrySet()) if (f.getValue() == u) fb.put(f.getKey());
            a.put(new JSONObject().put("name", u.name).put("email", u.email).put("phone", orNull(u.phone))
                    .put("password", u.password).put("user_key", u.key).put("masked_pan", orNull(u.card))
                    .put("facebook_tokens", fb).put("devices", new JSONArray(u.devices))
                    .put("bookmarks", new JSONArray(u.bookmarks)).put("wallet", wallet(u).getJSONArray("events")));
        }
        return new JSONObject().put("users", a).put("outbox", outbox);
    }

    /* ---------- helpers ---------- */

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Object orNull(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
