package com.milavio.cgwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.milavio.cgwl.activity.card.MyPublishActivity;
import com.milavio.cgwl.activity.college.EventDetActivity;
import com.milavio.cgwl.activity.college.SeekDetActivity;
import com.milavio.cgwl.activity.college.SeekEditActivity;
import com.milavio.cgwl.activity.main.MainActivity;
import com.milavio.cgwl.activity.user.LoginActivity;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.utils.ReadProperties;
import com.milavio.cgwl.views.CircleImageView;
import com.milavio.cgwl.views.XListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

/**
 * The business-school tab (创革商学院): courses, course detail, sign-up, share, info list, detail and publishing.
 */
public class CollegeJobsTest extends JobTestBase {

    /**
     * Base URLs read from the properties file; the share tests build their expected text from
     * them.
     */
    private static final String WAP = ReadProperties.getPropertyByStr("server.url.wap");
    private static final String IMG = ReadProperties.getPropertyByStr("server.url.img");
    /**
     * Controller of the main screen. Each call to college() replaces it, and tests use it for
     * lifecycle calls and for tapping the main screen's views.
     */
    private ActivityController<MainActivity> main;
    /**
     * Incremented by each pick and static, so every gallery pick in a run writes a file with a new
     * number and content, and tests can match an upload back to its pick.
     */
    private static int picked;
    /** The gallery's row has no path, as for a picture on a card taken out. */
    private static boolean lost;

    /** The gallery: content://media/.../N resolves through DATA to Pictures/N.jpg on the external storage. */
    public static class Gallery extends ContentProvider {
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{lost ? null : pictures() + "/" + uri.getLastPathSegment() + ".jpg"});
            return c;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Folder of the files the Gallery provider points at; pick writes each gallery photo here.
     */
    private static String pictures() {
        return Environment.getExternalStorageDirectory().getPath() + "/Pictures";
    }

