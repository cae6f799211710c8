/*
 * Exercises the name-card tab and the screens it opens: story, personal info, labels,
 * organisation, publications and settings. A StubServer is restarted before each test, and user
 * 1's map is kept in me so saved values can be read back. Most tests open a screen, follow the
 * activity it starts, edit, and save through save(), which returns the edit screen's result to its
 * caller. They then assert both the caller's text and the server's copy. The helpers at the end
 * find the tab's root view, unwrap header-wrapped list adapters, and force a layout pass.
 */
package com.milavio.cgwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.milavio.cgwl.activity.card.MyPublishActivity;
import com.milavio.cgwl.activity.card.SetActivity;
import com.milavio.cgwl.activity.card.StoryEditActivity;
import com.milavio.cgwl.activity.card.StoryListActivity;
import com.milavio.cgwl.activity.card.UserEditActivity;
import com.milavio.cgwl.activity.card.UserInfoActivity;
import com.milavio.cgwl.activity.card.UserLableActivity;
import com.milavio.cgwl.activity.card.UserOrgAcitivity;
import com.milavio.cgwl.activity.card.UserOrgEditActivity;
import com.milavio.cgwl.activity.main.MainActivity;
import com.milavio.cgwl.utils.Cache;
import com.milavio.cgwl.views.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The name-card tab (名片SHOW), run as a user runs it. */
public class CardJobsTest extends JobTestBase {

    /**
     * User 1's map held by the current server; the tests read saved values from it after each
     * save.
     */
    private Map<String, Object> me;

    /** Every test starts from the seed data: the jobs change the user they run as. */
    @Before
    public void freshServer() throws Exception {
        // Replaces the shared server with a fresh one, so edits made by an earlier test are gone.
        server.stop();
        server = StubServer.start();
        me = server.users.get("1");
    }

