/*
 * Drives the start, login, password, phone-binding and logout screens end to end under Robolectric
 * against the StubServer held in server. Its users and checkCodes maps are read and written
 * directly, both to seed accounts and to check what each screen sent. Each test types and taps as
 * a user would, and waits on toasts or on a screen finishing where a request runs in the
 * background. It then asserts both the screen and the server or shared-preference state. Code
 * screens are recorded so their countdown is stopped after each test.
 */
package com.milavio.cgwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.milavio.cgwl.activity.card.SetActivity;
import com.milavio.cgwl.activity.main.MainActivity;
import com.milavio.cgwl.activity.user.AccLoginActivity;
import com.milavio.cgwl.activity.user.BindPhoneActivity;
import com.milavio.cgwl.activity.user.FindPwdActivity;
import com.milavio.cgwl.activity.user.LoginActivity;
import com.milavio.cgwl.activity.user.SmsActivity;
import com.milavio.cgwl.activity.user.UpdatePwdActivity;
import com.milavio.cgwl.utils.Cache;
import com.milavio.cgwl.utils.ReadProperties;
import com.milavio.cgwl.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Start-up and the account jobs, run through the screens as a user does. */
public class AccountJobsTest extends JobTestBase {

    /**
     * Runs before each test. It gives user 1 a password, phone and nickname, and user 2 a
     * password, and the login, reset and settings tests below log in with exactly these values.
     */
    @Before
    public void seedUsers() {
        server.users.get("1").put("password", "123456");
        server.users.get("1").put("userTel", "13800000001");
        server.users.get("1").put("nickname", "微信张伟");
        server.users.get("2").put("password", "123456");
    }

    /**
     * Private-mode preferences file CGWL; the saved login is kept under its SAVE_SETTING_USER key.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CGWL", 0);
    }

    /**
     * Sends only a back-key down event. In the intro test one such event gives the exit toast and
     * a second finishes the screen.
     */
    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Code screens a test opened: destroyed after it, as the system does, which stops their 120-second countdown. */
    private final List<Activity> codeScreens = new ArrayList<Activity>();

    @After
    public void destroyCodeScreens() {
        // Reflection reaches the protected onDestroy directly, since these screens are not driven
        // to destroy through a lifecycle controller.
        for (Activity a : codeScreens) {
            ReflectionHelpers.callInstanceMethod(a, "onDestroy");
        }
    }

    /** Gets the SMS code on a code screen and types the code the server was sent. */
    private String getCode(Activity a, String phone) throws Exception {
        // Recorded before any tap, so the countdown that the tap starts is stopped even if a later
        // wait in the test fails.
        codeScreens.add(a);
        type(a, R.id.user_tel, phone);
        tap(a, R.id.gain_pinTV);
        waitFor(toastIs("验证码已发送，请注意查收"));
        // The code the server recorded for this phone, so the test types exactly what was sent.
        return server.checkCodes.get(phone);
    }

