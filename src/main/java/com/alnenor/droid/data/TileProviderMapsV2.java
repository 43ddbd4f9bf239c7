/*
 * Serves Google Maps tiles from bundled assets laid out as zoom folder, x folder, then y image
 * file. The constructor picks the asset base folder and calls parseMapAssets, which walks every
 * zoom, column and file once, fills zoomHashmap with keys "zoom-x-y" pointing to asset paths, and
 * widens minZoom and maxZoom as it goes. getTile later looks keys up in that map, decodes the
 * asset through getBitmapFromAsset and re-encodes it as PNG bytes for the map. getTile reads only
 * the map and the zoom bounds, so parsing must finish in the constructor before any tile is
 * requested.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Implement a google maps tile provider.
 */
public class TileProviderMapsV2 implements com.google.android.gms.maps.model.TileProvider {

    /**
     * The bounds start at 0 and 1 and parseMapAssets only widens them, so the served range covers
     * zoom 0 and 1 as well as every numbered zoom folder found.
     */
    int minZoom = 0; // Min zoom level
    int maxZoom = 1; // Max zoom level

    /**
     * Set to false only when the base folder lists no entries; getTile then returns null for every
     * request instead of NO_TILE.
     */
    private Boolean overlayExists;

    /**
     * Maps "zoom-x-y", with y already flipped to count from the top, to the full asset path of
     * that tile.
     */
    HashMap<String, String> zoomHashmap;

    private Context context;

    private long mPackageId;

    private String mTileBase;

    public TileProviderMapsV2(Context c) {
    	minZoom = 0;
    	maxZoom = 1;
    	overlayExists = true;
    	zoomHashmap = new HashMap<String, String>();

    	L.p("In getTile for constructor");
    	context = c;
        
        mTileBase = "maptiles" + File.separator + "Tiles";
        // A positive package id selects a tile folder whose name carries that id.
        if (mPackageId > 0) {
            mTileBase = "maptiles" + File.separator + "Tiles-packageID-"
                    + String.valueOf(mPackageId);
        }

        // If the chosen folder is missing or empty, revert to the shared Tiles folder and clear
        // the id so the two stay consistent.
        boolean hasCustomAssets = A.assetPathExistsAndHasFiles(context, mTileBase);
        if (!hasCustomAssets) {
            mTileBase = "maptiles" + File.separator + "Tiles";
            mPackageId = 0;
        }
        
        parseMapAssets();
    }

