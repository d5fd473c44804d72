/*
 * Drives MainActivity's account screens under Robolectric. Each test checks the UI together with
 * the store's records and Hawk's keys: ymUserToken for the session, YM_USER for the cached User
 * and USER_MOBILE for the remembered number. A test prepares a Store.User or a fresh mobile,
 * starts the activity and moves through the navigation graph by clicking. It then asserts the
 * current destination and the texts shown. Server calls finish on worker threads, so clicks that
 * reach the server are followed by waitFor on a visible result and then settle. submitForError and
 * retrieveCode hold the shared error-path and SMS-code steps.
 */
package store.youming.supply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import backend.Store;
import store.youming.supply.beans.User;
import store.youming.supply.ui.me.ChannelAdapter;

/**
 * Account jobs against the backend stand-in: register, login, reset password, the Me overview,
 * edit profile with channel picking, modify nickname and password, logout and log off.
 */
public class AccountTest extends AppTest {

    @Test
    public void registerWithSmsCode() {
        MainActivity main = startMain();
        click(openLogin(main), R.id.btn_reg);
        assertEquals(R.id.navigation_register, dest(main));
        View form = current(main).getView();

        // A malformed number is refused before any code is sent.
        type(form, R.id.et_mobile, "1391111001");
        click(form, R.id.btn_retrieve_code);
        assertEquals(string(R.string.me_user_login_mobile_error), text(form, R.id.tv_error));
        // 1391111001 has only ten digits, so the store holds no code for it.
        assertNull(store.smsCode("1391111001"));

        String mobile = "13911110001";
        type(form, R.id.et_mobile, mobile);
        String code = retrieveCode(form, mobile);
        assertNotNull(code);
        // After a code is sent the retrieve button is INVISIBLE: it keeps its layout space but
        // receives no taps.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.btn_retrieve_code).getVisibility());

        // A wrong code shows the server's message and signs nobody in.
        type(form, R.id.et_code, code.equals("0000") ? "1111" : "0000");
        // Typing 1111 when the real code is 0000, and 0000 otherwise, guarantees the typed code
        // differs from the one sent.
        submitForError(form, R.id.btn_reg, "验证码错误或已失效");
        assertNull(store.userByMobile(mobile));

        type(form, R.id.et_code, code);
        click(form, R.id.btn_reg);
        // Registration also signs in, so the test waits until YM_USER holds a non-anonymous User.
        waitFor(() -> signedInUser() != null);
        settle();
        Store.User user = store.userByMobile(mobile);
        assertNotNull(user);
        // The token saved in Hawk must belong to the newly created account, not merely to some
        // session.
        assertEquals(user.id, store.userByToken(Hawk.get("ymUserToken")).id);
        assertEquals(mobile, signedInUser().getMobile());
        // Home is shown, and the new user, who has no region or channel yet, is led on to the profile.
        assertEquals(R.id.navigation_edit_profile, dest(main));
        // Home being the previous back-stack entry means the profile screen was pushed on top of
        // home, so Back returns there.
        assertEquals(R.id.navigation_home, nav(main).getPreviousBackStackEntry().getDestination().getId());
    }

    @Test
    public void loginWithPassword() {
        Store.User user = signedIn("13911110002", false);
        // Deleting only the token signs the user out while the rest of Hawk's data stays, and the
        // login form still fills in the user's mobile.
        Hawk.delete("ymUserToken");
        MainActivity main = startMain();
        View form = openLogin(main);
        assertEquals(user.mobile, text(form, R.id.et_mobile));

        type(form, R.id.et_password, "12345");
        click(form, R.id.btn_login);
        // 12345 fails the password check on the device, so the error is there right after the
        // click, with no waitFor.
        assertEquals(string(R.string.me_user_login_password_error), text(form, R.id.tv_error));

        type(form, R.id.et_password, "wrong12");
        submitForError(form, R.id.btn_login, "手机号或密码错误");
        // A refused login leaves no token behind.
        assertFalse(Hawk.contains("ymUserToken"));

        type(form, R.id.et_password, "secret1");
        click(form, R.id.btn_login);
        waitFor(() -> signedInUser() != null);
        settle();
        assertEquals(user.id, store.userByToken(Hawk.get("ymUserToken")).id);
        assertEquals(user.mobile, signedInUser().getMobile());
        assertEquals(R.id.navigation_home, dest(main));
    }