    @Test
    public void startUpOpensLoginForNewUserAndMainForSavedOne() throws Exception {
        // With no saved login the start reaches LoginActivity; after a login, the same start
        // reaches MainActivity with the cached user.
        follow(restart(), LoginActivity.class);

        login("13800000001", "123456");
        MainActivity main = follow(restart(), MainActivity.class);
        assertEquals("1", Cache.userinfo.getUserId());
        assertEquals("微信张伟", Cache.userinfo.getNickname());
        // Labels in the same order as ids, so index i pairs each label with its tab view.
        String[] tabs = {"主题动态", "华企好项目", "创革商学院", "BOSS商务", "名片SHOW"};
        int[] ids = {R.id.main_tab_dyn, R.id.main_tab_pro, R.id.main_tab_col, R.id.main_tab_bus, R.id.main_tab_card};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(tabs[i], text(main, ids[i]));
        }
        // A fragment in main_content shows that the main screen has loaded a tab.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) != null);
    }

    @Test
    public void introPagesThenBrowseWithoutLoginAndBackTwiceQuits() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        ViewPager pager = (ViewPager) login.findViewById(R.id.viewPager);
        PagerAdapter adapter = pager.getAdapter();
        String[] titles = {"创革未来", "创革商学院", "华企好项目", "主题动态", "BOSS商务", "名片SHOW", "未来私董会"};
        // Seven intro pages; each instantiated page's banner_title is compared in order.
        assertEquals(titles.length, adapter.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text((View) adapter.instantiateItem(pager, i), R.id.banner_title));
        }
        // Browsing without login finishes the login screen and opens MainActivity with an empty
        // cached user id.
        tap(login, R.id.login_btn_fut);
        assertTrue(login.isFinishing());
        follow(login, MainActivity.class);
        assertEquals("", Cache.userinfo.getUserId());

        LoginActivity again = launch(LoginActivity.class);
        // The first back press only toasts and keeps the screen; the second finishes it.
        back(again);
        assertEquals("再按一次退出程序", toast());
        assertFalse(again.isFinishing());
        back(again);
        assertTrue(again.isFinishing());
    }

    @Test
    public void weChatLogin() throws Exception {
        // Built through a controller so the test can pause and resume the login screen, as leaving
        // for WeChat and coming back would.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        tap(login, R.id.login_btn_now);
        // Pause first, then the callback screen, then resume: the resume is where the login screen
        // picks up the stored code and logs in.
        controller.pause();
        WXEntryActivity wx = follow(login, WXEntryActivity.class);
        // The callback screen closes on its own once it has handled the response.
        assertTrue(wx.isFinishing());
        controller.resume();
        waitFor(finishing(login));
        follow(login, MainActivity.class);
        assertEquals("王小明", Cache.userinfo.getNickname());
        // The server account behind the logged-in user now carries the unionid from the WeChat
        // exchange, and the saved login in preferences names that user.
        Map<String, Object> user = server.users.get(Cache.userinfo.getUserId());
        assertEquals("oWxUni0nId0001", user.get("unionid"));
        assertTrue(prefs().getString("SAVE_SETTING_USER", "").contains("王小明"));
    }

    /** WeChat's API down, then answering with a page that is not JSON: each attempt says so, closes its dialog, and runs once. */
    @Test
    public void failedWeChatLoginSaysSoAndRunsOnce() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        // With the server stopped, the first attempt's token request fails and must end in the
        // access-token error toast with its dialog closed.
        server.stop();
        HttpServer page = null;
        try {
            weChatAttempt(controller);
            waitFor(toastIs("获取access_token错误"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // A further pause and resume must not run the login again or reopen the dialog.
            controller.pause().resume();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // Serves every path on the port of the configured wx.api.url with a 200 whose body is
            // HTML, not JSON.
            page = HttpServer.create(new InetSocketAddress(new URL(ReadProperties.getPropertyByStr("wx.api.url")).getPort()), 0);
            page.createContext("/", ex -> {
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write("<html>系统维护中</html>".getBytes("UTF-8"));
                ex.close();
            });
            page.start();
            weChatAttempt(controller);
            // An unparsable body ends in the network-unavailable toast, not the access-token one.
            waitFor(toastIs("网络不可用，请检查网络设置"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            if (page != null) {
                page.stop(0);
            }
            // Runs whatever happened above, so the server field again holds a running StubServer.
            server = stubserver.StubServer.start();
        }
        // After both failures the login screen is still open.
        assertFalse(login.isFinishing());
    }

    /** Taps the WeChat login, WeChat answers, and the login screen comes back. */
    private static void weChatAttempt(ActivityController<LoginActivity> controller) {
        // Same pause, callback, resume order as the successful login; the resume is where the
        // login screen acts on the callback's result.
        tap(controller.get(), R.id.login_btn_now);
        controller.pause();
        follow(controller.get(), WXEntryActivity.class);
        controller.resume();
    }

    @Test
    public void phoneLogin() throws Exception {
        LoginActivity start = launch(LoginActivity.class);
        tap(start, R.id.more_tv);
        // The more link opens a dialog, and its account-login button leads to the phone login
        // screen and finishes the start screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.acc_login_btn).performClick();
        AccLoginActivity acc = follow(start, AccLoginActivity.class);
        assertTrue(start.isFinishing());
        type(acc, R.id.user_tel, "13800000002");
        type(acc, R.id.user_pwd, "123456");
        tap(acc, R.id.login_tv);
        waitFor(finishing(acc));
        follow(acc, MainActivity.class);
        assertEquals("李娜", Cache.userinfo.getNickname());
        assertEquals("13800000002", Cache.userinfo.getUserTel());
        // The saved login in preferences holds the phone number used.
        assertTrue(prefs().getString("SAVE_SETTING_USER", "").contains("13800000002"));
    }

    @Test
    public void phoneLoginChecks() throws Exception {
        AccLoginActivity acc = launch(AccLoginActivity.class);
        type(acc, R.id.user_pwd, "123456");
        // The button is disabled, yet the tap below still reaches the checks, which report in
        // order: empty phone, malformed phone, empty password, then wrong credentials.
        assertFalse(acc.findViewById(R.id.login_tv).isEnabled());
        tap(acc, R.id.login_tv);
        assertEquals("手机号不能为空", toast());
        type(acc, R.id.user_tel, "12345");
        tap(acc, R.id.login_tv);
        assertEquals("手机号不合法", toast());
        type(acc, R.id.user_tel, "13800000001");
        type(acc, R.id.user_pwd, "");
        tap(acc, R.id.login_tv);
        assertEquals("密码不能为空", toast());
        type(acc, R.id.user_pwd, "000000");
        tap(acc, R.id.login_tv);
        // Only the wrong password needs the server, so only it is waited for; the earlier checks
        // toast at once.
        waitFor(toastIs("手机号或密码错误"));
        assertFalse(acc.isFinishing());
        // A failed login leaves the cached user id empty.
        assertEquals("", Cache.userinfo.getUserId());
    }

    @Test
    public void forgotPasswordBySmsCode() throws Exception {
        AccLoginActivity acc = launch(AccLoginActivity.class);
        type(acc, R.id.user_tel, "13800000002");
        // The phone typed on the login screen is carried over and shown on the code screen.
        tap(acc, R.id.forget_pwd_tv);
        SmsActivity sms = follow(acc, SmsActivity.class);
        assertEquals("找回密码", text(sms, R.id.nav_title));
        assertEquals("13800000002", text(sms, R.id.user_tel));
        type(sms, R.id.identifying_code_et, getCode(sms, "13800000002"));
        tap(sms, R.id.next_step_tv);
        FindPwdActivity find = follow(sms, FindPwdActivity.class);
        type(find, R.id.new_pwd, "654321");
        type(find, R.id.new_pwd_again, "654321");
        tap(find, R.id.btn_ok);
        waitFor(finishing(find));
        follow(find, MainActivity.class);
        assertEquals("李娜", Cache.userinfo.getNickname());
        // The server now stores the new password, and logging in with it succeeds.
        assertEquals("654321", server.users.get("2").get("password"));
        login("13800000002", "654321");
    }

    @Test
    public void smsCodeAndNewPasswordChecks() throws Exception {
        SmsActivity sms = launch(SmsActivity.class);
        String code = getCode(sms, "13800000002");
        // A wrong code, then the right code for another phone, are both refused without leaving
        // the screen.
        type(sms, R.id.identifying_code_et, "0000");
        tap(sms, R.id.next_step_tv);
        assertEquals("验证码输错误", toast());
        type(sms, R.id.identifying_code_et, code);
        type(sms, R.id.user_tel, "13800000001");
        tap(sms, R.id.next_step_tv);
        assertEquals("手机号与验证码不匹配", toast());
        assertFalse(sms.isFinishing());

        // Opens the new-password screen directly with a phone extra, skipping the code step.
        FindPwdActivity find = launch(FindPwdActivity.class,
                new Intent().putExtra("phone", "13800000002"));
        assertFalse(find.findViewById(R.id.btn_ok).isEnabled());
        tap(find, R.id.btn_ok);
        assertEquals("新密码不能为空", toast());
        type(find, R.id.new_pwd, "111111");
        type(find, R.id.new_pwd_again, "222222");
        tap(find, R.id.btn_ok);
        assertEquals("两次密码输入不一致", toast());
        // Neither refused entry changed user 2's stored password.
        assertEquals("123456", server.users.get("2").get("password"));
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        login("13800000001", "123456");
        SetActivity set = launch(SetActivity.class);
        tap(set, R.id.change_pwd_tr);
        UpdatePwdActivity update = follow(set, UpdatePwdActivity.class);
        assertEquals("修改密码", text(update, R.id.nav_title));
        type(update, R.id.new_pwd, "abc123");
        type(update, R.id.new_pwd_again, "abc123");
        tap(update, R.id.btn_ok);
        waitFor(finishing(update));
        assertEquals("密码修改成功", toast());
        assertEquals("abc123", server.users.get("1").get("password"));
        login("13800000001", "abc123");
    }

    @Test
    public void bindPhoneFromSettings() throws Exception {
        login("13800000001", "123456");
        SetActivity set = launch(SetActivity.class);
        tap(set, R.id.phone_tr);
        // Settings starts the bind screen for a result. The test launches that intent itself and
        // later hands the bind screen's result back.
        ShadowActivity.IntentForResult asked = shadowOf(set).getNextStartedActivityForResult();
        BindPhoneActivity bind = launch(BindPhoneActivity.class, asked.intent);
        assertEquals("绑定手机号", text(bind, R.id.nav_title));
        // The code goes to a phone on no account, and binding replaces user 1's phone on the
        // server.
        type(bind, R.id.identifying_code_et, getCode(bind, "13900000009"));
        tap(bind, R.id.next_step_tv);
        waitFor(finishing(bind));
        assertEquals("手机号绑定成功", toast());
        assertEquals("13900000009", server.users.get("1").get("userTel"));
        // receiveResult delivers the bind screen's result code and data to settings as
        // onActivityResult would; settings then shows the new phone.
        shadowOf(set).receiveResult(asked.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertEquals("13900000009", text(set, R.id.user_phone));
    }

    @Test
    public void logoutForgetsTheSavedLogin() throws Exception {
        login("13800000001", "123456");
        assertTrue(prefs().contains("SAVE_SETTING_USER"));
        SetActivity set = launch(SetActivity.class);
        tap(set, R.id.logout_btn);
        follow(set, LoginActivity.class);
        assertTrue(set.isFinishing());
        // Logout removed the saved login, so the next start reaches the login screen again.
        assertFalse(prefs().contains("SAVE_SETTING_USER"));
        follow(restart(), LoginActivity.class);
    }

    @Test
    public void settingsShowNicknameAndPhone() throws Exception {
        login("13800000001", "123456");
        MainActivity main = launch(MainActivity.class);
        tap(main, R.id.main_tab_card);
        // Lets the tab switch finish before the tab's settings icon is tapped.
        settle();
        tap(main, R.id.card_icon_zh);
        SetActivity set = follow(main, SetActivity.class);
        assertEquals("设置", text(set, R.id.nav_title));
        assertEquals("微信张伟", text(set, R.id.wei_xin));
        assertEquals("13800000001", text(set, R.id.user_phone));
    }
}
