package store.youming.supply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.Store;
import store.youming.supply.beans.User;
import store.youming.supply.ui.home.MessageAdapter;
import store.youming.supply.ui.me.MyMessagesAdapter;

/**
 * Opportunity jobs against the backend stand-in: the home feed with its filters, paging and
 * reload, publishing a message, calling a publisher and the user's own messages.
 */
public class OpportunityTest extends AppTest {

    private static final Store.OpportunityType SUPPLY = Store.OpportunityType.SUPPLY;
    private static final Store.OpportunityType DEMAND = Store.OpportunityType.DEMAND;

    /**
     * Home: region, channel and type picked in the dialogs filter the feed; page 1 shows 10 rows,
     * scrolling to the end adds page 2; a failed request shows the reload button and reload
     * fetches page 1 again with the same filter.
     */
    @Test
    public void homeFeedFiltersPagesAndReloads() {
        Store.User user = signedIn("13922220001", true);
        Store.BizChannel logistics = store.channels.get(5);
        user.channels.add(logistics);
        Store.Region sichuan = store.regions.get(5);
        for (int i = 0; i < 12; i++) {
            opportunity("opp-feed " + i, sichuan, logistics, DEMAND, i, store.nextId());
        }
        opportunity("opp-feed other region", store.regions.get(0), logistics, DEMAND, 0, store.nextId());
        opportunity("opp-feed other channel", sichuan, store.channels.get(0), DEMAND, 0, store.nextId());
        opportunity("opp-feed other type", sichuan, logistics, SUPPLY, 0, store.nextId());

        MainActivity activity = startMain();
        View home = current(activity).getView();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        pick(home, R.id.btn_region, 6); // 全国 and then the six seed regions
        pick(home, R.id.btn_channel, 1);
        waitFor(() -> rows(list).contains("opp-feed other type"));
        assertFalse(rows(list).contains("opp-feed 0"));
        pick(home, R.id.btn_type, 1);
        waitFor(() -> rows(list).size() == 10 && rows(list).get(0).equals("opp-feed 0"));
        assertEquals("四川", text(home, R.id.btn_region));
        assertEquals("物流", text(home, R.id.btn_channel));
        assertEquals("需求", text(home, R.id.btn_type));
        assertEquals("opp-feed 9", rows(list).get(9));
        assertEquals(activity.getString(R.string.load_more), footer(list));

        scrollToEnd(list);
        waitFor(() -> rows(list).size() == 12);
        assertEquals("opp-feed 11", rows(list).get(11));
        assertEquals(activity.getString(R.string.nomore), footer(list));
        answersOnMainThread(() -> list.getAdapter().getItemCount(), ((MessageAdapter) list.getAdapter())::load);
        assertEquals(10, rows(list).size());

        View reload = home.findViewById(R.id.btn_reload);
        assertEquals(View.GONE, reload.getVisibility());
        failNext(null, 200);
        pick(home, R.id.btn_type, 1);
        waitFor(() -> reload.getVisibility() == View.VISIBLE);
        assertEquals("服务器内部错误", ShadowToast.getTextOfLatestToast());

        opportunity("opp-feed new", sichuan, logistics, DEMAND, -1, store.nextId());
        click(home, R.id.btn_reload);
        waitFor(() -> rows(list).size() == 10 && rows(list).get(0).equals("opp-feed new"));
        assertEquals("opp-feed 8", rows(list).get(9));

        // The picked channel is gone from the reloaded user: the feed falls back to the first one.
        user.channels.remove(logistics);
        click(home, R.id.btn_reload);
        waitFor(() -> rows(list).equals(List.of("opp-feed other channel")));
        assertEquals(store.channels.get(0).name, text(home, R.id.btn_channel));
    }