    @Test
    public void resetPasswordWithSmsCode() {
        Store.User user = signedIn("13911110003", false);
        Hawk.delete("ymUserToken");
        MainActivity main = startMain();
        click(openLogin(main), R.id.btn_forget);
        View form = current(main).getView();
        assertEquals(user.mobile, text(form, R.id.et_mobile));

        String code = retrieveCode(form, user.mobile);
        // A wrong code shows the server's message and changes nothing.
        type(form, R.id.et_code, code.equals("0000") ? "1111" : "0000");
        type(form, R.id.et_new_password, "newpass9");
        submitForError(form, R.id.btn_reset, "验证码错误或已失效");
        // The store still holds the password the user was signed in with.
        assertEquals("secret1", user.password);
        type(form, R.id.et_code, code);
        // The code is now correct, so only the password check on the device stops this reset.
        type(form, R.id.et_new_password, "12345");
        click(form, R.id.btn_reset);
        assertEquals(string(R.string.me_user_login_password_error), text(form, R.id.tv_error));

        type(form, R.id.et_new_password, "newpass9");
        click(form, R.id.btn_reset);
        waitFor(() -> signedInUser() != null);
        settle();
        assertEquals("newpass9", user.password);
        assertEquals(user.id, store.userByToken(Hawk.get("ymUserToken")).id);
        assertEquals(string(R.string.me_user_reset_success), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.navigation_home, dest(main));

        // The new password logs in.
        click(accountSetting(main), R.id.btn_logout);
        // Logout is done only when both the login screen is showing and YM_USER has been written
        // again; the form is read after both.
        waitFor(() -> dest(main) == R.id.navigation_login && Hawk.get("YM_USER") != null);
        settle();
        View login = current(main).getView();
        assertEquals(user.mobile, text(login, R.id.et_mobile));
        type(login, R.id.et_password, "newpass9");
        click(login, R.id.btn_login);
        waitFor(() -> dest(main) == R.id.navigation_home && signedInUser() != null);
        settle();
        assertEquals(user.id, store.userByToken(Hawk.get("ymUserToken")).id);
    }

