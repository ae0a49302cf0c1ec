/*
 * Wraps an OkHttp call so callers get a blocking result. The constructor fixes the URL and
 * headers, optional setters choose the method, body and timeouts, and getResult builds the client
 * and request, sends the call asynchronously and polls a shared result field until the callback
 * fills it. Setters must be called before getResult, because the builders are read only there, and
 * a later body setter replaces an earlier one. The result is the response body text, an empty
 * string after a file download, or null on failure or timeout.
 */
package jalsanor.hamastars.ebook.Web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import jalsanor.hamastars.ebook.utility.DebugMessage;

public class HttpClient {
    private static final String TAG = "HttpClient";
    private String requestUrl = "";
    private HashMap<String, String> headerParams = null;
    private OkHttpClient.Builder okHttpClientBuilder = null;
    private Request.Builder requestBuilder = null;
    /**
     * Written by the OkHttp callback thread and read by the polling loop: "" means no answer yet,
     * "error" a failure, and a "success" prefix a response.
     */
    private String result = "";
    /**
     * True while a downloaded body is being written to disk, which keeps the poll from giving up
     * mid-write.
     */
    private volatile boolean writingFile = false;
    /**
     * Read when the client builder is made and again by the poll in getResult, which waits for the
     * larger of the two timeouts.
     */
    int readTimeout = 10;    // in second
    int connectTimeout = 10; // in second

    public HttpClient(String _requestUrl) {
        initial(_requestUrl, null);
    }
    public HttpClient(String _requestUrl, HashMap<String, String> _headerParams) {
        initial(_requestUrl, _headerParams);
    }

    /**
     * Headers are copied from the map once here, so later changes to the map have no effect.
     */
    private void initial(String _requestUrl, HashMap<String, String> _headerParams) {
        requestUrl = _requestUrl;
        headerParams = _headerParams;
        okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS);
        // If no body setter is called, the builder stays a GET.
        requestBuilder = new Request.Builder()
                .url(requestUrl);//endpoint
        if (headerParams != null) {
            for (String key : headerParams.keySet()) {
                requestBuilder.addHeader(key, headerParams.get(key));
            }
        }
    }

    public void setDelete() {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        RequestBody formBody = formBodyBuilder.build();
        requestBuilder.delete(formBody);
    }

    public void setPost() {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        RequestBody formBody = formBodyBuilder.build();
        requestBuilder.post(formBody);
    }

    /**
     * Sends the string with a text/xml UTF-8 media type whatever its content; the two-argument
     * overload chooses another type.
     */
    public void setPost(String jsonString) {
        final MediaType JSON = MediaType.parse("text/xml; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonString);
        requestBuilder.post(requestBody);
    }

    public void setPost(String jsonString, String _strMediaType) {
        MediaType JSON = MediaType.parse(_strMediaType);
        RequestBody requestBody = RequestBody.create(JSON, jsonString);
        requestBuilder.post(requestBody);
    }

    /**
     * Sent as a url-encoded form; a null map gives an empty form.
     */
    public void setPost(HashMap<String, String> params) {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        if (params != null) {
            for (String key : params.keySet()) {
                formBodyBuilder.add(key, params.get(key).toString());
            }
        }

        RequestBody formBody = formBodyBuilder.build();
        requestBuilder.post(formBody);
    }

    /**
     * The extra params are added only when a file is given.
     */
    public void setPost(HashMap<String, String> params, String fileFieldName, File file, String _stMediaType) {
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();

        if (file != null) {
            MediaType multipartType = MediaType.parse(_stMediaType);
            multipartBodyBuilder.setType(MultipartBody.FORM)
                    .addFormDataPart(fileFieldName, file.getName(),
                            RequestBody.create(multipartType, file));

            if (params != null) {
                for (String key : params.keySet()) {
                    multipartBodyBuilder.addFormDataPart(key, params.get(key).toString());
                }
            }
        }
        RequestBody multipartBody = multipartBodyBuilder.build();
        requestBuilder.post(multipartBody);
    }

    /**
     * Affects only clients built by later getResult calls, and also lengthens the poll limit.
     */
    public void setConnectTimeout(int second) {
        connectTimeout = second;
        okHttpClientBuilder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
    }

    public void setReadTimeout(int second) {
        readTimeout = second;
        okHttpClientBuilder.readTimeout(readTimeout, TimeUnit.SECONDS);
    }

    public String getResult() {
        return getResult(false, "");
    }

    /**
     * Each call builds a new client and request from the current builders, so it can be repeated.
     * OkHttp passes any HTTP status to onResponse, so the bodies of error statuses are returned
     * too.
     */
    public String getResult(boolean isFile, String filePath) {
        try {
            OkHttpClient okHttpClient = okHttpClientBuilder.build();
            Request request = requestBuilder.build();
            result = "";
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    result = "error";
                    DebugMessage.errorLog(TAG, "getResult", "IOException: " + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (isFile) {
                        FileOutputStream fileOutputStream;
                        // For file downloads "success" is set only after the body has been written;
                        // write errors give "error". The poll waits while the body is written.
                        writingFile = true;
                        try {
                            fileOutputStream = new FileOutputStream(filePath);
                            fileOutputStream.write(response.body().bytes());
                            fileOutputStream.close();
                            result = "success";
                        } catch (IOException e) {
                            result = "error";
                            DebugMessage.errorLog(TAG, "getResult", "IOException: " + e.toString());
                        } finally {
                            writingFile = false;
                        }
                    } else {
                        // The "success" prefix lets the poll tell a response apart from no answer,
                        // even when the body is empty.
                        result = "success" + response.body().string();
                    }

                    DebugMessage.informationLog(TAG, "getResult", "Response: " + response.code() + " " + response.message());
                    response.close();
                }
            });

            // Poll until the callback sets a result or the larger timeout elapses
            float second = 0;
            while (result.equals("")) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                // Counts in milliseconds: each 100 ms sleep adds 100, so with 10 s timeouts the
                // loop gives up after about 10 s, or once a file body being written is done.
                second += 0.1 * 1000;
                if (second / 1000 > Math.max(readTimeout, connectTimeout) && !writingFile)
                    break;
            }

            // For example, the body "abc" with quotes becomes success"abc", then "abc" with
            // quotes, then abc. A file download leaves just success, which returns "".
            if (result != null && result.contains("success")) {
                result = result.substring(7);  // "success" --> 7 chars
                if (result.startsWith("\"")) {
                    result = result.substring(1);
                }
                if (result.endsWith("\"")) {
                    result = result.substring(0, result.length() - 1);
                }
                return result;
            } else {
                return null;
            }
        } catch (Exception e) {
            DebugMessage.errorLog(TAG, "getResult", "Exception: " + e.toString());
        }

        return null;
    }

}