    /**
     * A paid member sees the form at once; content under 10 characters is refused before any
     * request; the published message carries the picked channel and type, a SUPPLY message adds
     * points, the member returns home (not to publish-done) and finds it in my messages.
     */
    @Test
    public void memberPublishesAfterShortContentIsRefused() {
        Store.User user = signedIn("13922220021", true);
        Store.BizChannel hardware = store.channels.get(1);
        user.channels.add(hardware);
        MainActivity activity = startMain();
        click(current(activity).getView(), R.id.btn_new_message);
        View form = current(activity).getView();
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_content).getVisibility());
        assertFalse(videoPlayed());

        pick(form, R.id.btn_channel, 1);
        pick(form, R.id.btn_type, 0);
        type(form, R.id.et_content, "  短短的内容  ");
        click(form, R.id.btn_submit);
        settle();
        assertEquals(activity.getString(R.string.new_message_content_least),
                text(form, R.id.tv_error));
        assertTrue(messagesOf(user).isEmpty());

        // An error status, then a token the server no longer knows: the loading dialog closes,
        // with the server's message in the second case, and nothing is published.
        type(form, R.id.et_content, "供应优质五金配件，量大从优");
        failNext(null, 500);
        click(form, R.id.btn_submit);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        String token = Hawk.get("ymUserToken");
        store.tokens.remove(token);
        click(form, R.id.btn_submit);
        waitFor(() -> "请先登录".equals(text(form, R.id.tv_error)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(messagesOf(user).isEmpty());
        store.tokens.put(token, user.id);

        click(form, R.id.btn_submit);
        waitFor(() -> nav(activity).getCurrentDestination().getId() == R.id.navigation_home);
        assertEquals(activity.getString(R.string.new_message_add_point), ShadowToast.getTextOfLatestToast());
        Store.Opportunity sent = messagesOf(user).get(0);
        assertEquals("供应优质五金配件，量大从优", sent.content);
        assertEquals(hardware.id, sent.channel.id);
        assertEquals(SUPPLY, sent.opportunityType);
        assertEquals(user.region.id, sent.region.id);
        assertEquals(store.supplyRewardPoint, user.rewardPoint);

        RecyclerView mine = openMyMessages(activity);
        waitFor(() -> rows(mine).equals(List.of(sent.content)));
    }

    /**
     * An unpaid (free-market) user watches the reward video before the form shows, publishes
     * without a pass card and gets the publish-done screen with the pass card offer; a DEMAND
     * message adds no points.
     */
    @Test
    public void freeUserWatchesVideoThenReachesPublishDone() {
        Store.User user = signedIn("13922220031", false);
        user.passCard = 2;
        MainActivity activity = startMain();
        click(current(activity).getView(), R.id.btn_new_message);
        View form = current(activity).getView();
        waitFor(() -> form.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
        assertTrue(videoPlayed());

        pick(form, R.id.btn_type, 1);
        type(form, R.id.et_content, "求购二手叉车两台，价格面议");
        click(form, R.id.btn_submit);
        waitFor(() -> nav(activity).getCurrentDestination().getId() == R.id.navigation_publish_done);
        View done = current(activity).getView();
        assertEquals(View.VISIBLE, done.findViewById(R.id.tv_passcard_interest).getVisibility());
        Store.Opportunity sent = messagesOf(user).get(0);
        assertEquals(DEMAND, sent.opportunityType);
        assertEquals(2, user.passCard);
        assertEquals(0, user.rewardPoint);
    }

    /**
     * A member whose membership ran out is offered the pass card panel on submit; spending a card
     * publishes and lowers the count; with none left the same button leads to the pass card
     * screen and nothing is published.
     */
    @Test
    public void expiredMemberPublishesBySpendingPassCard() {
        Store.User user = signedIn("13922220032", true);
        user.marketDueTime = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
        user.passCard = 1;
        MainActivity activity = startMain();
        click(current(activity).getView(), R.id.btn_new_message);
        View form = current(activity).getView();
        type(form, R.id.et_content, "出售库存钢材一批，欢迎来电");
        click(form, R.id.btn_submit);
        waitFor(() -> form.findViewById(R.id.ll_avoid).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, form.findViewById(R.id.ll_content).getVisibility());
        assertEquals(activity.getString(R.string.remian_passcard_number, 1L),
                text(form, R.id.tv_remian_passcard_number));
        assertTrue(messagesOf(user).isEmpty());

        click(form, R.id.btn_apply_passcard);
        waitFor(() -> nav(activity).getCurrentDestination().getId() == R.id.navigation_home);
        assertEquals(0, user.passCard);
        assertEquals("出售库存钢材一批，欢迎来电", messagesOf(user).get(0).content);
        waitFor(() -> ((User) Hawk.get("YM_USER")).getPassCard() == 0);

        click(current(activity).getView(), R.id.btn_new_message);
        View again = current(activity).getView();
        type(again, R.id.et_content, "再发一条库存钢材信息看看");
        click(again, R.id.btn_submit);
        waitFor(() -> again.findViewById(R.id.ll_avoid).getVisibility() == View.VISIBLE);
        click(again, R.id.btn_apply_passcard);
        assertEquals(R.id.navigation_passcard, nav(activity).getCurrentDestination().getId());
        settle();
        assertEquals(1, messagesOf(user).size());
    }

    /**
     * A paid member's call: the number is fetched and the call panel shows without a video; the
     * call is recorded on the stand-in and the dialer gets the number.
     */
    @Test
    public void memberCallsPublisher() {
        Store.User user = signedIn("13922220041", true);
        Store.Opportunity o = opportunity("opp-call 会员拨打电话", store.regions.get(0), store.channels.get(0),
                SUPPLY, 0, store.nextId());
        MainActivity activity = startMain();
        // An error status while the number is fetched closes the loading dialog.
        failNext("/api/opportunities/mobile", 500);
        openCall(activity, o.content);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        nav(activity).popBackStack();

        View call = openCall(activity, o.content);
        waitFor(() -> call.findViewById(R.id.ll_call_phone).getVisibility() == View.VISIBLE);
        assertFalse(videoPlayed());
        dialAndCheck(activity, call, user, o);
        assertFalse(history(user, o).viaPassCard);
    }

    /**
     * An unpaid user: with the day's last free call the reward video plays and then the number
     * shows; with the free calls used up the video ends on the pass card panel, and spending a
     * card reveals the number, lowers the count, and the call is recorded.
     */
    @Test
    public void unpaidUserCallsOnFreeCallThenWithPassCard() {
        Store.User user = signedIn("13922220042", false);
        user.passCard = 1;
        for (int i = 1; i < store.freeCallsPerDay; i++) {
            Store.CallHistory used = new Store.CallHistory();
            used.id = store.nextId();
            used.userId = user.id;
            used.opportunityId = store.nextId();
            used.createTime = new Date();
            store.callHistories.add(used);
        }
        Store.Opportunity free = opportunity("opp-call 免费拨打电话", store.regions.get(0), store.channels.get(0),
                SUPPLY, 1, store.nextId());
        Store.Opportunity paid = opportunity("opp-call 通行证拨打电话", store.regions.get(0), store.channels.get(0),
                SUPPLY, 0, store.nextId());
        MainActivity activity = startMain();
        View call = openCall(activity, free.content);
        waitFor(() -> call.findViewById(R.id.ll_call_phone).getVisibility() == View.VISIBLE);
        assertTrue(videoPlayed());
        assertFalse(history(user, free).viaPassCard);
        assertEquals(1, user.passCard);

        nav(activity).popBackStack();
        ShadowLog.reset();
        View call2 = openCall(activity, paid.content);
        waitFor(() -> call2.findViewById(R.id.ll_avoid).getVisibility() == View.VISIBLE);
        assertTrue(videoPlayed());
        assertEquals(View.INVISIBLE, call2.findViewById(R.id.ll_call_phone).getVisibility());
        assertEquals(activity.getString(R.string.remian_passcard_number, 1L),
                text(call2, R.id.tv_remian_passcard_number));

        // An error status closes the loading dialog and spends no card.
        failNext("/api/callPhone/applyPasscard", 500);
        click(call2, R.id.btn_apply_passcard);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, user.passCard);

        click(call2, R.id.btn_apply_passcard);
        waitFor(() -> call2.findViewById(R.id.ll_call_phone).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.passcard_apply_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, user.passCard);
        assertEquals(0, ((User) Hawk.get("YM_USER")).getPassCard());
        dialAndCheck(activity, call2, user, paid);
        assertTrue(history(user, paid).viaPassCard);
    }

    /** An anonymous user gets no number: after the video the pass card button leads to login. */
    @Test
    public void anonymousCallerIsSentToLogin() {
        Store.Opportunity o = opportunity("opp-call 匿名用户拨打", store.regions.get(0), store.channels.get(0),
                SUPPLY, 0, store.nextId());
        MainActivity activity = startMain();
        View call = openCall(activity, o.content);
        waitFor(() -> call.findViewById(R.id.ll_avoid).getVisibility() == View.VISIBLE);
        click(call, R.id.btn_apply_passcard);
        assertEquals(R.id.navigation_login, nav(activity).getCurrentDestination().getId());
        assertTrue(store.callHistories.stream().noneMatch(h -> h.opportunityId == o.id));
    }

    /** My messages: only the signed-in user's messages, newest first, 10 a page. */
    @Test
    public void myMessagesListsOwnMessagesPaged() {
        Store.User user = signedIn("13922220051", false);
        for (int i = 0; i < 12; i++) {
            opportunity("opp-mine " + i, user.region, store.channels.get(0), SUPPLY, i, user.id);
        }
        opportunity("opp-mine not mine", user.region, store.channels.get(0), SUPPLY, 0, store.nextId());
        MainActivity activity = startMain();
        RecyclerView list = openMyMessages(activity);
        waitFor(() -> rows(list).size() == 10);
        assertEquals("opp-mine 0", rows(list).get(0));
        assertEquals("opp-mine 9", rows(list).get(9));
        assertEquals(activity.getString(R.string.load_more), footer(list));

        scrollToEnd(list);
        waitFor(() -> rows(list).size() == 12);
        assertEquals("opp-mine 11", rows(list).get(11));
        assertFalse(rows(list).contains("opp-mine not mine"));
        assertEquals(activity.getString(R.string.nomore), footer(list));
        answersOnMainThread(() -> list.getAdapter().getItemCount(), ((MyMessagesAdapter) list.getAdapter())::load);
        assertEquals(10, rows(list).size());
    }

    // ------------------------------------------------------------------ helpers

    /** A message on the stand-in, published ageSeconds ago by userId. */
    private Store.Opportunity opportunity(String content, Store.Region region, Store.BizChannel channel,
                                          Store.OpportunityType type, int ageSeconds, long userId) {
        Store.Opportunity o = new Store.Opportunity();
        o.id = store.nextId();
        o.content = content;
        o.region = region;
        o.channel = channel;
        o.opportunityType = type;
        o.userName = "发布者";
        o.publishTime = new Date(System.currentTimeMillis() - ageSeconds * 1000L);
        o.userId = userId;
        o.mobile = "1392222" + String.format("%04d", o.id % 10000);
        store.opportunities.add(o);
        return o;
    }

    private List<Store.Opportunity> messagesOf(Store.User user) {
        return rowsOf(user, store.opportunities, o -> o.userId);
    }

    private Store.CallHistory history(Store.User user, Store.Opportunity o) {
        for (Store.CallHistory h : store.callHistories) {
            if (h.userId.equals(user.id) && h.opportunityId == o.id) {
                return h;
            }
        }
        return null;
    }

    /** Opens a list picker dialog with its button and picks the item at index. */
    private static void pick(View root, int button, int index) {
        click(root, button);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, index, index);
        settle();
    }

    /** The content column of every list row as the adapter binds it (the footer excluded). */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
            rows.add(text(row(list, i), R.id.tv_content));
        }
        return rows;
    }

    private static String footer(RecyclerView list) {
        return text(row(list, list.getAdapter().getItemCount() - 1), R.id.tv_item_footer_load_more);
    }

    /** Taps "contact publisher" on the home row showing content. */
    private static View openCall(MainActivity activity, String content) {
        RecyclerView list = current(activity).getView().findViewById(R.id.recycler_view);
        waitFor(() -> rows(list).contains(content));
        int position = rows(list).indexOf(content);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull(row);
        click(row.itemView, R.id.btn_call_phone);
        assertEquals(R.id.navigation_call_phone, nav(activity).getCurrentDestination().getId());
        return current(activity).getView();
    }

    private static RecyclerView openMyMessages(MainActivity activity) {
        click(activity.findViewById(R.id.nav_view), R.id.navigation_me);
        click(current(activity).getView(), R.id.btn_my_message);
        return current(activity).getView().findViewById(R.id.recycler_view);
    }

    /** Taps the call button: the dialer gets the publisher's number and the stand-in the call. */
    private void dialAndCheck(MainActivity activity, View call, Store.User user, Store.Opportunity o) {
        click(call, R.id.btn_call_phone);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + o.mobile, dial.getDataString());
        waitFor(() -> history(user, o).calledCount == 1);
        assertNotNull(history(user, o).calledTime);
    }

    /** Whether the reward video stand-in played to its reward in this test. */
    private static boolean videoPlayed() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("UnionAwardVedioAD").stream().anyMatch(l -> l.msg.contains("onReward"));
    }
}
