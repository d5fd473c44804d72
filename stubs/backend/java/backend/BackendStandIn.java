/*
 * Stand-in: the app's server cannot be had, so this small in-memory HTTPS server answers every
 * path the app calls, for the tests and for running the app by hand. It is not the real server.
 * It "sends" SMS codes by printing them, and as a billing stand-in it never settles a payment by
 * itself.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static backend.Json.body;
import static backend.Json.fail;
import static backend.Json.isBlank;
import static backend.Json.isMobile;
import static backend.Json.notSignedIn;
import static backend.Json.number;
import static backend.Json.object;
import static backend.Json.ok;
import static backend.Json.query;
import static backend.Json.text;

import backend.Store.BizChannel;
import backend.Store.CallHistory;
import backend.Store.Cashout;
import backend.Store.CashoutChannel;
import backend.Store.CashoutStatus;
import backend.Store.Income;
import backend.Store.Opportunity;
import backend.Store.OpportunityType;
import backend.Store.PayChannel;
import backend.Store.ProductPackage;
import backend.Store.Recharge;
import backend.Store.RechargeDetail;
import backend.Store.RechargeStatus;
import backend.Store.Region;
import backend.Store.User;

/**
 * The backend stand-in: one HTTPS server on 127.0.0.1 that serves every path whatever the host
 * name, with all data in {@link Store}. Every call is a POST with a JSON body (possibly empty) and
 * the raw token in Authorization. Business errors are answered with 200 and a JSON object, as the
 * app reads nothing else.
 *
 * <p>Settings (system properties): backend.port (443), backend.keystore
 * (target/backend-keystore.p12, PKCS12), backend.keystore.password (changeit).
 */
public class BackendStandIn {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static BackendStandIn instance;
    private static Store store;

    /**
     * Test switch: while above 0, each request that comes in is answered with a server error
     * (success false, 服务器内部错误, with the HTTP status failStatus) and counts it down by one.
     */
    public static volatile int failNextRequests;

    /** The HTTP status of the failNextRequests answers: 200, the form the app reads, or e.g. 500. */
    public static volatile int failStatus = 200;

    /** The only path failNextRequests applies to, or null for every path. */
    public static volatile String failPath;

    private final Store data;
    private final HttpsServer server;
    private final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Api> routes = new HashMap<>();

    /** One call: the parsed request and the user its token belongs to (null if none). */
    private static class Req {
        String path;
        Map<String, String> query;
        JsonObject body;
        String token;
        User user;
    }

    private interface Api {
        JsonObject call(Req req) throws Exception;
    }

    /** Starts the server once for this class loader and returns it; later calls return the same one. */
    public static synchronized BackendStandIn start() {
        if (instance == null) {
            try {
                instance = new BackendStandIn(store());
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in failed to start", e);
            }
        }
        return instance;
    }

    /** The store the server answers from, loaded from the seed on first use. */
    public static synchronized Store store() {
        if (store == null) {
            store = Store.fromSeed();
        }
        return store;
    }

