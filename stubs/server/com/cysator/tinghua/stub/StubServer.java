// Stand-in for the app's backend, which cannot be had here: one small HTTP server on the JDK's
// com.sun.net.httpserver with in-memory state and no database. It serves the /api/ calls that
// AppModel, MainActivity and PlaybackService make through ApiClient (JSON bodies, the session
// cookie, {"error": …} with a status on failure) and does their work on the data it is given:
// sessions, accounts, claims, trials, family links, posts and orders. Its SMS sender, voice cloning and speech synthesis are
// plain stand-ins: the code goes to the log, an enrolled voice keeps its recording, and speech is
// a WAV computed from the question text and the voice. Its payment provider answers unpaid: an
// order stays PENDING unless test code calls markPaid. Moderation is the approve/reject methods.
package com.cysator.tinghua.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    /** The port of the manifest's apiBase (http://127.0.0.1:18631). */
    public static final int PORT = 18631;
    static final String LEGAL_VERSION = "2026-10-02";
    static final String COOKIE = "tinghua_voice_sid";
    static final String SCRIPT_ID = "neutral-20261002";
    static final String SCRIPT = "今天的风很轻，我想把一句句好奇慢慢读给你听。天空为什么是蓝色的，"
            + "星星为什么会闪烁，我们一起听，一起想，一起把答案找出来。";
    static final int TRIAL_QUESTIONS = 10;
    static final long CODE_SECONDS = 300, RETRY_SECONDS = 60, LEASE_SECONDS = 120;
    static final long INVITE_SECONDS = 600, SETUP_SECONDS = 300;

    static final class Failure extends Exception {
        final int status;
        final String code;
        final JSONObject details;

        Failure(int status, String code, String message) {
            this(status, code, message, null);
        }

        Failure(int status, String code, String message, JSONObject details) {
            super(message);
            this.status = status;
            this.code = code;
            this.details = details;
        }
    }

    static final class Account {
        final String id = UUID.randomUUID().toString();
        String phone, authMode, name = "", gender = "", preferredVoice = "longyingling_v3";
        String voicePreferenceSource = "default", passwordHash = "", setupToken = "";
        long setupUntil;
        final List<String> blockedCategories = new ArrayList<>();
        final Set<String> played = new LinkedHashSet<>(), likes = new LinkedHashSet<>();
        final Set<String> favorites = new LinkedHashSet<>(), trialHeard = new LinkedHashSet<>();
        /** Prepared trial questions not yet played, by the id of the voice's owner. */
        final Map<String, Set<String>> trialPending = new HashMap<>();
        final Set<String> blockedAuthors = new LinkedHashSet<>();
        final List<JSONObject> feedback = new ArrayList<>();
        final Set<String> feedbackRequests = new LinkedHashSet<>();
        byte[] voice;
        long voiceVersion, memberUntil;
    }

    static final class Challenge {
        String id, phone, code, requestId;
        long expires, sentAt;
    }

    static final class Claim {
        String id, account, question;
        long expires;
        boolean armed, played, released;
    }

    static final class Prepared {
        String account, question, voiceOwner, target;
        long voiceVersion;
        boolean personal;
    }

    static final class Link {
        String owner, member, nickname;
    }

    static final class Invitation {
        String owner, phone, nickname, memberId;
        long createdAt;
    }

    static final class Post {
        String id, author, text, status = "pending", reason = "";
        long createdAt;
        final Set<String> likes = new LinkedHashSet<>(), favorites = new LinkedHashSet<>();
    }

    static final class Order {
        String id, account, product, channel, requestId, state = "PENDING";
    }

    private static final JSONArray PUBLIC_VOICES = new JSONArray();
    private static final JSONArray PRODUCTS = new JSONArray();

    static {
        String[][] voices = {
                {"longyingling_v3", "温柔淡定女", "female"}, {"voice_warm_female", "温暖治愈女", "female"},
                {"voice_bright_female", "知性积极女", "female"}, {"voice_story_male", "博才说书男", "male"},
                {"voice_calm_male", "沉稳质感男", "male"}, {"voice_young_male", "睿智青年男", "male"}};
        for (String[] voice : voices) {
            PUBLIC_VOICES.put(json("id", voice[0], "description", voice[1], "gender", voice[2]));
        }
        Object[][] products = {{"voice-1m", 1, 1990}, {"voice-3m", 3, 4990}, {"voice-12m", 12, 16800}};
        for (Object[] product : products) {
            PRODUCTS.put(json("id", product[0], "months", product[1], "priceMinor", product[2],
                    "channels", new JSONArray().put("wechat").put("alipay")));
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final byte[] catalogBytes;
    private final String etag;
    private final Map<String, JSONObject> questions = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Claim> claims = new LinkedHashMap<>();
    private final Map<String, Prepared> prepared = new HashMap<>();
    private final List<Link> links = new ArrayList<>();
    private final Map<String, Invitation> codes = new HashMap<>();
    private final List<Invitation> phoneInvites = new ArrayList<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int reports, handled;

    /** Serves on 127.0.0.1:port; a review account exists only when a name and password are given. */
    public StubServer(int port, String reviewName, String reviewPassword) throws IOException {
        this(port, Paths.get("src/main/assets/questions.json"), reviewName, reviewPassword);
    }

    public StubServer(int port, Path catalog, String reviewName, String reviewPassword)
            throws IOException {
        catalogBytes = Files.readAllBytes(catalog);
        try {
            JSONArray rows = new JSONArray(new String(catalogBytes, StandardCharsets.UTF_8));
            for (int i = 0; i < rows.length(); i++) {
                questions.put(rows.getJSONObject(i).getString("id"), rows.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException("unreadable catalog " + catalog, e);
        }
        etag = "\"" + hex(sha256(catalogBytes)).substring(0, 16) + "\"";
        if (reviewName != null && reviewPassword != null) {
            Account review = new Account();
            review.phone = reviewName;
            review.authMode = "review";
            review.passwordHash = hash(review.id, reviewPassword);
            accounts.put(review.id, review);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        log("listening on http://127.0.0.1:" + port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- Controls for tests and tries: the SMS log, moderation, payment and session ends ----

    /** How many calls reached the server. */
    public synchronized int requestCount() {
        return handled;
    }

    /** The last code sent to that phone (what the SMS stand-in logged), or null. */
    public synchronized String lastCode(String phone) {
        Challenge last = null;
        for (Challenge challenge : challenges.values()) {
            if (challenge.phone.equals(phone) && (last == null || challenge.sentAt >= last.sentAt)) last = challenge;
        }
        return last == null ? null : last.code;
    }

    public synchronized String accountId(String phone) {
        Account account = byPhone(phone);
        return account == null ? null : account.id;
    }

    /** The newest post with that text. */
    public synchronized String postId(String text) {
        String id = null;
        for (Post post : posts.values()) if (post.text.equals(text)) id = post.id;
        return id;
    }

    public synchronized void approve(String postId) {
        moderate(postId, "approved", "");
    }

    public synchronized void reject(String postId, String reason) {
        moderate(postId, "rejected", reason);
    }

    public synchronized List<String> orderIds() {
        return new ArrayList<>(orders.keySet());
    }

    /** Test code only: the payment provider reports the order paid. */
    public synchronized void markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null || !order.state.equals("PENDING")) return;
        order.state = "PAID";
        Account account = accounts.get(order.account);
        long start = Math.max(now(), account.memberUntil);
        account.memberUntil = start + months(order.product) * 30L * 86400L;
    }

    /** The server ends every session of that account, as an expiry does. */
    public synchronized void endSessions(String accountId) {
        sessions.values().removeIf(accountId::equals);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        String cookie = null;
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            handled++;
        }
        try {
            JSONObject body = null;
            if (exchange.getRequestMethod().equals("POST")) {
                String text = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
                try {
                    body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (JSONException e) {
                    throw new Failure(400, "BAD_JSON", "请求格式错误。");
                }
            }
            if (path.equals("/api/questions")) {
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.getResponseHeaders().add("ETag", etag);
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().add("ETag", etag);
                reply = new JSONObject().put("count", questions.size())
                        .put("questions", new JSONArray(new String(catalogBytes, StandardCharsets.UTF_8)));
            } else {
                String[] session = {sessionOf(exchange)};
                synchronized (this) {
                    reply = route(exchange.getRequestMethod(), path, body, session);
                }
                if (session[0] == null) cookie = COOKIE + "=; Path=/api; Max-Age=0; HttpOnly";
                else if (!session[0].equals(sessionOf(exchange))) cookie = COOKIE + "=" + session[0] + "; Path=/api; HttpOnly";
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = json("error", failure.code, "message", failure.getMessage(), "details", failure.details);
        } catch (Exception e) {
            status = 500;
            reply = json("error", "INTERNAL", "message", "服务器内部错误：" + e);
        }
        if (cookie != null) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sessionOf(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return "";
        for (String header : headers) {
            for (String part : header.split(";")) {
                String item = part.trim();
                if (item.startsWith(COOKIE + "=")) return item.substring(COOKIE.length() + 1);
            }
        }
        return "";
    }

    /** session[0] is the caller's session id; a route sets a new one, or null to clear it. */
    private JSONObject route(String method, String path, JSONObject body, String[] session)
            throws Exception {
        String key = method + " " + path;
        switch (key) {
            case "GET /api/auth/status":
                boolean review = false;
                for (Account a : accounts.values()) review |= a.authMode.equals("review");
                return json("passwordAvailable", true, "reviewPasswordAvailable", review,
                        "passwordLegalVersion", LEGAL_VERSION);
            case "POST /api/auth/code": return sendCode(body);
            case "POST /api/auth/login": return login(body, session);
            case "POST /api/auth/password/login": return passwordLogin(body, session);
            default: break;
        }
        if (!path.startsWith("/api/")) throw new Failure(404, "NOT_FOUND", "接口不存在。");
        Account me = accounts.get(sessions.get(session[0]));
        if (me == null) throw new Failure(401, "AUTH_REQUIRED", "登录已过期，请重新登录。");
        switch (key) {
            case "GET /api/auth/session":
                return withAccount(me, json("authenticated", true));
            case "POST /api/auth/logout":
                sessions.remove(session[0]);
                session[0] = null;
                return new JSONObject();
            case "POST /api/auth/password/set": return setPassword(me, body, session);
            case "GET /api/account/state":
                return withAccount(me, json("pendingClaims", pendingClaims(me)));
            case "POST /api/account/profile": return profile(me, body);
            case "POST /api/account/record": return record(me, body);
            case "POST /api/account/claim": return claim(me, body);
            case "POST /api/account/claim/arm": ownClaim(me, body).armed = true; return new JSONObject();
            case "POST /api/account/claim/renew": return renew(me, body);
            case "POST /api/account/claim/unarm": ownClaim(me, body).armed = false; return new JSONObject();
            case "POST /api/account/claim/release": return release(me, body);
            case "POST /api/account/played": return played(me, body);
            case "GET /api/account/claims/pending": return json("items", pendingClaims(me));
            case "POST /api/account/feedback": return feedback(me, body);
            case "GET /api/account/feedback": return json("items", new JSONArray(me.feedback));
            case "POST /api/account/delete": return delete(me, body, session);
            case "GET /api/voice/status": return voiceStatus(me);
            case "POST /api/voice/enroll": return enroll(me, body);
            case "POST /api/voice/delete":
                me.voice = null;
                return voiceStatus(me);
            case "POST /api/voice/prepare": return preparePersonal(me, body);
            case "POST /api/voice/authorize": return authorize(me, body);
            case "GET /api/speech/status": return json("available", true, "voices", PUBLIC_VOICES);
            case "POST /api/speech/prepare": return preparePublic(me, body);
            case "POST /api/family/links": return familyLinks(me);
            case "POST /api/family/pending": return familyPending(me);
            case "POST /api/family/invite": return invite(me, body);
            case "POST /api/family/bind": return bind(me, body);
            case "POST /api/family/invite-by-phone": return inviteByPhone(me, body);
            case "POST /api/family/accept": return accept(me, body);
            case "POST /api/family/decline":
                phoneInvites.removeIf(i -> i.owner.equals(body.optString("ownerId")) && me.phone.equals(i.phone));
                return new JSONObject();
            case "POST /api/family/cancel-invite":
                phoneInvites.removeIf(i -> i.owner.equals(me.id) && i.memberId.equals(body.optString("memberId")));
                return new JSONObject();
            case "POST /api/family/unbind":
                String other = body.optString("otherId");
                links.removeIf(l -> l.owner.equals(me.id) && l.member.equals(other)
                        || l.member.equals(me.id) && l.owner.equals(other));
                return new JSONObject();
            case "POST /api/community/list": return communityList(me, body.optString("scope"));
            case "POST /api/community/publish": return publish(me, body);
            case "POST /api/community/delete": return deletePost(me, body);
            case "POST /api/community/report": return report(me, body);
            case "POST /api/community/react": return react(me, body);
            case "POST /api/community/block": return block(me, body);
            case "GET /api/payments/config":
                return json("enabled", true, "android", json("wechatEnabled", true, "alipayEnabled", true),
                        "products", PRODUCTS, "entitlement", entitlement(me));
            case "POST /api/payments/orders": return order(me, body);
            case "POST /api/payments/orders/status": return orderStatus(me, body);
            default: throw new Failure(404, "NOT_FOUND", "接口不存在。");
        }
    }

    // ---- Auth ----

    private JSONObject sendCode(JSONObject body) throws Failure {
        String phone = body.optString("phone");
        if (!phone.matches("1[3-9][0-9]{9}")) throw new Failure(400, "PHONE_INVALID", "请输入正确的11位手机号。");
        long now = now();
        Challenge last = null;
        for (Challenge c : challenges.values()) if (c.phone.equals(phone) && (last == null || c.sentAt > last.sentAt)) last = c;
        if (last != null && now - last.sentAt < RETRY_SECONDS) {
            // A retry of the same request answers the challenge already sent.
            if (last.requestId.equals(body.optString("requestId"))) {
                return json("challengeId", last.id, "retryAfter", RETRY_SECONDS - (now - last.sentAt));
            }
            throw new Failure(429, "CODE_TOO_FREQUENT", "验证码发送过于频繁，请" + (RETRY_SECONDS - (now - last.sentAt)) + "秒后再试。");
        }
        Challenge challenge = new Challenge();
        challenge.id = UUID.randomUUID().toString();
        challenge.phone = phone;
        challenge.code = String.format("%06d", random.nextInt(1_000_000));
        challenge.requestId = body.optString("requestId");
        challenge.sentAt = now;
        challenge.expires = now + CODE_SECONDS;
        challenges.put(challenge.id, challenge);
        log("SMS to " + phone + ": 【问福】验证码 " + challenge.code + "，5分钟内有效。");
        return json("challengeId", challenge.id, "retryAfter", RETRY_SECONDS);
    }

    private static void consent(JSONObject body) throws Failure {
        if (!body.optBoolean("consent") || !LEGAL_VERSION.equals(body.optString("legalVersion"))) {
            throw new Failure(400, "CONSENT_REQUIRED", "请先阅读并同意最新的协议与隐私政策。");
        }
    }

    private JSONObject login(JSONObject body, String[] session) throws Failure {
        consent(body);
        String phone = body.optString("phone"), code = body.optString("code");
        Challenge match = null;
        for (Challenge c : challenges.values()) {
            boolean named = body.optString("challengeId").isEmpty() || c.id.equals(body.optString("challengeId"));
            if (named && c.phone.equals(phone) && c.code.equals(code) && c.expires > now()) match = c;
        }
        if (match == null) throw new Failure(400, "CODE_INVALID", "验证码错误或已过期，请重新获取。");
        challenges.remove(match.id);
        Account account = byPhone(phone);
        if (account == null) {
            account = new Account();
            account.phone = phone;
            account.authMode = "sms";
            accounts.put(account.id, account);
        }
        account.setupToken = token(32);
        account.setupUntil = now() + SETUP_SECONDS;
        session[0] = newSession(account);
        return withAccount(account, json("authenticated", true,
                "passwordSetupToken", account.setupToken, "passwordSetupExpiresAt", account.setupUntil));
    }

    private JSONObject passwordLogin(JSONObject body, String[] session) throws Failure {
        consent(body);
        Account account = byPhone(body.optString("phone"));
        if (account == null || account.passwordHash.isEmpty()
                || !account.passwordHash.equals(hash(account.id, body.optString("password")))) {
            throw new Failure(401, "PASSWORD_INVALID", "账号或密码错误。");
        }
        session[0] = newSession(account);
        return withAccount(account, json("authenticated", true));
    }

    private JSONObject setPassword(Account me, JSONObject body, String[] session) throws Failure {
        consent(body);
        if (me.setupToken.isEmpty() || me.setupUntil <= now()
                || !me.setupToken.equals(body.optString("passwordSetupToken"))) {
            throw new Failure(409, "PASSWORD_PROOF_INVALID", "验证码验证已过期，请重新用验证码登录。");
        }
        String password = body.optString("password");
        if (password.length() < 8 || password.length() > 128) throw new Failure(400, "PASSWORD_WEAK", "密码需为8–128个字符。");
        me.setupToken = "";
        me.passwordHash = hash(me.id, password);
        // Other sessions of the account end; this one is replaced by a new cookie.
        sessions.values().removeIf(me.id::equals);
        session[0] = newSession(me);
        return withAccount(me, json("passwordChanged", true, "authenticated", true));
    }

    private String newSession(Account account) {
        String id = token(24);
        sessions.put(id, account.id);
        return id;
    }

    // ---- Account ----

    private JSONObject accountJson(Account a) {
        String masked = a.authMode.equals("sms") ? a.phone.substring(0, 3) + "****" + a.phone.substring(7) : a.phone;
        return json("id", a.id, "authMode", a.authMode, "phoneMasked", masked, "name", a.name,
                "gender", a.gender, "profileComplete", !a.name.isEmpty() && !a.gender.isEmpty(),
                "preferredVoice", a.preferredVoice, "voicePreferenceSource", a.voicePreferenceSource,
                "voiceTarget", target(a), "blockedCategories", new JSONArray(a.blockedCategories),
                "hasPassword", !a.passwordHash.isEmpty());
    }

    private static String target(Account a) {
        return a.gender.equals("male") ? "father" : a.gender.equals("female") ? "mother" : "neutral";
    }

    private JSONObject withAccount(Account a, JSONObject reply) {
        try {
            return reply.put("account", accountJson(a)).put("state", json("played", a.played,
                    "likes", a.likes, "favorites", a.favorites));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JSONObject profile(Account me, JSONObject body) throws Exception {
        if (body.has("name")) {
            String name = body.optString("name").trim();
            if (name.isEmpty() || name.length() > 20) throw new Failure(400, "NAME_INVALID", "请填写1–20字的姓名。");
            me.name = name;
        }
        if (body.has("gender")) {
            String gender = body.optString("gender");
            if (!gender.equals("male") && !gender.equals("female")) throw new Failure(400, "GENDER_INVALID", "请选择性别。");
            me.gender = gender;
        }
        if (body.has("preferredVoice")) {
            String voice = body.optString("preferredVoice");
            if (!voice.equals("personal") && !voice.equals("random") && publicVoice(voice) == null
                    && !(voice.startsWith("family:") && link(voice.substring(7), me.id) != null)) {
                throw new Failure(400, "VOICE_UNKNOWN", "这个声音暂不可用，请重新选择。");
            }
            me.preferredVoice = voice;
            me.voicePreferenceSource = "user";
        }
        if (body.has("blockedCategories")) {
            JSONArray blocked = body.getJSONArray("blockedCategories");
            me.blockedCategories.clear();
            for (int i = 0; i < blocked.length(); i++) {
                if (!me.blockedCategories.contains(blocked.getString(i))) me.blockedCategories.add(blocked.getString(i));
            }
        }
        return withAccount(me, new JSONObject());
    }

    private JSONObject record(Account me, JSONObject body) throws Failure {
        String kind = body.optString("kind"), id = body.optString("questionId");
        if (!questions.containsKey(id)) throw new Failure(404, "QUESTION_UNKNOWN", "问题不存在。");
        Set<String> set = kind.equals("likes") ? me.likes : kind.equals("favorites") ? me.favorites : null;
        if (set == null) throw new Failure(400, "KIND_INVALID", "操作类型无效。");
        if (body.optBoolean("enabled")) set.add(id); else set.remove(id);
        return new JSONObject();
    }

    private JSONObject feedback(Account me, JSONObject body) throws Failure {
        String message = body.optString("message").trim();
        if (message.isEmpty() || message.length() > 500) throw new Failure(400, "MESSAGE_INVALID", "请填写1–500字的反馈内容。");
        if (me.feedbackRequests.add(body.optString("requestId"))) {
            me.feedback.add(json("topic", body.optString("topic"), "status", "open", "message", message, "reply", ""));
        }
        return new JSONObject();
    }

    private JSONObject delete(Account me, JSONObject body, String[] session) throws Failure {
        if (!body.optBoolean("confirm") || !"注销账号".equals(body.optString("confirmation"))) {
            throw new Failure(400, "CONFIRMATION_REQUIRED", "请输入「注销账号」并确认。");
        }
        accounts.remove(me.id);
        sessions.values().removeIf(me.id::equals);
        claims.values().removeIf(c -> c.account.equals(me.id));
        links.removeIf(l -> l.owner.equals(me.id) || l.member.equals(me.id));
        phoneInvites.removeIf(i -> i.owner.equals(me.id));
        codes.values().removeIf(i -> i.owner.equals(me.id));
        posts.values().removeIf(p -> p.author.equals(me.id));
        session[0] = null;
        return json("deleted", true);
    }

    // ---- Claims ----

    private JSONArray pendingClaims(Account me) {
        JSONArray items = new JSONArray();
        for (Claim c : claims.values()) {
            if (c.account.equals(me.id) && c.armed && !c.played && !c.released) {
                items.put(json("claimId", c.id, "questionId", c.question));
            }
        }
        return items;
    }

    private JSONObject claim(Account me, JSONObject body) throws Failure {
        String question = body.optString("questionId");
        if (!questions.containsKey(question)) throw new Failure(404, "QUESTION_UNKNOWN", "问题不存在。");
        if (me.played.contains(question)) throw new Failure(409, "QUESTION_ALREADY_PLAYED", "这个问题已经听过。");
        for (Claim c : claims.values()) {
            if (c.account.equals(me.id) && c.question.equals(question) && !c.released && !c.played && c.expires > now()) {
                throw new Failure(409, "QUESTION_CLAIMED", "这个问题正在另一台设备收听。");
            }
        }
        Claim claim = new Claim();
        claim.id = UUID.randomUUID().toString();
        claim.account = me.id;
        claim.question = question;
        claim.expires = now() + LEASE_SECONDS;
        claims.put(claim.id, claim);
        return json("claimId", claim.id, "questionId", question, "leaseSeconds", LEASE_SECONDS);
    }

    private Claim ownClaim(Account me, JSONObject body) throws Failure {
        Claim claim = claims.get(body.optString("claimId"));
        if (claim == null || !claim.account.equals(me.id)) throw new Failure(404, "CLAIM_UNKNOWN", "收听状态不存在，请重新开始。");
        return claim;
    }

    /** A claim that still holds its question: not released, not played, lease not run out. */
    private Claim liveClaim(Account me, JSONObject body) throws Failure {
        Claim claim = ownClaim(me, body);
        if (claim.released || claim.played || claim.expires <= now()
                || !claim.question.equals(body.optString("questionId"))) {
            throw new Failure(409, "CLAIM_EXPIRED", "收听状态已失效，请重新开始。");
        }
        return claim;
    }

    private JSONObject renew(Account me, JSONObject body) throws Failure {
        Claim claim = ownClaim(me, body);
        if (claim.released || claim.played) throw new Failure(409, "CLAIM_EXPIRED", "收听状态已失效，请重新开始。");
        claim.expires = now() + LEASE_SECONDS;
        return new JSONObject();
    }

    private JSONObject release(Account me, JSONObject body) throws Failure {
        Claim claim = ownClaim(me, body);
        if (claim.played) return json("released", false);
        claim.released = true;
        return json("released", true);
    }

    private JSONObject played(Account me, JSONObject body) throws Exception {
        Claim claim = ownClaim(me, body);
        if (!claim.question.equals(body.optString("questionId"))) throw new Failure(409, "CLAIM_MISMATCH", "收听状态与问题不一致。");
        boolean finalTrial = false;
        if (!claim.played) {
            if (claim.released) throw new Failure(409, "CLAIM_EXPIRED", "收听状态已失效，请重新开始。");
            claim.played = true;
            me.played.add(claim.question);
            Prepared speech = prepared.get(body.optString("voiceRequestId"));
            if (speech != null && speech.personal && speech.account.equals(me.id) && !member(me)) {
                Set<String> pending = me.trialPending.get(speech.voiceOwner);
                if (pending != null) pending.remove(claim.question);
                finalTrial = me.trialHeard.add(claim.question) && me.trialHeard.size() == TRIAL_QUESTIONS;
            }
        }
        return withAccount(me, json("voicePlayback", json("finalTrial", finalTrial)));
    }

    // ---- Voice and speech ----

    private boolean member(Account a) {
        return a.memberUntil > now();
    }

    private JSONObject voiceStatus(Account me) throws JSONException {
        JSONArray shared = new JSONArray();
        for (Link l : links) {
            if (l.member.equals(me.id)) {
                shared.put(json("ownerId", l.owner, "pendingTrialQuestionIds", pendingTrial(me, l.owner)));
            }
        }
        return json("available", true, "voiceReady", me.voice != null,
                "message", me.voice != null ? "音色已就绪。" : "录下30秒朗读，生成你的专属音色。",
                "scriptId", SCRIPT_ID, "scripts", json("neutral", SCRIPT), "member", member(me),
                "pendingTrialQuestionIds", pendingTrial(me, me.id), "sharedVoices", shared);
    }

    private static JSONArray pendingTrial(Account me, String voiceOwner) {
        Set<String> pending = me.trialPending.get(voiceOwner);
        return new JSONArray(pending == null ? new ArrayList<>() : pending);
    }

    private JSONObject enroll(Account me, JSONObject body) throws Exception {
        if (!body.optBoolean("consent")) throw new Failure(400, "CONSENT_REQUIRED", "请先确认本人录音授权。");
        if (!SCRIPT_ID.equals(body.optString("scriptId"))) throw new Failure(409, "SCRIPT_CHANGED", "录音文案已更新，请重新录制。");
        byte[] audio;
        try {
            audio = Base64.getDecoder().decode(body.optString("audio"));
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "AUDIO_INVALID", "录音格式无法识别，请重新录制。");
        }
        short[] samples = pcm(audio);
        if (samples == null) throw new Failure(400, "AUDIO_INVALID", "录音需为24kHz单声道16位WAV，请重新录制。");
        if (samples.length < 24_000 * 29 || samples.length > 24_000 * 31) {
            throw new Failure(400, "AUDIO_LENGTH", "录音需为30秒，请重新录制。");
        }
        me.voice = audio;
        me.voiceVersion++;
        return voiceStatus(me).put("enrolled", true);
    }

    /** The samples of a 24 kHz mono 16-bit RIFF/WAVE file, or null for anything else. */
    static short[] pcm(byte[] wav) {
        if (wav.length < 44) return null;
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        String riff = new String(wav, 0, 4, StandardCharsets.US_ASCII);
        String wave = new String(wav, 8, 8, StandardCharsets.US_ASCII);
        String data = new String(wav, 36, 4, StandardCharsets.US_ASCII);
        if (!riff.equals("RIFF") || !wave.equals("WAVEfmt ") || !data.equals("data")
                || in.getShort(20) != 1 || in.getShort(22) != 1 || in.getInt(24) != 24_000
                || in.getShort(34) != 16 || in.getInt(40) != wav.length - 44 || in.getInt(4) != wav.length - 8) {
            return null;
        }
        short[] samples = new short[(wav.length - 44) / 2];
        in.position(44);
        in.asShortBuffer().get(samples);
        return samples;
    }

    private JSONObject preparePersonal(Account me, JSONObject body) throws Exception {
        Claim claim = liveClaim(me, body);
        Account owner = me;
        String voiceId = body.optString("voice", "");
        if (!voiceId.isEmpty()) {
            owner = null;
            for (Link l : links) {
                if (l.member.equals(me.id) && voiceId.equals(familyVoiceId(l.owner))) owner = accounts.get(l.owner);
            }
            if (owner == null) throw new Failure(403, "VOICE_FORBIDDEN", "这位家人的音色已不可用，请更换声音。");
        }
        if (owner.voice == null) throw new Failure(owner == me ? 409 : 403, owner == me ? "VOICE_NOT_READY" : "VOICE_FORBIDDEN",
                owner == me ? "请先录制并生成你的音色。" : "这位家人的音色已不可用，请更换声音。");
        String question = claim.question;
        if (!member(me) && !me.trialHeard.contains(question)) {
            Set<String> pending = me.trialPending.computeIfAbsent(owner.id, k -> new LinkedHashSet<>());
            if (!pending.contains(question)) {
                pending.removeIf(me.played::contains);
                if (!pending.isEmpty()) {
                    throw new Failure(409, "TRIAL_PREPARED_PENDING", "已有准备好的试听问题尚未收听。",
                            json("resumeQuestionId", pending.iterator().next()));
                }
                int used = me.trialHeard.size();
                for (Set<String> other : me.trialPending.values()) used += other.size();
                if (used >= TRIAL_QUESTIONS) {
                    throw new Failure(402, "TRIAL_USED", "个人音色已完成10个问题的试听，开通会员后可继续使用。");
                }
                pending.add(question);
            }
        }
        Prepared speech = new Prepared();
        speech.account = me.id;
        speech.question = question;
        speech.voiceOwner = owner.id;
        speech.voiceVersion = owner.voiceVersion;
        speech.target = target(me);
        speech.personal = true;
        String requestId = body.optString("requestId");
        prepared.put(requestId, speech);
        String text = questions.get(question).getString("text");
        return json("audioBase64", Base64.getEncoder().encodeToString(cut(owner.voice, text)),
                "text", text, "target", speech.target, "targetSource", "auto", "requestId", requestId);
    }

    private JSONObject authorize(Account me, JSONObject body) throws Failure {
        Prepared speech = prepared.get(body.optString("requestId"));
        if (speech == null || !speech.personal || !speech.account.equals(me.id)) {
            throw new Failure(403, "VOICE_FORBIDDEN", "音色授权已失效，请更换声音。");
        }
        Account owner = accounts.get(speech.voiceOwner);
        boolean shared = owner == me || owner != null && link(owner.id, me.id) != null;
        if (owner == null || owner.voice == null || owner.voiceVersion != speech.voiceVersion || !shared) {
            throw new Failure(403, "VOICE_FORBIDDEN", "音色授权已失效，请更换声音。");
        }
        if (!target(me).equals(speech.target)) throw new Failure(409, "VOICE_TARGET_CHANGED", "朗读称呼已变化，请重新准备。");
        return json("valid", true, "questionId", speech.question, "target", speech.target, "targetSource", "auto");
    }

    private JSONObject preparePublic(Account me, JSONObject body) throws Exception {
        Claim claim = liveClaim(me, body);
        String voice = body.optString("voiceId");
        if (publicVoice(voice) == null) throw new Failure(400, "VOICE_UNKNOWN", "这个声音暂不可用，请重新选择。");
        String text = questions.get(claim.question).getString("text");
        return json("audioBase64", Base64.getEncoder().encodeToString(tone(text, voice)), "text", text);
    }

    private static JSONObject publicVoice(String id) {
        for (int i = 0; i < PUBLIC_VOICES.length(); i++) {
            if (PUBLIC_VOICES.optJSONObject(i).optString("id").equals(id)) return PUBLIC_VOICES.optJSONObject(i);
        }
        return null;
    }

    static String familyVoiceId(String ownerId) {
        return "family-voice-" + ownerId;
    }

    /** Speech stand-in: a tone whose length follows the text and whose pitch follows the voice. */
    static byte[] tone(String text, String voice) {
        int count = (int) (24_000 * (0.4 + 0.15 * text.codePointCount(0, text.length())));
        double pitch = 140 + Math.floorMod(voice.hashCode(), 200);
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) samples[i] = (short) (6000 * Math.sin(2 * Math.PI * pitch * i / 24_000));
        return wav(samples);
    }

    /** Cloning stand-in: a piece of the enrolled recording, as long as the text needs. */
    static byte[] cut(byte[] recording, String text) {
        short[] source = pcm(recording);
        int count = Math.min(source.length, (int) (24_000 * (0.4 + 0.15 * text.codePointCount(0, text.length()))));
        int start = Math.floorMod(text.hashCode(), source.length - count + 1);
        short[] samples = new short[count];
        System.arraycopy(source, start, samples, 0, count);
        return wav(samples);
    }

    static byte[] wav(short[] samples) {
        ByteBuffer out = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples.length * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(24_000).putInt(48_000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples.length * 2);
        for (short sample : samples) out.putShort(sample);
        return out.array();
    }

    // ---- Family ----

    private Link link(String owner, String member) {
        for (Link l : links) if (l.owner.equals(owner) && l.member.equals(member)) return l;
        return null;
    }

    private JSONObject familyLinks(Account me) throws JSONException {
        JSONArray asOwner = new JSONArray(), asMember = new JSONArray();
        for (Link l : links) {
            if (l.owner.equals(me.id)) asOwner.put(json("memberId", l.member, "nickname", l.nickname));
            if (l.member.equals(me.id)) {
                Account owner = accounts.get(l.owner);
                asMember.put(json("ownerId", l.owner, "nickname", l.nickname, "senderName", owner.name,
                        "voiceReady", owner.voice != null, "voiceId", familyVoiceId(l.owner)));
            }
        }
        return json("asOwner", asOwner, "asMember", asMember);
    }

    private JSONObject familyPending(Account me) {
        JSONArray pending = new JSONArray(), sent = new JSONArray();
        for (Invitation i : phoneInvites) {
            if (me.phone.equals(i.phone) && link(i.owner, me.id) == null) {
                Account owner = accounts.get(i.owner);
                // How the invitee is related to the sender is not known here, so no senderRelation.
                pending.put(json("ownerId", i.owner, "createdAt", i.createdAt, "senderName", owner.name));
            }
            if (i.owner.equals(me.id)) {
                Account member = byPhone(i.phone);
                sent.put(json("memberId", i.memberId, "nickname", i.nickname, "registered", member != null));
            }
        }
        return json("pending", pending, "sent", sent);
    }

    private JSONObject invite(Account me, JSONObject body) throws Failure {
        String nickname = nickname(body);
        codes.values().removeIf(i -> i.createdAt + INVITE_SECONDS <= now());
        String code;
        do {
            code = String.format("%06d", random.nextInt(1_000_000));
        } while (codes.containsKey(code));
        Invitation invitation = new Invitation();
        invitation.owner = me.id;
        invitation.nickname = nickname;
        invitation.createdAt = now();
        codes.put(code, invitation);
        return json("code", code, "expiresIn", INVITE_SECONDS);
    }

    private static String nickname(JSONObject body) throws Failure {
        String nickname = body.optString("nickname").trim();
        if (nickname.isEmpty() || nickname.length() > 12) throw new Failure(400, "NICKNAME_INVALID", "请填写1–12字的家人称呼。");
        return nickname;
    }

    private JSONObject bind(Account me, JSONObject body) throws Failure {
        Invitation invitation = codes.get(body.optString("code"));
        if (invitation == null || invitation.createdAt + INVITE_SECONDS <= now() || !accounts.containsKey(invitation.owner)) {
            throw new Failure(404, "INVITE_INVALID", "邀请码无效或已过期，请向家人重新获取。");
        }
        if (invitation.owner.equals(me.id)) throw new Failure(409, "INVITE_SELF", "不能绑定自己生成的邀请码。");
        codes.remove(body.optString("code"));
        bindLink(invitation.owner, me, invitation.nickname);
        return new JSONObject();
    }

    private void bindLink(String owner, Account member, String nickname) {
        if (link(owner, member.id) != null) return;
        Link l = new Link();
        l.owner = owner;
        l.member = member.id;
        l.nickname = nickname;
        links.add(l);
        phoneInvites.removeIf(i -> i.owner.equals(owner) && member.phone.equals(i.phone));
    }

    private JSONObject inviteByPhone(Account me, JSONObject body) throws Failure {
        String phone = body.optString("phone"), nickname = nickname(body);
        if (!phone.matches("1[3-9][0-9]{9}")) throw new Failure(400, "PHONE_INVALID", "请输入正确的11位手机号。");
        if (phone.equals(me.phone)) throw new Failure(409, "INVITE_SELF", "不能邀请自己。");
        Account member = byPhone(phone);
        if (member != null && link(me.id, member.id) != null) throw new Failure(409, "ALREADY_BOUND", "你们已经绑定。");
        phoneInvites.removeIf(i -> i.owner.equals(me.id) && i.phone.equals(phone));
        Invitation invitation = new Invitation();
        invitation.owner = me.id;
        invitation.phone = phone;
        invitation.nickname = nickname;
        invitation.createdAt = now();
        invitation.memberId = member != null ? member.id : "phone-" + UUID.randomUUID();
        phoneInvites.add(invitation);
        return new JSONObject();
    }

    private JSONObject accept(Account me, JSONObject body) throws Failure {
        Invitation found = null;
        for (Invitation i : phoneInvites) if (i.owner.equals(body.optString("ownerId")) && me.phone.equals(i.phone)) found = i;
        if (found == null || !accounts.containsKey(found.owner)) throw new Failure(404, "INVITE_INVALID", "邀请已失效。");
        bindLink(found.owner, me, found.nickname);
        // The owner's ready voice replaces a member voice that was never chosen.
        boolean auto = accounts.get(found.owner).voice != null && me.voicePreferenceSource.equals("default");
        if (auto) {
            me.preferredVoice = "family:" + found.owner;
            me.voicePreferenceSource = "family";
        }
        return json("autoVoiceApplied", auto);
    }

    // ---- Community ----

    private void moderate(String postId, String status, String reason) {
        Post post = posts.get(postId);
        if (post == null) throw new IllegalArgumentException("no post " + postId);
        post.status = status;
        post.reason = reason;
    }

    private JSONObject postJson(Post p, Account me) {
        Account author = accounts.get(p.author);
        return json("id", p.id, "text", p.text, "authorId", p.author, "authorName", author == null ? "问福用户" : author.name,
                "status", p.status, "moderationReason", p.reason, "likes", p.likes.size(),
                "favorites", p.favorites.size(), "liked", p.likes.contains(me.id), "favorited", p.favorites.contains(me.id));
    }

    private JSONObject communityList(Account me, String scope) throws Exception {
        List<Post> rows = new ArrayList<>();
        for (Post p : posts.values()) {
            boolean visible = scope.equals("mine") ? p.author.equals(me.id)
                    : p.status.equals("approved") && !me.blockedAuthors.contains(p.author);
            if (visible) rows.add(p);
        }
        if (!scope.equals("mine") && !scope.equals("latest") && !scope.equals("popular")) {
            throw new Failure(400, "SCOPE_INVALID", "列表类型无效。");
        }
        Comparator<Post> newest = Comparator.comparingLong((Post p) -> p.createdAt).reversed();
        rows.sort(scope.equals("popular") ? Comparator.comparingInt((Post p) -> p.likes.size()).reversed().thenComparing(newest) : newest);
        JSONArray items = new JSONArray();
        for (Post p : rows) items.put(postJson(p, me));
        return blocked(me).put("items", items);
    }

    private JSONObject blocked(Account me) {
        JSONArray rows = new JSONArray();
        for (String id : me.blockedAuthors) {
            Account author = accounts.get(id);
            rows.put(json("id", id, "name", author == null ? "已注销用户" : author.name));
        }
        return json("blockedAuthors", rows);
    }

    private JSONObject publish(Account me, JSONObject body) throws Failure {
        String text = body.optString("text").trim();
        int length = text.codePointCount(0, text.length());
        if (length < 4 || length > 60) throw new Failure(400, "TEXT_LENGTH", "请填写4到60字的提问。");
        Post post = new Post();
        post.id = UUID.randomUUID().toString();
        post.author = me.id;
        post.text = text;
        post.createdAt = System.nanoTime();
        posts.put(post.id, post);
        return json("id", post.id, "status", "pending");
    }

    private Post post(JSONObject body) throws Failure {
        Post post = posts.get(body.optString("questionId"));
        if (post == null) throw new Failure(404, "POST_UNKNOWN", "这条提问已不存在。");
        return post;
    }

    private JSONObject deletePost(Account me, JSONObject body) throws Failure {
        Post post = post(body);
        if (!post.author.equals(me.id)) throw new Failure(403, "NOT_AUTHOR", "只能删除自己发布的提问。");
        posts.remove(post.id);
        return json("deleted", true, "questionId", post.id);
    }

    private JSONObject report(Account me, JSONObject body) throws Failure {
        Post post = post(body);
        String reason = body.optString("reason").trim();
        int length = reason.codePointCount(0, reason.length());
        if (length < 4 || length > 500) throw new Failure(400, "REASON_LENGTH", "请填写4到500字的举报理由。");
        if (!post.status.equals("approved")) throw new Failure(409, "POST_NOT_PUBLIC", "这条提问未公开。");
        log("report " + (++reports) + " on " + post.id + " by " + me.id + ": " + reason);
        return json("reported", true, "reportId", "report-" + reports, "status", "open");
    }

    private JSONObject react(Account me, JSONObject body) throws Failure {
        Post post = post(body);
        if (!post.status.equals("approved")) throw new Failure(409, "POST_NOT_PUBLIC", "只有已公开的提问可以互动。");
        String kind = body.optString("kind");
        Set<String> set = kind.equals("like") ? post.likes : kind.equals("favorite") ? post.favorites : null;
        if (set == null) throw new Failure(400, "KIND_INVALID", "操作类型无效。");
        if (body.optBoolean("enabled")) set.add(me.id); else set.remove(me.id);
        JSONObject row = postJson(post, me);
        return json("id", post.id, "status", post.status, "liked", row.opt("liked"), "likes", row.opt("likes"),
                "favorited", row.opt("favorited"), "favorites", row.opt("favorites"));
    }

    private JSONObject block(Account me, JSONObject body) throws Failure {
        String author = body.optString("authorId");
        if (author.equals(me.id)) throw new Failure(409, "BLOCK_SELF", "不能屏蔽自己。");
        if (body.optBoolean("enabled")) {
            if (!accounts.containsKey(author)) throw new Failure(404, "AUTHOR_UNKNOWN", "发布者不存在。");
            me.blockedAuthors.add(author);
        } else {
            me.blockedAuthors.remove(author);
        }
        return blocked(me);
    }

    // ---- Payments ----

    private JSONObject entitlement(Account me) {
        return json("active", member(me), "expiresAt", me.memberUntil == 0 ? null : me.memberUntil);
    }

    private static int months(String product) {
        for (int i = 0; i < PRODUCTS.length(); i++) {
            if (PRODUCTS.optJSONObject(i).optString("id").equals(product)) return PRODUCTS.optJSONObject(i).optInt("months");
        }
        return 0;
    }

    private JSONObject order(Account me, JSONObject body) throws Failure {
        String product = body.optString("productId"), channel = body.optString("channel");
        if (months(product) == 0) throw new Failure(404, "PRODUCT_UNKNOWN", "会员产品不存在。");
        if (!channel.equals("wechat") && !channel.equals("alipay")) throw new Failure(400, "CHANNEL_INVALID", "支付渠道暂不可用。");
        Order order = null;
        for (Order o : orders.values()) if (o.account.equals(me.id) && o.requestId.equals(body.optString("requestId"))) order = o;
        if (order == null) {
            order = new Order();
            order.id = "order-" + token(12);
            order.account = me.id;
            order.product = product;
            order.channel = channel;
            order.requestId = body.optString("requestId");
            orders.put(order.id, order);
        }
        // The payment parameters are built here from the order id alone, with a fixed app id,
        // partner id and package value and a SHA-256 hex of the order id in place of a signature.
        // In real WeChat Pay the prepayId comes from WeChat's servers and the sign is computed
        // with the merchant's key. A real Alipay orderString carries the merchant's signature over
        // the order fields. The SDK stubs also refuse or cancel every payment, so these values
        // never reach a provider.
        JSONObject payment = order.channel.equals("wechat")
                ? json("appId", "wx-stub-app", "partnerId", "stub-partner", "prepayId", "prepay-" + order.id,
                        "packageValue", "Sign=WXPay", "nonceStr", token(12), "timeStamp", String.valueOf(now()),
                        "sign", hex(sha256((order.id + "wechat").getBytes(StandardCharsets.UTF_8))))
                : json("orderString", "out_trade_no=" + order.id + "&total_amount=" + priceOf(product)
                        + "&sign=" + hex(sha256((order.id + "alipay").getBytes(StandardCharsets.UTF_8))));
        return json("orderId", order.id, "payment", payment);
    }

    private static String priceOf(String product) {
        for (int i = 0; i < PRODUCTS.length(); i++) {
            JSONObject row = PRODUCTS.optJSONObject(i);
            if (row.optString("id").equals(product)) return String.format("%.2f", row.optInt("priceMinor") / 100.0);
        }
        return "0.00";
    }

    private JSONObject orderStatus(Account me, JSONObject body) throws Failure {
        Order order = orders.get(body.optString("orderId"));
        if (order == null || !order.account.equals(me.id)) throw new Failure(404, "ORDER_UNKNOWN", "订单不存在。");
        return json("state", order.state, "entitlement", entitlement(me));
    }

    // ---- Helpers ----

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) if (a.phone.equals(phone)) return a;
        return null;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String hash(String salt, String password) {
        return hex(sha256((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** A JSONObject of the pairs; a null value leaves its key out. */
    static JSONObject json(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                Object value = pairs[i + 1];
                if (value instanceof Collection) value = new JSONArray((Collection<?>) value);
                if (value != null) result.put((String) pairs[i], value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void log(String line) {
        System.out.println("[stub-server] " + line);
    }
}
