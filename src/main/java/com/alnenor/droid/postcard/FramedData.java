package com.alnenor.droid.postcard;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.io.IOException;
import java.util.List;

/**
 * State for Picture Frames
 */
public enum FramedData {

    INSTANCE;

    public List<String> frames = J.newArrayList();
    /**
     * Index into frames, or -1 before any frame has been chosen.
     */
    public int currentFrame = -1;

    FramedData() {
        // enumerate the list of assets and filter out all the frames
        try {
            String[] filesList = BarzApp.INSTANCE.getAssets().list("postcard");
            for(String f: filesList) {
                // Only asset names starting with "frame" count as frames. The list order is
                // whatever AssetManager returns.
                if(f != null && f.startsWith("frame")) {
                    frames.add(f);
                }
            }
            L.p("Total Frames: " + frames.size());
        } catch (IOException e) {
            // On failure the list stays empty, so hasFrames() is false and nextFrame returns null.
            e.printStackTrace();
        }
    }

    /**
     * Resets the counter
     */
    public void resetIndexes(){
        currentFrame = -1;
    }

    /**
     * Returns the next image
     * @param updateCounter update the internal counter
     * @return the next image from assets
     */
    public String nextFrame(boolean updateCounter) {
        if (frames.isEmpty()) return null;

        // -1 means no frame chosen yet, so the first call returns index 0. After the last frame it
        // wraps to 0.
        int nextFrame = currentFrame + 1;
        if (nextFrame >= frames.size()) nextFrame = 0;
        // With updateCounter false, the next frame is only peeked and the position is kept.
        if(updateCounter) {
            currentFrame = nextFrame;
        }

        String fileName = frames.get(nextFrame);
        return fileName;
    }

    public int getCurrentFrameIndex() {
        return currentFrame;
    }

    public void setIndexe(int currentFrame) {
        this.currentFrame = currentFrame;
    }

    public boolean hasFrames() {
        return frames != null && frames.size()>0;
    }
}