    /** Runs the stand-in alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    private BackendStandIn(Store data) throws Exception {
        this.data = data;
        int port = Integer.parseInt(System.getProperty("backend.port", "443"));
        String keystore = System.getProperty("backend.keystore", "target/backend-keystore.p12");
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        registerRoutes();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.out.println("backend stand-in listening on https://127.0.0.1:" + port());
    }

    private void registerRoutes() {
        // account
        routes.put("/api/code", this::code);
        routes.put("/api/authCode", this::authCode);
        routes.put("/api/doLogin", this::doLogin);
        routes.put("/api/user/info", this::userInfo);
        routes.put("/api/user/logout", this::logout);
        routes.put("/api/user/logoff", this::logoff);
        routes.put("/api/modifyName", this::modifyName);
        routes.put("/api/modifyPassword", this::modifyPassword);
        routes.put("/api/regions/all", req -> list(data.regions));
        routes.put("/api/channels/all", req -> list(data.channels));
        routes.put("/api/user/saveProfile", this::saveProfile);
        routes.put("/api/version/latest", this::latestVersion);
        // opportunities and calls
        routes.put("/api/opportunities", this::opportunities);
        routes.put("/api/user/opportunities", this::myOpportunities);
        routes.put("/api/opportunity/save", this::saveOpportunity);
        routes.put("/api/opportunities/mobile", this::opportunityMobile);
        routes.put("/api/callPhone/applyPasscard", this::applyPasscard);
        routes.put("/api/callHistory/called", this::called);
        // payment
        routes.put("/api/saveRecharge", this::saveRecharge);
        routes.put("/api/requestPay", this::requestPay);
        routes.put("/api/checkPayStatus", this::checkPayStatus);
        routes.put("/api/recharges", this::recharges);
        // income and cash-out
        routes.put("/api/incomes", this::incomes);
        routes.put("/api/invitees", this::invitees);
        routes.put("/api/cashouts", this::cashouts);
        routes.put("/api/cashouts/available", this::cashoutAvailable);
        routes.put("/api/cashouts/lastbank", this::lastBank);
        routes.put("/api/cashout/save", this::saveCashout);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        System.out.println("backend: " + ex.getRequestMethod() + " " + path);
        int status = 200;
        JsonObject reply;
        try {
            Api api = routes.get(path);
            if (api == null) {
                status = 404;
                reply = fail("没有这个接口");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                reply = fail("只接受POST请求");
            } else {
                Req req = new Req();
                req.path = path;
                req.query = query(ex.getRequestURI().getRawQuery());
                req.body = body(ex);
                String token = ex.getRequestHeaders().getFirst("Authorization");
                req.token = token == null ? "" : token.trim();
                if (req.body == null) {
                    status = 400;
                    reply = fail("请求格式错误");
                } else {
                    synchronized (data) {
                        if (failNextRequests > 0 && (failPath == null || failPath.equals(path))) {
                            failNextRequests--;
                            status = failStatus;
                            reply = fail("服务器内部错误");
                        } else {
                            applyPaidRecharges();
                            req.user = data.userByToken(req.token);
                            reply = api.call(req);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = fail("服务器内部错误");
        }
        try (OutputStream out = ex.getResponseBody()) {
            byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JsonObject list(List<?> rows) {
        JsonObject r = ok();
        r.add("data", gson.toJsonTree(rows));
        return r;
    }

    /** One page of rows: recordsTotal is the number of all rows, pageNum counts from 1. */
    private JsonObject page(JsonObject body, List<?> rows) {
        long pageNum = Math.max(1, number(body, "pageNum", 1));
        long pageSize = number(body, "pageSize", 10);
        if (pageSize < 1) {
            pageSize = 10;
        }
        int from = (int) Math.min(rows.size(), (pageNum - 1) * pageSize);
        int to = (int) Math.min(rows.size(), from + pageSize);
        JsonObject r = ok();
        r.addProperty("recordsTotal", rows.size());
        r.add("data", gson.toJsonTree(new ArrayList<>(rows.subList(from, to))));
        return r;
    }

    private static <T> List<T> select(List<T> all, Predicate<T> keep, Comparator<T> order) {
        List<T> rows = new ArrayList<>();
        for (T t : all) {
            if (keep.test(t)) {
                rows.add(t);
            }
        }
        rows.sort(order);
        return rows;
    }

    private String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        data.tokens.put(token, u.id);
        return token;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static Date addYears(Date date, int years) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    private static boolean sameDay(Date a, Date b) {
        ZoneId zone = ZoneId.systemDefault();
        return LocalDate.ofInstant(a.toInstant(), zone).equals(LocalDate.ofInstant(b.toInstant(), zone));
    }

    // ------------------------------------------------------------------ account

    /** Makes a 4-digit code for the mobile, keeps it and "sends" it by printing it. */
    private JsonObject code(Req req) {
        String mobile = text(req.body, "mobile");
        if (!isMobile(mobile)) {
            return fail("手机号码格式不正确");
        }
        String code = String.format("%04d", random.nextInt(10000));
        data.smsCodes.put(mobile, code);
        System.out.println("SMS code for " + mobile + ": " + code);
        return ok();
    }

