/*
 * Turns database cursor rows into BarzPlace objects by choosing the matching class's fromCursor
 * for the given BarzDataType. placeFromCursor reads the row the cursor already sits on.
 * placesFromCursor walks every row and collects one object per row, either in full or in reduced
 * meta form.
 */
package com.alnenor.droid.data;

import android.database.Cursor;

import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;

import java.util.List;

/**
 * A factory that handles centralized creation of Barz data
 */
public class BarzFactory {

  
  /**
   * Delegates with meta false, so every row is read in full.
   */
  public static List<Interfaces.BarzPlace> placesFromCursor(Cursor cursor, RestStatic.BarzDataType type) {
    return placesFromCursor(cursor, type, false); 
  }

  /**
   * Reads only the current row and never moves the cursor, so the caller must position it first;
   * returns null for a null cursor or for a type with no case here.
   */
  public static Interfaces.BarzPlace placeFromCursor(Cursor cursor, RestStatic.BarzDataType type) {
    Interfaces.BarzPlace result = null;
    if (cursor != null) {
      switch (type) {
      case LOCATION:
        result = BarzLocation.fromCursor(cursor);
        break;
      case EVENT:
        result = BarzEvent.fromCursor(cursor);
        break;
      case DEAL:
        result = BarzDeal.fromCursor(cursor);
        break;
      case FEATURE:
        result = BarzFeature.fromCursor(cursor);
        break;
      case MANIFEST:
        result = BarzManifest.fromCursor(cursor);
        break;
      }
    }
    
    return result;
  }
  
  public static List<Interfaces.BarzPlace> placesFromCursor(Cursor cursor, RestStatic.BarzDataType type, boolean meta){

    List<Interfaces.BarzPlace> result = J.newArrayList();
    // moveToFirst is false on an empty cursor, so both null and empty input give an empty list,
    // never null; the loop ends once moveToNext steps past the last row.
    if (cursor != null && cursor.moveToFirst()) {
      do {
        switch (type) {
        case LOCATION:
          result.add(BarzLocation.fromCursor(cursor, meta));
          break;
        case EVENT:
          result.add(BarzEvent.fromCursor(cursor, meta));
          break;
        case DEAL:
          result.add(BarzDeal.fromCursor(cursor, meta));
          break;
        case FEATURE:
          result.add(BarzFeature.fromCursor(cursor, meta));
          break;
        case MANIFEST:
          result.add(BarzManifest.fromCursor(cursor, meta));
          break;
        }
      }while (cursor.moveToNext());
    }
    return result;
  }

}
