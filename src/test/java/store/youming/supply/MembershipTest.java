/*
 * Drives the app's membership, payment, income, cash-out, pass card and invitee screens through
 * the running MainActivity and checks both what the screens show and what lands in the shared
 * backend store. Each test signs a user in, seeds store rows such as invitees, recharges or
 * cash-out funds, and then taps through the navigation with the inherited helpers. It checks
 * toasts, dialogs, list rows and store fields. Network answers arrive asynchronously, so the tests
 * wait on conditions rather than on fixed steps. The payment tests change a recharge's status on
 * the store between the pay request and the app's first status poll.
 */
package store.youming.supply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.hawk.Hawk;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import backend.Store;
import store.youming.supply.beans.User;
import store.youming.supply.ui.me.CashoutDoneFragment;
import store.youming.supply.ui.me.CashoutFragment;
import store.youming.supply.ui.me.CashoutRecordAdapter;
import store.youming.supply.ui.me.IncomeDescFragment;
import store.youming.supply.ui.me.IncomeRecordAdapter;
import store.youming.supply.ui.me.MeFragment;
import store.youming.supply.ui.me.MemberRightsFragment;
import store.youming.supply.ui.me.MyInviteesAdapter;
import store.youming.supply.ui.me.PasscardFragment;
import store.youming.supply.ui.me.PayFragment;
import store.youming.supply.ui.me.PayHistoryAdapter;
import store.youming.supply.wxapi.WXEntryActivity;

/**
 * Membership, payment, income, cash-out and invitee jobs against the backend stand-in.
 */
public class MembershipTest extends AppTest {

    /** Picking each package shows its price and the due date it gives; member rights opens from here. */
    @Test
    public void payRequestShowsEachPackageAndOpensMemberRights() {
        signedIn("13933330001", true);
        MainActivity main = startMain();
        // The due date is read from the user cached in Hawk after startup, so the expected dates
        // follow whatever the app loaded for this member.
        Date due = ((User) Hawk.get("YM_USER")).getMarketDueTime();
        toMe(main);
        click(view(main), R.id.btn_due_date);
        View v = view(main);
        // a member's due date is still ahead, so each package extends it; three years is chosen first
        assertPackage(v, "¥6980.00", due, 3);
        pick(v, R.id.rg_package_one);
        assertPackage(v, "¥2999.00", due, 1);
        pick(v, R.id.rg_package_two);
        assertPackage(v, "¥5998.00", due, 2);

        click(v, R.id.tv_member_benefits);
        MemberRightsFragment rights = current(main);
        click(rights.getView(), R.id.btn_share);
        // The share tap must leave the member rights screen as the current destination.
        assertSame("sharing goes to WeChat, which is not installed", rights, current(main));
        click(rights.getView(), R.id.tv_contact);
        assertEquals(store.contactInfo, text(view(main), R.id.tv_customer_service));
        nav(main).popBackStack();
        click(view(main), R.id.tv_view_detail);
        assertTrue(current(main) instanceof IncomeDescFragment);
    }

