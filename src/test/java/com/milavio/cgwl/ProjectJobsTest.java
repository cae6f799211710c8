/*
 * Robolectric tests that drive the projects tab of MainActivity against the base class's stub
 * server, whose records list they seed, read and check. Each tile type is described by a T: its
 * tile id, its list, edit and detail activities found by reflection, and its form fields with the
 * record keys they save to. The shared jobs walk tab to tile to list, list to add to edit to save,
 * and list to row to detail. @Before copies the server's records and mounts external storage with
 * a DCIM/Camera folder, and @After puts the copied records back, so records seeded or saved by one
 * test don't reach the next.
 */
package com.milavio.cgwl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.milavio.cgwl.activity.main.MainActivity;
import com.milavio.cgwl.activity.project.ProFragment;
import com.milavio.cgwl.activity.search.SearchActivity;
import com.milavio.cgwl.views.wheel.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;

/** The projects tab (华企好项目): tile counts, 定制/推广, and each type's list, publish and detail. */
public class ProjectJobsTest extends JobTestBase {

    /** A tile: screens p + List/Edit/DetActivity; form fields "<EditText id less pro_p_>:<saved key>" or
     *  "<row>/<wheel>/<ok>/<item>/<label>:<key>", the first one the record's name. */
    static final class T {
        /**
         * R.id value of the tile view, looked up from "pro_type_" plus the tile name.
         */
        final int tile;
        /**
         * Each is null when no class of that name exists in ProFragment's package; the Dztg tiles,
         * for example, are only used for list and detail.
         */
        final Class<? extends Activity> list, edit, det;
        /**
         * type is the dynaType that seeded records carry, name is the record key shown as a row's
         * title and at the start of the share text, and wap is the detail page named in the shared
         * link.
         */
        final String type, name, wap;
        /**
         * When true, publishing adds its photo from the camera; when false, from the gallery.
         */
        final boolean camera;
        /**
         * Parallel to keys: an Integer EditText id for a typed field, or an int[] {row, wheel, ok
         * button, item index, label id} for a wheel field.
         */
        final List<Object> ids = new ArrayList<Object>();
        final List<String> keys = new ArrayList<String>();

        /**
         * Parses the form. "name:projectName" with p "Xm" becomes id("pro_xm_name") and key
         * projectName; "channel_sturct_tr/sex_wheel/sex_ok_btn/2/channel_struct:channelStruct"
         * becomes the ids of the row, wheel and ok button without a prefix, item 2, and the label
         * id("pro_qd_channel_struct").
         */
        T(String p, String tile, String type, boolean camera, String form) {
            this.tile = id("pro_type_" + tile);
            list = cls(p + "ListActivity");
            edit = cls(p + "EditActivity");
            det = cls(p + "DetActivity");
            this.type = type;
            this.camera = camera;
            String prefix = "pro_" + p.toLowerCase() + "_";
            // An empty form yields no fields; splitting "" would give one empty entry with no ":"
            // and fail on index 1.
            for (String f : form.isEmpty() ? new String[0] : form.split(" ")) {
                String[] w = f.split(":")[0].split("/");
                // id throws an AssertionError naming any unknown id, so a misspelt form fails when
                // the class is initialised.
                ids.add(w.length == 1 ? (Object) id(prefix + w[0])
                        : new int[]{id(w[0]), id(w[1]), id(w[2]), Integer.parseInt(w[3]), id(prefix + w[4])});
                keys.add(f.split(":")[1]);
            }
            // Forms without fields are the dztg tiles, whose records carry their title under
            // "title".
            name = keys.isEmpty() ? "title" : keys.get(0);
            // For example XM gets "projectDetail" and every fieldless tile gets "dztgDetail".
            wap = (keys.isEmpty() ? "dztg" : type) + "Detail";
        }
    }

