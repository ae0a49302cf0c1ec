/*
 * Sends JSON over HttpURLConnection and reads the reply back as one string. post sends either a
 * raw JSON string or a map turned into a JSON object, and postArray sends a list of maps as a JSON
 * array. All three use 20-second timeouts, return the reply lines joined without line breaks when
 * the server answers 200, and return an empty string for any other status or after an exception,
 * which is only logged. hashMapToJsonObject converts nested maps and lists for these bodies. A
 * private trust manager can install a process-wide HTTPS socket factory built from a certificate
 * bundled in the assets.
 */
package jalsanor.hamastars.ebook.Web;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.DebugMessage;

public class JSONOperation {
    private static final String TAG = "JSONOperation";

    /**
     * The string is written as-is, so the caller must pass well-formed JSON.
     */
    public static String post(String _url, String _json) {
        String strRet = "";

        try {
            URL url = new URL(_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(20000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");

            // Opening the output stream connects, and request properties can't be set after that,
            // so all of them must come before this line.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(_json);
            writer.flush();
            writer.close();
            os.close();

            // Waits for the reply; any status other than 200 leaves strRet empty.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;

                // readLine drops line breaks, so a reply spread over several lines comes back as
                // one line.
                while ((line = in.readLine()) != null) {
                    strRet += line;
                }
            }
        } catch (Exception e) {
            DebugMessage.errorLog(TAG, "post", "Exception: " + e.toString());
        }

        return strRet;
    }

    // convenience method
    public static String post(String url, HashMap<String, Object> params) {
        String strRet = "";

        try {
            URL _url = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) _url.openConnection();

            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(20000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // A null map sends an empty body rather than {}.
            String strParams = (params != null) ? hashMapToJsonObject(params).toString() : "";
            writer.write(strParams);
            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;

                while ((line = in.readLine()) != null) {
                    strRet += line;
                }
            }
        } catch (Exception e) {
            DebugMessage.errorLog(TAG, "post", "Exception: " + e.toString());
        }

        return strRet;
    }

    // convenience method
    public static String postArray(String url, List<HashMap<String, Object>> params) {
        String strRet = "";

        try {
            URL _url = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) _url.openConnection();

            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(20000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // Objects are joined with commas and wrapped in brackets, e.g. maps {a:1} and {b:2}
            // give [{"a":1},{"b":2}]; a null or empty list sends [].
            String strParams = "";
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    strParams += hashMapToJsonObject(params.get(i)).toString();
                    if (i < params.size() - 1) {
                        strParams += ",";
                    }
                }
            }

            writer.write("[" + strParams + "]");
            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;