    /**
     * By Alipay: the order is saved, the alipays link opens and the status is polled. An order the
     * billing reports failed ends in the failure message; a new order marked paid (by the test,
     * before the first poll) ends in success and the user reloads as a member.
     */
    @Test
    public void alipayFailureThenSuccessMakesMember() {
        Store.User user = signedIn("13933330002", false);
        MainActivity main = startMain();
        toMe(main);
        click(view(main), R.id.btn_due_date);
        pick(view(main), R.id.rg_package_one);
        click(view(main), R.id.btn_next);
        PayFragment pay = current(main);
        View v = pay.getView();
        assertEquals("包年(2999元/年)", text(v, R.id.tv_package));
        assertEquals("1", text(v, R.id.tv_quantity));
        // The user is not a member, so the after-pay date counts one year from today, not from an
        // earlier due date.
        assertEquals("支付后会员到期日：" + day(new Date(), 1), text(v, R.id.tv_after_pay));
        assertEquals("¥2999.00", text(v, R.id.tv_amount));
        pick(v, R.id.rg_pay_channel_alipay);

        // A save the server fails, with an error status or with success false, and an error
        // status on requesting the payment end the wait with the failure message, and pay can be
        // tapped again.
        String[][] failures = {{"/api/saveRecharge", "500"}, {"/api/saveRecharge", "200"}, {"/api/requestPay", "500"}};
        for (String[] failure : failures) {
            failNext(failure[0], Integer.parseInt(failure[1]));
            click(v, R.id.btn_pay);
            waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            ShadowToast.reset();
        }
        // payRequested treats a recharge as requested once its channel is set, so every failed
        // attempt above must leave the channel null or that helper would return a stale order.
        assertTrue(rechargesOf(user).stream().allMatch(rc -> rc.channel == null));

        Store.Recharge first = payRequested(v, user, null);
        assertEquals(Store.PayChannel.ALIPAY, first.channel);
        // compareTo is used because BigDecimal.equals also compares scale, so 2999 and 2999.00
        // would count as different.
        assertEquals(0, new BigDecimal(2999).compareTo(first.amount));
        assertEquals(21L, (long) first.details.get(0).productPackage.id);
        // The status is set before the main looper runs again, so the app's first poll already
        // sees FAILED.
        first.status = Store.RechargeStatus.FAILED;
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The expected link wraps the order's pay URL, URL-encoded as UTF-8, inside the alipays
        // scheme link.
        assertEquals("alipays://platformapi/startapp?saId=10000007&qrcode=" + URLEncoder.encode(
                "https://market.example/pay/" + first.payOrderCode, StandardCharsets.UTF_8), link.getDataString());
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed payment keeps the pay screen open so the user can retry.
        assertSame(pay, current(main));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Store.Recharge second = payRequested(v, user, first);
        // A retry after a failure saves a new recharge rather than reusing the failed one.
        assertNotEquals(first.id, second.id);
        second.status = Store.RechargeStatus.PAID;
        // Both conditions are needed: the return to the me screen, and the cached Hawk user
        // reloaded as no longer free-market.
        waitFor(() -> current(main) instanceof MeFragment && !((User) Hawk.get("YM_USER")).isFreeMarket());
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(user.isMember(new Date()));
        // A first membership bought with a one-year package shows today plus one year as the due
        // date.
        waitFor(() -> day(new Date(), 1).equals(text(view(main), R.id.tv_due_date)));
    }

    /**
     * By WeChat, after the user went back once to change the package: the auth request goes to
     * WeChat, WeChat's answer hands the openid to the pay screen, which saves and requests the
     * payment; the mini program's return ends the wait with the timeout message while unpaid.
     */
    @Test
    public void wechatPaymentWaitsThenTimesOutWhileUnpaid() {
        Store.User user = signedIn("13933330003", false);
        MainActivity main = startMain();
        toMe(main);
        click(view(main), R.id.btn_due_date);
        click(view(main), R.id.btn_next);
        // Going back once and picking again checks that the package choice still works after a
        // return from the pay screen.
        nav(main).popBackStack();
        // Idling lets the pop finish so the package screen's view is current before the radio
        // button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        pick(view(main), R.id.rg_package_two);
        click(view(main), R.id.btn_next);
        PayFragment pay = current(main);
        assertEquals("包年(5998元/两年)", text(pay.getView(), R.id.tv_package));

        click(pay.getView(), R.id.btn_pay);
        settle();
        // The WeChat channel needs an openid first, so no recharge may exist until the auth answer
        // arrives.
        assertTrue("nothing is saved before WeChat answers", rechargesOf(user).isEmpty());
        // The entry activity is built directly and given a response, which plays the part of
        // WeChat answering the auth request.
        WXEntryActivity auth = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.openId = "oYm13933330003";
        auth.onResp(resp);
        assertTrue(auth.isFinishing());
        // A non-null channel marks the point at which the payment has been requested, not just
        // saved.
        waitFor(() -> !rechargesOf(user).isEmpty() && rechargesOf(user).get(0).channel != null);
        Store.Recharge rc = rechargesOf(user).get(0);
        assertEquals(1, rechargesOf(user).size());
        assertEquals("oYm13933330003", rc.wxOpenId);
        assertEquals(Store.PayChannel.WX_LITE, rc.channel);
        assertEquals(0, new BigDecimal(5998).compareTo(rc.amount));
        settle();
        assertSame(pay, current(main));
        // The loading dialog stays up while the app waits for the mini program to return.
        assertTrue("still paying", ShadowDialog.getLatestDialog().isShowing());

        WXEntryActivity back = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        // A default mini program response is the signal that the user came back from WeChat.
        back.onResp(new WXLaunchMiniProgram.Resp());
        waitFor(() -> current(main) instanceof MeFragment);
        assertEquals("暂未确认支付结果，请稍后在支付记录中查看", ShadowToast.getTextOfLatestToast());
        // The app leaves the order unpaid; only a paid status on the store would make the user a
        // member.
        assertEquals(Store.RechargeStatus.UNPAID, rc.status);
        assertFalse(user.isMember(new Date()));
    }

