package com.zalvovan.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

/** Image request that sends the helper's headers; the image keeps its own size. */
public class ZalvovanImageRequest extends ImageRequest {
    private final Map<String, String> headers;

    public ZalvovanImageRequest(String url, Map<String, String> headers,
                                Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        super(url, listener, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