    @Test
    public void cardHeaderShowsTheUser() throws Exception {
        login("13800000001", "123456");
        final View card = cardTab(launch(MainActivity.class));
        assertEquals("张伟", text(card, R.id.user_name));
        assertEquals("北京创新科技有限公司", text(card, R.id.user_org));
        assertEquals("13800000001", text(card, R.id.user_phone));
        // The head image arrives in the background, so the test waits until the ImageView has a
        // drawable.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) card.findViewById(R.id.user_head)).getDrawable() != null;
            }
        });
    }

    @Test
    public void guestOpensTheCardTab() throws Exception {
        // Without login the card tab still opens, with its title and an empty name.
        View card = cardTab(launch(MainActivity.class));
        assertEquals("名片SHOW", text(card, R.id.nav_title));
        assertEquals("", text(card, R.id.user_name));
    }

    @Test
    public void ownStoryShowsSections() throws Exception {
        StoryListActivity story = myStory();
        assertEquals("张伟", text(story, R.id.user_name));
        assertEquals("十年创业经历，先后创办两家科技企业。", text(story, R.id.grjj_tv));
        // On one's own story the business-relation section is shown, rows carry a delete button
        // and the call option is hidden; list rows are numbered 01., 02. and so on.
        assertEquals(View.VISIBLE, story.findViewById(R.id.story_sygx).getVisibility());
        assertEquals(View.GONE, story.findViewById(R.id.card_opt_phone).getVisibility());
        assertEquals(View.VISIBLE, row(story, R.id.sygx_list, 0).findViewById(R.id.item_del).getVisibility());
        assertEquals("01.中关村创业导师", text(row(story, R.id.yxzs_list, 0), R.id.item_value));
    }

    @Test
    public void otherUsersStoryCallsAndTexts() throws Exception {
        login("13800000001", "123456");
        final MainActivity main = launch(MainActivity.class);
        final ListView feed = (ListView) main.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls the unwrapped adapter, since the feed may wrap it with header rows.
                return inner(feed).getCount() > 1;
            }
        });
        // the newest record (course 202) is 李娜's: her head opens her card
        inner(feed).getView(1, null, feed).findViewById(R.id.user_head).performClick();
        StoryListActivity story = loaded(follow(main, StoryListActivity.class));
        assertEquals("李娜", text(story, R.id.user_name));
        // Another user's story hides the personal-intro section and offers call and SMS to that
        // user's phone.
        assertEquals(View.GONE, story.findViewById(R.id.story_grjj).getVisibility());
        tap(story, R.id.card_opt_phone);
        Intent call = shadowOf(story).getNextStartedActivity();
        // Call uses ACTION_CALL with a tel: URI, and SMS uses ACTION_SENDTO with smsto:, both
        // built from the viewed user's phone.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());
        tap(story, R.id.card_opt_sms);
        Intent sms = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000002", sms.getDataString());
    }

    @Test
    public void editTheThreeStoryTexts() throws Exception {
        StoryListActivity story = myStory();
        // Each row pairs the tapped section with its text view; titles and keys at the same index
        // give the edit screen's title and the server field that changes.
        int[][] ids = {{R.id.story_grjj, R.id.grjj_tv}, {R.id.story_zzsy, R.id.zzsy_tv}, {R.id.story_zlgs, R.id.zlgs_tv}};
        String[] titles = {"个人简介", "专注事业", "战略故事"};
        String[] keys = {"myStory", "majorCareer", "strategyStory"};
        for (int i = 0; i < 3; i++) {
            String old = text(story, ids[i][1]);
            tap(story, ids[i][0]);
            StoryEditActivity edit = follow(story, StoryEditActivity.class);
            assertEquals(titles[i], text(edit, R.id.nav_title));
            // The edit screen opens prefilled with the section's current text.
            assertEquals(old, text(edit, R.id.story_edit_value));
            type(edit, R.id.story_edit_value, "新的" + titles[i]);
            save(story, edit);
            assertEquals("新的" + titles[i], text(story, ids[i][1]));
            assertEquals("新的" + titles[i], me.get(keys[i]));
        }
    }

    @Test
    public void addARelationAndAnInfluence() throws Exception {
        StoryListActivity story = myStory();
        tap(story, R.id.story_sygx);
        StoryEditActivity edit = follow(story, StoryEditActivity.class);
        assertEquals("商业关系", text(edit, R.id.nav_title));
        // A new relation opens with an empty editor; saving appends it as the second row, numbered
        // 02.
        assertEquals("", text(edit, R.id.story_edit_value));
        type(edit, R.id.story_edit_value, "深圳华强集团 渠道伙伴");
        save(story, edit);
        assertEquals("02.深圳华强集团 渠道伙伴", text(row(story, R.id.sygx_list, 1), R.id.item_value));
        // The server keeps each relation as a map with busiRelation in relationList, and each
        // influence with affectNum in affectList.
        assertEquals("深圳华强集团 渠道伙伴", ((Map) ((List) me.get("relationList")).get(1)).get("busiRelation"));

        tap(story, R.id.story_yxzs);
        edit = follow(story, StoryEditActivity.class);
        assertEquals("影响指数", text(edit, R.id.nav_title));
        type(edit, R.id.story_edit_value, "清华大学客座教授");
        save(story, edit);
        assertEquals("02.清华大学客座教授", text(row(story, R.id.yxzs_list, 1), R.id.item_value));
        assertEquals("清华大学客座教授", ((Map) ((List) me.get("affectList")).get(1)).get("affectNum"));
    }

    @Test
    public void deleteARelationAndAnInfluence() throws Exception {
        final StoryListActivity story = myStory();
        // Same steps for both lists; list is final so the anonymous Callable can read it.
        for (final int list : new int[]{R.id.sygx_list, R.id.yxzs_list}) {
            ListView lv = (ListView) story.findViewById(list);
            View row = row(story, list, 0);
            // The row is clicked before its delete button is pressed.
            lv.performItemClick(row, 0, 0);
            row.findViewById(R.id.item_del).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Finds the list anew on each poll and waits until its adapter holds no row,
                    // which happens once the server has answered.
                    return ((ListView) story.findViewById(list)).getAdapter().getCount() == 0;
                }
            });
            assertEquals("删除成功", toast());
        }
        // Each seed list had one entry, so one delete each leaves both empty on the server.
        assertTrue(((List) me.get("relationList")).isEmpty());
        assertTrue(((List) me.get("affectList")).isEmpty());
    }

    @Test
    public void shareTheCard() throws Exception {
        StoryListActivity story = myStory();
        tap(story, R.id.nav_share);
        // Sharing goes through a chooser that wraps an ACTION_SEND intent. Its text is the
        // subject, the card page for the user id and the head image URL, one per line.
        Intent chooser = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("张伟的微名片", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("张伟的微名片\n" + server.serverUrl + "/wap/nameCard?userId=1\n" + server.serverUrl + "/head/1.jpg",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void personalInfoEditsAndLabels() throws Exception {
        login("13800000001", "123456");
        View card = cardTab(launch(MainActivity.class));
        card.findViewById(R.id.card_icon_gr).performClick();
        UserInfoActivity info = follow(card, UserInfoActivity.class);
        int[][] ids = {{R.id.user_name_tr, R.id.user_name}, {R.id.user_phone_tr, R.id.user_phone},
                {R.id.user_qq_tr, R.id.user_qq}, {R.id.user_email_tr, R.id.user_email}};
        String[] titles = {"姓名", "手机号", "QQ号码", "电子邮箱"};
        String[] values = {"张大伟", "13900000009", "20002002", "dawei@example.com"};
        String[] keys = {"userName", "userTel", "userQq", "userEmail"};
        for (int i = 0; i < 4; i++) {
            tap(info, ids[i][0]);
            UserEditActivity edit = follow(info, UserEditActivity.class);
            assertEquals(titles[i], text(edit, R.id.nav_title));
            // Each edit screen opens with the server's current value for its field.
            assertEquals(me.get(keys[i]), text(edit, R.id.user_edit_value));
            type(edit, R.id.user_edit_value, values[i]);
            save(info, edit);
            assertEquals(values[i], text(info, ids[i][1]));
            assertEquals(values[i], me.get(keys[i]));
        }
        // The cache is updated along with the server for all four fields.
        assertEquals("张大伟 13900000009 20002002 dawei@example.com", Cache.userinfo.getUserName() + " "
                + Cache.userinfo.getUserTel() + " " + Cache.userinfo.getUserQq() + " " + Cache.userinfo.getUserEmail());

        // Labels are shown space-separated and stored semicolon-separated.
        assertEquals("企业家 战略导师", text(info, R.id.user_lable));
        tap(info, R.id.user_lable_tr);
        UserLableActivity lable = follow(info, UserLableActivity.class);
        assertEquals("已选择2个标签来描述自己", text(lable, R.id.checked_num));
        ViewGroup tags = (ViewGroup) lable.findViewById(R.id.lable_view);
        // A third tag raises the count to 3; a fourth is refused with a toast and the count stays,
        // so at most three can be chosen.
        tags.getChildAt(2).performClick();
        assertEquals("已选择3个标签来描述自己", text(lable, R.id.checked_num));
        tags.getChildAt(3).performClick();
        assertEquals("最多可选3个", toast());
        assertEquals("已选择3个标签来描述自己", text(lable, R.id.checked_num));
        save(info, lable);
        assertEquals("企业家 战略导师 企划师", text(info, R.id.user_lable));
        assertEquals("企业家;战略导师;企划师", me.get("personTagNames"));
        assertEquals("企业家;战略导师;企划师", Cache.userinfo.getPersonTagNames());
    }

    @Test
    public void myPublicationsListFilterDelete() throws Exception {
        // Five records of user 1, one per type, with createTime rising with the index, so the
        // channel one is newest and listed first.
        String[] types = {"fund", "info", "platform", "product", "channel"};
        for (int i = 0; i < types.length; i++) {
            Map<String, Object> r = new LinkedHashMap<String, Object>();
            r.put("entityId", "90" + i);
            r.put("userId", "1");
            r.put("dynaType", types[i]);
            r.put("title", "我的" + types[i]);
            r.put("createTime", "2016-04-0" + (i + 1) + " 10:00");
            server.records.add(r);
        }
        login("13800000001", "123456");
        View card = cardTab(launch(MainActivity.class));
        card.findViewById(R.id.card_icon_fb).performClick();
        final MyPublishActivity pub = follow(card, MyPublishActivity.class);
        final ListView list = (ListView) pub.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Nine rows: the five added plus user 1's four seed publications counted in the
                // pull-to-refresh test.
                return inner(list).getCount() == 9;
            }
        });
        View first = inner(list).getView(0, null, list);
        assertEquals("我的channel", text(first, R.id.publish_title));
        assertEquals("张伟", text(first, R.id.user_name));
        // The position includes the header count, as a real click on the list row would.
        list.performItemClick(first, list.getHeaderViewsCount(), 0);
        // Deleting the top row removes its record from the server, and the product record moves up
        // to first.
        first.findViewById(R.id.pub_del_tv).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return inner(list).getCount() == 8;
            }
        });
        assertEquals("我的product", text(inner(list).getView(0, null, list), R.id.publish_title));
        assertFalse(server.records.toString().contains("我的channel"));

        // Each menu entry filters to one type, with shown[i] the single title expected; the first
        // comes from seed data.
        int[] menu = {R.id.card_puhlis_xm, R.id.card_puhlis_zj, R.id.card_puhlis_zx, R.id.card_puhlis_pt, R.id.card_puhlis_cp};
        String[] shown = {"城市智能停车平台", "我的fund", "我的info", "我的platform", "我的product"};
        for (int i = 0; i < menu.length; i++) {
            tap(pub, R.id.nav_title);
            popup().getContentView().findViewById(menu[i]).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return inner(list).getCount() > 0;
                }
            });
            assertEquals(1, inner(list).getCount());
            assertEquals(shown[i], text(inner(list).getView(0, null, list), R.id.publish_title));
        }
        tap(pub, R.id.nav_title);
        popup().getContentView().findViewById(R.id.card_puhlis_qd).performClick();
        // The channel filter now finds nothing, since its only record was deleted above.
        settle();
        assertEquals(0, inner(list).getCount());
    }

    @Test
    public void myOrganisation() throws Exception {
        login("13800000001", "123456");
        View card = cardTab(launch(MainActivity.class));
        card.findViewById(R.id.card_icon_zz).performClick();
        final UserOrgAcitivity org = follow(card, UserOrgAcitivity.class);
        // Seed trade. The organisation fields then go through the same edit-and-save loop as the
        // personal info.
        assertEquals("信息产业", text(org, R.id.org_trade));
        int[][] ids = {{R.id.org_name_tr, R.id.org_name}, {R.id.org_desc_tr, R.id.org_desc},
                {R.id.org_net_tr, R.id.org_net}, {R.id.org_email_tr, R.id.org_email}};
        String[] titles = {"组织名称", "机构简介", "企业官网", "电子邮箱"};
        String[] values = {"北京创新集团", "智能停车与信息化", "www.cx.example.com", "hr@cx.example.com"};
        String[] keys = {"orgName", "orgDesc", "orgNetAddr", "orgEmail"};
        for (int i = 0; i < 4; i++) {
            tap(org, ids[i][0]);
            UserOrgEditActivity edit = follow(org, UserOrgEditActivity.class);
            assertEquals(titles[i], text(edit, R.id.nav_title));
            type(edit, R.id.org_edit_value, values[i]);
            save(org, edit);
            assertEquals(values[i], text(org, ids[i][1]));
            assertEquals(values[i], me.get(keys[i]));
        }
        assertEquals("北京创新集团", Cache.userinfo.getOrgName());

        tap(org, R.id.org_trade_tr);
        Dialog trade = ShadowDialog.getLatestDialog();
        ((WheelView) trade.findViewById(R.id.sex_wheel)).setCurrentItem(2);
        trade.findViewById(R.id.sex_ok_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(org, R.id.org_trade).equals("专业服务");
            }
        });
        assertEquals("专业服务", me.get("orgTrade"));
        assertEquals("专业服务", Cache.userinfo.getOrgTrade());

        // 广东省, 深圳市 and the district the wheel then shows first (福田区)
        tap(org, R.id.org_district_tr);
        // Province index 2 and city index 1, with the district left on its first entry; the wait
        // ends once the text leaves the seed area.
        Dialog area = ShadowDialog.getLatestDialog();
        ((WheelView) area.findViewById(R.id.id_province)).setCurrentItem(2);
        ((WheelView) area.findViewById(R.id.id_city)).setCurrentItem(1);
        area.findViewById(R.id.district_ok_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !text(org, R.id.org_district).equals("北京市 北京市 朝阳区");
            }
        });
        assertEquals("广东省 深圳市 福田区", text(org, R.id.org_district));
        assertEquals("广东省 深圳市 福田区", me.get("areaName"));
        assertEquals("广东省 深圳市 福田区", Cache.userinfo.getAreaName());
    }

    @Test
    public void settingsOpensFromTheCardTab() throws Exception {
        login("13800000001", "123456");
        View card = cardTab(launch(MainActivity.class));
        card.findViewById(R.id.card_icon_zh).performClick();
        SetActivity set = follow(card, SetActivity.class);
        assertEquals("设置", text(set, R.id.nav_title));
        assertEquals("13800000001", text(set, R.id.user_phone));
    }

    @Test
    public void blankEditKeepsSaveOff() throws Exception {
        // Three edit screens are opened directly with an editTag and old text. Save is off at
        // start, on after non-blank text, and off again for text of only spaces.
        Class<?>[] screens = {StoryEditActivity.class, UserEditActivity.class, UserOrgEditActivity.class};
        String[] tags = {"GRJJ", "NAME", "ORG_NAME"};
        int[] fields = {R.id.story_edit_value, R.id.user_edit_value, R.id.org_edit_value};
        for (int i = 0; i < 3; i++) {
            Intent in = new Intent().putExtra("editTag", tags[i]).putExtra("editText", "旧");
            in.setClassName("com.milavio.cgwl", screens[i].getName());
            Activity edit = launch(screens[i].asSubclass(Activity.class), in);
            assertFalse(edit.findViewById(R.id.nav_save).isEnabled());
            type(edit, fields[i], "新");
            assertTrue(edit.findViewById(R.id.nav_save).isEnabled());
            type(edit, fields[i], "  ");
            assertFalse(edit.findViewById(R.id.nav_save).isEnabled());
        }
    }

    @Test
    public void failedUpdateShowsTheServersMsg() throws Exception {
        login("13800000001", "123456");
        // Changing the phone to one another account holds makes the server refuse with a message;
        // the screen shows it and stays open, and neither cache nor server changes.
        UserEditActivity edit = launch(UserEditActivity.class, new Intent().putExtra("editTag", "PHONE").putExtra("editText", "13800000001"));
        type(edit, R.id.user_edit_value, "13800000002");
        tap(edit, R.id.nav_save);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "该手机号已绑定其他账号".equals(toast());
            }
        });
        assertFalse(edit.isFinishing());
        assertEquals("13800000001", Cache.userinfo.getUserTel());
        assertEquals("13800000001", me.get("userTel"));
    }

    @Test
    public void pullToRefreshReloadsMyPublications() throws Exception {
        login("13800000001", "123456");
        View card = cardTab(launch(MainActivity.class));
        card.findViewById(R.id.card_icon_fb).performClick();
        final ListView list = (ListView) follow(card, MyPublishActivity.class).findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only user 1's four seed publications, since this test adds none.
                return inner(list).getCount() == 4;
            }
        });
        // A layout pass before and after the pull, as the screen would run between events, so the
        // list rebuilds its rows from the adapter's current count.
        frame(list);
        pull(list);
        frame(list);
        // until the reload comes back the list holds no row, so it shows none (a stale one would crash on 删除)
        for (int i = 0; i < list.getChildCount(); i++) {
            assertNull("a row the list no longer holds is shown", list.getChildAt(i).findViewById(R.id.publish_title));
        }
        // The reload then brings the four rows back.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return inner(list).getCount() == 4;
            }
        });
    }

    @Test
    public void failedRequestsShowTheNetworkToast() throws Exception {
        login("13800000001", "123456");
        String net = RuntimeEnvironment.getApplication().getString(R.string.net_work_error_msg);
        Class<?>[] screens = {StoryEditActivity.class, UserEditActivity.class, UserOrgEditActivity.class, UserLableActivity.class};
        // The label screen gets a null tag and no typing: fields has three entries, and the i <
        // fields.length check skips the fourth screen.
        String[] tags = {"ZLGS", "QQ", "ORG_NET", null};
        int[] fields = {R.id.story_edit_value, R.id.user_edit_value, R.id.org_edit_value};
        // With the server down, every save and load below fails.
        server.stop();
        try {
            for (int i = 0; i < screens.length; i++) {
                Intent in = new Intent().putExtra("editTag", tags[i]).putExtra("editText", "旧");
                in.setClassName("com.milavio.cgwl", screens[i].getName());
                Activity edit = launch(screens[i].asSubclass(Activity.class), in);
                if (i < fields.length) {
                    type(edit, fields[i], "新");
                }
                tap(edit, R.id.nav_save);
                // The toast count is a running total, so i + 1 means this screen's toast has
                // appeared and is the latest.
                waitForToasts(i + 1);
                assertEquals(net, toast());
                assertFalse(edit.isFinishing());
            }
            // The story list for user 1 loads on open, so its failure adds the next toast; back
            // still closes it.
            Intent in = new Intent().putExtra("USERID", "1");
            in.setClassName("com.milavio.cgwl", StoryListActivity.class.getName());
            StoryListActivity story = launch(StoryListActivity.class, in);
            waitForToasts(screens.length + 1);
            assertEquals(net, toast());
            tap(story, R.id.nav_back);
            assertTrue(story.isFinishing());
        } finally {
            server = StubServer.start();
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the fifth tab and gives its view. */
    private static View cardTab(MainActivity main) throws Exception {
        tap(main, R.id.main_tab_card);
        settle();
        View v = main.findViewById(R.id.card_icon_gr);
        // Climbs parents from a known card view until the next parent is main_content, so the
        // result is the tab's root view.
        while (((View) v.getParent()).getId() != R.id.main_content) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static <T extends Activity> T follow(View card, Class<T> cls) {
        // The card view's context is the activity hosting the tab.
        return follow((Activity) card.getContext(), cls);
    }

    /** Logs in as 张伟 and opens his story from the card tab's banner. */
    private static StoryListActivity myStory() throws Exception {
        login("13800000001", "123456");
        View card = cardTab(launch(MainActivity.class));
        card.findViewById(R.id.banner).performClick();
        return loaded(follow(card, StoryListActivity.class));
    }

    private static StoryListActivity loaded(final StoryListActivity story) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The story layout is in place once grjj_tv can be found.
                return story.findViewById(R.id.grjj_tv) != null;
            }
        });
        return story;
    }

    /** Taps save on an edit screen and hands its result back to the screen that opened it. */
    private static void save(Activity caller, final Activity edit) throws Exception {
        tap(edit, R.id.nav_save);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // Delivers the edit screen's result code and data to the caller under the edit's own
        // intent, as onActivityResult would; the callers' text updates asserted after save come
        // from this.
        shadowOf(caller).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    private static void waitForToasts(final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // ShadowToast counts every toast shown in the test, so n is cumulative.
                return ShadowToast.shownToastCount() == n;
            }
        });
    }

    /** A frame: the list measured and laid out again, as the screen does between events. */
    private static void frame(ListView list) {
        // requestLayout, then measure and layout at the list's current size and position.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    private static PopupWindow popup() {
        // The latest popup shown in the application, here the publication filter menu.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static ListAdapter inner(ListView l) {
        ListAdapter a = l.getAdapter();
        // A list with headers or footers wraps its adapter; counts and rows here come from the
        // wrapped one, so header rows are left out.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static View row(Activity a, int list, int i) {
        ListView l = (ListView) a.findViewById(list);
        // Builds a new row view for index i with no convertView, so it is not one of the list's
        // on-screen children.
        return l.getAdapter().getView(i, null, l);
    }
}