    /**
     * Signs in with an SMS code. The code is used up. An unknown mobile becomes a new user. A
     * password in the body becomes the user's password (the reset screen sends one).
     */
    private JsonObject authCode(Req req) {
        String mobile = text(req.body, "mobile");
        String code = text(req.body, "code");
        String password = text(req.body, "password");
        JsonObject r = new JsonObject();
        String sent = mobile == null ? null : data.smsCodes.get(mobile);
        if (sent == null || !sent.equals(code)) {
            r.addProperty("authenticated", false);
            r.addProperty("errorMessage", "验证码错误或已失效");
            return r;
        }
        if (password != null && password.length() < 6) {
            r.addProperty("authenticated", false);
            r.addProperty("errorMessage", "密码至少6位");
            return r;
        }
        data.smsCodes.remove(mobile);
        User u = data.userByMobile(mobile);
        if (u == null) {
            u = new User();
            u.id = data.nextId();
            u.mobile = mobile;
            u.name = "用户" + mobile.substring(mobile.length() - 4);
            u.registerDate = new Date();
            // Nationwide until the user picks a region on the profile form.
            u.region = new Region(-1L, "全国");
            u.passCard = data.welcomePassCards;
            u.contactInfo = data.contactInfo;
            data.users.add(u);
        }
        if (password != null) {
            u.password = password;
        }
        r.addProperty("authenticated", true);
        r.addProperty("token", newToken(u));
        return r;
    }

    private JsonObject doLogin(Req req) {
        User u = data.userByMobile(text(req.body, "mobile"));
        String password = text(req.body, "password");
        JsonObject r = new JsonObject();
        if (u == null || u.password == null || !u.password.equals(password)) {
            r.addProperty("authenticated", false);
            r.addProperty("errorMessage", "手机号或密码错误");
            return r;
        }
        r.addProperty("authenticated", true);
        r.addProperty("token", newToken(u));
        return r;
    }

    /**
     * The current user and their channels. Without a valid token: an anonymous free-market user
     * and all channels.
     */
    private JsonObject userInfo(Req req) {
        JsonObject r = ok();
        User u = req.user;
        if (u == null) {
            User anonymous = new User();
            anonymous.anonymous = true;
            anonymous.contactInfo = data.contactInfo;
            r.add("user", gson.toJsonTree(anonymous));
            r.add("channels", gson.toJsonTree(data.channels));
        } else {
            u.contactInfo = data.contactInfo;
            r.add("user", gson.toJsonTree(u));
            r.add("channels", gson.toJsonTree(u.channels));
        }
        return r;
    }

    private JsonObject logout(Req req) {
        data.tokens.remove(req.token);
        return ok();
    }

    /** Deletes the caller's account, its tokens and its messages, once the SMS code matches. */
    private JsonObject logoff(Req req) {
        User u = req.user;
        if (u == null) {
            return notSignedIn();
        }
        String sent = data.smsCodes.get(u.mobile);
        if (sent == null || !sent.equals(text(req.body, "code"))) {
            return fail("验证码错误或已失效");
        }
        data.smsCodes.remove(u.mobile);
        data.users.remove(u);
        data.tokens.values().removeIf(id -> id.equals(u.id));
        data.opportunities.removeIf(o -> u.id.equals(o.userId));
        return ok();
    }

    private JsonObject modifyName(Req req) {
        if (req.user == null) {
            return notSignedIn();
        }
        String name = text(req.body, "newName");
        if (isBlank(name) || name.trim().length() < 3) {
            return fail("昵称至少3个字符");
        }
        req.user.name = name.trim();
        return ok();
    }

    private JsonObject modifyPassword(Req req) {
        User u = req.user;
        if (u == null) {
            return notSignedIn();
        }
        String oldPassword = text(req.body, "oldPassword");
        String newPassword = text(req.body, "newPassword");
        if (u.password == null || !u.password.equals(oldPassword)) {
            return fail("原密码错误");
        }
        if (newPassword == null || newPassword.length() < 6) {
            return fail("新密码至少6位");
        }
        u.password = newPassword;
        return ok();
    }

