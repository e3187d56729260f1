/*
 * Captures uncaught exceptions whose stack trace mentions the SDK package, stores each one as a
 * JSON file in internal storage, and later uploads the stored files in one batch request. init
 * must run first: it stores the application context that every file operation and the upload
 * depend on, and it installs a handler that chains to whichever handler was installed before.
 * Writing happens on the crashing thread, while uploadPendingCrashes scans the directory on its
 * own background thread. On a successful upload it deletes the files it scanned; on failure it
 * keeps them for the next call.
 */
package net.zallanor.base.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.zallanor.base.net.AIHelpRequest;
import net.zallanor.base.net.callback.BaseCallback;
import net.zallanor.common.API;
import net.zallanor.common.Const;
import net.zallanor.utils.TLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK 层面崩溃捕获与上报
 *
 * <h3>工作流程</h3>
 * <ol>
 *   <li>{@link #init(Context)} 注册 {@link Thread.UncaughtExceptionHandler}</li>
 *   <li>当 SDK 代码（或其间接调用的三方代码）抛出未捕获异常时，捕获并写入本地文件</li>
 *   <li>{@link #uploadPendingCrashes()} 扫描并上报积压的崩溃</li>
 * </ol>
 *
 * <h3>设计约束</h3>
 * <ul>
 *   <li><b>不捕获 Application 层崩溃</b> — 只关心 SDK 内部问题</li>
 *   <li><b>上报过滤</b> — 只上报堆栈中包含 {@code net.zallanor} 的异常</li>
 *   <li><b>最多缓存 10 条</b> — 防止无限累积占用空间</li>
 *   <li><b>委托原有 Handler</b> — 不改变应用原有的崩溃处理逻辑</li>
 * </ul>
 */
public class CrashReporter {

    private static final String TAG = "CrashReporter";
    /**
     * Subdirectory name under the app's internal files directory, created on demand by
     * getCrashDir.
     */
    private static final String CRASH_DIR = "zallanor_crashes";
    /**
     * Upper bound on stored crash files, enforced by trimOldFiles right after each write.
     */
    private static final int MAX_CACHED_FILES = 10;
    private static final String SDK_PACKAGE = "net.zallanor";

    private static Context sContext;
    /**
     * Whatever default handler was installed before init ran; it may be null, in which case
     * nothing is delegated.
     */
    private static Thread.UncaughtExceptionHandler sOriginalHandler;

    /**
     * 初始化崩溃捕获器
     * <p>注册自定义 UncaughtExceptionHandler，捕获 SDK 相关崩溃并写入本地文件。</p>
     *
     * @param context 上下文，内部取其 ApplicationContext
     */
    public static void init(Context context) {
        if (context == null) return;
        sContext = context.getApplicationContext();

        // The previous handler is read before the new one is installed, so the new handler can
        // pass every exception on to it.
        sOriginalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The crash is written first, so the file is on disk before the previous handler
                // runs, since that handler may end the process.
                handleException(thread, throwable);
                if (sOriginalHandler != null) {
                    sOriginalHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * 上报积压的崩溃文件
     * 异步执行，不阻塞主线程
     */
    public static void uploadPendingCrashes() {
        // Without a prior init there is no directory to scan, so the call does nothing.
        if (sContext == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                doUploadPending();
            }
        }, "zallanor-crash-upload").start();
    }

    /**
     * 处理未捕获异常 — 过滤后写入本地 JSON 文件
     */
    private static void handleException(Thread thread, Throwable throwable) {
        // 过滤：只记录和 SDK 相关的崩溃
        if (!isSdkCrash(throwable)) {
            return;
        }
        try {
            JSONObject crash = buildCrashJson(thread, throwable);
            saveCrashToFile(crash);
        } catch (Exception e) {
            // 禁止在崩溃处理里再抛异常
        }
    }

    /**
     * 判断崩溃是否与 SDK 相关
     * 堆栈中包含 net.zallanor 包名则视为 SDK 崩溃
     */
    private static boolean isSdkCrash(Throwable throwable) {
        // printStackTrace also prints causes and suppressed exceptions, so an SDK frame that
        // appears only in a nested cause still counts as an SDK crash.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        String stackTrace = sw.toString();
        // This is a plain substring test on the whole text, so the package name also matches when
        // it occurs in a message or an exception class name, not only in a frame.
        return stackTrace.contains(SDK_PACKAGE);
    }

    /**
     * 构建崩溃信息 JSON
     */
    private static JSONObject buildCrashJson(Thread thread, Throwable throwable) throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);

        JSONObject json = new JSONObject();
        json.put("stackTrace", sw.toString());
        json.put("exceptionClass", throwable.getClass().getName());
        // A null message is stored as an empty string, so the key is always present in the JSON.
        json.put("exceptionMessage", throwable.getMessage() != null ? throwable.getMessage() : "");
        json.put("sdkVersion", net.zallanor.BuildConfig.SDK_VERSION);
        json.put("androidVersion", Build.VERSION.RELEASE);
        json.put("apiLevel", Build.VERSION.SDK_INT);
        json.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
        json.put("threadName", thread.getName());
        // Time of capture in UTC, formatted by nowISO.
        json.put("crashTime", nowISO());

        // App fields are added only when init has stored a context; if the package lookup fails,
        // appVersion falls back to an empty string.
        if (sContext != null) {
            json.put("appPackage", sContext.getPackageName());
            try {
                PackageInfo pi = sContext.getPackageManager().getPackageInfo(
                        sContext.getPackageName(), 0);
                json.put("appVersion", pi.versionName != null ? pi.versionName : "");
            } catch (PackageManager.NameNotFoundException e) {
                json.put("appVersion", "");
            }
        }
        return json;
    }

    /**
     * 写入崩溃文件并控制缓存上限
     */
    private static void saveCrashToFile(JSONObject crash) {
        File dir = getCrashDir();
        if (dir == null) return;

        // Files are named by the epoch milliseconds at write time, so each capture normally gets
        // its own file.
        File file = new File(dir, "crash_" + System.currentTimeMillis() + ".json");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // JSONObject.toString writes the object on a single line, which readFile relies on
            // when it joins lines.
            fos.write(crash.toString().getBytes("UTF-8"));
            fos.flush();
        } catch (Exception e) {
            // 写入失败静默
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // 控制缓存文件数量，超出上限删除最旧的
        trimOldFiles(dir);
    }

    /**
     * 按修改时间排序，超出上限则删除最旧的文件
     */
    private static void trimOldFiles(File dir) {
        File[] files = dir.listFiles();
        // Nothing to trim while there are ten or fewer files, or when the directory cannot be
        // listed.
        if (files == null || files.length <= MAX_CACHED_FILES) return;

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Sorts by ascending modification time, so the oldest files come first in the
                // array.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });

        // Example: with 12 files present, toDelete is 2, so the two oldest are removed and 10
        // remain.
        int toDelete = files.length - MAX_CACHED_FILES;
        for (int i = 0; i < toDelete; i++) {
            files[i].delete();
        }
    }

    /**
     * 扫描所有积压的崩溃文件，上报服务端
     * 上报成功后删除本地文件
     */
    private static void doUploadPending() {
        File dir = getCrashDir();
        if (dir == null) return;
        // This listing is captured once; the success callback deletes exactly these files, so
        // files written after the scan are kept.
        final File[] files = dir.listFiles();
        if (files == null || files.length == 0) return;

        // 构建批量上报数据
        final JSONArray crashArray = new JSONArray();
        for (File file : files) {
            try {
                String content = readFile(file);
                // Empty or unreadable files are skipped. A file that fails to parse is logged and
                // left out of the batch.
                if (content != null && content.length() > 0) {
                    crashArray.put(new JSONObject(content));
                }
            } catch (Exception e) {
                TLog.e(TAG, "Failed to read crash file: " + e.getMessage());
            }
        }
        // If no file produced a valid object, no request is sent.
        if (crashArray.length() == 0) return;

        try {
            JSONObject body = new JSONObject();
            // Request body shape: the app key plus an array containing one object per stored
            // crash.
            body.put("appKey", Const.APP_KEY);
            body.put("crashes", crashArray);

            AIHelpRequest.getInstance().requestPostByJson(API.CRASH_REPORT_URL, body, new BaseCallback<String>() {
                @Override
                public void onReqSuccess(String result) {
                    // The logged count is the number of scanned files, which can be larger than
                    // the number of objects actually sent.
                    TLog.e(TAG, "Crash reports uploaded successfully, count: " + files.length);
                    // 上报成功，删除本地文件
                    for (File f : files) {
                        // Every file from the scan is deleted here, including any that were
                        // skipped because they were empty or could not be parsed.
                        f.delete();
                    }
                }

                @Override
                public void onAsyncReqSuccess(String result) {
                    // unused
                }

                @Override
                public void onFailure(String url, int code, String errorMsg) {
                    // The files stay on disk, so the next uploadPendingCrashes call sends them
                    // again.
                    TLog.e(TAG, "Crash report upload failed: " + errorMsg);
                    // 上报失败，保留本地文件，下次再试
                }

                @Override
                public void onAsyncFailure(String url, int errorCode, String errorMsg) {
                    TLog.e(TAG, "Crash report upload async failed: " + errorMsg);
                }
            });
        } catch (Exception e) {
            TLog.e(TAG, "Failed to build crash upload request: " + e.getMessage());
        }
    }

    /**
     * 读文件为字符串
     */
    private static String readFile(File file) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks; the single-line JSON from saveCrashToFile loses
                // nothing by this.
                sb.append(line);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // If reading fails partway, the text read so far is returned, and the JSON parse in
        // doUploadPending then rejects it.
        return sb.toString();
    }

    /**
     * 获取崩溃缓存目录（内部存储）
     */
    private static File getCrashDir() {
        if (sContext == null) return null;
        // Lives under getFilesDir, so the directory is private to the app and needs no storage
        // permission; mkdirs failure is not checked here.
        File dir = new File(sContext.getFilesDir(), CRASH_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static String nowISO() {
        // The literal 'Z' is only correct because the time zone is set to UTC on the next line.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }
}