    /** Pay history pages: loading more shows the second page's recharges after the first's. */
    @Test
    public void payHistoryLoadsSecondPageAfterFirst() {
        Store.User user = signedIn("13933330004", false);
        for (int i = 0; i < 12; i++) {
            Store.Recharge rc = order(user, 21L, Store.RechargeStatus.UNPAID);
            rc.payOrderCode = "YM3333" + (100 + i);
            // Order i is created (12 - i) minutes ago, so YM3333111 is the newest at one minute
            // old and YM3333100 the oldest.
            rc.createTime = new Date(System.currentTimeMillis() - (12 - i) * 60000L);
        }
        MainActivity main = startMain();
        toMe(main);
        click(view(main), R.id.btn_due_date);
        click(view(main), R.id.btn_recharge_history);
        RecyclerView list = view(main).findViewById(R.id.recycler_view);
        // Eleven items are the first page's 10 orders plus the footer row.
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        View top = row(list, 0);
        assertEquals("YM3333111", text(top, R.id.tv_pay_order_code));
        assertEquals("包年(2999元/年)×1", text(top, R.id.tv_detail));
        assertEquals("状态：待支付", text(top, R.id.tv_recharge_status));
        assertEquals("上拉加载更多", text(row(list, 10), R.id.tv_item_footer_load_more));

        scrollToEnd(list);
        // Thirteen items are all 12 orders plus the footer, newest first, so row i holds code 111
        // - i.
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        for (int i = 0; i < 12; i++) {
            assertEquals("YM3333" + (111 - i), text(row(list, i), R.id.tv_pay_order_code));
        }
        assertEquals("没有更多了", text(row(list, 12), R.id.tv_item_footer_load_more));
        // Calling load reloads the first page only, so the count falls back to 10 rows plus the
        // footer.
        answersOnMainThread(() -> list.getAdapter().getItemCount(), ((PayHistoryAdapter) list.getAdapter())::load);
        assertEquals(11, list.getAdapter().getItemCount());
    }

    /** Pass card screen: the count, sharing and the income description. */
    @Test
    public void passcardShowsCountShareAndIncomeDesc() {
        Store.User user = signedIn("13933330005", false);
        // The pass card count is set before startup so the app loads 3 with the user.
        user.passCard = 3;
        MainActivity main = startMain();
        toMe(main);
        click(view(main), R.id.btn_get_passcard);
        PasscardFragment passcard = current(main);
        assertEquals("3张", text(passcard.getView(), R.id.tv_remian_passcard_number));
        click(passcard.getView(), R.id.btn_share);
        assertSame(passcard, current(main));
        click(passcard.getView(), R.id.tv_view_detail);
        assertTrue(current(main) instanceof IncomeDescFragment);
        assertEquals(main.getString(R.string.income_desc_content), text(view(main), R.id.tv_income_desc));
    }

    /**
     * Income: an invitee's paid recharge gives the inviter a share, and the invitee's own invitee's
     * a second-level share naming the primary inviter; the total, the records and the description.
     */
    @Test
    public void incomeShowsTotalRecordsAndDescription() {
        Store.User me = signedIn("13933330006", false);
        Store.User invitee = invitee(me, "13933330061", 0);
        Store.User second = invitee(invitee, "13933330062", 0);
        order(invitee, 21L, Store.RechargeStatus.PAID);
        // The chain is me, then invitee, then second, so second's payment gives me the
        // second-level share.
        order(second, 22L, Store.RechargeStatus.PAID);
        MainActivity main = startMain();
        toMe(main);
        click(view(main), R.id.btn_my_incomes);
        // The total is the two shares added: 599.80 + 599.80 = 1199.60.
        assertEquals("¥1199.60", text(view(main), R.id.tv_income_amount));

        click(view(main), R.id.btn_income_record);
        RecyclerView list = view(main).findViewById(R.id.recycler_view);
        // Two income records plus the footer row.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        View last = row(list, 0);
        // The newest record, from the second-level payment, comes first and names the invitee as
        // primary inviter.
        assertEquals("付费用户：" + second.name, text(last, R.id.tv_recharge_user));
        assertEquals("邀请人：" + invitee.name, text(last, R.id.tv_primary_inviter));
        assertEquals("收益金额：¥599.80", text(last, R.id.tv_income_amount));
        assertEquals("入账前收益：¥599.80", text(last, R.id.tv_before_income_amount));
        View firstIncome = row(list, 1);
        assertEquals("付费用户：" + invitee.name, text(firstIncome, R.id.tv_recharge_user));
        // A first-level record has no primary inviter, so that line is hidden.
        assertEquals(View.GONE, firstIncome.findViewById(R.id.tv_primary_inviter).getVisibility());
        assertEquals("收益金额：¥599.80", text(firstIncome, R.id.tv_income_amount));
        assertEquals("入账前收益：¥0.00", text(firstIncome, R.id.tv_before_income_amount));
        order(invitee, 21L, Store.RechargeStatus.PAID);
        // The extra paid order adds a third record, so reloading gives 3 rows plus the footer.
        answersOnMainThread(() -> list.getAdapter().getItemCount(), ((IncomeRecordAdapter) list.getAdapter())::load);
        assertEquals(4, list.getAdapter().getItemCount());

        nav(main).popBackStack();
        click(view(main), R.id.btn_income_desc);
        assertTrue(current(main) instanceof IncomeDescFragment);
    }

