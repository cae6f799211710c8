/*
 * Besides its own API, the server answers two of WeChat's OAuth sign-in paths,
 * /sns/oauth2/access_token and /sns/userinfo, from the seeded wxUsers list and the wxCodes and
 * wxTokens maps. It checks far less than WeChat does, as the comments in wechat set out.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cgwl app's backend, which cannot be had, written from the app's calls alone: the JSON API
 * under server.url (POST, form-encoded or multipart, answer {"success","msg","data"}), the banner, upload and
 * download files, a web page for the BOSS tab, and the WeChat sign-in API (/sns/...). Records live in memory;
 * what the app cannot create comes from stubs/server/data.json, loaded at start.
 */
public class StubServer {

    static final String DIR = "stubs/server";
    static final String SESSION = "CGWLSESSION";
    static final String[] USER_KEYS = {"userId", "userName", "manPhoto", "nickname", "userTel", "userSex", "myStory",
            "userAddr", "userQq", "userEmail", "personTagNames", "orgName", "areaName", "orgTrade", "orgDesc",
            "orgNetAddr", "orgEmail", "roleName"};
    static final List<String> SAVE_TYPES = Arrays.asList("project", "fund", "channel", "platform", "leader", "product", "info");
    static final List<String> TYPES = Arrays.asList("project", "fund", "channel", "platform", "leader", "product", "info",
            "course", "zsdz", "srdz", "pptg");
    static final List<String> LABELS = Arrays.asList("好项目", "好资金", "好渠道", "好平台", "好领袖", "好产品", "资讯",
            "课程", "招商定制", "私人定制", "品牌推广");
    static final Map<String, String> TITLE_FIELD = new LinkedHashMap<String, String>();
    // the fields of each type that the app reads; a row never lacks one of them
    static final Map<String, String> FIELDS = new LinkedHashMap<String, String>();

    static {
        TITLE_FIELD.put("project", "projectName");
        TITLE_FIELD.put("fund", "fundName");
        TITLE_FIELD.put("channel", "channelName");
        TITLE_FIELD.put("platform", "companyName");
        TITLE_FIELD.put("leader", "leaderName");
        TITLE_FIELD.put("product", "productName");
        TITLE_FIELD.put("course", "courseTitle");
        FIELDS.put("project", "projectName projectUnit projectArea contactTele projectTrend projectStrength projectValue "
                + "businessModel cooperateSupport customWitness resourceRequire resourceShare projectType");
        FIELDS.put("fund", "fundName fundLimit fundField fundFieldNames fundDesc fundAddr contactTele resourceRequire resourceShare");
        FIELDS.put("channel", "channelName channelStruct channelArea contactTele channelDesc channelAdvantage channelResource "
                + "resourceRequire resourceShare");
        FIELDS.put("platform", "companyName tradeMark companyAddr contactTele companyBack companyCulture companyDesc "
                + "companyProjects companyAdvantage companyQuality servTarget resourceRequire resourceShare");
        FIELDS.put("leader", "leaderName leaderAge leaderEdu workUnit leaderExp tradeBelong contactTele idol intrests "
                + "resourceRequire resourceShare");
        FIELDS.put("product", "productName entName sellArea contactTele productDesc productSpec customGroup resourceRequire resourceShare");
        FIELDS.put("info", "title content");
        FIELDS.put("course", "courseTitle courseTime courseAddr courseEvent courseTagNames courseFee courseTarget courseIntroduce "
                + "courseCases courseSpecInvite courseFlow courseMan courseManTel");
        for (String t : new String[]{"zsdz", "srdz", "pptg"}) FIELDS.put(t, "dztgType title content contactTele");
    }

    // The store, reachable by tests: users by userId, records of every type, last SMS code per phone,
    // sessions (cookie -> userId), uploaded files (/upload/<name> -> bytes), WeChat codes and tokens (-> openid).
    public final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
    public final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> wxUsers = new ArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> thirdApps = new ArrayList<Map<String, Object>>();
    public final Map<String, String> checkCodes = new LinkedHashMap<String, String>();
    public final Map<String, String> sessions = new LinkedHashMap<String, String>();
    public final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    public final Map<String, String> wxCodes = new LinkedHashMap<String, String>();
    public final Map<String, String> wxTokens = new LinkedHashMap<String, String>();
    public Map<String, Object> version = new LinkedHashMap<String, Object>();
    public String titleStr = "";
    public final String serverUrl;

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer http;
    private long nextId = 1;

