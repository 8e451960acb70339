/*
 * Sends HTTP requests through OkHttp and downloads a file to the app's external cache, and
 * delivers every outcome back on the main thread through an UpdateCallback. Callers chain
 * getInstance, then get or post, optional addParam, addFile and buildMultipartRequest, then
 * setCallback and send. A download chains getInstance, setCallback, configure and download. The
 * object is a singleton and the client, last request and request body are static, so every chain
 * shares and overwrites the same state. OkHttp's background callbacks never call the
 * UpdateCallback directly; they post coded messages to the main-thread handler, which dispatches
 * them.
 */
package app.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calbelio.b.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApkDownloader {
    /**
     * get, post and download each replace this with a fresh client, and every chain shares it
     * through the static field.
     */
    private static OkHttpClient client;
    private static Request request;

    /**
     * Only configure builds this and only download uses it, so download needs configure to have
     * run first.
     */
    private Request downloadRequest;
    /**
     * send reads this to choose the POST body encoding; getInstance resets it to DEFAULT and
     * buildMultipartRequest sets it to MULTIPART.
     */
    private int requestType = Method.DEFAULT;
    // 未指定请求方式
    private int httpMethod = 1000;
    /**
     * get or post sets this and send uses it; getInstance does not clear it, so it keeps the value
     * from the previous chain.
     */
    private String url;
    private String fullUrl;
    /**
     * Name of the file that download creates; createApkFile uses a default name when this is null.
     */
    private String fileName;
    private UpdateCallback callback;

    private static ApkDownloader instance;
    /**
     * send posts this as it stands when no params were added: an empty form after getInstance, or
     * the multipart body from buildMultipartRequest.
     */
    private static RequestBody requestBody;

    private final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Values are converted with String.valueOf before they are stored, so a null value becomes the
     * text "null" instead of being dropped.
     */
    private final Map<String, Object> params = new HashMap<>();
    private final Map<String, File> files = new HashMap<>();

    /**
     * Body encodings that send can use for POST params.
     */
    private static final class Method {
        public static final int DEFAULT = 300;
        public static final int JSON = 301;
        public static final int MULTIPART = 302;
    }

    /**
     * Values stored in httpMethod; send builds a new request only for these two.
     */
    public static final class HttpMethod {
        public static final int GET = 1002;
        public static final int POST = 1001;
    }

    /**
     * Runs on the main looper, so every callback method executes on the UI thread. Codes: 10002 is
     * a response body, 10003 an error, 100005 progress in arg1, and 100006 the finished file.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // With no callback set, every message is dropped.
            if (callback == null) {
                return;
            }
            switch (msg.what) {
                case 10002:
                    callback.onResponse(msg.obj);
                    break;
                case 10003:
                    // An error posted without text, as send does when the body is null, reaches no
                    // callback.
                    if (msg.obj != null) {
                        callback.onError(msg.obj.toString());
                    }
                    break;
                case 100005:
                    callback.onProgress(msg.arg1);
                    break;
                case 100006:
                    callback.onSuccess((File) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The download thread writes both values: totalBytes is the Content-Length, which OkHttp
     * reports as -1 when unknown, and downloadedBytes counts the bytes written so far.
     */
    private long totalBytes = 0;
    private long downloadedBytes = 0;

    /**
     * Creates the instance with a double check, then every call clears params, files, request type
     * and the shared body so a new chain starts empty; url, httpMethod and callback are kept.
     */
    public static ApkDownloader getInstance() {
        if (instance == null) {
            synchronized (ApkDownloader.class) {
                if (instance == null) {
                    instance = new ApkDownloader();
                }
            }
        }
        instance.params.clear();
        instance.files.clear();
        instance.requestType = Method.DEFAULT;
        // This empty form is the POST payload unless params or a multipart body are added later.
        requestBody = new FormBody.Builder().build();
        return instance;
    }

    /**
     * Creates a fresh client; the URL is used exactly as given, with no base prefix.
     */
    public ApkDownloader get(String url) {
        client = new OkHttpClient();
        this.httpMethod = HttpMethod.GET;
        this.url = url;
        return this;
    }

    public ApkDownloader post(String url) {
        client = new OkHttpClient();
        this.httpMethod = HttpMethod.POST;
        // A relative path gets a fixed base in front; anything starting with "http", including
        // "https", is used unchanged.
        this.url = url.startsWith("http") ? url : "http://vendor.example/" + url;
        return this;
    }

    public ApkDownloader setCallback(UpdateCallback callback) {
        this.callback = callback;
        return this;
    }

    public ApkDownloader addParam(String key, Object value) {
        this.params.put(key, String.valueOf(value));
        return this;
    }

    /**
     * Files only reach a request through buildMultipartRequest; send never reads this map.
     */
    public ApkDownloader addFile(String name, File file) {
        this.files.put(name, file);
        return this;
    }

    /**
     * Must be the last call in a chain; the result arrives later through the handler.
     */
    public void send() {
        Request.Builder builderRequest = new Request.Builder();

        if (httpMethod == HttpMethod.GET) {
            request = builderRequest.url(this.url).get().build();
        } else if (httpMethod == HttpMethod.POST) {
            // With no params the switch is skipped and the static requestBody is posted as it
            // stands.
            if (!this.params.isEmpty()) {
                switch (requestType) {
                    case Method.JSON:
                        requestBody = RequestBody.create(jsonType, com.calbelio.app.update.JsonUtils.toJson(params));
                        break;
                    case Method.MULTIPART:
                        // Keeps the body that buildMultipartRequest already built.
                        break;
                    default:
                        // Each param becomes a URL-encoded form field, so {a=1} posts a=1.
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        for (String key : this.params.keySet()) {
                            Object objValue = this.params.get(key);
                            assert objValue != null;
                            String value = objValue.toString();
                            formBuilder.add(key, value);
                        }
                        requestBody = formBuilder.build();
                        break;
                }
            }
            request = builderRequest.url(this.url)
                    .post(requestBody)
                    .build();
        }

        // OkHttp runs the call on its own thread, so results go to the handler and not straight to
        // the callback.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.obj = e.getMessage();
                message.what = 10003;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.body() != null) {
                        // string() reads the whole body into memory and consumes it, so the body
                        // can only be read once.
                        String json = response.body().string();
                        Message message = new Message();
                        message.obj = json;
                        message.what = 10002;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(10003);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Packs all params into one URL-encoded form part, then adds one part per file, and marks the
     * request MULTIPART so send keeps this body. Call it after addParam and addFile and before
     * send.
     */
    public ApkDownloader buildMultipartRequest() {
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (String key : this.params.keySet()) {
            Object objValue = this.params.get(key);
            assert objValue != null;
            String value = objValue.toString();
            formBuilder.add(key, value);
        }
        FormBody partData = formBuilder.build();

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM)
                .addPart(partData);

        if (!this.files.isEmpty()) {
            for (String key : this.files.keySet()) {
                File file = this.files.get(key);
                if (file != null) {
                    String fileName = file.getName();
                    // The content type comes from the file extension: "a.png" gives image/png, and
                    // an unknown extension gives application/octet-stream.
                    RequestBody fileBody = RequestBody.create(MediaType.parse(guessMimeType(fileName)), file);
                    // Each file part takes its map key as the field name and the file's own name
                    // as the filename.
                    multipartBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\"; filename=\"" + fileName + "\""), fileBody);
                }
            }
        }
        requestBody = multipartBuilder.build();
        this.requestType = Method.MULTIPART;

        return this;
    }

    /**
     * Needs configure first; it uses downloadRequest, fileName and the callback set on the
     * singleton.
     */
    public void download() {
        client = new OkHttpClient();
        client.newCall(downloadRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendMessage(handler.obtainMessage(10003, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any status other than 200, including other 2xx codes, is reported as a failure.
                if (response.code() == 200) {
                    InputStream inputStream = null;
                    FileOutputStream fos = null;
                    byte[] buf = new byte[4096];
                    int len;
                    try {
                        // Stores the Content-Length for createApkFile's free-space check. A null
                        // file means too little space or a failed file creation.
                        final File file = createApkFile(fileName, totalBytes = response.body().contentLength());
                        downloadedBytes = 0;
                        if (file == null) {
                            handler.sendMessage(handler.obtainMessage(10003, "下载失败"));
                            return;
                        }
                        inputStream = response.body().byteStream();
                        int iProgress = 0;
                        // Opens in append mode, but createApkFile has just created the file empty,
                        // so writing starts at offset zero.
                        fos = new FileOutputStream(file, true);
                        while ((len = inputStream.read(buf)) != -1) {
                            downloadedBytes += len;
                            fos.write(buf, 0, len);

                            // Each chunk is compared with the next 5 percent step, and at most one
                            // step is sent per chunk. With 1,000,000 bytes the first chunk always
                            // reports 5, and the report of 10 waits until downloadedBytes reaches
                            // 50,000, so each report runs one step ahead of the real percent.
                            if (iProgress != 0 && (int) (downloadedBytes * 100 / totalBytes) < iProgress) {
                                continue;
                            }
                            iProgress += 5;
                            // Once 100 has been sent, later chunks are still written but send no
                            // more progress.
                            if (iProgress > 100) {
                                continue;
                            }
                            Message message = new Message();
                            message.arg1 = iProgress;
                            message.what = 100005;
                            handler.sendMessage(message);
                        }
                        // The success message carries the file only after the loop has written
                        // every byte.
                        fos.flush();
                        Message message = new Message();
                        message.obj = file;
                        message.what = 100006;
                        handler.sendMessage(message);
                    } catch (IOException e) {
                        handler.sendMessage(handler.obtainMessage(10003, e.toString()));
                    } finally {
                        // Closing the response releases the connection on every path, including
                        // the early return when no file could be created.
                        response.close();
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Message message = new Message();
                    message.obj = "下载失败";
                    message.what = 10003;
                    handler.sendMessage(message);
                    response.close();
                }
            }
        });
    }

    /**
     * Builds the download request. A relative url gets the fixed base, isPost true sends a
     * one-field form body, and otherwise the builder's default GET is kept. Returns the singleton
     * so the chain can continue into download.
     */
    public ApkDownloader configure(String url, String fileName,
                                   Boolean isPost) {
        this.fullUrl = url.startsWith("http") ? url : "http://vendor.example/" + url;
        this.fileName = fileName;
        FormBody body = new FormBody.Builder()
                .add("k", "v")
                .build();
        Request.Builder builderRequest = new Request.Builder()
                .url(fullUrl);
        if (isPost) {
            builderRequest.post(body);
        }
        this.downloadRequest = builderRequest.build();
        return instance;
    }

    /**
     * Looks up the MIME type by file extension in the JDK file-name map.
     */
    private String guessMimeType(String fileName) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentTypeFor = fileNameMap.getContentTypeFor(fileName);
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }

    /**
     * Returns an "update" folder under the external cache dir, or the cache dir itself when the
     * folder cannot be created.
     */
    public File getUpdateDir(Context context) {
        File file = new File(context.getExternalCacheDir(), "update");
        if (!file.exists()) {
            boolean mkdirs = file.mkdirs();
            if (!mkdirs) {
                file = context.getExternalCacheDir();
            }
        }
        return file;
    }

    /**
     * Returns null when free external space is below apkSize. Unmounted storage reports -1, so any
     * known size is rejected; an unknown size of -1 is never rejected.
     */
    private File createApkFile(String fileName, long apkSize) {
        long mem = StorageUtil.getAvailableSize();
        if (mem < apkSize) {
            return null;
        }
        File updateDir = getUpdateDir(BaseApplication.appContextHolder.getContext());
        // A null fileName falls back to "app.apk".
        File apkFile = new File(updateDir, fileName == null ? "app.apk" : fileName);
        // Stays true when no old file exists, so only a failed delete forces a new name.
        boolean delete = true;
        if (apkFile.exists()) {
            delete = apkFile.delete();
        }

        try {
            // If the old file could not be deleted or the new one could not be created, retries
            // with "_1" and the extension appended, so "app.apk" becomes "app.apk_1.apk"; this
            // repeats until a name works. An IOException returns null instead.
            if (!delete || !apkFile.createNewFile()) {
                String apkFileAbsPath = apkFile.getAbsolutePath();
                String substring = apkFileAbsPath.substring(apkFileAbsPath.lastIndexOf("."));
                return createApkFile(apkFile.getName() + "_1" + substring, apkSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return apkFile;
    }
}
