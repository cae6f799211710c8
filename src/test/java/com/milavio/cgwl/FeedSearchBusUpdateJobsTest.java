/*
 * Drives the app's main screen, search screen, business tab and update flow under Robolectric
 * against the stub server, and checks what each screen shows against the server's own data. The
 * base class starts that server once for the whole class, so its record list and version map are
 * shared by every test. Tests that add a record or change the offered version put it back in a
 * finally block. Tests that stop the server start a new one and seed it again. Most tests begin
 * from mainWithFeed, and the list helpers count on the adapter holding a header view, a banner row
 * and a footer around the data rows. Conditions built by rowCount, shows and toastIs are handed to
 * waitFor, which pumps the main looper until they hold.
 */
package com.milavio.cgwl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.milavio.cgwl.activity.business.BusWebActivity;
import com.milavio.cgwl.activity.card.StoryListActivity;
import com.milavio.cgwl.activity.college.EventDetActivity;
import com.milavio.cgwl.activity.college.SeekDetActivity;
import com.milavio.cgwl.activity.dynamic.DynBannerActivity;
import com.milavio.cgwl.activity.main.MainActivity;
import com.milavio.cgwl.activity.project.CpDetActivity;
import com.milavio.cgwl.activity.project.DztgDetActivity;
import com.milavio.cgwl.activity.project.LxDetActivity;
import com.milavio.cgwl.activity.project.PtDetActivity;
import com.milavio.cgwl.activity.project.QdDetActivity;
import com.milavio.cgwl.activity.project.XmDetActivity;
import com.milavio.cgwl.activity.project.ZjDetActivity;
import com.milavio.cgwl.activity.search.SearchActivity;
import com.milavio.cgwl.activity.user.LoginActivity;
import com.milavio.cgwl.views.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The feed, search, the BOSS tab and the self-update, run from the main screen against the backend replacement.
 */
public class FeedSearchBusUpdateJobsTest extends JobTestBase {

    /**
     * Record type to the type label a feed row shows; expected row texts are built from it.
     */
    private static final Map<String, String> LABEL = new LinkedHashMap<String, String>();
    /**
     * Record type to the detail screen a row of that type opens; its key count is how many types
     * the row test must open.
     */
    private static final Map<String, Class<?>> DETAIL = new LinkedHashMap<String, Class<?>>();

    static {
        // Type keys and labels alternate, so pair i sits at indexes 2i and 2i+1.
        String[] t = {"zsdz", "招商定制", "srdz", "私人定制", "pptg", "品牌推广", "project", "好项目", "fund", "好资金",
                "platform", "好平台", "leader", "好领袖", "channel", "好渠道", "product", "好产品", "info", "资讯", "course", "实施活动"};
        // One class per pair in t, in the same order; the first three types all open the same
        // screen and are told apart by an intent extra.
        Class<?>[] c = {DztgDetActivity.class, DztgDetActivity.class, DztgDetActivity.class, XmDetActivity.class, ZjDetActivity.class,
                PtDetActivity.class, LxDetActivity.class, QdDetActivity.class, CpDetActivity.class, SeekDetActivity.class, EventDetActivity.class};
        // Runs c.length times, eleven, so t needs at least twice that many strings; for i = 3 the
        // key is t[6] "project", its label is t[7], and its screen is XmDetActivity.
        for (int i = 0; i < c.length; i++) {
            LABEL.put(t[2 * i], t[2 * i + 1]);
            DETAIL.put(t[2 * i], c[i]);
        }
    }

    /** The server seeds courses, dztg and projects: one record of each other type is added (two infos). */
    @BeforeClass
    public static void seedRecords() {
        // Each type keeps its name under its own key, so seed writes the title both there and
        // under "title".
        seed("501", "fund", "fundName", "创新产业引导基金");
        seed("502", "channel", "channelName", "华东食品分销渠道");
        seed("503", "platform", "companyName", "企业服务云平台");
        seed("504", "leader", "leaderName", "王强");
        seed("505", "product", "productName", "智能会议平板");
        // Two infos share a word, so one search result row shows two titles.
        seed("506", "info", "title", "创新驱动发展论坛纪要");
        seed("507", "info", "title", "创新企业融资指南");
    }

