package com.syvimex.network;

import com.syvimex.engine.controller.EngineController;
import com.syvimex.utils.SyvimexLog;
import com.syvimex.utils.SyvimexString;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The common base of the game server's requests. connect() sends the form-encoded parameters to
 * the server's base address (the engine's settings) plus the path, off the main thread, and hands
 * the server's JSON answer to onAnswer on the main thread. An answer's "code" is 0 when done,
 * the server's own code otherwise, and -10 when the server can't be reached.
 */
public abstract class ServerTask {

    private final String path;
    private String method = "POST";
    private boolean progressDialog;

    protected ServerTask(String path) {
        this.path = path;
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    /** Shows the loading dialog while the request runs. */
    public void enableProgressDialog(boolean enable) {
        progressDialog = enable;
    }

    protected abstract Map<String, String> requestParameters();

    /** Called on the main thread with the server's answer. */
    protected abstract void onAnswer(JSONObject answer);

    /** The signed-in user's token, or null. */
    protected static String userToken() {
        Map<String, String> user = EngineController.getInstance().user;
        return user == null ? null : user.get("user_token");
    }

    public void connect() {
        if (progressDialog) {
            EngineController.getInstance().showLoading(SyvimexString.network_loading_loading);
        }
        final Map<String, String> parameters = requestParameters();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    answer = send(parameters);
                } catch (Exception e) {
                    SyvimexLog.error(e);
                    Map<String, Object> unreachable = new HashMap<String, Object>();
                    unreachable.put("code", -10);
                    unreachable.put("message", "The server can't be reached.");
                    answer = new JSONObject(unreachable);
                }
                final JSONObject result = answer;
                EngineController.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog) {
                            EngineController.getInstance().dismissLoading();
                        }
                        onAnswer(result);
                    }
                });
            }
        }).start();
    }

    private JSONObject send(Map<String, String> parameters) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (parameter.getValue() != null) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }
        }
        String address = EngineController.getInstance().serverUrl + path;
        boolean get = "GET".equals(method);
        HttpURLConnection connection = (HttpURLConnection) new URL(get ? address + "?" + form : address).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return new JSONObject(body.toString("UTF-8"));
    }
}