    /**
     * Sets name, region and 1 to 3 channels. Region id -1 is the app's own 全国 entry. A body
     * without region keeps the current one.
     */
    private JsonObject saveProfile(Req req) {
        User u = req.user;
        if (u == null) {
            return notSignedIn();
        }
        String name = text(req.body, "name");
        if (isBlank(name) || name.trim().length() < 3) {
            return fail("昵称至少3个字符");
        }
        Region region = u.region;
        JsonObject regionJson = object(req.body, "region");
        if (regionJson != null) {
            Long id = number(regionJson, "id");
            region = id != null && id == -1 ? new Region(-1L, "全国") : data.region(id);
        }
        if (region == null) {
            return fail("请选择地区");
        }
        List<BizChannel> channels = new ArrayList<>();
        JsonElement items = req.body.get("channels");
        if (items != null && items.isJsonArray()) {
            for (JsonElement item : items.getAsJsonArray()) {
                JsonObject channelJson = item.isJsonObject() ? object(item.getAsJsonObject(), "channel") : null;
                BizChannel c = data.channel(number(channelJson, "id"));
                if (c == null) {
                    return fail("频道不存在");
                }
                if (!channels.contains(c)) {
                    channels.add(c);
                }
            }
        }
        if (channels.isEmpty() || channels.size() > 3) {
            return fail("请选择1至3个频道");
        }
        u.name = name.trim();
        u.region = region;
        u.channels.clear();
        u.channels.addAll(channels);
        return ok();
    }

    private JsonObject latestVersion(Req req) {
        JsonObject r = ok();
        r.addProperty("versionName", data.latestVersion);
        r.addProperty("downloadUrl", data.downloadUrl);
        return r;
    }

    // ------------------------------------------------------------------ opportunities and calls

    private static final Comparator<Opportunity> NEWEST_FIRST =
            Comparator.comparing((Opportunity o) -> o.publishTime).thenComparingLong(o -> o.id).reversed();

    /**
     * The feed, open to everyone. regionId -1 (or none) is every region; typeIndex is the
     * OpportunityType ordinal. refreshTime is not used: it is only the client's clock.
     */
    private JsonObject opportunities(Req req) {
        Long regionId = number(req.body, "regionId");
        Long channelId = number(req.body, "channelId");
        Long typeIndex = number(req.body, "typeIndex");
        OpportunityType[] types = OpportunityType.values();
        OpportunityType type = typeIndex == null || typeIndex < 0 || typeIndex >= types.length
                ? null : types[typeIndex.intValue()];
        if (typeIndex != null && type == null) {
            return page(req.body, List.of());
        }
        return page(req.body, select(data.opportunities, o ->
                (regionId == null || regionId == -1 || (o.region != null && regionId.equals(o.region.id)))
                        && (channelId == null || (o.channel != null && channelId.equals(o.channel.id)))
                        && (type == null || type == o.opportunityType),
                NEWEST_FIRST));
    }

    private JsonObject myOpportunities(Req req) {
        if (req.user == null) {
            return notSignedIn();
        }
        Long me = req.user.id;
        return page(req.body, select(data.opportunities, o -> me.equals(o.userId), NEWEST_FIRST));
    }

    /**
     * Publishes a message under the caller's name and region.
     * <ul>
     * <li>A paid member whose membership is in force publishes freely.</li>
     * <li>With isApplyPasscard=true anyone else spends one pass card, or gets success:false and
     * passCardNumber 0 when none is left.</li>
     * <li>A free-market user publishes without a card: the app shows them the reward video before
     * the form, and the server cannot see ads.</li>
     * <li>A paid member whose membership ran out gets authenticated:false with isExpired:true,
     * which makes the app offer the pass card panel.</li>
     * </ul>
     * A SUPPLY message gives the publisher reward points.
     */
    private JsonObject saveOpportunity(Req req) {
        User u = req.user;
        if (u == null || u.anonymous) {
            JsonObject r = notSignedIn();
            r.addProperty("isExpired", false);
            return r;
        }
        JsonObject r = new JsonObject();
        String content = text(req.body, "content");
        BizChannel channel = data.channel(number(object(req.body, "channel"), "id"));
        OpportunityType type = null;
        String typeName = text(req.body, "opportunityType");
        for (OpportunityType t : OpportunityType.values()) {
            if (t.name().equals(typeName)) {
                type = t;
            }
        }
        if (channel == null) {
            r.addProperty("channelError", "请选择频道");
        } else if (u.region == null) {
            r.addProperty("channelError", "请先完善资料，选择地区和频道");
        }
        if (type == null) {
            r.addProperty("typeError", "请选择业务类别");
        }
        if (content == null || content.trim().length() < 10) {
            r.addProperty("contentError", "内容至少10个字");
        }
        if (r.size() > 0) {
            r.addProperty("success", false);
            r.addProperty("passCardNumber", u.passCard);
            return r;
        }

        Date now = new Date();
        boolean applyPasscard = "true".equals(req.query.get("isApplyPasscard"));
        if (!u.isMember(now)) {
            if (applyPasscard) {
                if (u.passCard <= 0) {
                    r.addProperty("success", false);
                    r.addProperty("passCardNumber", 0);
                    return r;
                }
                u.passCard--;
            } else if (!u.freeMarket) {
                r.addProperty("authenticated", false);
                r.addProperty("isExpired", true);
                r.addProperty("passCardNumber", u.passCard);
                return r;
            }
        }

        Opportunity o = new Opportunity();
        o.id = data.nextId();
        o.content = content.trim();
        o.region = u.region;
        o.userName = u.name;
        o.publishTime = now;
        o.opportunityType = type;
        o.channel = channel;
        o.userId = u.id;
        o.mobile = u.mobile;
        data.opportunities.add(o);
        if (type == OpportunityType.SUPPLY) {
            u.rewardPoint += data.supplyRewardPoint;
        }
        r.addProperty("success", true);
        r.addProperty("passCardNumber", u.passCard);
        r.addProperty("opportunityId", o.id);
        return r;
    }