    public static StubServer start() throws IOException {
        Properties props = new Properties();
        InputStream in = StubServer.class.getResourceAsStream("/cgwl.properties");
        if (in == null) {
            in = new FileInputStream("src/main/resources/cgwl.properties");
        }
        try {
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        StubServer server = new StubServer(props.getProperty("server.url").trim());
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start();
        System.out.println("cgwl stub server listening at " + server.serverUrl);
    }

    @SuppressWarnings("unchecked")
    StubServer(String serverUrl) throws IOException {
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        Map<String, Object> seed = mapper.readValue(new File(DIR + "/data.json"), Map.class);
        for (Map<String, Object> u : list(seed.get("users"))) {
            strings(u);
            for (String k : USER_KEYS) {
                if (!u.containsKey(k)) u.put(k, "");
            }
            users.put(str(u.get("userId")), u);
        }
        for (Map<String, Object> c : list(seed.get("courses"))) {
            addSeed(c, "course");
        }
        for (Map<String, Object> d : list(seed.get("dztg"))) {
            addSeed(d, str(d.get("dztgType")).toLowerCase());
        }
        for (Map<String, Object> p : list(seed.get("projects"))) {
            addSeed(p, "project");
        }
        wxUsers.addAll(list(seed.get("wxUsers")));
        for (Map<String, Object> a : list(seed.get("thirdApps"))) {
            thirdApps.add(strings(a));
        }
        if (seed.get("version") instanceof Map) version = (Map<String, Object>) seed.get("version");
        titleStr = str(seed.get("titleStr"));
        for (Map<String, Object> u : users.values()) {
            seen(u.get("userId"));
            for (Map<String, Object> e : list(u.get("relationList"))) seen(e.get("busiId"));
            for (Map<String, Object> e : list(u.get("affectList"))) seen(e.get("affectId"));
        }
        for (Map<String, Object> r : records) seen(r.get("entityId"));

        URI uri = URI.create(this.serverUrl);
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        send(ex, 500, "text/plain", new byte[0]);
                    } catch (IOException ignored) {
                        // the answer had already begun
                    }
                } finally {
                    ex.close();
                }
            }
        });
    }

    public void stop() {
        http.stop(0);
    }

    private void addSeed(Map<String, Object> r, String type) {
        strings(r);
        r.put("dynaType", type);
        if (!r.containsKey("clickNum")) r.put("clickNum", "0");
        if (!(r.get("phosts") instanceof List)) r.put("phosts", new ArrayList<Object>());
        if (type.equals("course") && !(r.get("attendees") instanceof List)) r.put("attendees", new ArrayList<Object>());
        if (TITLE_FIELD.containsKey(type)) r.put("title", str(r.get(TITLE_FIELD.get(type))));
        records.add(r);
    }

    private void seen(Object id) {
        try {
            nextId = Math.max(nextId, Long.parseLong(str(id)) + 1);
        } catch (NumberFormatException e) {
            // not a number: cannot collide with the counter
        }
    }

    private synchronized String newId() {
        return String.valueOf(nextId++);
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (method.equals("GET")) {
            if (path.startsWith("/sns/")) {
                Map<String, Object> res;
                synchronized (this) {
                    res = wechat(path, form(ex.getRequestURI().getRawQuery()));
                }
                send(ex, res == null ? 404 : 200, "application/json;charset=UTF-8",
                        res == null ? new byte[0] : mapper.writeValueAsBytes(res));
            } else {
                serveFile(ex, path);
            }
            return;
        }
        if (!method.equals("POST")) {
            send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        Map<String, List<byte[]>> files = new LinkedHashMap<String, List<byte[]>>();
        byte[] body = read(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            multipart(body, boundary(type), p, files);
        } else {
            p.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
        }
        Map<String, Object> res;
        synchronized (this) {
            res = api(path, p, files, ex);
        }
        if (res == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "application/json;charset=UTF-8", mapper.writeValueAsBytes(res));
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/upload/")) {
            byte[] data;
            synchronized (this) {
                data = uploads.get(path);
            }
            send(ex, data == null ? 404 : 200, data == null ? "text/plain" : "image/jpeg", data == null ? new byte[0] : data);
            return;
        }
        File f = new File(DIR + path);
        boolean known = path.startsWith("/banner/") || path.startsWith("/head/") || path.startsWith("/download/") || path.startsWith("/web/");
        if (!known || path.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String type = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html;charset=UTF-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) return p;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return p;
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        return m.find() ? m.group(1).trim() : "";
    }

    // multipart/form-data: text parts become params (UTF-8), parts with a filename become files by part name.
    static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, List<byte[]>> files) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            String name = attr(head, "name");
            String filename = attr(head, "filename");
            if (name != null && filename == null) {
                p.put(name, new String(content, StandardCharsets.UTF_8));
            } else if (name != null && content.length > 0) {
                if (!files.containsKey(name)) files.put(name, new ArrayList<byte[]>());
                files.get(name).add(content);
            }
            pos = next + 2;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- API

    private Map<String, Object> api(String path, Map<String, String> p, Map<String, List<byte[]>> files, HttpExchange ex) {
        String[] parts = path.split("/");
        if (parts.length == 3 && SAVE_TYPES.contains(parts[1]) && parts[2].equals("save")) {
            return save(parts[1], p, files.get("photos"));
        }
        if (parts.length == 3 && (SAVE_TYPES.contains(parts[1]) || parts[1].equals("course"))
                && (parts[2].equals("getList") || parts[2].equals("getDetail"))) {
            String type = parts[1];
            if (parts[2].equals("getList")) {
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> r : newest(type)) {
                    if (type.equals("project") && !blank(p.get("projectType")) && !p.get("projectType").equals(r.get("projectType"))) continue;
                    rows.add(row(r));
                }
                return ok("", listData(page(rows, p)));
            }
            return detail(find(p.get("entityId"), type), ex);
        }
        Map<String, Object> u = users.get(str(p.get("userId")));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        switch (path) {
            case "/sys/loginByPhone": {
                Map<String, Object> byTel = userByTel(p.get("phone"));
                if (byTel == null || blank(p.get("password")) || !p.get("password").equals(byTel.get("password"))) {
                    return fail("手机号或密码错误");
                }
                return login(byTel, ex, "登录成功");
            }
            case "/sys/login": {
                String unionid = p.get("userId");
                if (blank(unionid)) return fail("微信登录失败");
                u = null;
                for (Map<String, Object> x : users.values()) {
                    if (unionid.equals(x.get("unionid"))) u = x;
                }
                if (u == null) {
                    u = newUser();
                    u.put("unionid", unionid);
                    u.put("userName", str(p.get("nickname")));
                }
                if (p.containsKey("nickname")) u.put("nickname", p.get("nickname"));
                if (p.containsKey("sex")) u.put("userSex", p.get("sex"));
                if (!blank(p.get("headimgurl"))) u.put("manPhoto", p.get("headimgurl"));
                return login(u, ex, "登录成功");
            }
            case "/sys/getCheckCode": {
                if (blank(p.get("phone")) || blank(p.get("checkCode"))) return fail("手机号或验证码为空");
                checkCodes.put(p.get("phone"), p.get("checkCode"));
                System.out.println("[SMS] " + p.get("phone") + " 验证码: " + p.get("checkCode"));
                return ok("验证码已发送，请注意查收", data);
            }
            case "/sys/findPwd": {
                Map<String, Object> byTel = userByTel(p.get("phone"));
                if (byTel == null) return fail("该手机号未注册");
                if (blank(p.get("passwordNew"))) return fail("新密码不能为空");
                byTel.put("password", p.get("passwordNew"));
                return login(byTel, ex, "密码已重置");
            }
            case "/sys/modifyPwd":
                if (u == null) return fail("用户不存在，请重新登录");
                if (blank(p.get("passwordNew"))) return fail("新密码不能为空");
                u.put("password", p.get("passwordNew"));
                return ok("密码修改成功", userData(u));
            case "/sys/bindPhone": {
                if (u == null) return fail("用户不存在，请重新登录");
                if (blank(p.get("phone"))) return fail("手机号不能为空");
                Map<String, Object> other = userByTel(p.get("phone"));
                if (other != null && other != u) return fail("该手机号已绑定其他账号");
                u.put("userTel", p.get("phone"));
                return ok("手机号绑定成功", userData(u));
            }
            case "/sys/userUpdate": {
                if (u == null) return fail("用户不存在，请重新登录");
                Map<String, String> changes = new LinkedHashMap<String, String>();
                for (Map.Entry<String, String> e : p.entrySet()) {
                    String k = e.getKey().equals("userTele") ? "userTel" : e.getKey().equals("personTags") ? "personTagNames" : e.getKey();
                    if (!k.equals("userId") && !k.equals("roleName") && Arrays.asList(USER_KEYS).contains(k)) changes.put(k, e.getValue());
                }
                if (changes.containsKey("userTel") && !blank(changes.get("userTel"))) {
                    Map<String, Object> other = userByTel(changes.get("userTel"));
                    if (other != null && other != u) return fail("该手机号已绑定其他账号");
                }
                u.putAll(changes);
                return ok("修改成功", userData(u));
            }
            case "/sys/checkupdate": {
                String newest = str(version.get("version"));
                data.put("hasNew", compareVersions(str(p.get("version")), newest) < 0 ? "1" : "0");
                data.put("newVersion", newest);
                data.put("updateContent", str(version.get("content")));
                data.put("updateAddr", blank(str(version.get("file"))) ? "" : serverUrl + "/" + str(version.get("file")));
                return ok("", data);
            }
            case "/myData/myStory":
                if (u == null) return fail("用户不存在");
                data.put("entityId", u.get("userId"));
                data.put("userId", u.get("userId"));
                data.put("publishMan", name(u));
                data.put("userTele", u.get("userTel"));
                data.put("userTel", u.get("userTel"));
                for (String k : new String[]{"orgName", "roleName", "manPhoto", "myStory", "majorCareer", "strategyStory"}) {
                    data.put(k, str(u.get(k)));
                }
                data.put("relationList", list(u.get("relationList")));
                data.put("affectList", list(u.get("affectList")));
                return ok("", data);
            case "/myData/updateMyStory":
                if (u == null) return fail("用户不存在，请重新登录");
                for (String k : new String[]{"myStory", "majorCareer", "strategyStory"}) {
                    if (p.containsKey(k)) {
                        u.put(k, p.get(k));
                        data.put(k, p.get(k));
                    }
                }
                if (p.containsKey("busiRelation")) {
                    data = entry("busiId", "busiRelation", p.get("busiRelation"));
                    listOf(u, "relationList").add(data);
                } else if (p.containsKey("affectNum")) {
                    data = entry("affectId", "affectNum", p.get("affectNum"));
                    listOf(u, "affectList").add(data);
                }
                if (data.isEmpty()) return fail("没有要保存的内容");
                return ok("保存成功", data);
            case "/myData/deleteBusiRela":
                return removeEntry("relationList", "busiId", p.get("busiId"));
            case "/myData/deleteAffectNum":
                return removeEntry("affectList", "affectId", p.get("affectId"));
            case "/myData/getDynaList": {
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> r : newest(null)) {
                    if (!str(p.get("userId")).equals(r.get("userId"))) continue;
                    if (!blank(p.get("dynaType")) && !p.get("dynaType").equals(r.get("dynaType"))) continue;
                    rows.add(row(r));
                }
                return ok("", listData(page(rows, p)));
            }
            case "/myData/deleteDyna": {
                Map<String, Object> r = find(p.get("entityId"), null);
                if (r == null) return fail("记录不存在或已删除");
                records.remove(r);
                return ok("删除成功", data);
            }
            case "/dynamic/getAllCount":
                for (String t : TYPES) data.put(t, String.valueOf(newest(t).size()));
                return ok("", data);
            case "/dynamic/getList": {
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> r : newest(null)) rows.add(row(r));
                data = listData(page(rows, p));
                Map<String, Object> top = new LinkedHashMap<String, Object>();
                Date now = new Date();
                top.put("timeStr", new SimpleDateFormat("HH:mm").format(now));
                top.put("dateStr", new SimpleDateFormat("yy/MM/dd").format(now));
                top.put("titleStr", titleStr);
                data.put("topMap", top);
                return ok("", data);
            }
            case "/dynamic/searchList":
                return ok("", search(str(p.get("searchKey")).trim(), p));
            case "/dztg/getList": {
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                String type = str(p.get("dztgType")).toLowerCase();
                for (Map<String, Object> r : newest(null)) {
                    if (isDztg(r) && (type.isEmpty() || type.equals(r.get("dynaType")))) rows.add(row(r));
                }
                return ok("", listData(page(rows, p)));
            }
            case "/dztg/getDetail": {
                Map<String, Object> r = find(p.get("entityId"), null);
                return detail(r != null && isDztg(r) ? r : null, ex);
            }
            case "/course/signUpOrCancle": {
                Map<String, Object> r = find(p.get("entityId"), "course");
                if (r == null) return fail("课程不存在");
                if (u == null) return fail("请先登录");
                List<Object> attendees = listOf(r, "attendees");
                if (attendees.remove(u.get("userId"))) return ok("已取消报名", data);
                attendees.add(u.get("userId"));
                return ok("报名成功", data);
            }
            case "/thirdApp/getList": {
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> a : thirdApps) {
                    Map<String, Object> x = new LinkedHashMap<String, Object>();
                    for (String k : new String[]{"appName", "appIcon", "addrOrApp", "androidPackage", "appUrl"}) {
                        x.put(k, str(a.get(k)));
                    }
                    if (str(x.get("appUrl")).startsWith("/")) x.put("appUrl", serverUrl + x.get("appUrl"));
                    rows.add(x);
                }
                return ok("", listData(rows));
            }
            default:
                return null;
        }
    }

    private Map<String, Object> save(String type, Map<String, String> p, List<byte[]> photos) {
        Map<String, Object> u = users.get(str(p.get("userId")));
        if (u == null) return fail("请先登录");
        Map<String, Object> r = new LinkedHashMap<String, Object>(p);
        if (type.equals("project") && blank(p.get("projectType"))) r.put("projectType", "ZSXM");
        if (type.equals("fund")) r.put("fundFieldNames", str(p.get("fundField")));
        r.put("entityId", newId());
        r.put("userId", u.get("userId"));
        r.put("dynaType", type);
        r.put("title", str(p.get(TITLE_FIELD.containsKey(type) ? TITLE_FIELD.get(type) : "title")));
        r.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        r.put("clickNum", "0");
        List<Object> phosts = new ArrayList<Object>();
        if (photos != null) {
            for (byte[] photo : photos) {
                Map<String, Object> ph = new LinkedHashMap<String, Object>();
                ph.put("PATH", store(photo));
                phosts.add(ph);
            }
        }
        r.put("phosts", phosts);
        records.add(r);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("entityId", r.get("entityId"));
        return ok("发布成功", data);
    }

    private Map<String, Object> detail(Map<String, Object> r, HttpExchange ex) {
        if (r == null) return fail("记录不存在或已删除");
        r.put("clickNum", String.valueOf(num(r.get("clickNum")) + 1));
        Map<String, Object> data = row(r);
        if ("course".equals(r.get("dynaType"))) {
            String me = sessions.get(cookie(ex));
            List<Object> attendList = new ArrayList<Object>();
            for (Object id : listOf(r, "attendees")) {
                Map<String, Object> a = users.get(str(id));
                Map<String, Object> x = new LinkedHashMap<String, Object>();
                x.put("userId", str(id));
                x.put("userName", a == null ? "" : name(a));
                x.put("manPhoto", a == null ? "" : str(a.get("manPhoto")));
                attendList.add(x);
            }
            data.put("attendFlag", me != null && listOf(r, "attendees").contains(me) ? "0" : "1");
            data.put("attendList", attendList);
        }
        return ok("", data);
    }

    private Map<String, Object> search(String key, Map<String, String> p) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        if (key.isEmpty()) return data;
        String k = key.toLowerCase();
        for (int i = 0; i < TYPES.size(); i++) {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> r : newest(TYPES.get(i))) {
                if (str(r.get("title")).toLowerCase().contains(k)) rows.add(row(r));
            }
            if (!rows.isEmpty()) data.put(LABELS.get(i), page(rows, p));
        }
        List<Map<String, Object>> cards = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> u : users.values()) {
            if (!str(u.get("userName")).toLowerCase().contains(k) && !str(u.get("nickname")).toLowerCase().contains(k)) continue;
            Map<String, Object> x = new LinkedHashMap<String, Object>();
            x.put("entityId", u.get("userId"));
            x.put("userId", u.get("userId"));
            x.put("dynaType", "namecard");
            x.put("title", name(u));
            x.put("publishMan", name(u));
            x.put("manPhoto", str(u.get("manPhoto")));
            x.put("orgName", str(u.get("orgName")));
            x.put("roleName", str(u.get("roleName")));
            x.put("createTime", "");
            x.put("clickNum", "");
            x.put("phosts", new ArrayList<Object>());
            cards.add(x);
        }
        if (!cards.isEmpty()) data.put("名片", page(cards, p));
        return data;
    }

    // ---------------------------------------------------------------- WeChat sign-in stand-in

    private Map<String, Object> wechat(String path, Map<String, String> q) {
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        if (path.equals("/sns/oauth2/access_token")) {
            // WeChat's token call also needs appid, secret and grant_type, and it rejects a code
            // it never issued or one already used. Here only code is read. A code not seen before
            // is bound to the first seeded WeChat user, and a known code can be exchanged again
            // for a further token.
            String code = q.get("code");
            if (blank(code) || wxUsers.isEmpty()) return wxError(40029, "invalid code");
            if (!wxCodes.containsKey(code)) wxCodes.put(code, str(wxUsers.get(0).get("openid")));
            Map<String, Object> w = wxUser(wxCodes.get(code));
            if (w == null) return wxError(40029, "invalid code");
            String token = UUID.randomUUID().toString().replace("-", "");
            wxTokens.put(token, str(w.get("openid")));
            res.put("access_token", token);
            // WeChat's token lapses after the 7200 seconds reported here, but wxTokens keeps every
            // token until the server stops, so userinfo goes on accepting it.
            res.put("expires_in", 7200);
            // This refresh token is never checked. WeChat offers /sns/oauth2/refresh_token and
            // /sns/auth, but wechat answers neither, so such a request gets 404 with an empty
            // body.
            res.put("refresh_token", "r" + token);
            res.put("openid", w.get("openid"));
            // The scope is fixed whatever the sign-in request asked for, whereas WeChat reports
            // the scope the user granted.
            res.put("scope", "snsapi_userinfo");
            res.put("unionid", w.get("unionid"));
            return res;
        }
        if (path.equals("/sns/userinfo")) {
            String openid = wxTokens.get(str(q.get("access_token")));
            Map<String, Object> w = wxUser(openid);
            // WeChat requires the openid parameter alongside the token. Here it may be left out,
            // and it is only compared with the token's openid when sent.
            if (w == null || (!blank(q.get("openid")) && !q.get("openid").equals(openid))) {
                return wxError(40014, "invalid access_token");
            }
            // The answer is the seeded entry as stored, so its fields are whatever data.json gives
            // that user, not the fixed set of profile fields WeChat returns.
            res.putAll(w);
            return res;
        }
        return null;
    }

    private Map<String, Object> wxUser(String openid) {
        for (Map<String, Object> w : wxUsers) {
            if (str(w.get("openid")).equals(openid)) return w;
        }
        return null;
    }

    private static Map<String, Object> wxError(int code, String msg) {
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        res.put("errcode", code);
        res.put("errmsg", msg);
        return res;
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Object> login(Map<String, Object> u, HttpExchange ex, String msg) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, str(u.get("userId")));
        ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + token + "; Path=/");
        return ok(msg, userData(u));
    }

    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String h : headers) {
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION)) return kv[1];
            }
        }
        return null;
    }

    private Map<String, Object> newUser() {
        Map<String, Object> u = new LinkedHashMap<String, Object>();
        for (String k : USER_KEYS) u.put(k, "");
        u.put("userId", newId());
        u.put("password", "");
        u.put("majorCareer", "");
        u.put("strategyStory", "");
        u.put("relationList", new ArrayList<Object>());
        u.put("affectList", new ArrayList<Object>());
        users.put(str(u.get("userId")), u);
        return u;
    }

    private Map<String, Object> userByTel(String tel) {
        if (blank(tel)) return null;
        for (Map<String, Object> u : users.values()) {
            if (tel.equals(u.get("userTel"))) return u;
        }
        return null;
    }

    private static Map<String, Object> userData(Map<String, Object> u) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (String k : USER_KEYS) data.put(k, str(u.get(k)));
        return data;
    }

    private static String name(Map<String, Object> u) {
        return blank(str(u.get("userName"))) ? str(u.get("nickname")) : str(u.get("userName"));
    }

    private Map<String, Object> entry(String idKey, String valueKey, String value) {
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put(idKey, newId());
        e.put(valueKey, value);
        return e;
    }

    private Map<String, Object> removeEntry(String listKey, String idKey, String id) {
        for (Map<String, Object> u : users.values()) {
            for (Map<String, Object> e : list(u.get(listKey))) {
                if (e.get(idKey) != null && e.get(idKey).equals(id)) {
                    listOf(u, listKey).remove(e);
                    return ok("删除成功", new LinkedHashMap<String, Object>());
                }
            }
        }
        return fail("记录不存在或已删除");
    }

    // A list or detail row: the record plus its author's fields, without the internal attendee set.
    private Map<String, Object> row(Map<String, Object> r) {
        Map<String, Object> x = new LinkedHashMap<String, Object>(r);
        for (String k : str(FIELDS.get(str(r.get("dynaType")))).split(" ")) {
            if (!k.isEmpty()) x.put(k, str(x.get(k)));
        }
        Object attendees = x.remove("attendees");
        if ("course".equals(r.get("dynaType"))) x.put("attendNum", String.valueOf(list(attendees).size()));
        Map<String, Object> a = users.get(str(r.get("userId")));
        x.put("publishMan", a == null ? "" : name(a));
        for (String k : new String[]{"manPhoto", "orgName", "roleName"}) x.put(k, a == null ? "" : str(a.get(k)));
        for (String k : new String[]{"entityId", "userId", "dynaType", "title", "createTime", "clickNum"}) x.put(k, str(x.get(k)));
        if (!(x.get("phosts") instanceof List)) x.put("phosts", new ArrayList<Object>());
        return x;
    }

    private List<Map<String, Object>> newest(String type) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : records) {
            if (type == null || type.equals(r.get("dynaType"))) l.add(r);
        }
        Collections.sort(l, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = str(b.get("createTime")).compareTo(str(a.get("createTime")));
                return c != 0 ? c : Long.compare(num(b.get("entityId")), num(a.get("entityId")));
            }
        });
        return l;
    }

    private Map<String, Object> find(String id, String type) {
        for (Map<String, Object> r : records) {
            if (str(r.get("entityId")).equals(id) && (type == null || type.equals(r.get("dynaType")))) return r;
        }
        return null;
    }

    private static boolean isDztg(Map<String, Object> r) {
        return Arrays.asList("zsdz", "srdz", "pptg").contains(r.get("dynaType"));
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, Map<String, String> p) {
        long no = num(p.get("pageNo"));
        long size = num(p.get("pageSize"));
        if (size <= 0) size = 10;
        int from = (int) Math.min(rows.size(), Math.max(0, no) * size);
        return new ArrayList<Map<String, Object>>(rows.subList(from, (int) Math.min(rows.size(), from + size)));
    }

    private String store(byte[] photo) {
        String path = "/upload/" + newId() + "_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
        uploads.put(path, photo);
        return path;
    }

    private static Map<String, Object> listData(List<Map<String, Object>> rows) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("list", rows);
        return data;
    }

    private static Map<String, Object> ok(String msg, Map<String, Object> data) {
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        res.put("success", "0");
        res.put("msg", msg);
        res.put("data", data);
        return res;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> res = ok(msg, new LinkedHashMap<String, Object>());
        res.put("success", "1");
        return res;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long c = (i < x.length ? num(x[i]) : 0) - (i < y.length ? num(y[i]) : 0);
            if (c != 0) return c < 0 ? -1 : 1;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listOf(Map<String, Object> m, String key) {
        if (!(m.get(key) instanceof List)) m.put(key, new ArrayList<Object>());
        return (List<Object>) m.get(key);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<Map<String, Object>>();
    }

    // Every scalar of a seed map becomes a string (lists and maps are kept).
    private static Map<String, Object> strings(Map<String, Object> m) {
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (!(e.getValue() instanceof List) && !(e.getValue() instanceof Map)) e.setValue(str(e.getValue()));
        }
        return m;
    }

    private static long num(Object o) {
        try {
            return Long.parseLong(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
