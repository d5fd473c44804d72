/*
 * Stand-in: the in-memory store of the backend stand-in (BackendStandIn), which replaces the
 * app's server for the tests. It is not the real server's data model. Tests read and put records
 * here directly; the stand-in serves the same objects to the app.
 */
package backend;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Everything the backend stand-in keeps. The lists and maps are safe to read and change from a
 * test thread while the server runs. The record classes carry the app's wire field names; fields
 * marked transient are the server's own bookkeeping and are never sent to the app.
 */
public class Store {

    /** Users, signed-up ones only; the anonymous user of a missing token is never stored. */
    public final List<User> users = new CopyOnWriteArrayList<>();
    /** Token to user id. A token whose user is gone counts as unknown. */
    public final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** Mobile to the last SMS code sent and not yet used. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final List<Opportunity> opportunities = new CopyOnWriteArrayList<>();
    public final List<CallHistory> callHistories = new CopyOnWriteArrayList<>();
    public final List<Recharge> recharges = new CopyOnWriteArrayList<>();
    public final List<Income> incomes = new CopyOnWriteArrayList<>();
    public final List<Cashout> cashouts = new CopyOnWriteArrayList<>();

    /** Seed data: provinces (no 全国 entry), business channels and membership packages. */
    public final List<Region> regions = new CopyOnWriteArrayList<>();
    public final List<BizChannel> channels = new CopyOnWriteArrayList<>();
    public final List<ProductPackage> packages = new CopyOnWriteArrayList<>();

    /** Answer of /api/version/latest. */
    public volatile String latestVersion;
    public volatile String downloadUrl;
    /** Customer-service text given to every user as User.contactInfo. */
    public volatile String contactInfo;
    /** Pass cards a new user starts with. */
    public volatile long welcomePassCards;
    /** Numbers a user without a membership in force may reveal per day without a pass card. */
    public volatile int freeCallsPerDay;
    /** Reward points for publishing a SUPPLY message. */
    public volatile long supplyRewardPoint;
    /** Share of a paid amount that goes to the payer's inviter, and to the inviter's inviter. */
    public volatile BigDecimal inviteRate;
    public volatile BigDecimal secondInviteRate;

    private final AtomicLong ids = new AtomicLong(1000);