    @Test
    public void meShowsTheLoadedUser() throws Exception {
        Store.User user = signedIn("13911110004", false);
        // The store user is changed before startMain, so the first load of the Me tab already sees
        // these values.
        user.region = store.regions.get(1);
        user.channels.add(store.channels.get(2));
        user.accountAmount = new BigDecimal("12.50");
        user.rewardPoint = 30;
        user.passCard = 3;
        user.marketDueTime = new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-15");
        MainActivity main = startMain();
        View me = tab(main, R.id.navigation_me);

        assertEquals(user.name, text(me, R.id.tv_nick_name));
        assertEquals(user.mobile, text(me, R.id.tv_mobile));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(user.registerDate), text(me, R.id.tv_reg_date));
        assertEquals(user.region.name, text(me, R.id.tv_reg_region));
        // Channel 0 is expected before the added channel 2, and each name is preceded by one
        // space.
        assertEquals(" " + store.channels.get(0).name + " " + store.channels.get(2).name,
                text(me, R.id.tv_reg_channel));
        // The amount appears as plain 12.50, with no ¥ sign.
        assertEquals("12.50", text(me, R.id.tv_account_amount));
        assertEquals("30", text(me, R.id.tv_reward_point));
        assertEquals("2026-03-15", text(me, R.id.tv_due_date));
        assertEquals("3张", text(me, R.id.tv_remian_passcard_number));
        assertEquals(View.VISIBLE, me.findViewById(R.id.btn_get_passcard).getVisibility());
    }

    @Test
    public void newUserEditsProfileWithChannels() {
        Store.User user = signedIn("13911110005", false);
        // With region and channels cleared, startMain lands on the profile form as it does after a
        // fresh registration.
        user.region = null;
        user.channels.clear();
        MainActivity main = startMain();
        assertEquals(R.id.navigation_edit_profile, dest(main));
        View form = current(main).getView();

        // Nickname, region and channels are checked in turn.
        type(form, R.id.et_nick_name, "ab");
        click(form, R.id.btn_submit);
        // ab is too short, so the nickname error shows first even though region and channels are
        // also unset.
        assertEquals(string(R.string.me_user_nick_name_least), text(form, R.id.tv_error));
        type(form, R.id.et_nick_name, "张三建材");
        click(form, R.id.btn_submit);
        assertEquals(string(R.string.me_user_select_region_least), text(form, R.id.tv_error));
        click(form, R.id.btn_region);
        // Position 0 is 全国, so the list runs one ahead of store.regions: clicking position 2 picks
        // regions.get(1).
        ListView regions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("全国", regions.getAdapter().getItem(0));
        shadowOf(regions).performItemClick(2);
        assertEquals(store.regions.get(1).name, text(form, R.id.btn_region));
        click(form, R.id.btn_submit);
        assertEquals(string(R.string.me_user_select_channel_least), text(form, R.id.tv_error));

        // At most three channels: once three are ticked, the others cannot be.
        click(form, R.id.btn_channel);
        assertEquals(R.id.navigation_channels, dest(main));
        RecyclerView list = current(main).getView().findViewById(R.id.recycler_view);
        // The channel list loads asynchronously, so the test waits until every store channel is
        // listed.
        waitFor(() -> list.getAdapter().getItemCount() == store.channels.size());
        ChannelAdapter adapter = (ChannelAdapter) list.getAdapter();
        answersOnMainThread(adapter::getChannels, adapter::load);
        tick(list, 0);
        tick(list, 1);
        tick(list, 2);
        assertFalse(checkBox(list, 3).isClickable());
        // Unticking row 1 drops the count to two, so row 3 is enabled again and the saved
        // selection is rows 0 and 2.
        tick(list, 1);
        assertTrue(checkBox(list, 3).isClickable());
        // Saving from the toolbar menu returns to the profile form, which shows the ticked names,
        // each after a space.
        shadowOf(main).clickMenuItem(R.id.action_save);
        settle();
        assertEquals(R.id.navigation_edit_profile, dest(main));
        String channels = " " + store.channels.get(0).name + " " + store.channels.get(2).name;
        assertEquals(channels, text(form, R.id.tv_channels));

        // Submitting asks for confirmation first, and only the positive button sends the profile.
        click(form, R.id.btn_submit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cached user gets a region only once the server's answer has been stored.
        waitFor(() -> signedInUser().getRegion() != null);
        settle();
        assertEquals("张三建材", user.name);
        assertEquals(store.regions.get(1).id, user.region.id);
        assertEquals(2, user.channels.size());
        assertEquals(R.id.navigation_home, dest(main));

        View me = tab(main, R.id.navigation_me);
        assertEquals("张三建材", text(me, R.id.tv_nick_name));
        assertEquals(store.regions.get(1).name, text(me, R.id.tv_reg_region));
        assertEquals(channels, text(me, R.id.tv_reg_channel));
    }

    @Test
    public void modifyNickAndPassword() {
        Store.User user = signedIn("13911110006", false);
        MainActivity main = startMain();
        View setting = accountSetting(main);
        assertEquals(user.name, text(setting, R.id.tv_nick_name));

        click(setting, R.id.btn_modify_nick_name);
        View nick = current(main).getView();
        type(nick, R.id.et_nick_name, "ab");
        click(nick, R.id.btn_submit);
        assertEquals(string(R.string.me_user_nick_name_least), text(nick, R.id.tv_error));
        type(nick, R.id.et_nick_name, "李四五金");
        // Only the next request fails, so the first submit shows 服务器内部错误 and the repeated click
        // with the same nickname succeeds.
        failNext(null, 200);
        submitForError(nick, R.id.btn_submit, "服务器内部错误");
        click(nick, R.id.btn_submit);
        // The account-settings view held from before shows the new nickname once the app returns
        // to it.
        waitFor(() -> "李四五金".equals(text(setting, R.id.tv_nick_name)));
        assertEquals("李四五金", user.name);
        assertEquals(R.id.navigation_account_setting, dest(main));

        click(setting, R.id.btn_modify_password);
        View pwd = current(main).getView();
        type(pwd, R.id.et_old_password, "secret1");
        type(pwd, R.id.et_new_password, "secret1");
        click(pwd, R.id.btn_modify_password);
        // Equal old and new passwords are refused on the device, before any request.
        assertEquals(string(R.string.me_user_password_consist_error), text(pwd, R.id.tv_error));
        // The server checks the old password; its message shows.
        type(pwd, R.id.et_old_password, "wrong12");
        type(pwd, R.id.et_new_password, "newpass1");
        submitForError(pwd, R.id.btn_modify_password, "原密码错误");
        assertEquals("secret1", user.password);
        type(pwd, R.id.et_old_password, "secret1");
        click(pwd, R.id.btn_modify_password);
        waitFor(() -> dest(main) == R.id.navigation_account_setting);
        assertEquals("newpass1", user.password);
        assertEquals(string(R.string.me_user_modify_password_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutLeavesAnonymous() {
        Store.User user = signedIn("13911110007", false);
        String token = Hawk.get("ymUserToken");
        MainActivity main = startMain();
        click(accountSetting(main), R.id.btn_logout);
        waitFor(() -> dest(main) == R.id.navigation_login);
        waitFor(() -> Hawk.get("YM_USER") != null);
        settle();
        assertTrue(((User) Hawk.get("YM_USER")).isAnonymous());
        assertFalse(Hawk.contains("ymUserToken"));
        // Logout invalidates the old token in the store, while the account itself stays.
        assertNull(store.userByToken(token));
        assertNotNull(store.userByMobile(user.mobile));
    }

    @Test
    public void logoffWithSmsCode() {
        Store.User user = signedIn("13911110008", false);
        MainActivity main = startMain();
        click(accountSetting(main), R.id.btn_logoff);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(R.id.navigation_logoff, dest(main));
        View form = current(main).getView();
        assertEquals(user.mobile, text(form, R.id.tv_mobile));

        String code = retrieveCode(form, user.mobile);
        type(form, R.id.et_code, code.equals("0000") ? "1111" : "0000");
        submitForError(form, R.id.btn_logoff, "验证码错误或已失效");
        // A wrong code leaves the account in the store.
        assertNotNull(store.userByMobile(user.mobile));

        type(form, R.id.et_code, code);
        click(form, R.id.btn_logoff);
        // Logging off removes the account from the store and leaves an anonymous YM_USER, with no
        // token and no remembered mobile.
        waitFor(() -> store.userByMobile(user.mobile) == null);
        waitFor(() -> Hawk.get("YM_USER") != null && ((User) Hawk.get("YM_USER")).isAnonymous());
        settle();
        assertFalse(Hawk.contains("ymUserToken"));
        assertFalse(Hawk.contains("USER_MOBILE"));
        assertEquals(R.id.navigation_home, dest(main));
    }

    /**
     * Clicks the button and waits for the server's message in tv_error. The request runs on a
     * worker thread; the message must still be set on the main thread, which owns the views.
     */
    private static void submitForError(View form, int button, String message) {
        TextView error = form.findViewById(R.id.tv_error);
        // The one-element array lets the anonymous watcher record a thread, since inner classes
        // can capture only effectively final locals.
        Thread[] writer = new Thread[1];
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged runs on whichever thread sets the text, and only the latest change
                // is kept.
                writer[0] = Thread.currentThread();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        error.addTextChangedListener(watcher);
        click(form, button);
        waitFor(() -> message.equals(error.getText().toString()));
        // The watcher is detached so it does not stay on the form that later steps reuse.
        error.removeTextChangedListener(watcher);
        // Had the message been set from the worker thread, writer would hold that thread and this
        // assertion would fail.
        assertSame(Looper.getMainLooper().getThread(), writer[0]);
    }

    /**
     * Asks for an SMS code twice: the server fails the first request, whose message shows, and
     * sends the code on the second. Returns the code sent.
     */
    private String retrieveCode(View form, String mobile) {
        failNext(null, 200);
        submitForError(form, R.id.btn_retrieve_code, "服务器内部错误");
        click(form, R.id.btn_retrieve_code);
        // txt_code_remain becoming visible shows the second request succeeded.
        waitFor(() -> form.findViewById(R.id.txt_code_remain).getVisibility() == View.VISIBLE);
        // The code is read from the store, not from the screen.
        return store.smsCode(mobile);
    }

    /** The stored user once it is a signed-in one, else null. */
    private static User signedInUser() {
        User user = Hawk.get("YM_USER");
        // An anonymous User counts as signed out, so waits for sign-in ignore the anonymous entry
        // written on logout.
        return user == null || user.isAnonymous() ? null : user;
    }

    /** Me, then account settings; an anonymous user is sent on to the login form. */
    private View openLogin(MainActivity main) {
        // With no one signed in, opening account settings ends on the login form.
        accountSetting(main);
        settle();
        assertEquals(R.id.navigation_login, dest(main));
        return current(main).getView();
    }

    private View accountSetting(MainActivity main) {
        click(tab(main, R.id.navigation_me), R.id.btn_account_setting);
        return current(main).getView();
    }

    private View tab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(item);
        settle();
        return current(main).getView();
    }

    private static int dest(MainActivity main) {
        return nav(main).getCurrentDestination().getId();
    }

    private static View checkBox(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
        // laid-out rows can be used here.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cb_need_add);
    }

    private static void tick(RecyclerView list, int position) {
        checkBox(list, position).performClick();
        settle();
    }

    private static String string(int id) {
        // Expected error texts come from the app's own resources, so the tests follow the string
        // files.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
