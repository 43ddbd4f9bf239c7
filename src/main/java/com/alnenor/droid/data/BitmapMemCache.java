package com.alnenor.droid.data;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Bounded bitmap cache that evicts in insertion order, oldest first; a get does not refresh an
 * entry's position.
 */
public class BitmapMemCache {
  private final Map<Object, Bitmap> mCache = new HashMap<Object, Bitmap>();
  private final List<Object> mOrder = new LinkedList<Object>();
  private final int mCapacity;
  
  public BitmapMemCache(int capacity){
    mCapacity = capacity;
  }
  
  public void add(Object key, Bitmap theBitmap){
    synchronized(this){
      // evict the oldest entry once full
      if(mCache.containsKey(key)){
        mOrder.remove(key);
      }else if(mCache.size() >= mCapacity){
        Object toDie = mOrder.remove(0);
        mCache.remove(toDie);
      }
      mCache.put(key,theBitmap);
      mOrder.add(key);
    }
  }
  
  public Bitmap get(Object key){
    synchronized(this){
      return mCache.get(key);
    }
  }
  
  /**
   * Recycles every cached bitmap, so callers must not keep using bitmaps they got from this cache.
   * This method locks, like add and get.
   */
  public synchronized void clear(){
    for(Object obj: mOrder){
      Bitmap b = mCache.get(obj);
      mCache.remove(obj);
      if(b != null) b.recycle();
    }
    mCache.clear();
    mOrder.clear();
  }
  
}