    /** Reads /backend/seed.json from the class path. */
    public static Store fromSeed() {
        try (InputStream in = Store.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("/backend/seed.json is not on the class path");
            }
            Seed seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
            Store store = new Store();
            store.regions.addAll(seed.regions);
            store.channels.addAll(seed.channels);
            store.packages.addAll(seed.packages);
            store.latestVersion = seed.latestVersion;
            store.downloadUrl = seed.downloadUrl;
            store.contactInfo = seed.contactInfo;
            store.welcomePassCards = seed.welcomePassCards;
            store.freeCallsPerDay = seed.freeCallsPerDay;
            store.supplyRewardPoint = seed.supplyRewardPoint;
            store.inviteRate = seed.inviteRate;
            store.secondInviteRate = seed.secondInviteRate;
            return store;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new id for any record; ids are unique across all kinds. */
    public long nextId() {
        return ids.incrementAndGet();
    }

    public User userByMobile(String mobile) {
        for (User u : users) {
            if (u.mobile != null && u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    public User userById(Long id) {
        for (User u : users) {
            if (u.id != null && u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    /** The user a token belongs to, or null for an empty, unknown or dropped token. */
    public User userByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        Long id = tokens.get(token);
        return id == null ? null : userById(id);
    }

    /** The last SMS code sent to a mobile and not yet used, or null. */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public Region region(Long id) {
        for (Region r : regions) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    public BizChannel channel(Long id) {
        for (BizChannel c : channels) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    public ProductPackage productPackage(Long id) {
        for (ProductPackage p : packages) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    public Opportunity opportunity(long id) {
        for (Opportunity o : opportunities) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    public Recharge recharge(Long id) {
        for (Recharge r : recharges) {
            if (r.id != null && r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** Shape of seed.json. */
    private static class Seed {
        List<Region> regions;
        List<BizChannel> channels;
        List<ProductPackage> packages;
        String latestVersion;
        String downloadUrl;
        String contactInfo;
        long welcomePassCards;
        int freeCallsPerDay;
        long supplyRewardPoint;
        BigDecimal inviteRate;
        BigDecimal secondInviteRate;
    }

    public static class User {
        public Long id;
        public String name;
        public String mobile;
        public Date registerDate;
        public Region region;
        public BigDecimal accountAmount = BigDecimal.ZERO;
        public long rewardPoint;
        public Date marketDueTime;
        public long passCard;
        public BigDecimal incomeAmount = BigDecimal.ZERO;
        public String contactInfo;
        public boolean anonymous;
        public boolean freeMarket = true;
        /** Null until set; a user signed up by SMS code has no password. */
        public transient String password;
        /** The user who invited this one, or null. */
        public transient Long inviterId;
        /** The user's business channels (up to 3), set by /api/user/saveProfile. */
        public transient List<BizChannel> channels = new CopyOnWriteArrayList<>();

        /** A paid membership that has not run out. */
        public boolean isMember(Date now) {
            return !freeMarket && marketDueTime != null && marketDueTime.after(now);
        }

        /** A copy with only id, name and register date, for lists that show other users. */
        public User brief() {
            User b = new User();
            b.id = id;
            b.name = name;
            b.registerDate = registerDate;
            b.accountAmount = null;
            b.incomeAmount = null;
            return b;
        }
    }

    public static class Region {
        public Long id;
        public String name;

        public Region() {
        }

        public Region(Long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class BizChannel {
        public Long id;
        public String name;
    }

    public enum OpportunityType {
        SUPPLY, DEMAND
    }

    /** A published message (the app's BizOpportunity). */
    public static class Opportunity {
        public long id;
        public String content;
        public Region region;
        public String userName;
        public Date publishTime;
        public OpportunityType opportunityType;
        public BizChannel channel;
        /** The publisher, and the number a caller is given. */
        public transient Long userId;
        public transient String mobile;
    }

    /** One user's unlock of one opportunity's number; calledTime is set when the user dials. */
    public static class CallHistory {
        public Long id;
        public Long userId;
        public long opportunityId;
        public Date createTime;
        /** Unlocked by spending a pass card rather than by membership or the daily free calls. */
        public boolean viaPassCard;
        public Date calledTime;
        public int calledCount;
    }

    public static class ProductPackage {
        public Long id;
        public String name;
        public BigDecimal price;
        /** Membership years one unit adds. */
        public int years;
    }

    public static class RechargeDetail {
        public ProductPackage productPackage;
        public int quantity;
        public BigDecimal sum;
    }

    public enum PayChannel {
        ALIPAY(1), WX_LITE(8);

        public final int code;

        PayChannel(int code) {
            this.code = code;
        }
    }

    public enum RechargeStatus {
        UNPAID, PAID, FAILED
    }

    /**
     * A membership order. The stand-in never settles one: a test sets status to PAID (or FAILED),
     * and the stand-in applies a PAID one to the payer once, the next time any request comes in.
     */
    public static class Recharge {
        public Long id;
        public String payOrderCode;
        public Date createTime;
        public Date rechargeTime;
        public BigDecimal amount;
        public PayChannel channel;
        public volatile RechargeStatus status;
        public List<RechargeDetail> details;
        public String wxOpenId;
        /** The payer. */
        public transient Long userId;
        /** Set once the membership and the inviters' incomes have been given. */
        public transient boolean applied;
    }

    /** An inviter's share of a recharge; userId is the earner. */
    public static class Income {
        public Long id;
        public User rechargeUser;
        public User primaryInviter;
        public Date createTime;
        public BigDecimal beforeIncomeAmount;
        public BigDecimal amount;
        public transient Long userId;
    }

    public enum CashoutChannel {
        ACCOUNT, BANK
    }

    public enum CashoutStatus {
        APPLYING, PAID, REJECTED
    }

    public static class Cashout {
        public Long id;
        public CashoutChannel channel;
        public CashoutStatus status;
        public BigDecimal amount;
        public BigDecimal beforeIncomeAmount;
        public String bank;
        public String bankAccountName;
        public String bankAccount;
        public String mobile;
        public String remark;
        public Date createTime;
        public transient Long userId;
    }
}
