/*
 * Stand-in for the image loader's RequestManager (package cn.bumptech.xnglide), which no package
 * registry serves. Written from the callers in cn.lorrolor; no library code copied.
 */
package cn.bumptech.xnglide;

import android.content.Context;

import java.io.File;

/** Starts requests for a file, a drawable resource id, or a path / http(s) URL string. */
public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder load(File file) {
        return new RequestBuilder(context, file);
    }

    public RequestBuilder load(Integer resourceId) {
        return new RequestBuilder(context, resourceId);
    }

    public RequestBuilder load(String pathOrUrl) {
        return new RequestBuilder(context, pathOrUrl);
    }
}
