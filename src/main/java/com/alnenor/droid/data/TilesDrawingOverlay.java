/*
 * Draws pre-cut map tiles from assets over a Google MapView. The constructor picks the asset
 * folder, then either reuses tile keys and zoom bounds already parsed for the same package id in
 * the static maps, or scans the assets on a background thread and reaches onLoaded through a
 * Handler. Once loaded, each draw pass asks tilesInMapRect which stored tiles cover the view,
 * converting between Mercator pixels, geo points and screen points, and decodes them lazily
 * through a bitmap cache keyed by asset path. Tile keys are "z/x/y" strings with y counted from
 * the bottom, so every lookup flips the screen row first.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Draw the tiles stored in assets folder.
 */
public class TilesDrawingOverlay extends Overlay {
    /**
     * MERCATOR_OFFSET is 2^28 and MERCATOR_RADIUS is 2^28 divided by pi, so longitudes -180 to 180
     * map onto 0 to 2^29 pixels before zoom scaling, with longitude 0 at the middle.
     */
    private static final int MERCATOR_OFFSET = 268435456;
    private static final double MERCATOR_RADIUS = 85445659.44705395;
    private static final float TILE_SIZE = 256F;

    private final Point mPointLT = new Point();
    private final Point mPointRB = new Point();
    private final RectF mSourceRect = new RectF();

    private String mTileBase = "maptiles";

    private final PlaceItemizedOverlay mPlacesOverlay;

    private GeoPoint mLeftTopCorner;
    private GeoPoint mRightBottomCorner;
    private GeoBounds mBounds;
    
    private Context mContext;
    private MapView mMapView;
    private boolean mLoaded;
    private BitmapMemCache mCache = new BitmapMemCache(15);
    private int mExapndedBorders = 0;
    
    // Map to save if a bitmap exists in the package Id
    private static Map<Long, List<String>> mPathSet = J.newHashMap();

    /**
     * Both maps are static, so parse results outlive a single overlay and later instances for the
     * same package id skip the scan; mPathSet holds the "z/x/y" keys, and each list here holds the
     * max zoom at index 0 and the min at index 1.
     */
    private static Map<Long, List<Integer>> mZoomLevels = J.newHashMap();

    private static final Paint mBordersPaint = new Paint(); // For Debug and testing ONLY!
    
    /**
     * Screen position and asset path of one tile that tilesInMapRect found inside the view.
     */
    private static class Tile {
        public Point drawOrigin;  // In pixels
        public String path;

        public static Tile make(Point drawOrigin, String path) {
            Tile t = new Tile();
            t.drawOrigin = drawOrigin;
            t.path = path;
            return t;
        }
    }

    /**
     * When true, the constructor applies the center and zoom given in resources.
     */
    private boolean mSetZoomAndSpan;

	private int mMinZoomLevel;
	private int mMaxZoomLevel;

    private long mPackageId;

    /**
     * Create overlay with ability to draw tiles on the map.
     * @param context
     * @param mapView
     */
    public TilesDrawingOverlay(Context context, MapView mapView, ZoomControls zc,
            boolean setZoomAndCenter, PlaceItemizedOverlay pio, long packageId) {
        // mPackageId must be set before setPackageIdAndBaseDir, which may reset it to 0, and that
        // final value is the key used for the static maps below.
        mPackageId = packageId;

        mBordersPaint.setColor(Color.GRAY);
        mBordersPaint.setStyle(Paint.Style.FILL);
        
        mPlacesOverlay = pio;
        mContext = context;
        mMapView = mapView;
        mSetZoomAndSpan = setZoomAndCenter;
        
        // Overwritten from the cached or parsed zoom levels; until loading finishes this resource
        // value stands and mMinZoomLevel is 0.
        mMaxZoomLevel = mContext.getResources().getInteger(R.integer.max_zoom_level);
        
        // Replaces the gray set above, so the paint ends up light blue.
        mBordersPaint.setColor(Color.rgb(173, 227, 255));
        mBordersPaint.setStyle(Paint.Style.FILL);

        Resources res = mContext.getResources();
        // Corner coordinates come from integer resources in microdegrees, the unit GeoPoint takes.
        final int ltLat  = res.getInteger(R.integer.top_left_lat);
        final int rbLat  = res.getInteger(R.integer.bottom_right_lat);
        final int ltLong = res.getInteger(R.integer.top_left_lon);
        final int rbLong = res.getInteger(R.integer.bottom_right_lon);
        setupCorners(ltLat, rbLat, ltLong, rbLong);

        setZoomControls(zc);
        if (mSetZoomAndSpan) {
            setZoomAndCenter();
        }

        initSourceRectangle();
        setPackageIdAndBaseDir();
        
        // Tiles for this package were already parsed
        if (mPathSet.size() > 0 && mPathSet.get(mPackageId) != null &&
        		mPathSet.get(mPackageId).size() > 0) {
			// Set the min / max zoom level
            List<Integer> ints = mZoomLevels.get(mPackageId);
	    	// Read in the order parseMapAssets stored them: max first, then min.
	    	mMaxZoomLevel = ints.get(0);
	    	mMinZoomLevel = ints.get(1);
            // Runs onLoaded synchronously, so the map is shown and zoomed before the constructor
            // returns.
            onLoaded();
            return;
        }
        // No cached keys for this id: the scan runs asynchronously and mLoaded stays false, so
        // draw paints no tiles until it finishes.
        initTileDirectory();
    }
    