    /**
     * Cash-out: the available amount and last bank details load; an empty or zero amount is
     * refused, one above the available amount is cut to it; a cash-out to the account is paid into
     * the balance the me screen shows, one to a bank stays under review on the done screen, and the
     * records list shows both.
     */
    @Test
    public void cashoutByAccountAndBank() {
        Store.User user = signedIn("13933330007", false);
        // 500.00 of income is the amount the cash-out screen offers.
        user.incomeAmount = new BigDecimal("500.00");
        MainActivity main = startMain();
        // An error status for the available amount shows the request error.
        failNext("/api/cashouts/available", 500);
        toMe(main);
        click(view(main), R.id.btn_my_incomes);
        click(view(main), R.id.btn_goto_cashout);
        waitFor(() -> main.getString(R.string.request_error).equals(ShadowToast.getTextOfLatestToast()));
        // Leaving the failed cash-out screen lets openCashout enter it again with a fresh load.
        nav(main).popBackStack();
        settle();

        View v = openCashout(main, "¥500.00");
        assertEquals("¥500.00", text(v, R.id.tv_current_income));
        type(v, R.id.et_amount, "");
        click(v, R.id.bnt_submit);
        assertEquals("请输入提现金额", text(v, R.id.tv_error));
        type(v, R.id.et_amount, "0");
        click(v, R.id.bnt_submit);
        assertEquals("提现金额不能为0", text(v, R.id.tv_error));
        // A lone dot counts as an empty amount, not as zero.
        type(v, R.id.et_amount, ".");
        click(v, R.id.bnt_submit);
        assertEquals("请输入提现金额", text(v, R.id.tv_error));
        type(v, R.id.et_amount, "800");
        // 800 is above the 500.00 available, so the field is rewritten to the available amount,
        // leaving 500.00 - 500.00 = 0.00.
        assertEquals("500.00", text(v, R.id.et_amount));
        assertEquals("提现后剩余收益：¥0.00", text(v, R.id.tv_after_cashout));
        type(v, R.id.et_amount, "100");
        // 500.00 - 100 = 400.00 remains after this cash-out.
        assertEquals("提现后剩余收益：¥400.00", text(v, R.id.tv_after_cashout));
        click(v, R.id.bnt_submit);
        waitFor(() -> current(main) instanceof MeFragment);
        assertEquals("提现成功，已转入余额账户", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cashoutsOf(user).size());
        Store.Cashout account = cashoutsOf(user).get(0);
        assertEquals(Store.CashoutChannel.ACCOUNT, account.channel);
        assertEquals(0, new BigDecimal(100).compareTo(account.amount));
        // The me screen's balance shows the 100 paid in without decimals.
        waitFor(() -> "100".equals(text(view(main), R.id.tv_account_amount)));
        settle();

        // The available amount is now 500.00 - 100 = 400.00.
        View b = openCashout(main, "¥400.00");
        pick(b, R.id.rg_chashout_channel_bank);
        assertEquals(View.VISIBLE, b.findViewById(R.id.et_bank).getVisibility());
        type(b, R.id.et_amount, "150");
        click(b, R.id.bnt_submit);
        // With the bank channel picked, the empty bank name is the first field refused.
        assertEquals("请输入开户银行", text(b, R.id.tv_error));
        type(b, R.id.et_bank, "招商银行");
        type(b, R.id.et_account_name, "张三");
        type(b, R.id.et_account, "6225880000003333");
        type(b, R.id.et_contact_mobile, "13933330007");
        click(b, R.id.bnt_submit);
        waitFor(() -> current(main) instanceof CashoutDoneFragment);
        assertEquals(2, cashoutsOf(user).size());
        // Cash-outs on the store are in creation order, so index 1 is the bank one.
        Store.Cashout bank = cashoutsOf(user).get(1);
        assertEquals(Store.CashoutChannel.BANK, bank.channel);
        assertEquals("6225880000003333", bank.bankAccount);
        assertEquals(Store.CashoutStatus.APPLYING, bank.status);
        click(view(main), R.id.btn_goto_home);
        settle();

        toMe(main);
        click(view(main), R.id.btn_my_incomes);
        click(view(main), R.id.btn_cashout_record);
        RecyclerView list = view(main).findViewById(R.id.recycler_view);
        // The two cash-outs plus the footer row.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The list is newest first, so the bank cash-out is on top.
        View newest = row(list, 0);
        assertEquals("银行卡", text(newest, R.id.tv_cashout_channel));
        assertEquals("审核中", text(newest, R.id.tv_cashout_status));
        assertEquals("提现金额：¥150.00", text(newest, R.id.tv_cashout_amount));
        assertEquals("开户银行：招商银行", text(newest, R.id.tv_bank));
        View older = row(list, 1);
        assertEquals("余额账户", text(older, R.id.tv_cashout_channel));
        assertEquals("已打款", text(older, R.id.tv_cashout_status));
        assertEquals("提现金额：¥100.00", text(older, R.id.tv_cashout_amount));
        // An account cash-out has no bank details, so that group is hidden.
        assertEquals(View.GONE, older.findViewById(R.id.group_bank_info).getVisibility());
        bank.status = Store.CashoutStatus.PAID;
        // A reload picks up the status changed on the store.
        answersOnMainThread(() -> text(row(list, 0), R.id.tv_cashout_status),
                ((CashoutRecordAdapter) list.getAdapter())::load);
        assertEquals("已打款", text(row(list, 0), R.id.tv_cashout_status));

        nav(main).popBackStack();
        click(view(main), R.id.btn_goto_cashout);
        View again = view(main);
        // The form is prefilled from the last bank cash-out, and the available amount is 400.00 -
        // 150 = 250.00.
        waitFor(() -> "招商银行".equals(text(again, R.id.et_bank)));
        assertEquals("¥250.00", text(again, R.id.tv_avaliable_amount));
        assertEquals("张三", text(again, R.id.et_account_name));
        assertEquals("13933330007", text(again, R.id.et_contact_mobile));
    }

