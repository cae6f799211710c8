/*
 * Background service that asks the server whether a newer Android build exists and, when told to,
 * downloads and opens the new package. onCreate resolves the download folder and posts the version
 * check, whose positive answer goes out as a broadcast. addUpdate then shows a progress
 * notification, creates DownHandler on the caller's looper and starts a worker thread that streams
 * the file to disk. The worker reports progress, completion or failure to DownHandler as messages,
 * and both sides share downPre, tempFile and the notification fields.
 */
package com.milavio.cgwl.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milavio.cgwl.R;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;
import com.milavio.cgwl.utils.CurrentVersion;
import com.milavio.cgwl.utils.MimeTypeHelper;
import com.milavio.cgwl.utils.ReadProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CgwlService extends Service {

    private final IBinder binder = new CgwlBinder();
    private String filePath;
    /**
     * The same id is used for notify and cancel, so each progress update replaces the one
     * notification rather than adding another.
     */
    private int notificationId = 1234;
    /**
     * Last percentage reported; the download thread writes it, and DownHandler reads it and resets
     * it on the looper thread.
     */
    private int downPre = 0;
    private String appName = "cgwl-android.apk";
    private NotificationManager nm;
    private Notification notification;
    private RemoteViews romote;
    private DownHandler downHandler;
    private File tempFile = null;
    /**
     * The copy loop checks this between reads; when it is set, the partial file is deleted instead
     * of being handed on.
     */
    private boolean cancelUpdate=false;//判断取消升级

    public class CgwlBinder extends Binder {
        public CgwlService getService() {
            return CgwlService.this;
        }
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            // client.appPath is appended directly to the external storage root, so it needs its
            // own leading separator. Any exception here stops the service before it does anything
            // else.
            filePath = Environment.getExternalStorageDirectory() + ReadProperties.getPropertyByStr("client.appPath");
            checkUpdateAsy();
        } catch (Exception e) {
            e.printStackTrace();
            this.stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void checkUpdateAsy() {
        String url = "/sys/checkupdate";
        RequestParams params = new RequestParams();
        params.add("platform", "android");
        params.add("version", CurrentVersion.getVersionName(getApplicationContext()));
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(responseBody));
                    // A success value other than "0" is ignored; a null success or a missing field
                    // throws and lands in the catch below, which only prints the trace.
                    if (resInfo.getSuccess().equals("0")) {
                        String isUpdate = resInfo.getString("hasNew");
                        String updateInfo = resInfo.getString("updateContent");
                        String updateUrl = resInfo.getString("updateAddr");
                        String verName = resInfo.getString("newVersion");
                        // Only a hasNew value other than "0" triggers the broadcast; receivers of
                        // the com.milavio.cgwl.update action get all four values as string extras.
                        if (!isUpdate.equals("0")) {
                            Intent intent = new Intent();
                            intent.putExtra("isUpdate", isUpdate);
                            intent.putExtra("updateInfo", updateInfo);
                            intent.putExtra("updateUrl", updateUrl);
                            intent.putExtra("verName", verName);
                            intent.setAction("com.milavio.cgwl.update");
                            getApplicationContext().sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Must be called on a thread with a Looper, normally the main thread, because DownHandler is
     * bound to Looper.myLooper() and all notification and toast work runs there.
     */
    public void addUpdate(String downUrl) {

        nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;
        notification.tickerText = "创革未来升级";
        notification.when = System.currentTimeMillis();
        notification.defaults = Notification.DEFAULT_LIGHTS;// 设置notification的样式为静音，去掉震动与声音
        romote = new RemoteViews(this.getPackageName(), R.layout.update);
        romote.setTextViewText(R.id.doc_name, "创革未来升级包");
        notification.contentView = romote;
        // setLatestEventInfo needs a PendingIntent; this one wraps an empty Intent, so it names no
        // target activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        notification.setLatestEventInfo(this, "", "", contentIntent);
        nm.notify(notificationId, notification);
        downHandler = new DownHandler(Looper.myLooper(), this);
        // Message 3 redraws the bar from downPre, normally 0 here, so the notification shows 0%
        // before the thread starts.
        Message message = downHandler.obtainMessage(3, 0);
        downHandler.sendMessage(message);
        downFile(downUrl, filePath, appName);
    }

    /**
     * Runs on its own thread so the blocking HttpClient call and the file copy stay off the looper
     * thread; each outcome goes back to DownHandler as a message.
     */
    private void downFile(final String url, final String filepath, final String filename) {

        new Thread() {

            @Override
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // The content length is -1 when the server sends none; the percentage below is
                    // then negative and no progress messages are sent.
                    long length = entity.getContentLength();
                    InputStream is = entity.getContent();
                    if (is != null) {
                        File rootFile = new File(filepath);
                        if (!rootFile.exists()) {
                            rootFile.mkdirs();
                        }
                        tempFile = new File(filepath + "/" + filename);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        tempFile.createNewFile();

                        BufferedInputStream bis = new BufferedInputStream(is);
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        try {
                            long count = 0;
                            byte[] buffer = new byte[1024];
                            int read;
                            // The cancel flag is checked after each 1 KB read; once it is set, the
                            // chunk just read is not written.
                            while (((read = bis.read(buffer)) != -1) && !cancelUpdate) {
                                bos.write(buffer, 0, read);
                                count += read;
                                // Example: length 2,000,000 and count 100,000 give 5; since 5 - 0
                                // >= 5, a message is sent and downPre becomes 5, so the bar moves
                                // in steps of at least 5%.
                                int precent = (int)(((double)count / length) * 100);
                                if (precent - downPre >= 5) {
                                    downPre = precent;
                                    Message message = downHandler.obtainMessage(3, precent);
                                    downHandler.sendMessage(message);
                                }
                            }

                            bos.flush();
                        } finally {
                            bos.close();
                            fos.flush();
                            fos.close();
                            is.close();
                            bis.close();
                        }
                    }
                    // Message 2 carries the file, but the handler opens the path rebuilt from
                    // filePath and appName, which names the same file.
                    if (!cancelUpdate) {
                        Message message = downHandler.obtainMessage(2, tempFile);
                        downHandler.sendMessage(message);
                    }else {
                        tempFile.delete();
                    }
                } catch (ClientProtocolException e) {
                    Message message = downHandler.obtainMessage(4, "下载文件失败");
                    downHandler.sendMessage(message);
                } catch (IOException e) {
                    Message message = downHandler.obtainMessage(4, "下载文件失败");
                    downHandler.sendMessage(message);
                } catch (Exception e) {
                    Message message = downHandler.obtainMessage(4, "下载文件失败");
                    downHandler.sendMessage(message);
                }

            }

        }.start();
    }

    private void openFile(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        Uri uri = Uri.fromFile(new File(path));
        // The MIME type is looked up from the path so the system can choose a viewer that matches
        // the file type.
        String type = MimeTypeHelper.getMIMEType(path);
        intent.setDataAndType(uri, type);
        startActivity(intent);
    }

    /**
     * Runs on the looper given in addUpdate and is the only place the notification is redrawn or
     * removed; what codes are 0 for a text toast, 2 for done, 3 for progress and 4 for failure.
     */
    private class DownHandler extends Handler {
        private Context context;

        public DownHandler(Looper loop, Context ctx) {
            super(loop);
            context = ctx;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                switch (msg.what) {
                    case 0:
                        Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    // Resets downPre so a later download starts from 0%, removes the notification
                    // and stops the service before opening the downloaded file.
                    case 2:
                        downPre = 0;
                        nm.cancel(notificationId);
                        stopSelf();
                        Toast.makeText(context, "下载完毕！", Toast.LENGTH_SHORT).show();
                        openFile(filePath + "/" + appName);
                        break;
                    case 3:
                        // The text and bar come from the shared downPre on a 0 to 100 scale, not
                        // from msg.obj.
                        romote.setTextViewText(R.id.doc_progress, "已下载" + downPre + "%");
                        romote.setProgressBar(R.id.doc_progressbar, 100, downPre, false);
                        notification.contentView = romote;
                        nm.notify(notificationId, notification);
                        break;
                    case 4:
                        Toast.makeText(context, "下载失败！", Toast.LENGTH_SHORT).show();
                        nm.cancel(notificationId);
                        break;
                }

            }

        }
    }
}