    /**
     * Walks three asset levels under mTileBase: zoom folders, x folders inside them, then y image
     * files. An IOException from any listing stops the walk, and the bounds and map keep what was
     * stored before it.
     */
    private void parseMapAssets() {
        AssetManager am = context.getAssets();
        try {
            String[] mapTilesDirs = am.list(mTileBase);
        	// No zoom level directories means there is no overlay to show
        	if (mapTilesDirs.length == 0) {
        		overlayExists = false;
        	} else {
            	L.p("Parsed 1: " + mTileBase + " and found " + mapTilesDirs.length + " items.");
            	// Parse out the next level
            	for (int i = 0; i < mapTilesDirs.length; i++) {
            		// Append the zoom level, e.g. ".../12"
            		String xFolders = mTileBase + File.separator + mapTilesDirs[i];
                 
                    // Slashes are stripped so the listed name parses as the zoom number; a name
                    // that does not parse throws NumberFormatException, which is not caught here.
                    String currentZoomValue = mapTilesDirs[i].replace("\\", "");
                    currentZoomValue = currentZoomValue.replace("/", "");

                    int currentZoomValueInt = Integer.parseInt(currentZoomValue);
                    // Number of tiles per side at this zoom, used to flip y; zoom 12 gives 4096.
                    int maxY = (int) Math.pow(2, currentZoomValueInt);
                    L.p("maxY is " + maxY);
                    
                 // Set the max zoom value if it exceeds previous value
                    if (currentZoomValueInt > this.maxZoom) {
                        this.maxZoom = currentZoomValueInt;
                    }

                 // Set the min zoom value if it's less than previous value
                    if (currentZoomValueInt < this.minZoom){
                        this.minZoom = currentZoomValueInt;
                    }
                 
                    // One more layer: from ".../17/700" to ".../17/700/255.png"
                    String[] yFolders = am.list(xFolders);
                    L.p("Parsed 2: " + xFolders + " and found " + yFolders.length + " items.");
                    
                    for(int j = 0; j < yFolders.length; j++) {
                        String currentXValue = yFolders[j];
                        // Append the x level, e.g. ".../12/700"
                        String sl = mTileBase + File.separator + mapTilesDirs[i]
                                + File.separator + yFolders[j];
                        String [] df = am.list(sl);

                        for(int k = 0; k < df.length; k++) {
                            // Append the tile file, e.g. ".../12/700/255.png"
                            String filename = mTileBase + File.separator + mapTilesDirs[i]
                                    + File.separator + yFolders[j] + File.separator + df[k];
                            
                            // The y value is the file name before its first dot, so "255.png"
                            // yields "255".
                            String currentYValue = df[k].substring(0, df[k].indexOf("."));
                            L.p("currentYValue is " + currentYValue);
                            // Flip the y
                            currentYValue = String.valueOf((maxY - Integer.parseInt(currentYValue)) - 1);
                            L.p("currentYValue is " + currentYValue);

                            // Keys use the flipped row: at zoom 12, file 255.png in folder 700
                            // becomes key "12-700-3840", since 4096 - 255 - 1 = 3840, matching the
                            // top-down y that getTile receives.
                            L.p("Saving tile for " + currentZoomValue + "-" +
                                    currentXValue + "-" + currentYValue);
                            // Save in hashmap
                            zoomHashmap.put(currentZoomValue + "-" +
                                    currentXValue + "-" +
                                    currentYValue, filename);
                        }    
                    }
            	}
        	}
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no overlay exists, NO_TILE for a zoom outside the parsed bounds or for any
     * failure, and otherwise a tile built from the stored asset.
     */
    public Tile getTile(int x, int y, int zoom) {

        Tile finalTile = null;
        
        if (!overlayExists) {
            finalTile = null;
        } else {
            L.p("In getTile for x:" + x + " y:" + y + " zoom:" + zoom);

            if (zoom > maxZoom || zoom < minZoom) {
                L.p("No coverage for this zoom");
                finalTile = NO_TILE;
            } else {
                try {
                    String zoomStr = String.valueOf(zoom);
                    String xStr = String.valueOf(x);
                    String yStr = String.valueOf(y);
                    final String path = zoomHashmap.get(zoomStr + "-" + xStr + "-" + yStr);
                    // If decoding yields no bitmap, compress is called on null, throws, and the
                    // catch below answers NO_TILE.
                    Bitmap bitmap = getBitmapFromAsset(path);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Tile takes encoded image bytes rather than a Bitmap, so the decoded image is
                    // encoded again as PNG; the size passed below is fixed at 256 by 256 whatever
                    // the asset's real size.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] bitMapData = stream.toByteArray();
                    finalTile = new Tile(256, 256, bitMapData);
                } catch (Exception e) {
                    e.printStackTrace();
                    L.p("No tile found!");
                    finalTile = NO_TILE;
                }
            }
        }

        return finalTile;
    }

    /**
     * Decodes one asset into a Bitmap, closing the stream even if decoding throws. A failure to
     * open the asset is swallowed and yields null, as does an image the decoder cannot read.
     */
    private Bitmap getBitmapFromAsset(String filePath) {
        AssetManager assetManager = context.getAssets();
 
        Bitmap bitmap = null;
        try {
            InputStream istr = assetManager.open(filePath);
            try {
                bitmap = BitmapFactory.decodeStream(istr);
            } finally {
                istr.close();
            }
        } catch (IOException e) {
        }
 
        return bitmap;
    }
}
