// Stand-in for the AMap 3D map SDK (a renderer): the map behind a stand-in MapView. It keeps the camera, markers,
// polygons, circles, lines and listeners; camera updates apply at once (animateCamera then posts onFinish); the
// "my location" layer is Android's last known location as the stand-in location SDK reports it (DeviceLocation).
// Nothing is fetched: MapView draws a plain background with the shapes and marker images on it.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.DeviceLocation;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 3f;

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Projection projection = new Projection(this);
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
    private final List<Polygon> polygons = new CopyOnWriteArrayList<Polygon>();
    private final List<Circle> circles = new CopyOnWriteArrayList<Circle>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
    private final Runnable redraw;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private volatile CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private float maxZoom = 20f;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationStyle myLocationStyle;
    private boolean loaded;
    private OnMapLoadedListener mapLoadedListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapTouchListener mapTouchListener;

    AMap(final MapView view) {
        this.view = view;
        this.redraw = new Runnable() {
            @Override
            public void run() {
                view.postInvalidate();
            }
        };
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMaxZoomLevel(float zoom) {
        maxZoom = zoom;
        camera = new CameraPosition(camera.target, clampZoom(camera.zoom), camera.tilt, camera.bearing);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return projection;
    }

    public void moveCamera(CameraUpdate update) {
        camera = apply(update);
        redraw.run();
    }

    /**
     * durationMs is ignored: the camera jumps at once and onFinish is posted to the main looper
     * right away. The public AMap instead moves the camera over the given duration and calls
     * onFinish when the animation ends.
     */
    public void animateCamera(CameraUpdate update, long durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public void setMapType(int type) {
        mapType = type;
        redraw.run();
    }

    /**
     * Empty body: the style file is never read, unlike the public AMap, which applies a custom map
     * style.
     */
    public void setCustomMapStylePath(String path) {
    }

    /**
     * Empty body: enabling the custom style changes nothing here, while the public AMap switches
     * the custom style on.
     */
    public void setMapCustomEnable(boolean enable) {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw.run();
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        redraw.run();
    }

    /** The "my location" layer's fix (Android's last known location in AMap coordinates), or null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        AMapLocation fix = DeviceLocation.read(view.getContext());
        return fix.getErrorCode() == AMapLocation.LOCATION_SUCCESS ? fix : null;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
        if (loaded && listener != null) {
            postLoaded(listener);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, projection, markers, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons, redraw);
        polygons.add(polygon);
        redraw.run();
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles, redraw);
        circles.add(circle);
        redraw.run();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, redraw);
        polylines.add(polyline);
        redraw.run();
        return polyline;
    }

    /** Markers whose point lies inside the view. */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> result = new ArrayList<Marker>();
        for (Marker m : markers) {
            Point p = projection.toScreenLocation(m.getPosition());
            if (p.x >= 0 && p.y >= 0 && p.x <= width() && p.y <= height()) {
                result.add(m);
            }
        }
        return result;
    }

    public void clear() {
        markers.clear();
        polygons.clear();
        circles.clear();
        polylines.clear();
        redraw.run();
    }

    // ---- used by the stand-in MapView ----

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    void mapLoaded() {
        loaded = true;
        if (mapLoadedListener != null) {
            postLoaded(mapLoadedListener);
        }
    }

    private void postLoaded(final OnMapLoadedListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onMapLoaded();
            }
        });
    }

    void touched(MotionEvent event) {
        if (mapTouchListener != null) {
            mapTouchListener.onTouch(event);
        }
    }

    /** Drag: the map follows the finger, so the new centre is the point dx, dy pixels from the old one. */
    void pan(float dx, float dy) {
        LatLng target = projection.fromScreenLocation(
                new Point(Math.round(width() / 2f + dx), Math.round(height() / 2f + dy)));
        camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
        redraw.run();
    }

    /** Tap: the top-most visible, clickable marker whose image (or a small square without one) holds the point. */
    void tap(float x, float y, float slop) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (!m.isVisible() || !m.isClickable() || m.getPosition() == null) {
                continue;
            }
            Point p = projection.toScreenLocation(m.getPosition());
            BitmapDescriptor icon = m.getOptions().getIcon();
            int w = icon == null || icon.getWidth() == 0 ? 40 : icon.getWidth();
            int h = icon == null || icon.getHeight() == 0 ? 40 : icon.getHeight();
            float left = p.x - m.getOptions().getAnchorU() * w;
            float top = p.y - m.getOptions().getAnchorV() * h;
            if (x >= left - slop && x <= left + w + slop && y >= top - slop && y <= top + h + slop) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(m);
                }
                return;
            }
        }
    }

    void draw(Canvas canvas) {
        canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xFF3B4A36 : 0xFFEEEBE4);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polygon polygon : polygons) {
            Path path = new Path();
            for (LatLng ll : polygon.getPoints()) {
                Point p = projection.toScreenLocation(ll);
                if (path.isEmpty()) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            path.close();
            fillAndStroke(canvas, path, polygon.getFillColor(), polygon.getStrokeColor(), polygon.getStrokeWidth());
        }
        for (Circle circle : circles) {
            if (circle.getCenter() == null) {
                continue;
            }
            Point c = projection.toScreenLocation(circle.getCenter());
            Point n = projection.toScreenLocation(new LatLng(
                    circle.getCenter().latitude + circle.getRadius() / 111320.0, circle.getCenter().longitude));
            Path path = new Path();
            path.addCircle(c.x, c.y, Math.abs(c.y - n.y), Path.Direction.CW);
            fillAndStroke(canvas, path, circle.getFillColor(), circle.getStrokeColor(), circle.getStrokeWidth());
        }
        for (Polyline line : polylines) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            Point last = null;
            for (LatLng ll : line.getPoints()) {
                Point p = projection.toScreenLocation(ll);
                if (last != null) {
                    canvas.drawLine(last.x, last.y, p.x, p.y, paint);
                }
                last = p;
            }
        }
        for (Marker m : markers) {
            if (m.isVisible() && m.getPosition() != null) {
                MarkerOptions o = m.getOptions();
                drawImage(canvas, o.getIcon(), projection.toScreenLocation(m.getPosition()), o.getAnchorU(), o.getAnchorV());
            }
        }
        Location me = getMyLocation();
        if (me != null) {
            BitmapDescriptor icon = myLocationStyle == null ? null : myLocationStyle.getMyLocationIcon();
            drawImage(canvas, icon, projection.toScreenLocation(new LatLng(me.getLatitude(), me.getLongitude())), 0.5f, 0.5f);
        }
    }

    private void fillAndStroke(Canvas canvas, Path path, int fill, int stroke, float strokeWidth) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawPath(path, paint);
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(stroke);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawPath(path, paint);
        }
    }

    private void drawImage(Canvas canvas, BitmapDescriptor icon, Point p, float u, float v) {
        Bitmap bitmap = icon == null ? null : icon.getBitmap();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, p.x - u * bitmap.getWidth(), p.y - v * bitmap.getHeight(), null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF3366CC);
            canvas.drawCircle(p.x, p.y, 8, paint);
        }
    }

    private CameraPosition apply(CameraUpdate u) {
        CameraPosition c = camera;
        if (u.zoom != null) {
            return new CameraPosition(c.target, clampZoom(u.zoom), c.tilt, c.bearing);
        }
        if (u.position != null) {
            LatLng target = u.position.target != null ? u.position.target : c.target;
            return new CameraPosition(target, clampZoom(u.position.zoom), u.position.tilt, u.position.bearing);
        }
        if (u.bounds != null) {
            double x1 = Projection.mercatorX(u.bounds.southwest.longitude);
            double x2 = Projection.mercatorX(u.bounds.northeast.longitude);
            double y1 = Projection.mercatorY(u.bounds.northeast.latitude);
            double y2 = Projection.mercatorY(u.bounds.southwest.latitude);
            double availW = width() - u.padLeft - u.padRight;
            double availH = height() - u.padTop - u.padBottom;
            float zoom = c.zoom;
            if (availW > 0 && availH > 0) {
                double fit = Math.min(x2 > x1 ? availW / (x2 - x1) : Double.MAX_VALUE,
                        y2 > y1 ? availH / (y2 - y1) : Double.MAX_VALUE);
                zoom = clampZoom(fit == Double.MAX_VALUE ? maxZoom : (float) (Math.log(fit / 256) / Math.log(2)));
            }
            // the bounds' centre goes to the centre of the padded area
            double scale = Projection.worldSize(zoom);
            double mx = (x1 + x2) / 2 + (u.padRight - u.padLeft) / 2.0 / scale;
            double my = (y1 + y2) / 2 + (u.padBottom - u.padTop) / 2.0 / scale;
            return new CameraPosition(Projection.fromMercator(mx, my), zoom, 0f, 0f);
        }
        return c;
    }

    private float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(maxZoom, zoom));
    }
}
