// Stand-in for the app's backend server (shop, doctor bookings, membership with SMS codes,
// member reminders, ratings, lessons, banners, quiz and public health content), written from the
// client's calls in src/main/java/com/sollezo/app. Real in-memory state, bound to 127.0.0.1 only.
//
// Stand-ins, not rebuilt: the SMS provider is System.out plus lastCode(phone); the payment gateway
// (ZarinPal) is a StartPay URL that never gets paid, so reconcile leaves orders unpaid.
//
// Doctor search: the doctors screen sends doctorSearchQuery()'s "q=&city=&specialty=" to
// GET /api/public/market/doctors/?q=&city=&specialty=&page= (public, beside the products list).
package com.sollezo.stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import static com.sollezo.stubs.BackendSeed.o;
import static com.sollezo.stubs.BackendSeed.set;

public final class BackendStub extends StubServer {
    static final int PRODUCT_PAGE = 24, DOCTOR_PAGE = 24;
    static final Set<String> OPEN_ORDER = Set.of("pending", "reserved", "awaiting_payment", "paying", "created");
    static final Duration ACCESS_TTL = Duration.ofHours(1), REFRESH_TTL = Duration.ofDays(30), OTP_TTL = Duration.ofMinutes(5);
    static final String NOT_FOUND = "مسیر پیدا نشد.";

    static final class Slot {
        final String id, doctorId; final Instant at; String bookingId;
        Slot(String id, String doctorId, Instant at) { this.id = id; this.doctorId = doctorId; this.at = at; }
    }
    private static final class Customer { String id, username; byte[] salt, hash; }
    private static final class Member { String id, phone; boolean active; Instant until; }
    private static final class Session { String memberId, access, refresh; Instant accessUntil, refreshUntil; }
    private static final class Otp { String code, lastSent; Instant expires; int attempts; final List<Instant> sent = new ArrayList<>(); }

    // Catalogue and content (filled by BackendSeed).
    final JSONArray gateways = new JSONArray(), lessons = new JSONArray(), banners = new JSONArray(), quiz = new JSONArray();
    final List<JSONObject> products = new ArrayList<>();
    final Map<String, JSONObject> doctors = new LinkedHashMap<>();
    final Map<String, Slot> slots = new LinkedHashMap<>();
    final Map<String, JSONObject> content = new TreeMap<>();
    JSONObject about = new JSONObject();
    private long contentVersion;
    private final Map<String, byte[]> mediaBytes = new ConcurrentHashMap<>();
    private final Map<String, String> mediaTypes = new ConcurrentHashMap<>();

    // Accounts, sessions and the records they own.
    private final Map<String, Customer> customers = new HashMap<>();
    private final Map<String, String> customerTokens = new HashMap<>();
    private final Map<String, Member> members = new HashMap<>(), membersById = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>(), refreshes = new HashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>(), bookings = new LinkedHashMap<>();
    private final List<JSONObject> reminders = new ArrayList<>(), ratings = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int seq;
    private final int contentPageSize = 100;

    public BackendStub() { BackendSeed.seed(this); }

    @Override public BackendStub start(int port) throws IOException { super.start(port); return this; }