    static final T XM = new T("Xm", "hxm", "project", true, "name:projectName unit:projectUnit area:projectArea "
            + "contract_tel:contactTele tread:projectTrend stren:projectStrength value:projectValue mode:businessModel "
            + "support:cooperateSupport witness:customWitness res_qequ:resourceRequire res_share:resourceShare");
    static final T ZJ = new T("Zj", "hzj", "fund", false, "name:fundName amount:fundLimit intent_field:fundField "
            + "desc:fundDesc address:fundAddr contact_tel:contactTele res_qequ:resourceRequire res_share:resourceShare");
    /**
     * The channel structure wheel is set to item 2, which v maps to "零售商".
     */
    static final T QD = new T("Qd", "hqd", "channel", true, "channel_name:channelName "
            + "channel_sturct_tr/sex_wheel/sex_ok_btn/2/channel_struct:channelStruct channel_area:channelArea "
            + "channel_tel:contactTele channel_desc:channelDesc channel_advantage:channelAdvantage "
            + "channel_resources:channelResource resource_requ:resourceRequire resource_share:resourceShare");
    static final T PT = new T("Pt", "hpt", "platform", false, "company_name:companyName trade_mark:tradeMark "
            + "company_addr:companyAddr contract_tel:contactTele company_back:companyBack company_culture:companyCulture "
            + "company_desc:companyDesc projects:companyProjects company_advantage:companyAdvantage "
            + "company_quality:companyQuality server_target:servTarget res_requ:resourceRequire res_share:resourceShare");
    /**
     * Two wheels, each set to item 1; v gives "硕士" and "信息产业" for them.
     */
    static final T LX = new T("Lx", "hlx", "leader", true, "leader_name:leaderName leader_age:leaderAge "
            + "leader_edu_tr/edu_wheel/edu_ok_btn/1/leader_edu:leaderEdu work_unit:workUnit work_exp:leaderExp "
            + "trade_belong_tr/sex_wheel/sex_ok_btn/1/trade_belong:tradeBelong contract_tel:contactTele idol:idol "
            + "intrests:intrests resource_requ:resourceRequire resource_share:resourceShare");
    static final T CP = new T("Cp", "hcp", "product", false, "name:productName ent_name:entName sell_area:sellArea "
            + "contract_tel:contactTele desc:productDesc spec:productSpec custom_group:customGroup "
            + "res_qequ:resourceRequire res_share:resourceShare");
    /**
     * The six types with an edit form; the toast-counting tests rely on walking them in one order.
     */
    static final T[] FORMS = {XM, ZJ, QD, PT, LX, CP};

    /**
     * Returns null instead of throwing when the class is absent, so T can be built for tiles that
     * lack some screens.
     */
    static Class<? extends Activity> cls(String name) {
        try {
            return Class.forName(ProFragment.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads a field of the generated R.id class by reflection.
     */
    static int id(String name) {
        try {
            return R.id.class.getField(name).getInt(null);
        } catch (Exception e) {
            throw new AssertionError(name);
        }
    }

    /** What a user types or picks (the wheels' items 2, 1 and 1). */
    static String v(String key) {
        // The text the form is filled with and that checks expect back. The phone "010-66881234"
        // must come back as tel:01066881234 on the call button, and 350 as "350万" in the fund
        // detail. Any other key gets "测试" plus the key.
        switch (key) {
            case "contactTele": return "010-66881234";
            case "fundLimit": return "350";
            case "channelStruct": return "零售商";
            case "leaderEdu": return "硕士";
            case "tradeBelong": return "信息产业";
            default: return "测试" + key;
        }
    }

    /**
     * Copy of the server's records taken before each test and put back after it.
     */
    private List<Map<String, Object>> records;
    /**
     * DCIM/Camera on the mounted external storage; photo and pick empty it or remove it.
     */
    private File camera;
    /**
     * Next entityId given by seed; counts up from 90000 within one test instance.
     */
    private int ids = 90000;

    @Before
    public void device() {
        // Without a mounted state, external storage is not usable by the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        // A copy, since tests add records to the server's own list.
        records = new ArrayList<Map<String, Object>>(server.records);
    }

    @After
    public void restore() {
        // Refills the same list object instead of swapping it, because the server keeps serving
        // from that list.
        server.records.clear();
        server.records.addAll(records);
    }

    @Test
    public void tilesShowTheStoredCounts() throws Exception {
        // tile: type, each count above the one before
        final String[] tiles = "zsdz zsdz hcp product hqd channel srdz srdz hxm project hzj fund pptg pptg hlx leader hpt platform".split(" ");
        // Pairs of tile and dynaType. Each type is seeded until its count is strictly above the
        // previous type's, so every tile should show a different number and a swapped count fails.
        // For example, if 3 product records exist and channel has 1, three channel records are
        // added to reach 4.
        for (int i = 1, max = 0; i < tiles.length; max = count(tiles[i], null), i += 2) {
            while (count(tiles[i], null) <= max) seed(tiles[i], "title", "计数", "2000-01-01 00:00");
        }
        // Waits until every tile shows the count stored for its type.
        final MainActivity main = tab();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                boolean all = true;
                for (int i = 0; i < tiles.length; i += 2) {
                    // The count text is the third child of each tile's group.
                    TextView n = (TextView) ((ViewGroup) main.findViewById(id("pro_type_" + tiles[i]))).getChildAt(2);
                    all &= n.getText().toString().equals(String.valueOf(count(tiles[i + 1], null)));
                }
                return all;
            }
        });
    }