    private CallHistory callHistory(Long userId, long opportunityId) {
        for (CallHistory h : data.callHistories) {
            if (h.userId.equals(userId) && h.opportunityId == opportunityId) {
                return h;
            }
        }
        return null;
    }

    private CallHistory newCallHistory(User u, Opportunity o, boolean viaPassCard, Date now) {
        CallHistory h = new CallHistory();
        h.id = data.nextId();
        h.userId = u.id;
        h.opportunityId = o.id;
        h.createTime = now;
        h.viaPassCard = viaPassCard;
        data.callHistories.add(h);
        return h;
    }

    /** Numbers the user unlocked today without a pass card. */
    private int freeCallsToday(User u, Date now) {
        int n = 0;
        for (CallHistory h : data.callHistories) {
            if (h.userId.equals(u.id) && !h.viaPassCard && sameDay(h.createTime, now)) {
                n++;
            }
        }
        return n;
    }

    private void addCallFields(JsonObject r, User u, Opportunity o, CallHistory h, Date now) {
        r.addProperty("mobile", o.mobile);
        r.addProperty("callHistoryId", h.id);
        r.addProperty("isMarketExpired", !u.isMember(now));
        r.addProperty("passCardNumber", u.passCard);
        if (!u.isMember(now)) {
            r.addProperty("remainCallCount", Math.max(0, data.freeCallsPerDay - freeCallsToday(u, now)));
        }
    }

    /**
     * The publisher's number. canCall is true, with the number and a call history, when the
     * caller unlocked this message before, is a member in force, or still has one of the daily
     * free calls (the app plays a reward video first for anyone not a member in force:
     * isMarketExpired). Otherwise canCall is false and the app offers a pass card.
     */
    private JsonObject opportunityMobile(Req req) {
        User u = req.user;
        Opportunity o = data.opportunity(number(req.body, "opportunityId", 0));
        JsonObject r = new JsonObject();
        if (o == null) {
            r.addProperty("canCall", false);
            r.addProperty("errorMessage", "信息不存在");
            return r;
        }
        if (u == null || u.anonymous) {
            r.addProperty("canCall", false);
            r.addProperty("isMarketExpired", true);
            r.addProperty("passCardNumber", 0);
            return r;
        }
        Date now = new Date();
        CallHistory h = callHistory(u.id, o.id);
        if (h == null && (u.isMember(now) || freeCallsToday(u, now) < data.freeCallsPerDay)) {
            h = newCallHistory(u, o, false, now);
        }
        if (h == null) {
            r.addProperty("canCall", false);
            r.addProperty("isMarketExpired", !u.isMember(now));
            r.addProperty("passCardNumber", u.passCard);
            r.addProperty("remainCallCount", 0);
            return r;
        }
        r.addProperty("canCall", true);
        addCallFields(r, u, o, h, now);
        return r;
    }

    /** Spends one pass card to unlock a message's number; a number unlocked before costs nothing. */
    private JsonObject applyPasscard(Req req) {
        User u = req.user;
        if (u == null || u.anonymous) {
            return notSignedIn();
        }
        Opportunity o = data.opportunity(number(req.body, "opportunityId", 0));
        if (o == null) {
            return fail("信息不存在");
        }
        Date now = new Date();
        CallHistory h = callHistory(u.id, o.id);
        if (h == null) {
            if (u.passCard <= 0) {
                JsonObject r = fail("通行卡不足");
                r.addProperty("passCardNumber", 0);
                return r;
            }
            u.passCard--;
            h = newCallHistory(u, o, true, now);
        }
        JsonObject r = ok();
        addCallFields(r, u, o, h, now);
        return r;
    }