    /** My invitees: only the signed-in user's, newest first, 20 a page. */
    @Test
    public void myInviteesPaged() {
        Store.User me = signedIn("13933330008", false);
        List<Store.User> invitees = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            // Invitee i registers i seconds after the base time, so i = 20 is the newest; its name
            // takes the mobile from index 7, giving 8130.
            invitees.add(invitee(me, "139333381" + (10 + i), i));
        }
        // The invitee of another user must not appear in the signed-in user's list.
        invitee(invitees.get(20), "13933338199", 30);
        MainActivity main = startMain();
        toMe(main);
        click(view(main), R.id.btn_my_invitees);
        RecyclerView list = view(main).findViewById(R.id.recycler_view);
        // A page holds 20 invitees, plus the footer row.
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        assertEquals("用户8130", text(row(list, 0), R.id.tv_nick_name));
        assertEquals("上拉加载更多", text(row(list, 20), R.id.tv_item_footer_load_more));
        // The second page fails first; the next load more asks for it again.
        failNext(null, 200);
        scrollToEnd(list);
        waitFor(() -> "服务器内部错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(21, list.getAdapter().getItemCount());
        answersOnMainThread(() -> list.getAdapter().getItemCount(), ((MyInviteesAdapter) list.getAdapter())::loadMore);
        // The retried second page brings the 21st invitee, the oldest, so the list holds 21 rows
        // plus the footer.
        assertEquals(22, list.getAdapter().getItemCount());
        assertEquals("用户8129", text(row(list, 1), R.id.tv_nick_name));
        assertEquals("用户8110", text(row(list, 20), R.id.tv_nick_name));
        // Zero years added just formats the registration date as the row shows it.
        assertEquals(day(invitees.get(0).registerDate, 0), text(row(list, 20), R.id.tv_reg_date));
        assertEquals("没有更多了", text(row(list, 21), R.id.tv_item_footer_load_more));
    }