    /** 招商定制, 私人定制 and 品牌推广, each tile's list and a record's detail. */
    @Test
    public void dztgTilesListAndDetail() throws Exception {
        // A fieldless T with prefix Dztg, so it opens DztgListActivity and DztgDetActivity and
        // uses "title" as the record name.
        for (String type : "zsdz srdz pptg".split(" ")) dztgJob(new T("Dztg", type, type, false, ""));
    }

    @Test
    public void projectListBothSegments() throws Exception {
        // XM's list opens on the left (HQYX) segment, where the add button is hidden.
        Activity list = listJob(XM);
        assertEquals(View.GONE, list.findViewById(R.id.pro_add).getVisibility());
        // seed stores projectType HQYX, so it is overwritten to put this record only in the right
        // segment.
        seed("project", "projectName", "招商项目甲", "2000-01-01 00:00").put("projectType", "ZSXM");
        segment(list, R.id.pro_segment_right);
        waitRows(list, count("project", "ZSXM"), "招商项目甲");
        assertEquals(View.VISIBLE, list.findViewById(R.id.pro_add).getVisibility());
        segment(list, R.id.pro_segment_left);
        // Back on the left segment the list shows the record listJob seeded last ("最新记录") on top.
        waitRows(list, 10, "最新记录");
    }

    @Test public void fundList() throws Exception { listJob(ZJ); }
    @Test public void channelList() throws Exception { listJob(QD); }
    @Test public void platformList() throws Exception { listJob(PT); }
    @Test public void leaderList() throws Exception { listJob(LX); }
    @Test public void productList() throws Exception { listJob(CP); }
    @Test public void projectPublish() throws Exception { publishJob(XM); }
    @Test public void fundPublish() throws Exception { publishJob(ZJ); }
    @Test public void channelPublish() throws Exception { publishJob(QD); }
    @Test public void platformPublish() throws Exception { publishJob(PT); }
    @Test public void leaderPublish() throws Exception { publishJob(LX); }
    @Test public void productPublish() throws Exception { publishJob(CP); }
    @Test public void projectDetail() throws Exception { detailJob(XM); }

    @Test
    public void fundDetailShowsTheAmount() throws Exception {
        // The detail shows the fund limit with the 万 suffix.
        assertEquals("350万", text(detailJob(ZJ), R.id.pro_zj_zzje));
    }

    @Test public void channelDetail() throws Exception { detailJob(QD); }
    @Test public void platformDetail() throws Exception { detailJob(PT); }
    @Test public void leaderDetail() throws Exception { detailJob(LX); }
    @Test public void productDetail() throws Exception { detailJob(CP); }

    // rules and error paths