    /** Starts the backend (port args[0], default 8085) and the openFDA/Overpass stand-in (args[1], default free). */
    public static void main(String[] args) throws Exception {
        BackendStub backend = new BackendStub();
        PublicApisStub apis = new PublicApisStub();
        backend.verbose = apis.verbose = true;
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        apis.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { backend.stop(); apis.stop(); }));
        System.out.println("Backend stub: " + backend.url());
        System.out.println("openFDA/Overpass stub: " + apis.url());
        Thread.currentThread().join();
    }

    // ---- Hooks for tests ----

    /** The last OTP "sent" to this phone (any accepted spelling), or null. */
    public synchronized String lastCode(String phone) {
        Otp otp = otps.get(phone(phone));
        return otp == null ? null : otp.lastSent;
    }
    /** The administrators' act (only tests play it): activates (one year) or deactivates a member's subscription, creating the member if needed. */
    public synchronized void setMemberActive(String phone, boolean active) {
        Member m = memberFor(phone(phone));
        m.active = active;
        m.until = active ? Instant.now().plus(Duration.ofDays(365)).truncatedTo(ChronoUnit.SECONDS) : null;
    }
    /** Adds or replaces a public content row ({kind, id, status, title, texts, ...}); returns its version. */
    public synchronized long publishContent(JSONObject row) {
        if (!row.has("status")) set(row, "status", "published");
        return putContent(row, Instant.now());
    }
    /** Withdraws a content row (it is then served with status "unpublished"); returns its version. */
    public synchronized long withdrawContent(String kind, String id) {
        JSONObject row = content.getOrDefault(kind + ":" + id, o("kind", kind, "id", id));
        return putContent(set(row, "status", "unpublished"), Instant.now());
    }

    long putContent(JSONObject row, Instant at) {
        set(row, "version", ++contentVersion, "updatedAt", at.truncatedTo(ChronoUnit.MILLIS).toString());
        content.put(row.optString("kind") + ":" + row.optString("id"), row);
        return contentVersion;
    }

    void media(String path, String type, byte[] bytes) { mediaBytes.put(path, bytes); mediaTypes.put(path, type); }

    // ---- Dispatch ----

    @Override protected Resp handle(Req r) {
        if (!r.seg.isEmpty() && r.seg.get(0).equals("media")) return media(r);
        if (r.seg.isEmpty() || !r.seg.get(0).equals("api")) throw new ApiError(404, NOT_FOUND);
        JSONObject body;
        synchronized (this) { body = route(r, r.seg.subList(1, r.seg.size())); }
        return json(r.status, (JSONObject) out(body, r.base));
    }

    private JSONObject route(Req r, List<String> p) {
        switch (String.join("/", p)) {
            case "market/login": method(r, "POST"); return marketLogin(r);
            case "market/logout": method(r, "POST"); customerTokens.remove(r.bearer()); return o("ok", true);
            case "public/market/products": method(r, "GET"); return products(r);
            case "public/market/gateways": method(r, "GET"); return o("items", gateways);
            case "public/market/about": method(r, "GET"); return about;
            case "public/market/quiz": method(r, "GET"); return o("items", byLanguage(quiz, r.q("language"), true));
            case "public/banners": method(r, "GET"); return o("items", filter(banners, b -> b.optString("_placement").equals(r.q("placement")) && b.optString("_language").equals(lang(r.q("language")))));
            case "public/lessons": method(r, "GET"); return o("items", filter(byLanguage(lessons, r.q("language"), false), l -> r.q("herb").isEmpty() || strings(l, "herbIds").contains(r.q("herb"))));
            case "public/content": method(r, "GET"); return content(r);
            case "public/market/doctors": method(r, "GET"); return doctors(r);
            case "market/orders": method(r, "GET", "POST"); return r.method.equals("POST") ? createOrder(r, customer(r)) : owned(orders, customer(r));
            case "market/bookings": method(r, "GET", "POST"); return r.method.equals("POST") ? createBooking(r, customer(r)) : owned(bookings, customer(r));
            case "member/otp": method(r, "POST"); return requestOtp(r);
            case "member/verify": method(r, "POST"); return verifyOtp(r);
            case "member/account": method(r, "GET"); return account(member(r));
            case "member/refresh": method(r, "POST"); return refresh(r);
            case "member/logout": method(r, "POST"); return memberLogout(r);
            case "member/ratings": method(r, "POST"); return rate(r, member(r));
            case "member/reminders":
                method(r, "GET", "POST", "DELETE");
                Member m = member(r);
                return r.method.equals("POST") ? createReminder(r, m) : r.method.equals("DELETE") ? cancelReminder(r, m) : listReminders(m);
            default: break;
        }
        if (p.size() == 4 && p.get(0).equals("market") && p.get(1).equals("orders")) { method(r, "POST"); return orderAction(r, customer(r), p.get(2), p.get(3)); }
        if (p.size() == 4 && p.get(0).equals("market") && p.get(1).equals("bookings") && p.get(3).equals("cancel")) { method(r, "POST"); return cancelBooking(customer(r), p.get(2)); }
        throw new ApiError(404, NOT_FOUND);
    }

    // ---- Market accounts ----

    private JSONObject marketLogin(Req r) {
        JSONObject b = r.json();
        String username = str(b, "username").trim(), password = str(b, "password");
        if (username.isEmpty() || password.isEmpty()) throw new ApiError(400, "نام کاربری و رمز عبور را وارد کنید.");
        String key = fold(username);
        Customer c = customers.get(key);
        if (b.optBoolean("register")) {
            if (!b.optBoolean("consent")) throw new ApiError(400, "برای ثبت‌نام، پذیرش شرایط لازم است.");
            if (c != null) throw new ApiError(409, "این نام کاربری قبلاً ثبت شده است.");
            if (password.length() < 6) throw new ApiError(400, "رمز عبور باید دست‌کم ۶ نویسه باشد.");
            c = new Customer();
            c.id = "c" + (++seq); c.username = username; c.salt = new byte[16]; random.nextBytes(c.salt); c.hash = hash(c.salt, password);
            customers.put(key, c);
            r.status = 201;
        } else if (c == null || !MessageDigest.isEqual(c.hash, hash(c.salt, password))) {
            throw new ApiError(401, "نام کاربری یا رمز عبور نادرست است.");
        }
        String token = token();
        customerTokens.put(token, c.id);
        return o("token", token, "username", c.username);
    }

    private String customer(Req r) {
        String id = customerTokens.get(r.bearer());
        if (id == null) throw new ApiError(401, "برای این کار وارد حساب فروشگاه شوید.");
        return id;
    }

    // ---- Products and orders ----

    private JSONObject products(Req r) {
        String kind = r.q("kind"), q = fold(r.q("q")), city = fold(r.q("city"));
        List<JSONObject> hits = products.stream().filter(p -> p.optBoolean("_approved")
                && (kind.isEmpty() || kind.equals(p.optString("_kind")))
                && (q.isEmpty() || fold(p.optString("title") + " " + p.optString("description")).contains(q))
                && (city.isEmpty() || fold(p.optJSONObject("vendor").optString("city")).contains(city)))
            .collect(Collectors.toList());
        return o("items", page(hits, page(r), PRODUCT_PAGE), "count", hits.size());
    }

    private JSONObject createOrder(Req r, String customerId) {
        JSONObject b = r.json();
        String key = clientKey(b);
        for (JSONObject order : orders.values())
            if (order.optString("_customer").equals(customerId) && order.optString("_clientKey").equals(key)) return order;
        if (!b.optBoolean("consent")) throw new ApiError(400, "تأیید ارسال اطلاعات سفارش به فروشنده لازم است.");
        JSONObject p = products.stream().filter(x -> x.optString("id").equals(str(b, "productId")) && x.optBoolean("_approved")).findFirst()
            .orElseThrow(() -> new ApiError(404, "محصول پیدا نشد."));
        if (!p.optBoolean("saleAllowed") || p.optBoolean("prescriptionRequired")) throw new ApiError(409, "خرید اینترنتی این محصول فعال نیست.");
        int quantity = b.optInt("quantity");
        if (quantity < 1 || quantity > 99) throw new ApiError(400, "تعداد معتبر نیست.");
        if (quantity > p.optInt("stock")) throw new ApiError(409, "موجودی کافی نیست.");
        String address = str(b, "address").trim(), phone = asciiDigits(str(b, "phone")).replaceAll("\\D", "");
        if (address.length() < 5 || phone.length() < 10) throw new ApiError(400, "\u0646\u0634\u0627\u0646\u06cc \u0648 \u0634\u0645\u0627\u0631\u0647 \u062a\u0645\u0627\u0633 \u0631\u0627 \u06a9\u0627\u0645\u0644 \u06a9\u0646\u06cc\u062f.");
        set(p, "stock", p.optInt("stock") - quantity);
        String id = "o" + (++seq);
        JSONObject order = o("id", id, "title", p.optString("title"), "state", "reserved", "totalRial", p.optLong("priceRial") * quantity,
            "quantity", quantity, "reference", "SZ-" + (100000 + seq), "tracking", "", "createdAt", now(),
            "_customer", customerId, "_clientKey", key, "_productId", p.optString("id"), "_address", address, "_phone", phone);
        orders.put(id, order);
        r.status = 201;
        return order;
    }

    private JSONObject orderAction(Req r, String customerId, String id, String action) {
        JSONObject order = orders.get(id);
        if (order == null || !order.optString("_customer").equals(customerId)) throw new ApiError(404, "سفارش پیدا نشد.");
        String state = order.optString("state");
        switch (action) {
            case "checkout": {
                String provider = str(r.json(), "provider");
                JSONObject gateway = filter(gateways, g -> g.optString("provider").equals(provider)).optJSONObject(0);
                if (gateway == null) throw new ApiError(400, "درگاه پرداخت معتبر نیست.");
                if (!OPEN_ORDER.contains(state)) throw new ApiError(409, "این سفارش قابل پرداخت نیست.");
                // The authority is generated locally as "A" followed by 35 random digits. With
                // ZarinPal, the authority comes back from a payment request sent to its API before
                // the buyer is sent to StartPay, and a later verify call reports whether it was
                // paid.
                String authority = "A" + String.format("%035d", new BigInteger(110, random)).substring(0, 35);
                set(order, "state", "awaiting_payment", "_provider", provider, "_authority", authority);
                return o("url", "https://" + (gateway.optBoolean("sandbox") ? "sandbox" : "payment") + ".zarinpal.com/pg/StartPay/" + authority);
            }
            case "reconcile":
                // The payment stand-in always answers "not paid", so the state stays as it is.
                return order;
            case "cancel":
                if (state.equals("cancelled")) return order;
                if (!OPEN_ORDER.contains(state)) throw new ApiError(409, "این سفارش دیگر قابل لغو نیست.");
                products.stream().filter(x -> x.optString("id").equals(order.optString("_productId"))).findFirst()
                    .ifPresent(x -> set(x, "stock", x.optInt("stock") + order.optInt("quantity")));
                return set(order, "state", "cancelled");
            default: throw new ApiError(404, NOT_FOUND);
        }
    }

    // ---- Doctors and bookings ----

    private JSONObject doctors(Req r) {
        String q = fold(r.q("q")), city = fold(r.q("city")), specialty = fold(r.q("specialty"));
        List<JSONObject> hits = doctors.values().stream().filter(d -> (q.isEmpty() || fold(d.optString("name") + " " + d.optString("specialty")).contains(q))
                && (city.isEmpty() || fold(d.optString("city")).contains(city))
                && (specialty.isEmpty() || fold(d.optString("specialty")).contains(specialty)))
            .map(this::doctorView).collect(Collectors.toList());
        return o("items", page(hits, page(r), DOCTOR_PAGE), "count", hits.size());
    }

    /** A doctor with its free future slots. */
    private JSONObject doctorView(JSONObject d) {
        JSONArray free = new JSONArray();
        Instant now = Instant.now();
        slots.values().stream().filter(s -> s.doctorId.equals(d.optString("id")) && s.bookingId == null && s.at.isAfter(now))
            .sorted(Comparator.comparing(s -> s.at)).forEach(s -> free.put(o("id", s.id, "at", s.at.toString())));
        return set((JSONObject) out(d, ""), "slots", free);
    }

    private JSONObject createBooking(Req r, String customerId) {
        JSONObject b = r.json();
        String key = clientKey(b);
        for (JSONObject booking : bookings.values())
            if (booking.optString("customerId").equals(customerId) && booking.optString("_clientKey").equals(key)) return booking;
        if (!b.optBoolean("consent")) throw new ApiError(400, "تأیید ارسال اطلاعات به پزشک لازم است.");
        Slot slot = slots.get(str(b, "slotId"));
        if (slot == null) throw new ApiError(404, "این نوبت پیدا نشد.");
        String patient = str(b, "patientName").trim(), phone = asciiDigits(str(b, "phone")).replaceAll("\\D", "");
        if (patient.isEmpty()) throw new ApiError(400, "نام بیمار را وارد کنید.");
        if (phone.length() < 10) throw new ApiError(400, "شماره تماس معتبر نیست.");
        if (slot.bookingId != null) throw new ApiError(409, "این نوبت قبلاً رزرو شده است؛ زمان دیگری انتخاب کنید.");
        if (!slot.at.isAfter(Instant.now())) throw new ApiError(409, "زمان این نوبت گذشته است.");
        JSONObject d = doctors.get(slot.doctorId);
        String id = "b" + (++seq);
        JSONObject booking = o("id", id, "customerId", customerId, "doctorId", slot.doctorId, "doctor", d.optString("name"),
            "place", d.optString("place"), "at", slot.at.toString(), "reference", "BK-" + (100000 + seq), "state", "confirmed",
            "updatedAt", now(), "_clientKey", key, "_slot", slot.id, "_patientName", patient, "_phone", phone);
        slot.bookingId = id;
        bookings.put(id, booking);
        r.status = 201;
        return booking;
    }

    private JSONObject cancelBooking(String customerId, String id) {
        JSONObject booking = bookings.get(id);
        if (booking == null || !booking.optString("customerId").equals(customerId)) throw new ApiError(404, "نوبت پیدا نشد.");
        if (booking.optString("state").equals("cancelled")) return booking;
        Slot slot = slots.get(booking.optString("_slot"));
        if (slot != null && id.equals(slot.bookingId)) slot.bookingId = null;
        String now = now();
        // updatedAt never goes backwards, so the client applies the cancellation.
        if (Instant.parse(now).isBefore(Instant.parse(booking.optString("updatedAt")))) now = booking.optString("updatedAt");
        return set(booking, "state", "cancelled", "updatedAt", now);
    }

    private static JSONObject owned(Map<String, JSONObject> records, String customerId) {
        JSONArray items = new JSONArray();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject x : records.values()) if (customerId.equals(x.optString("_customer", x.optString("customerId")))) mine.add(x);
        for (int i = mine.size() - 1; i >= 0; i--) items.put(mine.get(i));
        return o("items", items);
    }

    // ---- Membership: OTP, sessions, account ----

    private JSONObject requestOtp(Req r) {
        JSONObject b = r.json();
        String phone = phone(str(b, "phone"));
        if (phone == null) throw new ApiError(400, "شماره همراه معتبر نیست.");
        if (!b.optBoolean("consent")) throw new ApiError(400, "تأیید ثبت شماره لازم است.");
        Otp otp = otps.computeIfAbsent(phone, k -> new Otp());
        Instant now = Instant.now();
        otp.sent.removeIf(t -> t.isBefore(now.minus(Duration.ofMinutes(10))));
        if (otp.sent.size() >= 5) throw new ApiError(429, "درخواست کد بیش از حد مجاز است؛ چند دقیقه بعد دوباره تلاش کنید.");
        otp.sent.add(now);
        otp.code = otp.lastSent = String.format("%06d", random.nextInt(1_000_000));
        otp.expires = now.plus(OTP_TTL);
        otp.attempts = 0;
        System.out.println("[sms] to +" + phone + ": login code " + otp.code);
        return o("ok", true, "expiresIn", OTP_TTL.toSeconds());
    }

    private JSONObject verifyOtp(Req r) {
        JSONObject b = r.json();
        String phone = phone(str(b, "phone"));
        Otp otp = phone == null ? null : otps.get(phone);
        String code = asciiDigits(str(b, "code")).trim();
        if (otp == null || otp.code == null || Instant.now().isAfter(otp.expires)) throw new ApiError(400, "verify");
        if (!MessageDigest.isEqual(code.getBytes(StandardCharsets.UTF_8), otp.code.getBytes(StandardCharsets.UTF_8))) {
            if (++otp.attempts >= 5) otp.code = null;
            throw new ApiError(400, "verify");
        }
        otp.code = null;
        Session s = newSession(memberFor(phone).id);
        return o("token", s.access, "refreshToken", s.refresh, "expiresIn", ACCESS_TTL.toSeconds());
    }

    /** The member for a normalised phone; a new member has no subscription until an administrator activates one. */
    private Member memberFor(String phone) {
        if (phone == null) throw new IllegalArgumentException("invalid phone");
        return members.computeIfAbsent(phone, p -> {
            Member m = new Member();
            m.id = "m" + (++seq); m.phone = p;
            membersById.put(m.id, m);
            return m;
        });
    }

    private Session newSession(String memberId) {
        Session s = new Session();
        s.memberId = memberId; s.access = token(); s.refresh = token();
        s.accessUntil = Instant.now().plus(ACCESS_TTL); s.refreshUntil = Instant.now().plus(REFRESH_TTL);
        sessions.put(s.access, s); refreshes.put(s.refresh, s);
        return s;
    }

    private Member member(Req r) {
        Session s = sessions.get(r.bearer());
        if (s == null || Instant.now().isAfter(s.accessUntil)) throw new ApiError(401, "نشست خدمات پرو نامعتبر یا منقضی است؛ دوباره وارد شوید.");
        return membersById.get(s.memberId);
    }

    private JSONObject refresh(Req r) {
        Session old = refreshes.remove(str(r.json(), "refreshToken"));
        if (old == null || Instant.now().isAfter(old.refreshUntil)) throw new ApiError(401, "نشست خدمات پرو منقضی است؛ دوباره وارد شوید.");
        sessions.remove(old.access);
        Session s = newSession(old.memberId);
        return o("token", s.access, "refreshToken", s.refresh, "expiresIn", ACCESS_TTL.toSeconds());
    }

    private JSONObject memberLogout(Req r) {
        Session s = sessions.remove(r.bearer());
        if (s != null) refreshes.remove(s.refresh);
        return o("ok", true);
    }

    private static boolean active(Member m) { return m.active && m.until != null && m.until.isAfter(Instant.now()); }

    private JSONObject account(Member m) {
        JSONObject a = o("id", m.id, "phone", "+" + m.phone, "active", active(m), "capabilities", o("sms", true, "voice", true));
        if (m.until != null) set(a, "until", m.until.toString());
        return a;
    }

    // ---- Member reminders and ratings ----

    /** Lazily "sends" due reminders through the log. */
    private void tick() {
        for (JSONObject x : reminders) if (x.optString("state").equals("pending") && x.optLong("_due") <= System.currentTimeMillis()) {
            set(x, "state", "sent");
            System.out.println("[" + x.optString("channel") + "] reminder " + x.optString("id") + " to +" + membersById.get(x.optString("_member")).phone + ": " + x.optString("state"));
        }
    }

    private JSONObject listReminders(Member m) {
        tick();
        JSONArray items = new JSONArray();
        for (JSONObject x : reminders) if (x.optString("_member").equals(m.id)) items.put(x);
        return o("items", items);
    }

    private JSONObject createReminder(Req r, Member m) {
        JSONObject b = r.json();
        String key = clientKey(b), channel = str(b, "channel"), kind = str(b, "kind");
        if (!channel.equals("sms") && !channel.equals("voice")) throw new ApiError(400, "روش ارسال معتبر نیست.");
        tick();
        for (JSONObject x : reminders)
            if (x.optString("_member").equals(m.id) && x.optString("clientKey").equals(key) && x.optString("channel").equals(channel)) return x;
        if (kind.equals("medication")) kind = "medicine";
        if (!kind.equals("medicine") && !kind.equals("appointment")) throw new ApiError(400, "نوع یادآوری معتبر نیست.");
        Instant due;
        try { due = Instant.parse(str(b, "dueAt")); } catch (Exception e) { throw new ApiError(400, "زمان ارسال معتبر نیست."); }
        if (!b.optBoolean("consent")) throw new ApiError(400, "تأیید ارسال یادآوری لازم است.");
        if (!active(m)) throw new ApiError(403, "inactive");
        if (!due.isAfter(Instant.now().plusSeconds(120))) throw new ApiError(400, "زمان ارسال باید دست‌کم دو دقیقه در آینده باشد.");
        String language = str(b, "language");
        JSONObject x = o("id", "r" + (++seq), "clientKey", key, "kind", kind, "channel", channel, "dueAt", str(b, "dueAt"), "state", "pending",
            "_member", m.id, "_due", due.toEpochMilli(), "_language", Set.of("fa", "en", "ar").contains(language) ? language : "fa");
        reminders.add(x);
        r.status = 201;
        return x;
    }

    private JSONObject cancelReminder(Req r, Member m) {
        JSONObject b = r.json();
        String id = str(b, "id"), key = str(b, "clientKey"), channel = str(b, "channel");
        tick();
        for (JSONObject x : reminders) {
            if (!x.optString("_member").equals(m.id)) continue;
            boolean match = !id.isEmpty() ? x.optString("id").equals(id)
                : !key.isEmpty() && x.optString("clientKey").equals(key) && (channel.isEmpty() || x.optString("channel").equals(channel));
            if (!match) continue;
            if (x.optString("state").equals("pending")) set(x, "state", "cancelled");
            return x;
        }
        throw new ApiError(404, "یادآوری پیدا نشد.");
    }

    private JSONObject rate(Req r, Member m) {
        JSONObject b = r.json();
        String doctorId = str(b, "doctorId");
        if (!doctors.containsKey(doctorId)) throw new ApiError(404, "پزشک پیدا نشد.");
        int score = b.optInt("score");
        if (score < 1 || score > 5) throw new ApiError(400, "امتیاز باید بین ۱ تا ۵ باشد.");
        LocalDate attended;
        try { attended = LocalDate.parse(str(b, "attendedOn")); } catch (Exception e) { throw new ApiError(400, "روز مراجعه معتبر نیست."); }
        // One day of slack for phones in time zones ahead of Tehran.
        if (attended.isAfter(LocalDate.now(BackendSeed.TEHRAN).plusDays(1))) throw new ApiError(400, "روز مراجعه نمی‌تواند در آینده باشد.");
        String comment = str(b, "comment").trim();
        if (comment.length() > 2000) throw new ApiError(400, "متن نظر بیش از حد طولانی است.");
        if (!active(m)) throw new ApiError(403, "inactive");
        String id = "rt" + (++seq);
        ratings.add(o("id", id, "doctorId", doctorId, "score", score, "attendedOn", attended.toString(), "comment", comment,
            "state", "pending_review", "_member", m.id, "createdAt", now()));
        r.status = 201;
        return o("id", id, "state", "pending_review", "member", account(m));
    }

    // ---- Public content ----

    private JSONObject content(Req r) {
        String kind = r.q("kind");
        boolean changes = r.q("changes").equals("1");
        // changes=1: every server-side row (withdrawals included); otherwise only published rows.
        List<JSONObject> rows = content.values().stream().filter(x -> x.optString("kind").equals(kind)
                && (changes || x.optString("status", "published").equals("published")))
            .sorted(Comparator.comparing(x -> x.optString("id"))).collect(Collectors.toList());
        int page = page(r);
        return o("items", page(rows, page, contentPageSize), "hasMore", (long) (page + 1) * contentPageSize < rows.size(), "version", contentVersion);
    }

    // ---- Media files (absolute URLs on the request's Host), with Range support ----

    private Resp media(Req r) {
        method(r, "GET");
        byte[] data = mediaBytes.get(r.path);
        if (data == null) throw new ApiError(404, "فایل پیدا نشد.");
        String range = r.ex.getRequestHeaders().getFirst("Range");
        Resp resp;
        java.util.regex.Matcher m = range == null ? null : java.util.regex.Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            long start, end;
            if (m.group(1).isEmpty()) { start = Math.max(0, data.length - Long.parseLong(m.group(2))); end = data.length - 1; }
            else { start = Long.parseLong(m.group(1)); end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1); }
            if (start >= data.length || start > end) {
                resp = new Resp(416, "text/plain", new byte[0]);
                resp.headers.put("Content-Range", "bytes */" + data.length);
                return resp;
            }
            resp = new Resp(206, mediaTypes.get(r.path), java.util.Arrays.copyOfRange(data, (int) start, (int) end + 1));
            resp.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        } else resp = new Resp(200, mediaTypes.get(r.path), data);
        resp.headers.put("Accept-Ranges", "bytes");
        return resp;
    }

    // ---- Helpers ----

    /** A copy for the wire: "_" keys dropped and "/media/..." strings made absolute on base. */
    static Object out(Object v, String base) {
        if (v instanceof JSONObject) {
            JSONObject src = (JSONObject) v, copy = new JSONObject();
            for (Iterator<String> it = src.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.startsWith("_")) set(copy, k, out(src.opt(k), base));
            }
            return copy;
        }
        if (v instanceof JSONArray) {
            JSONArray src = (JSONArray) v, copy = new JSONArray();
            for (int i = 0; i < src.length(); i++) copy.put(out(src.opt(i), base));
            return copy;
        }
        return v instanceof String && ((String) v).startsWith("/media/") ? base + v : v;
    }

    private static JSONArray filter(JSONArray items, Predicate<JSONObject> keep) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) if (keep.test(items.optJSONObject(i))) out.put(items.optJSONObject(i));
        return out;
    }

    /** Rows for a language (a missing language counts as fa); with fallback, fa rows when none match. */
    private static JSONArray byLanguage(JSONArray items, String language, boolean fallback) {
        String want = lang(language);
        JSONArray hit = filter(items, x -> x.optString("_language", x.optString("language", "fa")).equals(want));
        return hit.length() == 0 && fallback && !want.equals("fa") ? byLanguage(items, "fa", false) : hit;
    }

    private static String lang(String language) { return language == null || language.isEmpty() ? "fa" : language; }

    private static List<String> strings(JSONObject o, String key) {
        List<String> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static JSONArray page(List<JSONObject> rows, int page, int size) {
        JSONArray out = new JSONArray();
        for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++) out.put(rows.get(i));
        return out;
    }

    private static int page(Req r) {
        try { return Math.max(0, Math.min(100_000, Integer.parseInt(r.q("page").trim()))); } catch (NumberFormatException e) { return 0; }
    }

    private static String clientKey(JSONObject b) {
        String key = str(b, "clientKey").trim();
        if (key.isEmpty() || key.length() > 100) throw new ApiError(400, "شناسهٔ درخواست (clientKey) لازم است.");
        return key;
    }

    static String str(JSONObject b, String key) { return b.isNull(key) ? "" : b.optString(key, ""); }

    static String asciiDigits(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray())
            out.append(c >= '\u06F0' && c <= '\u06F9' ? (char) ('0' + c - '\u06F0') : c >= '\u0660' && c <= '\u0669' ? (char) ('0' + c - '\u0660') : c);
        return out.toString();
    }

    /** Folds text for matching: lower case, one form of yeh/kaf, ASCII digits, no spaces or joiners. */
    static String fold(String s) {
        return asciiDigits(s).toLowerCase().replace('ي', 'ی').replace('ى', 'ی').replace('ك', 'ک').replaceAll("[\\s\\u200c\\u200d]+", "");
    }

    /** Normalises a phone number: digits only, Iranian mobiles as 98 9xx xxx xxxx; null if invalid. */
    static String phone(String raw) {
        String d = asciiDigits(raw == null ? "" : raw).replaceAll("\\D", "");
        if (d.startsWith("00")) d = d.substring(2);
        else if (d.length() == 11 && d.startsWith("09")) d = "98" + d.substring(1);
        else if (d.length() == 10 && d.startsWith("9")) d = "98" + d;
        return d.length() >= 8 && d.length() <= 15 ? d : null;
    }

    private String token() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(); }
}
