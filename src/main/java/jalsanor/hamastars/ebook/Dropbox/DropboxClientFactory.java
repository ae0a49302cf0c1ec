/*
 * Holds one process-wide DbxClientV2 that all Dropbox code shares. init builds the client only
 * when none exists, getClient throws until that has happened, and logout drops the client so the
 * next init builds a new one from a new token.
 */
package jalsanor.hamastars.ebook.Dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        // While a client exists, a later init with a different token is ignored.
        if (sDbxClient == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("dropboxClientID")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }
    
    public static void logout()
    {
    	sDbxClient = null;
    }
}
