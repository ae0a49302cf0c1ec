/*
 * Holds one shared Picasso instance that fetches Dropbox thumbnails through
 * FileThumbnailRequestHandler; init must run before getPicasso, which otherwise returns null, and
 * each init replaces the instance.
 */
package jalsanor.hamastars.ebook.Dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

public class PicassoClient {

    private static Picasso sPicasso;

    public static void init(Context context, DbxClientV2 dbxClientV2) {
        sPicasso = new Picasso.Builder(context).downloader(new OkHttp3Downloader(context)).addRequestHandler(new FileThumbnailRequestHandler(dbxClientV2)).build();
    }

    public static Picasso getPicasso() {
        return sPicasso;
    }

}