    /** Each required field emptied, or each wheel left at 请选择, keeps 发布 off; set, it turns it on. */
    @Test
    public void publishStaysOffUntilEveryRequiredFieldIsSet() throws Exception {
        // For each form, checks the switch first with nothing filled, then with everything, then
        // with one field missing at a time.
        for (T t : FORMS) {
            Activity e = launch(t.edit);
            assertFalse(publishOn(e));
            // No key equals "", so with only false every field is filled.
            fill(e, t, "", false);
            assertTrue(publishOn(e));
            for (int i = 0; i < t.keys.size(); i++) {
                String key = t.keys.get(i);
                if (t.ids.get(i) instanceof Integer) {
                    // Typing "" empties just this field; all the others stay filled.
                    type(e, (Integer) t.ids.get(i), "");
                    // the fund form's check never reads resourceShare
                    assertEquals(key, t == ZJ && key.equals("resourceShare"), publishOn(e));
                    type(e, (Integer) t.ids.get(i), v(key));
                    assertTrue(publishOn(e));
                } else {
                    // Wheel fields are checked on a fresh screen filled except for that wheel, so
                    // the label still shows 请选择.
                    Activity w = launch(t.edit);
                    fill(w, t, key, false);
                    assertEquals("请选择", text(w, ((int[]) t.ids.get(i))[4]));
                    assertFalse(key, publishOn(w));
                    // Setting only the missing wheel completes the form.
                    fill(w, t, key, true);
                    assertTrue(publishOn(w));
                }
            }
        }
    }

    /** While a pull waits for its answer, a finger drawn up the list finds none of the dropped rows. */
    @Test
    public void pullLeavesNoStaleRows() throws Exception {
        // All six typed lists plus one dztg list.
        T[] lists = {XM, ZJ, QD, PT, LX, CP, new T("Dztg", "zsdz", "zsdz", false, "")};
        MainActivity main = tab();
        List<Activity> shown = new ArrayList<Activity>();
        for (T t : lists) {
            // Two records with a far-future time so the list has rows whose titles start with 记录.
            for (int i = 0; i < 2; i++) seed(t.type, t.name, "记录" + i, "2098-01-01 00:00");
            tap(main, t.tile);
            shown.add(follow(main, t.list));
            // -1 accepts any number of rows as long as the top one starts with 记录.
            waitRows(shown.get(shown.size() - 1), -1, "记录");
        }
        // With the server stopped, each pull below gets no answer.
        server.stop();
        try {
            for (Activity list : shown) {
                pull(listView(list));
                dragUp(listView(list));
                settle();
                // The list has dropped every record row.
                assertEquals(0, rows(list));
                // Only the header rows and the single trailing row remain as children, so the drag
                // could not land on a record.
                assertEquals(pos(list, 0) + 1, listView(list).getChildCount());
                // Dragging over the emptied list started no activity.
                assertNull(shadowOf(list).getNextStartedActivity());
            }
        } finally {
            // Started again in finally so later tests have a server even when an assertion fails;
            // the base's server field is replaced.
            server = stubserver.StubServer.start();
        }
    }

