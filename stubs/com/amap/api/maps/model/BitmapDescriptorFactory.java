// Stand-in for the AMap 3D map SDK (a renderer): makes marker images from drawable resources.
// fromResource decodes with BitmapFactory (a non-bitmap drawable is drawn into a bitmap instead); the resources
// come from the context that the stand-in MapView registers (else the current application).
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptorFactory {
    private static Context context;

    private BitmapDescriptorFactory() {
    }

    /** Called by the stand-in MapView: the context whose resources fromResource reads. */
    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static BitmapDescriptor fromResource(int resId) {
        Context ctx = context();
        if (ctx == null) {
            return new BitmapDescriptor(null);
        }
        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId);
        if (bitmap == null) {
            Drawable d = ctx.getResources().getDrawable(resId);
            int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 24;
            int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 24;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(bitmap));
        }
        return new BitmapDescriptor(bitmap);
    }

    private static Context context() {
        if (context == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                init((Context) app);
            } catch (Exception ignored) {
                // no application: images stay empty
            }
        }
        return context;
    }
}
