/*
 * Pairs a tags string with a list of places. make copies the given elements into a fresh list, so
 * a null list gives an empty result instead of null.
 */
package com.alnenor.droid.json;

import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.util.J;

import java.util.List;

public class BarzDataResult<T extends Interfaces.BarzPlace> {
    public String tags = "";
    public List<T> list = J.newArrayList();

    @SuppressWarnings("unchecked")
    public static <A extends Interfaces.BarzPlace> BarzDataResult<A> make(String tags, List<? extends Interfaces.BarzPlace> list) {
        BarzDataResult<A> data = new BarzDataResult<A>();
        data.tags = tags;
        if (list != null) {
            // The unchecked cast is not checked at run time, so callers must pass elements that
            // really are of type A.
            data.list.addAll((List<A>) list);
        }
        return data;
    }
}