    /**
     * Projects a GeoPoint to Mercator pixels in a 2^29-pixel world at level 20, then scales by
     * 2^(level - 20). Example: longitude 0 gives x = 2^28; at level 11 the factor is 1/512, so x
     * becomes 524288, the middle of a 1048576-pixel world.
     */
    public static Point geoPointToPixel(GeoPoint gp, int gmapZoomLevel) {
        Point p = new Point();
        p.x = (int) Math.round(MERCATOR_OFFSET + MERCATOR_RADIUS * (gp.getLongitudeE6() / 1E6) * Math.PI / 180.0 );

        p.y = (int) Math.round(MERCATOR_OFFSET - MERCATOR_RADIUS *
                Math.log((1 + Math.sin((gp.getLatitudeE6() / 1E6) * Math.PI / 180.0))/
                        (1 - Math.sin((gp.getLatitudeE6() / 1E6) * Math.PI / 180.0))) / 2.0);
        //Google maps uses zoom on a scale arbitrarily based on the pixels with level
        // 20 being constant across the whole world. Therefore we will devide our zoom
        // with <fig width at 20> with this result, we then scale our zoomed out graphic.
        float c = (float) ( Math.pow(2, gmapZoomLevel) / (Math.pow(2,20)));
        // The compound assignments multiply as float and truncate back to int.
        p.x *= c;
        p.y *= c;

        return p;
    }

    /**
     * A positive id selects a folder named with it; if that folder is missing or empty the shared
     * Tiles folder is used and the id becomes 0, so lookups fall back to the default cache entry.
     */
    private void setPackageIdAndBaseDir() {
        mTileBase = "maptiles" + File.separator + "Tiles";
        if (mPackageId > 0) {
            mTileBase = "maptiles" + File.separator + "Tiles-packageID-"
                    + String.valueOf(mPackageId);
        }

        boolean hasCustomAssets = A.assetPathExistsAndHasFiles(mContext, mTileBase);
        if (!hasCustomAssets) {
            mTileBase = "maptiles" + File.separator + "Tiles";
            mPackageId = 0;
        }
    }

    /**
     * Starts as one tile's extent; calcTiles later replaces it with the area the tiles cover.
     */
    private void initSourceRectangle() {
        mSourceRect.left = 0;
        mSourceRect.top = 0;
        mSourceRect.right = TILE_SIZE;
        mSourceRect.bottom = TILE_SIZE;
    }

    private void setupCorners(int latTL, int latBR, int lonTL, int lonBR) {
        mLeftTopCorner = new GeoPoint(latTL, lonTL);
        mRightBottomCorner = new GeoPoint(latBR, lonBR);
        mBounds = new GeoBounds(mLeftTopCorner, mRightBottomCorner);
    }

    /**
     * Makes the map visible, marks the overlay loaded so draw starts painting tiles, and zooms to
     * the middle of the zoom range.
     */
    private void onLoaded() {
        mMapView.setVisibility(View.VISIBLE);
        mMapView.postInvalidate();

        L.p("Overlays in TDO: " + mMapView.getOverlays().size());
        mLoaded = true;

        // Each half is floored separately: min 13 and max 17 give 6 + 8 = 14, one below (13 + 17)
        // / 2.
        int newZoom = mMinZoomLevel / 2 + mMaxZoomLevel / 2;

        if (L.debug) {
        	L.p("Zoom level: " + newZoom);
        }
        mMapView.getController().setZoom(newZoom);
    }
    