    /** Records that the caller dialled the number of one of their call histories. */
    private JsonObject called(Req req) {
        if (req.user == null) {
            return notSignedIn();
        }
        Long id = number(req.body, "callHistoryId");
        for (CallHistory h : data.callHistories) {
            if (h.id.equals(id) && h.userId.equals(req.user.id)) {
                h.calledTime = new Date();
                h.calledCount++;
                return ok();
            }
        }
        return fail("通话记录不存在");
    }

    // ------------------------------------------------------------------ payment

    /**
     * Creates (or, for the caller's own unpaid order sent back with its id, updates) an order.
     * Prices come from the seed packages; the client's prices and sums are ignored.
     */
    private JsonObject saveRecharge(Req req) {
        User u = req.user;
        if (u == null || u.anonymous) {
            return notSignedIn();
        }
        List<RechargeDetail> details = new ArrayList<>();
        BigDecimal amount = BigDecimal.ZERO;
        JsonElement items = req.body.get("details");
        if (items != null && items.isJsonArray()) {
            for (JsonElement item : items.getAsJsonArray()) {
                JsonObject itemJson = item.isJsonObject() ? item.getAsJsonObject() : null;
                ProductPackage p = data.productPackage(number(object(itemJson, "productPackage"), "id"));
                if (p == null) {
                    return fail("套餐不存在");
                }
                long quantity = number(itemJson, "quantity", 1);
                if (quantity < 1) {
                    return fail("购买数量不正确");
                }
                RechargeDetail d = new RechargeDetail();
                d.productPackage = p;
                d.quantity = (int) quantity;
                d.sum = p.price.multiply(BigDecimal.valueOf(quantity));
                details.add(d);
                amount = amount.add(d.sum);
            }
        }
        if (details.isEmpty()) {
            return fail("请选择套餐");
        }
        Date now = new Date();
        Recharge rc = data.recharge(number(req.body, "id"));
        if (rc == null || !u.id.equals(rc.userId) || rc.status != RechargeStatus.UNPAID) {
            rc = new Recharge();
            rc.id = data.nextId();
            rc.payOrderCode = "YM" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + rc.id;
            rc.createTime = now;
            rc.status = RechargeStatus.UNPAID;
            rc.userId = u.id;
            data.recharges.add(rc);
        }
        rc.details = details;
        rc.amount = amount;
        rc.wxOpenId = text(req.body, "wxOpenId");
        JsonObject r = ok();
        r.addProperty("rechargeId", rc.id);
        r.addProperty("payOrderCode", rc.payOrderCode);
        r.addProperty("amount", amount);
        return r;
    }