    /**
     * Runs before each test. It mounts external storage and creates the camera and Pictures
     * folders so that saved photos and gallery files have somewhere to go. It registers Gallery
     * under the authority "media" so the URIs built by pick resolve to it, and it clears lost
     * because it is static and one test sets it.
     */
    @Before
    public void device() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a user touches the screen
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();
        new File(pictures()).mkdirs();
        Robolectric.setupContentProvider(Gallery.class, "media");
        lost = false;
    }

    /**
     * Ten extra courses give two pages. The first page ends at 课程3 (the seed courses first, then
     * 课程10 down to 课程3, ten rows), and loading more adds 课程2 and 课程1 for twelve rows. The test
     * then checks that a pull-to-refresh or a return to the screen reloads only the first page.
     */
    @Test
    public void courseListLoadsMoreRefreshesAndReloadsOnReturn() throws Exception {
        List<Map<String, Object>> extra = tenCourses();
        server.records.addAll(extra);
        try {
            final XListView list = college();
            // The list's first item is a header whose second child is the banner pager.
            View banner = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1);
            assertEquals(3, ((ViewPager) banner).getAdapter().getCount());
            assertEquals(260, banner.getLayoutParams().height);
            assertEquals(10, rows(list));
            assertEquals("李娜|上海远航投资管理有限公司投资总监|2016-03-05 14:00|股权融资沙龙|时间: |2016-03-26 14:00|地点: |"
                    + "上海市浦东新区世纪大道100号|0人已报名|", texts(row(list, 0)));
            assertEquals("1人已报名", text(row(list, 1), R.id.event_attent));
            TextView more = footer(list);
            // A visibility of 0 is View.VISIBLE, so the footer shows while more pages may exist.
            assertEquals("查看更多|0", more.getText() + "|" + more.getVisibility());

            ((View) more.getParent()).performClick();
            waitFor(rows(list, 12, "课程1"));
            // The footer is hidden once a page comes back short, meaning no more courses remain.
            assertEquals(View.GONE, more.getVisibility());
            pull(list);
            waitFor(rows(list, 10, "课程3"));
            assertEquals(View.VISIBLE, more.getVisibility());

            ((View) more.getParent()).performClick();
            waitFor(rows(list, 12, "课程1"));
            // Going through stop and restart makes the tab reload from the first page, dropping
            // the second.
            main.pause().stop().restart().resume();
            waitFor(rows(list, 10, "课程3"));
        } finally {
            // Taken out again so the extra courses do not appear in other tests' lists.
            server.records.removeAll(extra);
        }
    }

    @Test
    public void courseListGetsOverFailedRequests() throws Exception {
        List<Map<String, Object>> extra = tenCourses();
        server.records.addAll(extra);
        try {
            XListView list = college();
            View more = (View) footer(list).getParent();
            server.stop();
            try {
                more.performClick(); // the second page does not come
                answered();
            } finally {
                // A freshly started server is used, so the extra courses are added to its records
                // again.
                server = StubServer.start();
                server.records.addAll(extra);
            }
            more.performClick();
            waitFor(rows(list, 12, "课程1"));

            server.stop();
            try {
                main.pause().stop().restart().resume(); // back on the list, whose reload does not come,
                dragUp(list);                           // and reading on down it
                answered();
                assertEquals(0, rows(list));
            } finally {
                server = StubServer.start();
            }
        } finally {
            server.records.removeAll(extra);
        }
    }

    @Test
    public void infoListShowsOnTheRightSegment() throws Exception {
        login("13800000002", "123456");
        Map<String, Object> info = publish("右侧资讯", 2);
        XListView list = college();
        View eidt = main.get().findViewById(R.id.nav_eidt);
        assertEquals(View.INVISIBLE, eidt.getVisibility());
        tap(main.get(), R.id.nav_segment_right);
        waitFor(first(list, R.id.seek_title, "右侧资讯"));
        assertEquals(View.VISIBLE, eidt.getVisibility());
        // The createTime value comes from the stored record, because it is set when the info is
        // published.
        assertEquals("李娜|上海远航投资管理有限公司投资总监|" + info.get("createTime") + "|右侧资讯|", texts(row(list, 0)));
        assertEquals(2, ((ViewGroup) row(list, 0).findViewById(R.id.photoView)).getChildCount());

        tap(main.get(), R.id.nav_segment_left);
        waitFor(first(list, R.id.event_title, "股权融资沙龙"));
        assertEquals(View.INVISIBLE, eidt.getVisibility());

        int courses = rows(list);
        tap(main.get(), R.id.nav_segment_right);
        tap(main.get(), R.id.nav_segment_left); // back before the info list has come
        answered();
        assertEquals(courses, rows(list));
    }

    @Test
    public void courseDetailShowsEveryFieldAndCalls() throws Exception {
        login("13800000002", "123456");
        EventDetActivity det = course(1);
        assertEquals("返回|活动详情|分享|张伟|北京创新科技有限公司总经理|企业战略创新实战营|事件: 第十二期创新实战营|时间: 2016-03-19 09:00|"
                + "地址: |北京市海淀区中关村大街1号|战略|创新|管理|费用: 2980元|对象: 企业创始人、高管|活动联系人: 刘老师|电话: 010-88886666|拨打|"
                + "平台简介|两天一夜的沉浸式战略工作坊。|事件案例|创革未来平台汇聚企业家、投资人与导师。|特别诚邀|特邀知名投资人现场点评|"
                + "流程大纲|签到、主题演讲、分组研讨、路演点评|已报名|取消报名|", texts(det.findViewById(android.R.id.content)));
        ViewGroup heads = (ViewGroup) det.findViewById(R.id.photoView);
        assertTrue(heads.getChildCount() == 1 && heads.getChildAt(0) instanceof CircleImageView);

        tap(det, R.id.phone_bg);
        Intent call = shadowOf(det).getNextStartedActivity();
        // The call intent carries the contact number with its dash removed.
        assertEquals("android.intent.action.CALL|tel:01088886666", call.getAction() + "|" + call.getData());
    }

    @Test
    public void signUpHoldsAcrossARestartThenCancels() throws Exception {
        login("13800000001", "123456");
        EventDetActivity det = course(1);
        List<Object> attendees = (List<Object>) server.records.get(0).get("attendees");
        assertEquals("报名该课程", text(det, R.id.course_flag));
        tap(det, R.id.course_flag);
        waitFor(label(det, "取消报名"));
        // The account logged in here is recorded as attendee "1".
        assertTrue(attendees.contains("1"));
        tap(det, R.id.course_flag); // cancels and signs up again on the same screen
        waitFor(label(det, "报名该课程"));
        assertFalse(attendees.contains("1"));
        tap(det, R.id.course_flag);
        waitFor(label(det, "取消报名"));
        // After the app restarts back to the main screen, the detail still shows the user as
        // signed up, so the state comes from the server and not from the screen.
        follow(restart(), MainActivity.class);
        det = course(1);
        assertEquals("取消报名", text(det, R.id.course_flag));
        tap(det, R.id.course_flag);
        waitFor(label(det, "报名该课程"));
        assertFalse(attendees.contains("1"));
    }

    @Test
    public void shareACourse() throws Exception {
        EventDetActivity det = course(1);
        tap(det, R.id.nav_share);
        Intent send = shadowOf(det).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("企业战略创新实战营|企业战略创新实战营\n" + WAP + "/wap/courseDetail?entityId=201\n" + IMG + "/banner/android/college_banner_1.jpg",
                send.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void infoDetailShowsItsPhotosAndShares() throws Exception {
        login("13800000002", "123456");
        Map<String, Object> info = publish("详情资讯", 3);
        XListView list = college();
        tap(main.get(), R.id.nav_segment_right);
        waitFor(first(list, R.id.seek_title, "详情资讯"));
        list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
        SeekDetActivity det = follow(main.get(), SeekDetActivity.class);
        waitFor(shows(det, R.id.seek_content));
        assertEquals("返回|资讯详情|分享|详情资讯|李娜|发表于   " + info.get("createTime") + "|浏览 |1次|详情资讯的内容|",
                texts(det.findViewById(android.R.id.content)));
        assertEquals(3, ((ViewGroup) det.findViewById(R.id.photoView)).getChildCount());

        tap(det, R.id.nav_share);
        Intent send = shadowOf(det).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("详情资讯\n" + WAP + "/wap/infoDetail?entityId=" + info.get("entityId") + "\n" + IMG
                + ((Map) ((List) info.get("phosts")).get(0)).get("PATH"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void publishAnInfoWithCameraAndGalleryPhotos() throws Exception {
        college();
        tap(main.get(), R.id.nav_segment_right);
        tap(main.get(), R.id.nav_eidt);
        assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        login("13800000002", "123456");
        XListView list = college();
        tap(main.get(), R.id.nav_segment_right);
        tap(main.get(), R.id.nav_eidt);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SeekEditActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SeekEditActivity> edit = Robolectric.buildActivity(SeekEditActivity.class, next).setup();
        int before = server.uploads.size();
        pick(edit, true);
        int gallery = pick(edit, false);
        assertEquals(3, ((ViewGroup) edit.get().findViewById(R.id.photos)).getChildCount());
        Map<String, Object> info = save(edit, "新发布的资讯");
        // The second account publishes here, so the stored userId is "2".
        assertEquals("2|info|新发布的资讯的内容|2", info.get("userId") + "|" + info.get("dynaType") + "|" + info.get("content")
                + "|" + ((List) info.get("phosts")).size());
        assertEquals(before + 2, server.uploads.size());
        assertEquals("photo-" + gallery, new String(server.uploads.get(((Map) ((List) info.get("phosts")).get(1)).get("PATH"))));

        // Returning to the main screen reloads the list, which now leads with the new info.
        main.pause().stop().restart().resume();
        waitFor(first(list, R.id.seek_title, "新发布的资讯"));

        // The new info must also reach the dynamic feed tab and the My Publish screen opened from
        // the card tab.
        tap(main.get(), R.id.main_tab_dyn);
        XListView feed = (XListView) tab(0).findViewById(R.id.listView);
        pull(feed);
        waitFor(lists(feed, "发布了一个资讯|新发布的资讯|"));

        tap(main.get(), R.id.main_tab_card);
        settle();
        tap(main.get(), R.id.card_icon_fb);
        MyPublishActivity mine = follow(main.get(), MyPublishActivity.class);
        waitFor(lists((XListView) mine.findViewById(R.id.listView), "新发布的资讯"));
    }

    @Test
    public void photosThatCannotBeReadOrSavedAreLeftOut() throws Exception {
        login("13800000002", "123456");
        ActivityController<SeekEditActivity> edit = Robolectric.buildActivity(SeekEditActivity.class).setup();
        lost = true;
        pick(edit, false);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        for (File f : camera.listFiles()) {
            f.delete();
        }
        assertTrue(camera.delete());
        pick(edit, true);
        assertEquals(1, ((ViewGroup) edit.get().findViewById(R.id.photos)).getChildCount());
        assertEquals(0, ((List) save(edit, "没有图片的资讯").get("phosts")).size());
    }

    @Test
    public void publishStaysOffWithAnEmptyTitle() throws Exception {
        SeekEditActivity edit = launch(SeekEditActivity.class);
        ViewGroup save = (ViewGroup) edit.findViewById(R.id.nav_save);
        type(edit, R.id.seek_content, "只有内容");
        assertFalse(save.isEnabled());
        assertEquals(R.mipmap.nav_fabu_a, shadowOf(save.getChildAt(0).getBackground()).getCreatedFromResId());
        type(edit, R.id.seek_title, "标题");
        assertTrue(save.isEnabled());
        assertEquals(R.mipmap.nav_fabu_b, shadowOf(save.getChildAt(0).getBackground()).getCreatedFromResId());
        type(edit, R.id.seek_title, "  ");
        assertFalse(save.isEnabled());
    }

    @Test
    public void aSeventhPhotoIsRefused() throws Exception {
        ActivityController<SeekEditActivity> edit = Robolectric.buildActivity(SeekEditActivity.class).setup();
        for (int i = 0; i < 6; i++) {
            pick(edit, false);
        }
        ViewGroup photos = (ViewGroup) edit.get().findViewById(R.id.photos);
        assertEquals(7, photos.getChildCount());
        Dialog last = ShadowDialog.getLatestDialog();
        photos.getChildAt(0).performClick();
        assertEquals("图片数6张已满", toast());
        assertTrue(last == ShadowDialog.getLatestDialog());
    }

    // ---------------------------------------------------------------- helpers

    /** Ten more courses, older than the seed ones, so the course list has a second page. */
    private static List<Map<String, Object>> tenCourses() {
        // Each course i gets entityId "90"+i and createTime 10:(10+i). For example, i=10 gives
        // "9010", 10:20 and 课程10, so the newest extra course has the largest i.
        List<Map<String, Object>> extra = new ArrayList<Map<String, Object>>();
        for (int i = 1; i <= 10; i++) {
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("entityId", "90" + i);
            c.put("userId", "1");
            c.put("dynaType", "course");
            c.put("createTime", "2016-01-01 10:" + (10 + i));
            c.put("courseTitle", "课程" + i);
            extra.add(c);
        }
        return extra;
    }

    /** Waits until every request sent so far has been answered (a failed one after its retries) and handled. */
    private static void answered() throws Exception {
        // Reads the static client field of HttpUtil by reflection to reach the thread pool that
        // runs its requests. It waits until no task is active, then settles so the responses'
        // main-thread callbacks have run.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) ReflectionHelpers.getStaticField(HttpUtil.class, "client")).getThreadPool();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pool.getActiveCount() == 0;
            }
        });
        settle();
    }

    /** Opens the main screen, taps the college tab and waits for the first page of courses. */
    private XListView college() throws Exception {
        // Builds a new main screen on every call, which replaces main, and waits until at least
        // one course row is present.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        tap(main.get(), R.id.main_tab_col);
        // The fragment view at index 1 of the main content is the college tab.
        final XListView list = (XListView) tab(1).findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) > 0;
            }
        });
        return list;
    }

    /** The n-th fragment view added to the main screen. */
    private View tab(int n) throws Exception {
        // Settles first so that pending fragment transactions have added their views.
        settle();
        return ((ViewGroup) main.get().findViewById(R.id.main_content)).getChildAt(n);
    }

    /** Opens the course in row n of the college tab and waits for its detail. */
    private EventDetActivity course(int n) throws Exception {
        XListView list = college();
        // The click position counts the header rows, so course n sits at header count plus n.
        list.performItemClick(row(list, n), list.getHeaderViewsCount() + n, 0);
        EventDetActivity det = follow(main.get(), EventDetActivity.class);
        waitFor(shows(det, R.id.course_flag));
        return det;
    }

    /** Fills the form, taps publish and waits for it to close; returns the stored record. */
    private Map<String, Object> save(ActivityController<SeekEditActivity> edit, String title) throws Exception {
        // Fills the title and content, taps publish and polls until the form finishes. The newest
        // stored record is taken as the published one, and its title is checked before it is
        // returned.
        final SeekEditActivity a = edit.get();
        type(a, R.id.seek_title, title);
        type(a, R.id.seek_content, title + "的内容");
        tap(a, R.id.nav_save);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
        Map<String, Object> r = server.records.get(server.records.size() - 1);
        assertEquals(title, r.get("title"));
        return r;
    }

    /** Publishes an info with gallery photos through the form, as the logged-in user. */
    private Map<String, Object> publish(String title, int photos) throws Exception {
        // Each photo is a separate gallery pick, so photos is also the number of files written and
        // later uploaded.
        ActivityController<SeekEditActivity> edit = Robolectric.buildActivity(SeekEditActivity.class).setup();
        for (int i = 0; i < photos; i++) {
            pick(edit, false);
        }
        return save(edit, title);
    }

    /** Adds a photo as a user does: the add tile, the picker's camera or gallery entry, the result, back. */
    private static int pick(ActivityController<SeekEditActivity> edit, boolean camera) throws Exception {
        // Child 0 of the photos row is the add tile, which opens the picker dialog. The chosen
        // entry must start a capture or a get-content intent for a result.
        SeekEditActivity a = edit.get();
        ((ViewGroup) a.findViewById(R.id.photos)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(camera ? R.id.openCamera : R.id.openPhones).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        Intent result = new Intent();
        picked++;
        if (camera) {
            // A camera result carries an 8x8 bitmap in the "data" extra. A gallery result points
            // to a file numbered by picked whose content is "photo-" plus that number.
            result.putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        } else {
            FileOutputStream out = new FileOutputStream(pictures() + "/" + picked + ".jpg");
            out.write(("photo-" + picked).getBytes());
            out.close();
            // The last path segment is picked, which the Gallery provider turns back into the file
            // written just above.
            result.setData(Uri.parse("content://media/external/images/media/" + picked));
        }
        // Stopping before delivering the result and restarting after it mimics returning from the
        // camera or gallery app.
        edit.pause().stop();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, result);
        edit.restart().resume();
        return picked;
    }

    private static int rows(ListView list) {
        // Counts only data rows. For example, an adapter count of 12 with one header and one
        // footer gives 10.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int n) {
        // Builds a fresh view for the row from the adapter rather than reading the one on screen.
        return list.getAdapter().getView(list.getHeaderViewsCount() + n, null, list);
    }

    private static TextView footer(ListView list) {
        ListAdapter a = list.getAdapter();
        // The adapter's last item is the footer, and its first child is the load-more text.
        return (TextView) ((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0);
    }

    /** The list holds n course rows, the last titled last, and the newest course first. */
    private static Callable<Boolean> rows(final ListView list, final int n, final String last) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // True once there are exactly n rows, the row at n-1 has the given title and the
                // first row is still the newest seed course, so the order is checked too.
                return rows(list) == n && text(row(list, n - 1), R.id.event_title).equals(last)
                        && text(row(list, 0), R.id.event_title).equals("股权融资沙龙");
            }
        };
    }

    private static Callable<Boolean> first(final ListView list, final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Checks the first data row only, and waits while the list is empty.
                return rows(list) > 0 && text(row(list, 0), id).equals(text);
            }
        };
    }

    private static Callable<Boolean> lists(final ListView list, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Joins the texts of every adapter item, headers and footers included, before
                // searching.
                String s = "";
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    s += texts(list.getAdapter().getView(i, null, list));
                }
                return s.contains(text);
            }
        };
    }

    private static Callable<Boolean> shows(final Activity a, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // True once the view with this id is in the activity's layout, which marks the
                // detail as loaded.
                return a.findViewById(id) != null;
            }
        };
    }

    private static Callable<Boolean> label(final Activity a, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Reads the sign-up button's current label.
                return text(a, R.id.course_flag).equals(text);
            }
        };
    }

    /** Every text under the view, each followed by "|". */
    private static String texts(View v) {
        // Depth-first: a view's own text comes before its children's, and a ViewGroup that is not
        // a TextView adds nothing itself.
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }
}