    /**
     * Lists the asset tree down to the file level and returns full paths of the form
     * base/zoom/x/file. Along the way it finds the range of numeric zoom folders, or takes the
     * range from mZoomLevels when this package id was seen before. On IOException it logs and
     * returns the paths gathered so far.
     */
    private List<String> parseMapAssets() {
        AssetManager am = mContext.getAssets();
        // All Paths in Asset folder
        List<String> dirs = J.newArrayList();
        try {
            String[] mapTilesDirs = am.list(mTileBase);
            List<String> secondLevel = J.newArrayList();
            L.p("Parsed 1: " + mTileBase + " and found " + mapTilesDirs.length + " items.");
            // Parse out the second level
            int biggest = Integer.MIN_VALUE, smallest = Integer.MAX_VALUE;
            for (int i = 0; i < mapTilesDirs.length; i++) {
                String s = mTileBase + File.separator + mapTilesDirs[i];
                // Entries that are not zoom level directories are skipped
                try {
                    // A name that does not parse only leaves the range unchanged; its contents are
                    // still listed below.
                    String tiledir = mapTilesDirs[i].replace("\\", "");
                    tiledir = tiledir.replace("/", "");
                    if (L.debug) {
                    	L.p("Tile dir: " + tiledir);
                    }
                    int parsed = Integer.parseInt(tiledir);
                    if (parsed > biggest) {
                        biggest = parsed;
                    }
                    if (parsed < smallest) {
                        smallest = parsed;
                    }
                } catch (Exception e) {
                }
                String[] l = am.list(s);

                L.p("Parsed 2: " + s + " and found " + l.length + " items.");

                for (int j = 0; j < l.length; j++) {
                    String sl = mTileBase + File.separator + mapTilesDirs[i] + File.separator+ l[j];
                    secondLevel.add(sl);
                    L.p(false, "Adding second level: " + mapTilesDirs[i] + File.separator+ l[j]);
                }
            }

        	if (mZoomLevels.get(mPackageId) == null) { // Not in the hashmap
        		// Stored one above the folder numbers because tilesInMapRect reads folder z = map
        		// zoom - 1, so folders 12 to 17 allow map zooms 13 to 18.
        		mMaxZoomLevel = biggest + 1;
        		mMinZoomLevel = smallest + 1;
        		List<Integer> ints = J.newArrayList();
        		ints.add(mMaxZoomLevel);
        		ints.add(mMinZoomLevel);
        		mZoomLevels.put(mPackageId, ints);
        	} else {
        		List<Integer> ints = mZoomLevels.get(mPackageId);
            	mMaxZoomLevel = ints.get(0);
            	mMinZoomLevel = ints.get(1);
        	}

        	if (L.debug) {
        		L.p("Calculated Min/Max Zoom level: %d, %d", mMinZoomLevel, mMaxZoomLevel);
        	}

            // Third level: every entry under each x folder becomes a full tile path.
            for (String s : secondLevel) {
                String[] p = am.list(s);
                for (int j = 0; j < p.length; j++) {
                    dirs.add(s + File.separator + p[j]);
                }
            }
            return dirs;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dirs;
    }

    /**
     * Registers this id's key list in mPathSet before filling it, then keeps only paths that split
     * into exactly five parts: two for the base folder, then z, x and y. Example:
     * "maptiles/Tiles/12/700/255.png" loses ".png" and yields key "12/700/255". It then takes the
     * x and y range at the lowest zoom and stores a scaled extent in mSourceRect.
     */
    private void calcTiles(List<String> dirs) {
        int minZ = Integer.MAX_VALUE;
        List<String> set = J.newArrayList();
        mPathSet.put(mPackageId, set);

        L.p("Calculating tiles for : " + mPackageId + ", " + dirs.size());

        // At each path, we have a .png path
        for (String path: dirs) {
            String[] components = path.substring(0, path.length() - 4).split(File.separator);
            L.p("Componenets size is " + components.length);
            if (components.length != 5) {
            	continue;
            }
            int z = Integer.valueOf(components[2]);
            int x = Integer.valueOf(components[3]);
            int y = Integer.valueOf(components[4]);

            String tileKey = String.format("%d" + File.separator + "%d" + File.separator + "%d", z, x, y);
            L.p("Adding key: " + tileKey);
            set.add(tileKey);

            if (z < minZ) {
                minZ = z;
            }
        }

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;

        for (String tileKey: set) {
            String[] components = tileKey.split(File.separator);
            int z = Integer.valueOf(components[0]);
            int x = Integer.valueOf(components[1]);
            int y = Integer.valueOf(components[2]);
            if (z == minZ) {
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }

        // With zoomScaleAtMinZ = tilesAtZ * 256 / 6378140, each edge reduces to tile index *
        // 6378140 / tilesAtZ; minZ 12 and minX 700 give a left edge of about 1090014.
        int tilesAtZ = (int) Math.pow(2, minZ);
        double zoomScaleAtMinZ = tilesAtZ * TILE_SIZE / 6378140.0;
        // Flip the y
        int flippedMinY = Math.abs((minY+1) - tilesAtZ);
        int flippedMaxY = Math.abs((maxY+1) - tilesAtZ);
        float x0 = (float) (minX * TILE_SIZE / zoomScaleAtMinZ);
        float x1 = (float) (((maxX + 1) * TILE_SIZE) / zoomScaleAtMinZ);
        float y0 = (float) (flippedMaxY * TILE_SIZE / zoomScaleAtMinZ);
        float y1 = (float) (((flippedMinY + 1) * TILE_SIZE) / zoomScaleAtMinZ);

        mSourceRect.left = x0;
        mSourceRect.top = y0;
        mSourceRect.right = x1;
        mSourceRect.bottom = y1;
    }
    
    /**
     * The Handler is created on the constructor's thread, so onLoaded runs there after the worker
     * finishes; when no tile paths are found no message is sent and mLoaded stays false.
     */
    private void initTileDirectory() {
        final Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onLoaded();
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> dirs = parseMapAssets();
                L.p("dirs size: " + dirs.size());
                if (!dirs.isEmpty()) {
                    calcTiles(dirs);
                    h.sendEmptyMessage(100);
                }
            }
        }).start();
    }
    
    /**
     * Calculate list of tiles in current map view.
     * @param map MapView
     * @return List of tiles
     */
    private List<Tile> tilesInMapRect(MapView map) {

        // Tile folders are numbered one below the map zoom, so map zoom 13 reads folder 12.
        int z = map.getZoomLevel() - 1;
        int tilesAtZ = (int) Math.pow(2, z);
        Projection p = map.getProjection();

        GeoPoint leftTop = p.fromPixels(1, 1);
        GeoPoint rightTop = p.fromPixels(map.getWidth(), 1);
        GeoPoint rightBottom = p.fromPixels(map.getWidth(), map.getHeight());
        L.p(true, "Checking for tiles in....." + leftTop.getLatitudeE6() + ", " + leftTop.getLongitudeE6()
        		+ " and " + rightBottom.getLatitudeE6() + ", " + rightBottom.getLongitudeE6());

        Rect rect = new Rect();

        // Projecting at level z - 1 makes the pixel world exactly tilesAtZ * 256 wide (2^29 *
        // 2^(z-1) / 2^20 = 2^(z+8)), so dividing by TILE_SIZE below gives tile indices.
        rect.left = geoPointToPixel(leftTop, z - 1).x;
        rect.right = geoPointToPixel(rightTop, z - 1).x;
        rect.top = geoPointToPixel(rightTop, z - 1).y;
        rect.bottom = geoPointToPixel(rightBottom, z - 1).y;

        int minX = (int) (rect.left / TILE_SIZE);
        int maxX = (int) (rect.right / TILE_SIZE);
        int minY = (int) (rect.top / TILE_SIZE);
        int maxY = (int) (rect.bottom / TILE_SIZE);

        final List<Tile> tiles = J.newArrayList();

        // Inverse of the projection scale: tile pixels are multiplied back to the level-20 world
        // so the inverse Mercator formulas below can turn them into a latitude and longitude.
        double scaleFactor = Math.pow(2, 20) / Math.pow(2, z - 1);
        List<String> set = mPathSet.get(mPackageId);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
            	// Flip the y
            	int flippedY = Math.abs((y + 1) - tilesAtZ);
                // Keys use the stored bottom-up row: at z 12, screen row 3840 looks up row |3841 -
                // 4096| = 255, giving a key such as "12/700/255".
                String tileKey = String.format("%d" + File.separator + "%d" + File.separator + "%d", z, x, flippedY);
                L.p("Looking for tile key: " + tileKey);
                // Only tiles present in the asset list are returned; other positions in the view
                // are skipped.
                if (set.contains(tileKey)) {
                    Point pp = new Point();

                    // Mercator projection to Google projection
                    pp.x = x * (int) TILE_SIZE;
                    pp.y = y * (int) TILE_SIZE;

                    pp.x = (int) Math.floor(pp.x * scaleFactor + .5);
                    pp.y = (int) Math.floor(pp.y * scaleFactor + .5);

                    // Inverts geoPointToPixel's formulas, giving the tile's top-left corner in
                    // degrees.
                    double latitude = (Math.PI / 2.0
                            - 2.0 * Math.atan(
                                    Math.exp((pp.y - MERCATOR_OFFSET) / (double) MERCATOR_RADIUS)))
                                    		* 180.0 / Math.PI;
                    double longitude = ((double) (pp.x - MERCATOR_OFFSET)) /
                            ((double) MERCATOR_RADIUS) * 180.0 / Math.PI;
                    
                    // Screen position of the tile's top left corner
                    int ptLat = (int) (latitude * 1E6);
                    int ptLong = (int) (longitude * 1E6);
                    GeoPoint gpp = new GeoPoint(ptLat, ptLong);
                    // toPixels writes into pp, which then serves as the tile's draw origin on
                    // screen.
                    p.toPixels(gpp, pp);
                    
                    // The asset path mirrors the key, so key "12/700/255" reads
                    // base/12/700/255.png.
                    String path = String.format("%s" + File.separator + "%s.png", mTileBase, tileKey);
                    Tile tile = Tile.make(pp, path);
                    tiles.add(tile);
                }
            }
        }
        L.p(true, "returned: " + tiles.size() + " tiles");
        return tiles;
    }

    /**
     * Each button moves the map one zoom step; a null control is ignored.
     */
    private void setZoomControls(ZoomControls zoomControls) {
        if (zoomControls != null) {
            zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	L.p("Current Zoom level: " + mMapView.getZoomLevel() + ". Trying to zoom in to: " +
                	  			(mMapView.getZoomLevel() + 1));
                    mMapView.getController().setZoom(mMapView.getZoomLevel() + 1);
                }
            });

            zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	mMapView.getController().setZoom(mMapView.getZoomLevel() - 1);
                }
            });
        }
    }

    private void setZoomAndCenter() {
        final Resources res  = mContext.getResources();
        final int centerLat  = res.getInteger(R.integer.center_lat);
        final int centerLong = res.getInteger(R.integer.center_lon);
        final int zoom       = res.getInteger(R.integer.initial_zoom);

        // The center comes from resources in microdegrees, as GeoPoint expects.
        mMapView.getController().setCenter(new GeoPoint(centerLat, centerLong));
        mMapView.getController().setZoom(zoom);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Tiles are drawn only in the non-shadow pass and only after loading; super.draw runs
        // after them in both passes.
        if (shadow) {
            super.draw(canvas, mapView, shadow);
        } else {
            if (mLoaded) {
            	List<Tile> tiles = tilesInMapRect(mapView);

            	L.p("Have " + tiles.size() + " tiles.");

            	for (Tile t : tiles) {
            		// Bitmaps are cached by asset path; a missing asset or failed decode is logged
            		// and that tile skipped, and since nothing is cached for it the load is tried
            		// again on the next draw.
            		Bitmap b = mCache.get(t.path);
                	if (b == null) {
                		try {
                			InputStream in = mContext.getAssets().open(t.path);
                			try {
                				b = BitmapFactory.decodeStream(in);
                			} finally {
                				in.close();
                			}
                			if (b != null) {
                				mCache.add(t.path, b);
                			}
                		} catch (IOException e) {
                			e.printStackTrace();
                  		} catch (Throwable tt) {
                  			tt.printStackTrace();
              			}
                	}

                	if (b != null) {
                    	L.p("Drawing bitmap sized: " + b.getWidth() + ", " + b.getHeight());
                    	canvas.drawBitmap(b, t.drawOrigin.x, t.drawOrigin.y, null);
                	}
            	}
            }

            super.draw(canvas, mapView, shadow);
        }
    }

    /**
     * Empties the bitmap cache only; the static key and zoom maps stay for later overlays.
     */
    public void onDestroy() {
        mCache.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Returning true for multi-pointer gestures reports them as handled by this overlay;
        // single-pointer events return false.
        return (event.getPointerCount() > 1);
    }
}
