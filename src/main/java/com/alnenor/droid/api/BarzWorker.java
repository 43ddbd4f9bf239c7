package com.alnenor.droid.api;

import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.rest.GetBestOfData;
import com.alnenor.droid.rest.GetItemInfo;

import java.util.List;

/**
 * ****************************************************************************
 * BarzWorker
 * <p/>
 * <p/>
 * Singleton helper for fetching nodes from the web.
 */
public enum BarzWorker {
    INSTANCE;

    /**
     * Gets a single node from the web and returns a parsed node information
     * object, or null if nothing was fetched.
     */
    public GetItemInfo.BarzNodeInfo getSingleNodeFromWeb(long nid) {
        // The nid is passed as text; the node is fetched fresh, then read back from the local
        // database by the ID of the first result.
        List<BarzDrupalNode> nodes = GetBestOfData.getFreshNodes(String
                .valueOf(nid));
        if (nodes != null && !nodes.isEmpty()) {
            // Only the first returned node is used, even if the fetch returns several.
            return BestOfDB.INSTANCE.getNodeInfoById(nodes.get(0).getId());
        }
        return null;
    }

}