    /**
     * Payment parameters for an unpaid order: for WeChat (8) pay_info is an object with the five
     * mini-program fields, for Alipay (1) a string for the app's qrcode parameter. The values are
     * made here; no payment provider is asked.
     */
    private JsonObject requestPay(Req req) throws Exception {
        User u = req.user;
        if (u == null) {
            return notSignedIn();
        }
        Recharge rc = data.recharge(number(req.body, "rechargeId"));
        if (rc == null || !u.id.equals(rc.userId)) {
            return fail("订单不存在");
        }
        if (rc.status != RechargeStatus.UNPAID) {
            return fail("订单已支付或已关闭");
        }
        long code = number(req.body, "payChannel", PayChannel.WX_LITE.code);
        PayChannel channel = null;
        for (PayChannel c : PayChannel.values()) {
            if (c.code == code) {
                channel = c;
            }
        }
        if (channel == null) {
            return fail("不支持的支付方式");
        }
        rc.channel = channel;

        JsonObject payment = new JsonObject();
        payment.addProperty("pay_amt", rc.amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        payment.addProperty("order_code", rc.payOrderCode);
        JsonObject expend = new JsonObject();
        if (channel == PayChannel.WX_LITE) {
            JsonObject payInfo = new JsonObject();
            String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            String nonceStr = hex(16);
            String packageValue = "prepay_id=wx" + hex(14);
            payInfo.addProperty("timeStamp", timeStamp);
            payInfo.addProperty("nonceStr", nonceStr);
            payInfo.addProperty("package", packageValue);
            payInfo.addProperty("signType", "RSA");
            byte[] sign = MessageDigest.getInstance("SHA-256").digest(
                    (timeStamp + "&" + nonceStr + "&" + packageValue + "&" + rc.payOrderCode)
                            .getBytes(StandardCharsets.UTF_8));
            payInfo.addProperty("paySign", HexFormat.of().formatHex(sign));
            expend.add("pay_info", payInfo);
        } else {
            expend.addProperty("pay_info", URLEncoder.encode(
                    "https://market.example/pay/" + rc.payOrderCode, StandardCharsets.UTF_8));
        }
        payment.add("expend", expend);
        JsonObject r = ok();
        r.addProperty("payChannel", channel.code);
        r.add("payment", payment);
        return r;
    }

    /** PENDING while unpaid, SUCCESS once a test has marked the order PAID, FAILED if marked so. */
    private JsonObject checkPayStatus(Req req) {
        User u = req.user;
        if (u == null) {
            return notSignedIn();
        }
        Recharge rc = data.recharge(number(req.body, "rechargeId"));
        if (rc == null || !u.id.equals(rc.userId)) {
            return fail("订单不存在");
        }
        JsonObject r = ok();
        if (rc.status == RechargeStatus.PAID) {
            r.addProperty("payStatus", "SUCCESS");
        } else if (rc.status == RechargeStatus.FAILED) {
            r.addProperty("payStatus", "FAILED");
            r.addProperty("errorMessage", "支付失败");
        } else {
            r.addProperty("payStatus", "PENDING");
        }
        return r;
    }

    /**
     * Book-keeping for orders marked PAID (by a test: this stand-in settles nothing itself). Runs
     * before every request and gives each paid order once: the payer's membership is extended by
     * the package years from now, or from the due date if that is later; the payer's inviter earns
     * inviteRate of the amount and the inviter's inviter secondInviteRate.
     */
    private void applyPaidRecharges() {
        for (Recharge rc : data.recharges) {
            if (rc.status != RechargeStatus.PAID || rc.applied) {
                continue;
            }
            rc.applied = true;
            Date now = new Date();
            if (rc.rechargeTime == null) {
                rc.rechargeTime = now;
            }
            User payer = data.userById(rc.userId);
            if (payer == null) {
                continue;
            }
            int years = 0;
            for (RechargeDetail d : rc.details) {
                ProductPackage p = data.productPackage(d.productPackage.id);
                years += (p == null ? d.productPackage.years : p.years) * d.quantity;
            }
            Date from = payer.marketDueTime != null && payer.marketDueTime.after(now) ? payer.marketDueTime : now;
            payer.marketDueTime = addYears(from, years);
            payer.freeMarket = false;

            User inviter = payer.inviterId == null ? null : data.userById(payer.inviterId);
            if (inviter != null) {
                addIncome(inviter, payer, null, rc, data.inviteRate);
                User second = inviter.inviterId == null ? null : data.userById(inviter.inviterId);
                if (second != null && second != payer) {
                    addIncome(second, payer, inviter, rc, data.secondInviteRate);
                }
            }
        }
    }

    private void addIncome(User earner, User payer, User primaryInviter, Recharge rc, BigDecimal rate) {
        Income in = new Income();
        in.id = data.nextId();
        in.userId = earner.id;
        in.rechargeUser = payer.brief();
        in.primaryInviter = primaryInviter == null ? null : primaryInviter.brief();
        in.createTime = new Date();
        in.beforeIncomeAmount = earner.incomeAmount;
        in.amount = rc.amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        earner.incomeAmount = earner.incomeAmount.add(in.amount);
        data.incomes.add(in);
    }

    private JsonObject recharges(Req req) {
        if (req.user == null) {
            return notSignedIn();
        }
        Long me = req.user.id;
        return page(req.body, select(data.recharges, rc -> me.equals(rc.userId),
                Comparator.comparing((Recharge rc) -> rc.createTime).thenComparing(rc -> rc.id).reversed()));
    }

    // ------------------------------------------------------------------ income and cash-out

    private JsonObject incomes(Req req) {
        if (req.user == null) {
            return notSignedIn();
        }
        Long me = req.user.id;
        return page(req.body, select(data.incomes, in -> me.equals(in.userId),
                Comparator.comparing((Income in) -> in.createTime).thenComparing(in -> in.id).reversed()));
    }

    private JsonObject invitees(Req req) {
        if (req.user == null) {
            return notSignedIn();
        }
        Long me = req.user.id;
        List<User> rows = new ArrayList<>();
        for (User u : select(data.users, u -> me.equals(u.inviterId),
                Comparator.comparing((User u) -> u.registerDate).thenComparing(u -> u.id).reversed())) {
            rows.add(u.brief());
        }
        return page(req.body, rows);
    }

    private static final Comparator<Cashout> CASHOUT_NEWEST_FIRST =
            Comparator.comparing((Cashout c) -> c.createTime).thenComparing(c -> c.id).reversed();

    private JsonObject cashouts(Req req) {
        if (req.user == null) {
            return notSignedIn();
        }
        Long me = req.user.id;
        return page(req.body, select(data.cashouts, c -> me.equals(c.userId), CASHOUT_NEWEST_FIRST));
    }

    /** Income not yet asked for: incomeAmount less every cash-out under review or paid. */
    private BigDecimal available(User u) {
        BigDecimal taken = BigDecimal.ZERO;
        for (Cashout c : data.cashouts) {
            if (u.id.equals(c.userId) && (c.status == CashoutStatus.APPLYING || c.status == CashoutStatus.PAID)) {
                taken = taken.add(c.amount);
            }
        }
        return u.incomeAmount.subtract(taken).max(BigDecimal.ZERO);
    }

    private JsonObject cashoutAvailable(Req req) {
        if (req.user == null) {
            return notSignedIn();
        }
        JsonObject r = ok();
        r.addProperty("available", available(req.user));
        return r;
    }

    /** The caller's last BANK cash-out, for prefilling the form; no "cashout" key if none. */
    private JsonObject lastBank(Req req) {
        if (req.user == null) {
            return notSignedIn();
        }
        Long me = req.user.id;
        List<Cashout> rows = select(data.cashouts,
                c -> me.equals(c.userId) && c.channel == CashoutChannel.BANK, CASHOUT_NEWEST_FIRST);
        JsonObject r = ok();
        if (!rows.isEmpty()) {
            r.add("cashout", gson.toJsonTree(rows.get(0)));
        }
        return r;
    }

    /**
     * Files a cash-out; it must be above 0 and within the available income. A cash-out to the
     * balance account is paid at once into accountAmount; one to a bank card stays under review.
     */
    private JsonObject saveCashout(Req req) {
        User u = req.user;
        if (u == null) {
            return notSignedIn();
        }
        CashoutChannel channel = null;
        String channelName = text(req.body, "channel");
        for (CashoutChannel c : CashoutChannel.values()) {
            if (c.name().equals(channelName)) {
                channel = c;
            }
        }
        if (channel == null) {
            return fail("请选择提现方式");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(text(req.body, "amount"));
        } catch (RuntimeException e) {
            return fail("提现金额不正确");
        }
        if (amount.signum() <= 0) {
            return fail("提现金额必须大于0");
        }
        if (amount.compareTo(available(u)) > 0) {
            return fail("提现金额超过可提现金额");
        }
        Cashout c = new Cashout();
        c.bank = text(req.body, "bank");
        c.bankAccountName = text(req.body, "bankAccountName");
        c.bankAccount = text(req.body, "bankAccount");
        c.mobile = text(req.body, "mobile");
        if (channel == CashoutChannel.BANK && (isBlank(c.bank) || isBlank(c.bankAccountName)
                || isBlank(c.bankAccount) || isBlank(c.mobile))) {
            return fail("请填写完整的银行卡信息");
        }
        c.id = data.nextId();
        c.userId = u.id;
        c.channel = channel;
        c.status = channel == CashoutChannel.ACCOUNT ? CashoutStatus.PAID : CashoutStatus.APPLYING;
        c.amount = amount;
        c.beforeIncomeAmount = u.incomeAmount;
        c.createTime = new Date();
        data.cashouts.add(c);
        if (channel == CashoutChannel.ACCOUNT) {
            u.accountAmount = u.accountAmount.add(amount);
        }
        JsonObject r = ok();
        r.addProperty("cashoutId", c.id);
        return r;
    }
}