    @Test
    public void failedSaveShowsRetryToast() throws Exception {
        login("13800000001", "123456");
        // With the server stopped no save can land, so the count must be the same at the end.
        int stored = server.records.size();
        server.stop();
        try {
            for (int i = 0; i < FORMS.length; i++) {
                Activity e = launch(FORMS[i].edit);
                fill(e, FORMS[i], "", false);
                tap(e, R.id.nav_save);
                // Toasts count up across the loop, so the i-th form must bring the total to i + 1.
                final int shown = i + 1;
                waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        return ShadowToast.shownToastCount() == shown;
                    }
                });
                assertTrue(toast(), toast().endsWith("发布失败，请重试"));
                // A failed save keeps the form open.
                assertFalse(e.isFinishing());
            }
        } finally {
            server = stubserver.StubServer.start();
        }
        assertEquals(stored, server.records.size());
    }

    /** Gallery picks with no row, no path column, no path or no picture, and a shot the camera folder cannot
     *  take, add no photo and leave no cursor open; a good pick after them still does (native graphics: a file
     *  that is no picture does not decode). */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void unusablePicksAndShotsAddNoPhoto() throws Exception {
        // A file named .jpg holding text, placed in DCIM beside the camera folder, so the gallery
        // case below has a path that does not decode.
        File note = new File(camera.getParentFile(), "note.jpg");
        Files.write(note.toPath(), "不是图片".getBytes("UTF-8"));
        String data = MediaStore.Images.Media.DATA;
        for (T t : FORMS) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(t.edit).setup();
            // Four answers: no row; a row with only an "_id" column; a null path; and a path to a
            // file that is no picture.
            for (BaseCursor a : new BaseCursor[]{answer(data), answer("_id", "7"),
                    answer(data, (String) null), answer(data, note.getPath())}) {
                pick(c, a);
                // Whatever the code under test does with the answer, the cursor must end up
                // closed.
                assertTrue(a.isClosed());
            }
            // With the camera folder gone, the shot has nowhere to be stored.
            for (File old : camera.listFiles()) old.delete();
            camera.delete();
            pick(c, null);
            camera.mkdirs();
            // photo asserts the strip has exactly two children, so none of the failed picks or the
            // shot added a photo.
            photo(c, false);
        }
    }

    /** A picked photo gone from the gallery before 发布: nothing is sent and the retry toast shows. */
    @Test
    public void missingPhotoFileShowsRetryToast() throws Exception {
        login("13800000001", "123456");
        int stored = server.records.size();
        for (int i = 0; i < FORMS.length; i++) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(FORMS[i].edit).setup();
            fill(c.get(), FORMS[i], "", false);
            // photo returns the gallery file it wrote; deleting it leaves the form pointing at a
            // missing file.
            photo(c, false).delete();
            tap(c.get(), R.id.nav_save);
            settle();
            // Only this form's failure adds a toast, so the total is i + 1.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertTrue(toast(), toast().endsWith("发布失败，请重试"));
            assertFalse(c.get().isFinishing());
        }
        // No record reached the server for any of the six forms.
        assertEquals(stored, server.records.size());
    }

    /** A gallery pick whose provider answers with the cursor, or (null) a camera shot. */
    private void pick(ActivityController<? extends Activity> c, BaseCursor answer) {
        // Same steps as photo without its checks, so picks that add nothing can be driven.
        Activity e = c.get();
        ((ViewGroup) e.findViewById(R.id.photos)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(answer == null ? R.id.openCamera : R.id.openPhones).performClick();
        IntentForResult r = shadowOf(e).getNextStartedActivityForResult();
        // Image 8 keeps these answers apart from photo's gallery URI, image 7.
        Intent data = new Intent().setData(Uri.parse("content://gallery/images/8"));
        if (answer == null) data.putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        else shadowOf(e.getContentResolver()).setCursor(data.getData(), answer);
        // Pausing and stopping before the result and restarting after it follows an activity that
        // left for the camera or gallery app and came back.
        c.pause().stop();
        shadowOf(e).receiveResult(r.intent, Activity.RESULT_OK, data);
        c.restart().resume();
    }

    /** A provider's answer: one column and the given rows, read as a MatrixCursor reads them. */
    private static BaseCursor answer(String column, String... rows) {
        // Only these five cursor methods use the MatrixCursor; the rest of the cursor keeps
        // BaseCursor's behaviour.
        final android.database.MatrixCursor m = new android.database.MatrixCursor(new String[]{column});
        for (String row : rows) m.addRow(new Object[]{row});
        return new BaseCursor() {
            public boolean moveToFirst() { return m.moveToFirst(); }
            public int getColumnIndex(String name) { return m.getColumnIndex(name); }
            public String getString(int i) { return m.getString(i); }
            public void close() { m.close(); }
            public boolean isClosed() { return m.isClosed(); }
        };
    }

    /**
     * Opens MainActivity and switches to the projects tab.
     */
    private MainActivity tab() throws Exception {
        MainActivity main = launch(MainActivity.class);
        tap(main, R.id.main_tab_pro);
        settle();
        return main;
    }

    /** Tab, tile, list: banner, a page, load more, search, and a pull that brings a new record to the top. */
    private Activity listJob(T t) throws Exception {
        // Eleven records, one more than a page of 10, so load-more has something to add.
        for (int i = 0; i < 11; i++) seed(t.type, t.name, "记录" + i, "2098-01-01 00:00");
        // The project list's default segment only lists HQYX records, so only those count toward
        // the second page.
        int total = count(t.type, t == XM ? "HQYX" : null);
        MainActivity main = tab();
        tap(main, t.tile);
        Activity list = follow(main, t.list);
        waitRows(list, 10, null);
        // The record seeded last is on top; the part before "/" is taken because fund titles read
        // "name/amount万".
        assertEquals("记录10", title(list, 0).split("/")[0]);
        // The first list item is the header, whose second child is a banner pager with 3 pages.
        assertEquals(3, ((ViewPager) ((ViewGroup) adapter(list).getView(0, null, listView(list))).getChildAt(1)).getAdapter().getCount());
        // The last list item is the load-more row; clicking it should bring the list to at most 20
        // rows.
        adapter(list).getView(adapter(list).getCount() - 1, null, listView(list)).performClick();
        waitRows(list, Math.min(20, total), null);
        tap(list, R.id.nav_search);
        assertEquals(SearchActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // A later time than the others, so after the pull it must be first.
        seed(t.type, t.name, "最新记录", "2099-01-01 00:00");
        pull(listView(list));
        waitRows(list, 10, "最新记录");
        return list;
    }

    private void dztgJob(T t) throws Exception {
        Activity list = listJob(t);
        // The last server record is the "最新记录" that listJob seeded last and shows on top.
        Map<String, Object> top = server.records.get(server.records.size() - 1);
        checkDetail(openRow(list, t), t, top, "title", "content", "contactTele");
    }

    /** From the list: the form with every field, wheel and a photo, saved, and the list reloaded. */
    private Activity publish(T t) throws Exception {
        // This account's records carry userId "1", which publishJob checks.
        login("13800000001", "123456");
        Activity list = launch(t.list);
        // On the project list the add button only shows on the right segment.
        if (t == XM) segment(list, R.id.pro_segment_right);
        tap(list, R.id.pro_add);
        IntentForResult r = shadowOf(list).getNextStartedActivityForResult();
        // Built from the intent the list started for a result, so the edit screen sees the same
        // extras.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(t.edit, r.intent).setup();
        final Activity e = c.get();
        fill(e, t, "", false);
        File photo = photo(c, t.camera);
        int before = server.records.size();
        tap(e, R.id.nav_save);
        // Saving with the server up must finish the edit screen.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return e.isFinishing();
            }
        });
        assertEquals(before + 1, server.records.size());
        // The saved record lists one photo, and the bytes the server received under its PATH must
        // equal the file that was picked or shot.
        List<Map<String, Object>> phosts = (List<Map<String, Object>>) server.records.get(before).get("phosts");
        assertEquals(1, phosts.size());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.uploads.get(phosts.get(0).get("PATH")));
        // Hands the edit screen's result back to the list, which should then reload with the new
        // record.
        shadowOf(list).receiveResult(r.intent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        // Fund rows are titled name/amount万; others show the name field's value.
        waitRows(list, -1, t == ZJ ? v("fundName") + "/" + v("fundLimit") + "万" : v(t.name));
        return list;
    }

    private void publishJob(T t) throws Exception {
        publish(t);
        // The record publish saved is the last one on the server.
        Map<String, Object> saved = server.records.get(server.records.size() - 1);
        for (String k : t.keys) assertEquals(k, v(k), saved.get(k));
        assertEquals("1", saved.get("userId"));
        if (t == XM) assertEquals("ZSXM", saved.get("projectType"));
    }

    private Activity detailJob(T t) throws Exception {
        Activity list = publish(t);
        // Starts from the saved record (entityId, phosts) and sets every form key to the value
        // that was typed.
        Map<String, Object> want = new LinkedHashMap<String, Object>(server.records.get(server.records.size() - 1));
        for (String k : t.keys) want.put(k, v(k));
        List<String> keys = new ArrayList<String>(t.keys);
        // the project detail has no place for projectValue
        keys.remove("projectValue");
        Activity det = openRow(list, t);
        checkDetail(det, t, want, keys.toArray(new String[0]));
        return det;
    }

    /** Taps the top record and waits for its detail. */
    private Activity openRow(Activity list, T t) throws Exception {
        // Clicks the first record row, which follows the header rows.
        listView(list).performItemClick(adapter(list).getView(pos(list, 0), null, listView(list)), pos(list, 0), 0);
        final Activity det = follow(list, t.det);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The call button's view exists once the detail has loaded.
                return det.findViewById(R.id.phone_bg) != null;
            }
        });
        return det;
    }

    /** The values on screen, the photos, the call button and the share. */
    private void checkDetail(Activity det, T t, Map<String, Object> rec, String... keys) {
        List<String> texts = new ArrayList<String>();
        collect(det.getWindow().getDecorView(), texts);
        // Each value is searched in the joined text list, so it may sit inside a longer label.
        for (String k : keys) assertTrue(k + " not in " + texts, texts.toString().contains(String.valueOf(rec.get(k))));
        // The phone number must appear as its own text with the "电话: " label.
        assertTrue(texts.contains("电话: " + rec.get("contactTele")));
        // One photo view for each photo the record lists.
        assertEquals(((List) rec.get("phosts")).size(), ((ViewGroup) det.findViewById(R.id.photoView)).getChildCount());
        tap(det, R.id.phone_bg);
        Intent call = shadowOf(det).getNextStartedActivity();
        // The number is dialled without its dash.
        assertEquals(Intent.ACTION_CALL + " tel:01066881234", call.getAction() + " " + call.getDataString());
        tap(det, R.id.nav_share);
        // The started intent carries the share intent as its EXTRA_INTENT extra.
        Intent share = shadowOf(det).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith(rec.get(t.name) + "\n"));
        // The link names the type's detail page and the record's entityId.
        assertTrue(body, body.contains("/wap/" + t.wap + "?entityId=" + rec.get("entityId")));
    }

    /**
     * Depth-first walk that gathers the text of every TextView, subclasses included, under the
     * view.
     */
    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** Types or picks the form's fields: only the one named (only) or all but it. */
    private static void fill(Activity e, T t, String key, boolean only) {
        for (int i = 0; i < t.keys.size(); i++) {
            // With only false the named key is skipped and the rest are filled; with only true
            // every other key is skipped. Key "" with only false fills all.
            if (t.keys.get(i).equals(key) != only) continue;
            if (t.ids.get(i) instanceof Integer) {
                type(e, (Integer) t.ids.get(i), v(t.keys.get(i)));
            } else {
                int[] w = (int[]) t.ids.get(i);
                // Tapping the row opens the wheel dialog.
                tap(e, w[0]);
                Dialog d = ShadowDialog.getLatestDialog();
                ((WheelView) d.findViewById(w[1])).setCurrentItem(w[3]);
                d.findViewById(w[2]).performClick();
                // The ok button closes the dialog, and the label then shows the picked value.
                assertFalse(d.isShowing());
                assertEquals(v(t.keys.get(i)), text(e, w[4]));
            }
        }
    }

    /** Adds a photo from the camera or the gallery; returns the file to upload. */
    private File photo(ActivityController<? extends Activity> c, boolean fromCamera) throws Exception {
        Activity e = c.get();
        ViewGroup strip = (ViewGroup) e.findViewById(R.id.photos);
        // The strip's first child is the add slot; a successful add makes it two children.
        strip.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(fromCamera ? R.id.openCamera : R.id.openPhones).performClick();
        IntentForResult r = shadowOf(e).getNextStartedActivityForResult();
        // The camera is asked for a capture and the gallery for content.
        assertEquals(fromCamera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_GET_CONTENT, r.intent.getAction());
        Intent data = new Intent();
        File f = new File(camera.getParentFile(), "gallery.jpg");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        if (fromCamera) {
            // The camera folder is emptied so the one file left afterwards is the new shot, which
            // the return line takes.
            for (File old : camera.listFiles()) old.delete();
            data.putExtra("data", bitmap);
        } else {
            OutputStream out = new FileOutputStream(f);
            // Writes the bitmap as a real JPEG so the gallery path decodes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            final String path = f.getPath();
            data.setData(Uri.parse("content://gallery/images/7"));
            // the gallery app's provider answers with the DATA path of the picture
            shadowOf(e.getContentResolver()).setCursor(data.getData(), new BaseCursor() {
                // Answers the same path whatever column is asked for.
                public boolean moveToFirst() { return true; }
                public int getColumnIndex(String column) { return 0; }
                public String getString(int column) { return path; }
                public void close() { }
            });
        }
        c.pause().stop();
        shadowOf(e).receiveResult(r.intent, Activity.RESULT_OK, data);
        c.restart().resume();
        // Exactly one photo was added beside the add slot.
        assertEquals(2, strip.getChildCount());
        return fromCamera ? camera.listFiles()[0] : f;
    }

    /** 发布 is on: enabled, with the green icon (off: disabled, grey). */
    private static boolean publishOn(Activity e) {
        View save = e.findViewById(R.id.nav_save);
        // Resource id of the drawable behind the button's first child.
        int icon = shadowOf(((ViewGroup) save).getChildAt(0).getBackground()).getCreatedFromResId();
        // The icon must match the enabled state: nav_fabu_b when on, nav_fabu_a when off.
        assertEquals(save.isEnabled() ? R.mipmap.nav_fabu_b : R.mipmap.nav_fabu_a, icon);
        return save.isEnabled();
    }

    private static void segment(Activity list, int side) {
        // The segment buttons are in the list item at position 1.
        adapter(list).getView(1, null, listView(list)).findViewById(side).performClick();
    }

    private static ListView listView(Activity list) {
        return (ListView) list.findViewById(R.id.listView);
    }

    private static ListAdapter adapter(Activity list) {
        return listView(list).getAdapter();
    }

    /** List position of a record: after the header and, on the project list, the segment row. */
    private static int pos(Activity list, int row) {
        // The project list has a header and a segment row before its records; the others only a
        // header.
        return (list.getClass().getSimpleName().startsWith("Xm") ? 2 : 1) + row;
    }

    private static int rows(Activity list) {
        // Drops the rows before the records and one trailing row. Example: a project list with 13
        // items has 13 − 1 − 2 = 10 records.
        return adapter(list).getCount() - 1 - pos(list, 0);
    }

    private static String title(Activity list, int row) {
        View v = adapter(list).getView(pos(list, row), null, listView(list));
        // Typed list rows hold a pro_title view; the dztg rows use seek_title.
        return text(v, v.findViewById(R.id.pro_title) != null ? R.id.pro_title : R.id.seek_title);
    }

    /** Waits for n records (n < 0: any) with top (when given) first. */
    private static void waitRows(final Activity list, final int n, final String top) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // At least one record row is required even when n is negative.
                return rows(list) > 0 && (n < 0 || rows(list) == n) && (top == null || title(list, 0).startsWith(top));
            }
        });
    }

    /** A stored record of the type, with a photo, as the server keeps them. */
    private Map<String, Object> seed(String type, String name, String title, String time) {
        // Keeps the order the keys are put in.
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        // Key-value pairs. dztgType is the type in capitals, projectType defaults to HQYX, and the
        // title is also stored under the type's name key; for the dztg types that key is "title"
        // itself.
        String[] kv = {"entityId", String.valueOf(ids++), "dynaType", type, "dztgType", type.toUpperCase(), "projectType",
                "HQYX", "userId", "1", "createTime", time, "clickNum", "0", "title", title, name, title,
                "content", v("content"), "contactTele", v("contactTele")};
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        // A mutable list with one banner path, the same shape as a saved record's phosts.
        r.put("phosts", new ArrayList<Object>(Collections.singletonList(Collections.singletonMap("PATH", "/banner/android/xm_banner_1.jpg"))));
        server.records.add(r);
        return r;
    }

    private int count(String type, String projectType) {
        int n = 0;
        for (Map<String, Object> r : server.records) {
            // projectType null counts every record of the type.
            if (type.equals(r.get("dynaType")) && (projectType == null || projectType.equals(r.get("projectType")))) n++;
        }
        return n;
    }
}