    /**
     * Builds a record and adds it to the shared server list, returning the map so a test can
     * remove that exact record later.
     */
    private static Map<String, Object> seed(String id, String type, String nameKey, String title) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("entityId", id);
        r.put("userId", "2");
        // Every seeded record has userId 2, so its publisher name is that user's entry in
        // server.users.
        r.put("dynaType", type);
        r.put(nameKey, title);
        r.put("title", title);
        // substring(1) keeps the id's last two digits, so each id gets its own createTime and a
        // higher id a later one.
        r.put("createTime", "2016-04-" + id.substring(1) + " 10:00");
        r.put("clickNum", "5");
        // The record stays until removed; the server's own seeds are already in the same list.
        server.records.add(r);
        return r;
    }

    /**
     * Set before each test so the MainActivity launched in it gets its service bound.
     */
    @Before
    public void bindRealService() {
        // the host creates and binds CgwlService for MainActivity, as the system does
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void unbindRealService() {
        // Cleared after each test, since a system property is JVM-wide and would carry over to
        // other test classes.
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Checks the banner row and first page, then after load-more compares all rows with all stored
     * records; both lists are sorted because only content, not order, is checked there.
     */
    @Test
    public void feedShowsEveryRecordWithItsTypeLoadsMoreAndRefreshes() throws Exception {
        MainActivity main = mainWithFeed();
        XListView list = (XListView) main.findViewById(R.id.listView);
        // Position 1 is the banner row; position 0 is the list's header view.
        View banner = list.getAdapter().getView(1, null, list);
        assertEquals(server.titleStr, text(banner, R.id.dyn_banTitle));
        // Only the date's shape is checked: three pairs of digits split by slashes.
        assertTrue(text(banner, R.id.dyn_banDate).matches("\\d\\d/\\d\\d/\\d\\d"));
        // Ten is the first page; rows() leaves out header, banner and footer.
        assertEquals(10, rows(list).size());

        // tapLoadMore returns only once every stored record has a row.
        tapLoadMore(list);
        List<String> shown = new ArrayList<String>();
        for (View row : rows(list)) {
            shown.add(text(row, R.id.user_name) + "|" + text(row, R.id.dyn_type) + "|" + text(row, R.id.dyn_title));
        }
        List<String> stored = new ArrayList<String>();
        for (Map<String, Object> r : server.records) {
            // The publisher is looked up by userId; a record whose user is missing would throw
            // here.
            String publisher = server.users.get(r.get("userId")).get("userName").toString();
            stored.add(publisher + "|发布了一个" + LABEL.get(r.get("dynaType")) + "|" + r.get("title"));
        }
        Collections.sort(shown);
        Collections.sort(stored);
        assertEquals(stored, shown);

        // Added after the full list is shown, so only a refresh can bring it in.
        Map<String, Object> fresh = seed("509", "info", "title", "刚刚发布的资讯");
        try {
            pull(list);
            // A refresh goes back to the first page, so the count drops from all records to ten.
            waitFor(rowCount(list, 10));
            assertEquals("刚刚发布的资讯", text(rows(list).get(0), R.id.dyn_title));
        } finally {
            // Removed even when an assertion fails, because the record list is shared by every
            // test in the class.
            server.records.remove(fresh);
        }
    }

    /**
     * A failed load-more is repeated by the next tap, and a failed refresh leaves no rows but a
     * later pull works again.
     */
    @Test
    public void failedFeedLoadSaysSoAndLoadsTheSamePageLater() throws Exception {
        MainActivity main = mainWithFeed();
        XListView list = (XListView) main.findViewById(R.id.listView);
        String netError = main.getString(R.string.net_work_error_msg);
        server.stop();
        try {
            ListAdapter a = list.getAdapter();
            // Clicks the footer, the adapter's last item, while the server is down.
            a.getView(a.getCount() - 1, null, list).performClick();
            waitFor(toastIs(netError));
        } finally {
            // A new server takes the stopped one's place, and seedRecords adds the extra records
            // to it again.
            server = stubserver.StubServer.start();
            seedRecords();
        }
        // Succeeds with every record, so the page that failed before is fetched now.
        tapLoadMore(list);

        server.stop();
        try {
            // Clears the earlier error toast; otherwise the wait below would pass at once.
            ShadowToast.reset();
            pull(list);
            waitFor(toastIs(netError));
            // After the failed refresh only header, banner and footer remain.
            assertEquals(0, rows(list).size());
        } finally {
            server = stubserver.StubServer.start();
            seedRecords();
        }
        // With the server back, a pull restores the first page of ten.
        pull(list);
        waitFor(rowCount(list, 10));
    }

    /**
     * A drag while a refresh is pending must not keep the answer out of the list; at least 13
     * items means ten rows plus header, banner and footer.
     */
    @Test
    public void listDraggedUpWhileRefreshingKeepsWorking() throws Exception {
        MainActivity main = mainWithFeed();
        final XListView list = (XListView) main.findViewById(R.id.listView);
        pull(list);
        dragUp(list); // before the refresh's answer comes
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() >= 10 + 3;
            }
        });
    }

    /**
     * A saved login whose JSON ends mid-string sends the splash to the login screen, and the feed
     * still loads afterwards.
     */
    @Test
    public void unreadableSavedLoginStillShowsTheFeed() throws Exception {
        // a new process: the image loader is not set up yet
        ImageLoader.getInstance().destroy();
        RuntimeEnvironment.getApplication().getSharedPreferences("CGWL", Context.MODE_PRIVATE).edit()
                .putString("SAVE_SETTING_USER", "{\"success\":\"0\",\"data\":{\"userId\":\"1").commit();
        // follow asserts the splash went to LoginActivity and not straight to the main screen.
        follow(restart(), LoginActivity.class);
        MainActivity main = mainWithFeed();
        assertEquals(10, rows((XListView) main.findViewById(R.id.listView)).size());
    }

    /**
     * Clicking the banner row, position 1, opens the banner page with its fixed title.
     */
    @Test
    public void bannerRowOpensBannerPage() throws Exception {
        MainActivity main = mainWithFeed();
        XListView list = (XListView) main.findViewById(R.id.listView);
        list.getAdapter().getView(1, null, list).performClick();
        DynBannerActivity page = follow(main, DynBannerActivity.class);
        assertEquals("主题动态", text(page, R.id.nav_title));
    }

    /**
     * Opens the first row of each record type once and checks that the detail screen of the
     * expected class shows that row's title.
     */
    @Test
    public void rowOpensTheDetailScreenOfItsType() throws Exception {
        MainActivity main = mainWithFeed();
        XListView list = (XListView) main.findViewById(R.id.listView);
        tapLoadMore(list);
        List<String> opened = new ArrayList<String>();
        for (View row : rows(list)) {
            final String title = text(row, R.id.dyn_title);
            // A row shows only a title, so its type is read back from the record with the same
            // title; titles must be unique across records.
            String type = typeOf(title);
            if (opened.contains(type)) {
                continue;
            }
            opened.add(type);
            row.performClick();
            // peek leaves the intent queued so follow can take it next.
            Intent next = shadowOf(main).peekNextStartedActivity();
            if (DETAIL.get(type) == DztgDetActivity.class) {
                // The three types sharing DztgDetActivity are told apart by a TYPE extra: the key
                // in upper case, such as ZSDZ for zsdz.
                assertEquals(type.toUpperCase(), next.getStringExtra("TYPE"));
            }
            final Activity detail = follow(main, DETAIL.get(type).asSubclass(Activity.class));
            waitFor(shows(detail, title));
        }
        // Each of the eleven types must have had at least one row.
        assertEquals(DETAIL.keySet().size(), opened.size());
    }

    /**
     * The first row's head picture opens the publisher's card, which must show the same user name.
     */
    @Test
    public void rowHeadOpensThePublishersCard() throws Exception {
        MainActivity main = mainWithFeed();
        XListView list = (XListView) main.findViewById(R.id.listView);
        View row = rows(list).get(0);
        row.findViewById(R.id.user_head).performClick();
        Activity card = follow(main, StoryListActivity.class);
        waitFor(shows(card, text(row, R.id.user_name)));
    }

    /**
     * Each of the five tabs has a search button that starts SearchActivity; the search screen is
     * then checked for hint, grouped results, clearing and cancel.
     */
    @Test
    public void searchFromEveryTabShowsResultsByCategory() throws Exception {
        MainActivity main = mainWithFeed();
        for (int tab : new int[]{R.id.main_tab_dyn, R.id.main_tab_pro, R.id.main_tab_col, R.id.main_tab_bus, R.id.main_tab_card}) {
            tap(main, tab);
            settle();
            inTab(main, R.id.nav_search).performClick();
            // peek checks the class without taking the intent.
            assertEquals(SearchActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
            // The first four tabs' intents are taken off the queue, so the card tab's intent is
            // the one follow opens below.
            if (tab != R.id.main_tab_card) {
                shadowOf(main).getNextStartedActivity();
            }
        }
        SearchActivity search = follow(main, SearchActivity.class);
        assertTrue(shows(search, "搜索指定内容").call());

        // A query found in several types gives one row per category, and the info row holds both
        // matching titles.
        type(search, R.id.nav_search_key, "创新");
        // The course and brand-promotion titles come from the server's own seeds, not from
        // seedRecords.
        assertEquals(Arrays.asList("好资金:创新产业引导基金", "资讯:创新企业融资指南,创新驱动发展论坛纪要",
                "课程:企业战略创新实战营", "品牌推广:创新科技品牌整合推广"), results(search, "好资金"));

        type(search, R.id.nav_search_key, "");
        assertTrue(shows(search, "搜索指定内容").call());
        // An empty query takes the result list off the screen, so findViewById finds nothing.
        assertNull(search.findViewById(R.id.listView));

        type(search, R.id.nav_search_key, "创新");
        // The clean button empties the field and brings the hint back.
        tap(search, R.id.nav_search_clean);
        assertEquals("", text(search, R.id.nav_search_key));
        assertTrue(shows(search, "搜索指定内容").call());

        tap(search, R.id.nav_search_can);
        // Cancel closes the search screen.
        assertTrue(search.isFinishing());
    }

    /**
     * A result row opens the detail of its record or, for a name-card result, that person's card.
     */
    @Test
    public void searchResultOpensItsDetailOrNameCard() throws Exception {
        // Launched directly, with no main screen behind it.
        SearchActivity search = launch(SearchActivity.class);
        type(search, R.id.nav_search_key, "智慧");
        assertEquals(Arrays.asList("招商定制:智慧社区项目全国招商"), results(search, "招商定制"));
        // resultRow gives the first title line of the first result row, the part that opens the
        // record.
        resultRow(search).performClick();
        waitFor(shows(follow(search, DztgDetActivity.class), "智慧社区项目全国招商"));

        type(search, R.id.nav_search_key, "李娜");
        assertEquals(Arrays.asList("名片:李娜"), results(search, "名片"));
        resultRow(search).performClick();
        Activity card = follow(search, StoryListActivity.class);
        // The card must show the owner's company as the server holds it.
        waitFor(shows(card, "上海远航投资管理有限公司"));
    }

    /**
     * With no match the list stays empty and the hint stays hidden; a non-matching query after a
     * matching one must clear the old rows.
     */
    @Test
    public void searchWithNoMatchShowsNoResults() throws Exception {
        SearchActivity search = launch(SearchActivity.class);
        type(search, R.id.nav_search_key, "没有这样的内容");
        settle();
        final ListView lv = (ListView) search.findViewById(R.id.listView);
        // An absent adapter or an empty one both count as no results.
        assertTrue(lv.getAdapter() == null || lv.getAdapter().getCount() == 0);
        assertFalse(shows(search, "搜索指定内容").call());

        // a query with no match after one with results leaves none of the earlier results
        type(search, R.id.nav_search_key, "智慧");
        assertEquals(Arrays.asList("招商定制:智慧社区项目全国招商"), results(search, "招商定制"));
        type(search, R.id.nav_search_key, "没有这样的内容");
        // Polled with waitFor so the answer to the second query has time to replace the rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter() == null || lv.getAdapter().getCount() == 0;
            }
        });
    }

    /**
     * Each of the four banner pages must end up showing the server's picture.
     */
    @Test
    public void bossBannerShowsTheServersFourPictures() throws Exception {
        MainActivity main = mainWithFeed();
        tap(main, R.id.main_tab_bus);
        settle();
        final ViewPager pager = (ViewPager) inTab(main, R.id.banner);
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // false turns off the scroll animation, so the page moves to its place at once.
            pager.setCurrentItem(i, false);
            final int page = i;
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // the page on show has the server's picture (640x260), not the smaller placeholder
                    for (int k = 0; k < pager.getChildCount(); k++) {
                        View v = pager.getChildAt(k);
                        // The child whose left edge is page times the pager width is the page on
                        // show; for example, page 2 on a 480-wide pager sits at 960.
                        if (v.getLeft() == page * pager.getWidth()) {
                            // The cast expects a BitmapDrawable background; another drawable type
                            // would throw here instead of returning false.
                            return ((BitmapDrawable) v.getBackground()).getBitmap().getWidth() == 640;
                        }
                    }
                    // No child at that place yet, so the wait goes on.
                    return false;
                }
            });
        }
    }

    /**
     * The grid holds the server's two third-party entries: the first starts an app by its
     * component, and the second opens a web page in BusWebActivity.
     */
    @Test
    public void bossGridStartsAnAppOrOpensAWebEntry() throws Exception {
        MainActivity main = mainWithFeed();
        tap(main, R.id.main_tab_bus);
        settle();
        final GridView grid = (GridView) inTab(main, R.id.gridView);
        // The adapter appears only once the entries arrive, so the wait checks for it before the
        // count is read.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null;
            }
        });
        assertEquals(2, grid.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            // Entries appear in the server's order.
            assertEquals(server.thirdApps.get(i).get("appName"), text(item, R.id.title));
            // the icon is the server's 48x48 base64 PNG
            assertEquals(48, ((BitmapDrawable) item.findViewById(R.id.icon).getBackground()).getBitmap().getHeight());
        }
        // performItemClick calls the grid's item listener with the position, as a tap would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // get, not peek, takes the intent off the queue so follow below sees the next one.
        Intent app = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.partner", app.getComponent().getPackageName());
        assertEquals("com.example.partner.MainActivity", app.getComponent().getClassName());

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        BusWebActivity web = follow(main, BusWebActivity.class);
        assertEquals("商务资讯", text(web, R.id.nav_title));
        // The web view's last load must be the server URL plus the entry's path.
        assertEquals(server.serverUrl + "/web/partner.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * The server's version 1.1 appears in the dialog title, and its content appears as the
     * message.
     */
    @Test
    public void mainScreenOffersTheNewerVersion() throws Exception {
        launch(MainActivity.class);
        AlertDialog offer = updateOffer();
        assertEquals("发现新版本 1.1", shadowOf(offer).getTitle().toString());
        assertEquals(server.version.get("content"), shadowOf(offer).getMessage().toString());
        assertEquals("立即更新", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /**
     * With the server at 1.0 no offer appears; the finally block sets 1.1 back for the other
     * tests.
     */
    @Test
    public void newestVersionOffersNothing() throws Exception {
        server.version.put("version", "1.0");
        try {
            mainWithFeed();
            // Gives the version check time to answer before looking for a dialog.
            settle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            server.version.put("version", "1.1");
        }
    }

    /**
     * After the offer is accepted, a notification tracks the download and goes away at the end,
     * and the saved file is opened with the package-archive type.
     */
    @Test
    public void acceptedUpdateDownloadsWithNotificationAndOpensTheFile() throws Exception {
        MainActivity main = launch(MainActivity.class);
        NotificationManager nm = accept(main);
        // 1234 is the id the download's notification is looked up under.
        Notification n = shadowOf(nm).getNotification(1234);
        assertEquals("创革未来升级", n.tickerText.toString());
        assertEquals(R.layout.update, n.contentView.getLayoutId());

        waitFor(toastIs("下载完毕！"));
        // The notification is cancelled once the download ends.
        assertEquals(0, shadowOf(nm).size());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.android.package-archive", open.getType());
        File apk = new File(open.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "cgwl/download/cgwl-android.apk"), apk);
        // Byte-for-byte equal to the file the stub server hands out.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/download/cgwl-android.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    /**
     * A failed download shows its toast, removes the notification and opens nothing.
     */
    @Test
    public void failedDownloadSaysSo() throws Exception {
        // the download folder cannot be made: a plain file stands where it should be
        assertTrue(new File(Environment.getExternalStorageDirectory(), "cgwl").createNewFile());
        MainActivity main = launch(MainActivity.class);
        NotificationManager nm = accept(main);
        waitFor(toastIs("下载失败！"));
        // The notification is cleared on failure too.
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    private static MainActivity mainWithFeed() throws Exception {
        // Waits for ten rows, which is 13 adapter items with header, banner and footer.
        MainActivity main = launch(MainActivity.class);
        waitFor(rowCount((XListView) main.findViewById(R.id.listView), 10));
        return main;
    }

    // the feed's data rows: after the list's header view and the banner row, before the footer
    private static List<View> rows(ListView list) {
        // Starts at 2 and stops before the last item, so 13 items yield positions 2 to 11, ten
        // rows.
        List<View> rows = new ArrayList<View>();
        ListAdapter a = list.getAdapter();
        for (int i = 2; i < a.getCount() - 1; i++) {
            rows.add(a.getView(i, null, list));
        }
        return rows;
    }

    /**
     * An adapter count of n + 3 holds n data rows, so a wait for 10 looks for 13.
     */
    private static Callable<Boolean> rowCount(final ListView list, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == n + 3;
            }
        };
    }

    /**
     * Fails first if the footer is hidden or lacks the load-more text, then clicks it and waits
     * until every stored record is a row.
     */
    private static void tapLoadMore(XListView list) throws Exception {
        ListAdapter a = list.getAdapter();
        View footer = a.getView(a.getCount() - 1, null, list);
        assertTrue(shows(footer, "查看更多"));
        footer.performClick();
        waitFor(rowCount(list, server.records.size()));
    }

    /**
     * Matches the exact title over the shared records; a title that is not found fails the test
     * with that title as the message.
     */
    private static String typeOf(String title) {
        for (Map<String, Object> r : server.records) {
            if (title.equals(r.get("title"))) {
                return r.get("dynaType").toString();
            }
        }
        throw new AssertionError(title);
    }

    /**
     * main_content holds the tab views; the first visible child is taken as the current tab, and
     * null comes back if none is visible.
     */
    private static View inTab(MainActivity main, int id) {
        ViewGroup content = (ViewGroup) main.findViewById(R.id.main_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
                return content.getChildAt(i).findViewById(id);
            }
        }
        return null;
    }

    // waits for results whose first category is the given one: "category:title,title" per row
    private static List<String> results(SearchActivity search, final String first) throws Exception {
        // Waits until the first row's category is the expected one, so rows left from an earlier
        // query are not read.
        final ListView lv = (ListView) search.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter() != null && text(lv.getAdapter().getView(0, null, lv), R.id.search_type).equals(first);
            }
        });
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            String row = text(v, R.id.search_type) + ":" + text(v, R.id.search_title_1);
            // The second title counts only when its line is visible.
            if (v.findViewById(R.id.search_row_2).getVisibility() == View.VISIBLE) {
                row += "," + text(v, R.id.search_title_2);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The first title line of the first result, the part that takes the click.
     */
    private static View resultRow(SearchActivity search) {
        ListView lv = (ListView) search.findViewById(R.id.listView);
        return lv.getAdapter().getView(0, null, lv).findViewById(R.id.search_row_1);
    }

    /**
     * Waits for any dialog to be shown, then returns the latest one.
     */
    private static AlertDialog updateOffer() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // says yes to the offer and returns once the click has run (the download runs on)
    private static NotificationManager accept(MainActivity main) throws Exception {
        // Fetched before the click so the loop below can watch for the notification.
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        updateOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-looper tasks one at a time, up to 100, and stops as soon as a notification
        // exists, so the download is not driven to its end here.
        for (int i = 0; i < 100 && shadowOf(nm).size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Exactly one notification must be up by then.
        assertEquals(1, shadowOf(nm).size());
        return nm;
    }

    /**
     * Searches the activity's whole window each time it is called, for use with waitFor.
     */
    private static Callable<Boolean> shows(final Activity a, final String s) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return shows(a.getWindow().getDecorView(), s);
            }
        };
    }

    /**
     * A view that is not visible hides its whole subtree, so text inside a gone or invisible
     * parent is not found; only an exact, full-text match counts.
     */
    private static boolean shows(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), s)) {
                    return true;
                }
            }
        }
        return false;
    }
}
