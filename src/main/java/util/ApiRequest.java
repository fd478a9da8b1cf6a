package util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import apk.joytronik.com.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's API client: a form-encoded POST on a background thread. The reply body goes to
 * onSuccess and a network failure or an HTTP error status to onError, both on the main thread.
 */
public class ApiRequest {

    private static final Executor executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ApiRequest");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ApiRequest(Context context) {
        this.context = context.getApplicationContext();
    }

    public void post(String url, Map<String, String> params, ApiCallback callback) {
        executor.execute(() -> {
            String error;
            try {
                HttpURLConnection connection = send(url, params);
                int status = connection.getResponseCode();
                if (status < 400) {
                    String response = read(connection.getInputStream());
                    connection.disconnect();
                    handler.post(() -> callback.onSuccess(response));
                    return;
                }
                connection.disconnect();
                error = context.getString(R.string.util_http_error, status);
            } catch (IOException e) {
                error = context.getString(R.string.util_network_error);
            }
            String message = error;
            handler.post(() -> callback.onError(message));
        });
    }

    private static HttpURLConnection send(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            String value = param.getValue() == null ? "" : param.getValue();
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public interface ApiCallback {
        void onError(String message);

        void onSuccess(String response);
    }
}