    // ------------------------------------------------------------------ helpers

    private static View view(MainActivity main) {
        // The view of the fragment now current in the navigation host.
        return current(main).getView();
    }

    /** Checks a radio button as a tap does (a radio button has no click listener of its own). */
    private static void pick(View root, int id) {
        root.findViewById(id).performClick();
        // Idling runs the check listeners, so the price and due date texts update before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toMe(MainActivity main) {
        // Tapping the bottom navigation item for the me screen.
        click(main.findViewById(R.id.nav_view), R.id.navigation_me);
    }

    /** The date a package of the given years gives from a base date, as the screens show it. */
    private static String day(Date from, int years) {
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        c.add(Calendar.YEAR, years);
        // Calendar.add on YEAR keeps the day and month, moving to the last day of the month where
        // that day does not exist.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
    }

    /**
     * Checks both the shown price and the after-pay due date for a package of the given years
     * counted from due.
     */
    private static void assertPackage(View v, String amount, Date due, int years) {
        assertEquals(amount, text(v, R.id.tv_amount));
        assertEquals("支付后会员到期日：" + day(due, years), text(v, R.id.tv_after_pay));
    }

    /**
     * Presses pay without running the main looper, and waits until the stand-in has the payment
     * requested for an order other than the given one; the app has not polled it yet.
     */
    private Store.Recharge payRequested(View pay, Store.User user, Store.Recharge other) {
        // performClick returns true only when the pay button has a click listener, so a missing
        // listener fails here.
        assertTrue(pay.findViewById(R.id.btn_pay).performClick());
        // The store is polled from the test thread every 10 ms for up to 15 seconds, and the main
        // looper is never run, so the app's response handling and polling wait until the caller
        // sets the status.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (Store.Recharge rc : rechargesOf(user)) {
                // The order passed as other is skipped, so a retry returns the newly requested
                // recharge.
                if (rc != other && rc.channel != null) {
                    return rc;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no payment requested");
    }

    private List<Store.Recharge> rechargesOf(Store.User user) {
        // The recharges on the store that belong to the user, picked by each row's userId.
        return rowsOf(user, store.recharges, rc -> rc.userId);
    }

    private List<Store.Cashout> cashoutsOf(Store.User user) {
        // The cash-outs on the store that belong to the user, picked by each row's userId.
        return rowsOf(user, store.cashouts, c -> c.userId);
    }

    /** A user on the stand-in invited by the inviter, registered the given seconds after the others. */
    private Store.User invitee(Store.User inviter, String mobile, int seconds) {
        Store.User u = new Store.User();
        u.id = store.nextId();
        u.mobile = mobile;
        // The name is the Chinese prefix plus the mobile from index 7, so an 11-digit mobile gives
        // its last four digits.
        u.name = "用户" + mobile.substring(7);
        // Registration is one minute ago plus the given seconds, so offsets under 60 stay in the
        // past and a larger offset means newer.
        u.registerDate = new Date(System.currentTimeMillis() - 60000L + seconds * 1000L);
        u.inviterId = inviter.id;
        store.users.add(u);
        return u;
    }

    /** An order of one package on the stand-in; a PAID one is settled by test code only. */
    private Store.Recharge order(Store.User payer, long packageId, Store.RechargeStatus status) {
        // The recharge holds one detail, with quantity 1 of the given package, and the amount
        // equals that package's price.
        Store.Recharge rc = new Store.Recharge();
        rc.id = store.nextId();
        rc.userId = payer.id;
        rc.payOrderCode = "YM" + rc.id;
        rc.createTime = new Date();
        Store.RechargeDetail d = new Store.RechargeDetail();
        d.productPackage = store.productPackage(packageId);
        d.quantity = 1;
        d.sum = d.productPackage.price;
        rc.details = new ArrayList<>(List.of(d));
        rc.amount = d.sum;
        // The channel is set, so this order already counts as requested by payRequested's test.
        rc.channel = Store.PayChannel.ALIPAY;
        rc.status = status;
        store.recharges.add(rc);
        return rc;
    }

    private static View openCashout(MainActivity main, String available) {
        toMe(main);
        click(view(main), R.id.btn_my_incomes);
        click(view(main), R.id.btn_goto_cashout);
        CashoutFragment cashout = current(main);
        View v = cashout.getView();
        // Waiting on the available amount makes sure the cash-out screen's load has finished
        // before the form is used.
        waitFor(() -> available.equals(text(v, R.id.tv_avaliable_amount)));
        return v;
    }
}