                while ((line = in.readLine()) != null) {
                    strRet += line;
                }
            }
        } catch (Exception e) {
            DebugMessage.errorLog(TAG, "post", "Exception: " + e.toString());
        }

        return strRet;
    }


    /**
     * Walks the map once. HashMap values become nested objects through recursion, ArrayList
     * elements are each turned into a string (a list of 1 and 2 becomes ["1","2"]), and other
     * values, including other Map or List types, are passed on unchanged. A key whose value can't
     * be stored is logged and left out.
     */
    public static JSONObject hashMapToJsonObject(HashMap<String, Object> map) {
        JSONObject jsonObject = new JSONObject();

        for (String key : map.keySet()) {
            Object value;

            if (map.get(key) instanceof HashMap) {
                value = hashMapToJsonObject((HashMap<String, Object>) map.get(key));
            } else if (map.get(key) instanceof ArrayList) {
                ArrayList response = (ArrayList) map.get(key);
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < response.size(); i++) {
                    jsonArray.put(response.get(i).toString());
                }
                value = jsonArray;
            } else {
                value = map.get(key);
            }

            try {
                // Keys in a HashMap are unique, so accumulate acts here like put and never builds
                // an array.
                jsonObject.accumulate(key, value);
            } catch (JSONException e) {
                DebugMessage.errorLog(TAG, "hashMapToJsonObject", "JSONException: " + e.toString());
            }
        }

        return jsonObject;
    }

    /**
     * Reads the stream to its end as one string without line breaks, then closes it; after an
     * IOException the text read so far is returned.
     */
    private static String convertInputStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result += line;

            inputStream.close();
        } catch (IOException e) {
            DebugMessage.errorLog(TAG, "convertInputStreamToString", "IOException: " + e.toString());
        }

        return result;
    }



    // Accepts server certificates that chain to a trusted issuer and are within their validity period
    private static class CustomX509TrustManager implements X509TrustManager {
        private final String DEV = "CustomX509TrustManager";
        /**
         * Null until allowVerify succeeds; getDelegate then uses these managers instead of the
         * platform defaults.
         */
        private TrustManager[] trustManagers;

        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            // Do nothing.
        }

        /**
         * Rejects a missing delegate or an empty chain, lets the delegate check the chain, then
         * checks that the first certificate, the server's own, is within its validity dates.
         */
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            X509TrustManager delegate = getDelegate();
            if (delegate == null || x509Certificates == null || x509Certificates.length == 0)
                throw new CertificateException("Certificate not valid or trusted.");
            delegate.checkServerTrusted(x509Certificates, s);
            try {
                x509Certificates[0].checkValidity();
            } catch (Exception ex) {
                throw new CertificateException("Certificate not valid or trusted.");
            }
        }

        /**
         * Returns the first X509TrustManager among the stored managers, or among the platform
         * defaults built from the system key store when none are stored. Gives null if there is
         * none or the factory fails.
         */
        private X509TrustManager getDelegate() {
            try {
                TrustManager[] managers = trustManagers;
                if (managers == null) {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    managers = tmf.getTrustManagers();
                }
                for (TrustManager tm : managers) {
                    if (tm instanceof X509TrustManager)
                        return (X509TrustManager) tm;
                }
            } catch (NoSuchAlgorithmException e) {
                DebugMessage.errorLog(DEV, "getDelegate", "NoSuchAlgorithmException: " + e.toString());
            } catch (KeyStoreException e) {
                DebugMessage.errorLog(DEV, "getDelegate", "KeyStoreException: " + e.toString());
            }
            return null;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        // Installs a default socket factory that trusts the certificate bundled in the assets
        public void allowVerify() {
            TrustManagerFactory factory = null;
            try {
                // An empty key store holding just the bundled certificate, so the managers built
                // from it accept only chains ending at that certificate.
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // Config.assetManager must be set before this runs.
                AssetManager assetManager = Config.assetManager;

                InputStream caInput = assetManager.open("73484912repl_1.crt");
                try {
                    Certificate ca = cf.generateCertificate(caInput);
                    keyStore.setCertificateEntry("73484912repl_1", ca);
                } finally {
                    caInput.close();
                }

                factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore);
                // Stored so that checkServerTrusted on this object also checks against the bundled
                // certificate.
                trustManagers = factory.getTrustManagers();
            } catch (CertificateException e) {
                DebugMessage.errorLog(DEV, "allowAllVerify", "CertificateException: " + e.toString());
            } catch (KeyStoreException e) {
                DebugMessage.errorLog(DEV, "allowAllVerify", "KeyStoreException: " + e.toString());
            } catch (NoSuchAlgorithmException e) {
                DebugMessage.errorLog(DEV, "allowAllVerify", "NoSuchAlgorithmException: " + e.toString());
            } catch (IOException e) {
                DebugMessage.errorLog(DEV, "allowAllVerify", "IOException: " + e.toString());
            }

            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("TLS");
                // The context uses the factory's managers directly, not this class's
                // checkServerTrusted.
                sc.init(null, factory.getTrustManagers(), new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                DebugMessage.errorLog(DEV, "allowAllVerify", "NoSuchAlgorithmException = " + e.getMessage());
            } catch (KeyManagementException e) {
                DebugMessage.errorLog(DEV, "allowAllVerify", "KeyManagementException = " + e.getMessage());
            } catch (Exception e) {
                DebugMessage.errorLog(DEV, "allowAllVerify", "Exception = " + e.getMessage());
            }
            // Changes the default for every HttpsURLConnection opened later in the process,
            // including https calls made by the methods above.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
    }
}
