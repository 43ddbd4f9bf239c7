/*
 * Removes downloaded items and their media folders on a background thread, then sends
 * MSG_DELETION_COMPLETE to the handler. run() chooses by data type: item types go straight to
 * genericDelete, MANIFEST walks the matching manifests, and ALL reads the download menu page and
 * deletes each downloadable link. The per-item step is handlePlaceDeletion, which either lowers a
 * download count or deletes the record plus its image and video folders. The type, package id and
 * tags fields act as shared parameters that delete and deleteManifests overwrite before calling
 * genericDelete, so these calls must run in sequence on this one thread.
 */
package com.alnenor.droid.api;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzFactory;
import com.alnenor.droid.data.BarzLink;
import com.alnenor.droid.data.BarzManifest;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BarzUrls;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DBUtils;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * ****************************************************************************
 * DeleteDownload
 * <p/>
 * <p/>
 * An API thread to delete particular downloads - or all of them.
 */
public class DeleteDownload extends Thread {

    /**
     * These fields hold the current delete target. They start from the constructor and are
     * rewritten as links and manifests are processed.
     */
    private Handler mHandler;
    private RestStatic.BarzDataType mType;
    private String mDownloadUrl;
    private String mTags;
    private long mPackageId;
    private PageInfo mPageInfo;

    public DeleteDownload(Handler handler, RestStatic.BarzDataType type, String downloadUrl, long packageId, String tags) {
        mHandler = handler;
        mType = type;
        mDownloadUrl = downloadUrl;
        mTags = tags;
        mPackageId = packageId;
    }

    /**
     * Runs rm -r in a separate process and blocks until it exits. The exit code is not checked, so
     * callers check the directory afterwards.
     */
    public static void deleteDirectoryFilesFromThread(String path) {
        File file = new File(path);
        if (file.exists()) {
            String[] deleteCmd = {"rm", "-r", path};
            Runtime runtime = Runtime.getRuntime();
            try {
                Process p = runtime.exec(deleteCmd);
                p.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A directory passed in loses only its direct children, because File.delete cannot remove
     * non-empty subdirectories.
     */
    private void deleteFilesOnly(File dir) {
        if (dir.isFile()) {
            dir.delete();
        } else {
            String[] files = dir.list();
            for (String file : files)
                new File(dir, file).delete();
        }
    }

    /**
     * Deletes the directory files by listing first its files.
     */
    public void deleteDirectoryRecursive1(File fileOrDirectory) {
        // Reaches two levels: it deletes files directly inside and files inside each child
        // directory, but the child directories stay. So the final delete succeeds only when there
        // were no subdirectories.
        if (fileOrDirectory != null && fileOrDirectory.exists()) {
            L.p("#DEL# - Java deletion 1: " + fileOrDirectory);
            if (fileOrDirectory.isDirectory()) {
                String[] files = fileOrDirectory.list();
                for (String file : files)
                    deleteFilesOnly(new File(fileOrDirectory, file));
            }
            fileOrDirectory.delete();
        }
    }

    public void deleteDirectoryRecursive2(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.exists()) {
            L.p("#DEL# - Java deletion 2: " + fileOrDirectory);
            // Children are removed before their parent at every depth, since File.delete only
            // removes empty directories.
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteDirectoryRecursive2(child);
            fileOrDirectory.delete();
        }
    }

    /**
     * Tries a shell removal first, then two Java deletion passes.
     */
    private void deleteDirRec(File dir){
        L.p("#DEL# - Trying to delete: " + dir);
        // Each later pass checks exists() first, so it does nothing once an earlier pass has
        // removed the directory.
        deleteDirectoryFilesFromThread(dir.getAbsolutePath());
        L.p("#DEL# - Dir still exists? " + dir.exists());
        deleteDirectoryRecursive1(dir);
        L.p("#DEL# - Dir still exists? " + dir.exists());
        deleteDirectoryRecursive2(dir);
    }

    @Override
    public void run() {
        // Item types use the constructor's package id and tags. Types not listed delete nothing.
        switch (mType) {
            case LOCATION:
            case EVENT:
            case DEAL:
            case FEATURE:
                genericDelete();
                break;
            case MANIFEST:
                deleteManifests();
                break;
            case ALL:
                deleteAll();
                break;
            default:
                break;
        }

        // The completion message is sent after every branch, including those that deleted nothing.
        Message.obtain(mHandler, Messages.MSG_DELETION_COMPLETE).sendToTarget();
    }

    /**
     * Deletes all of the downloadable links in the menu links and settings
     */
    private void deleteAll() {
        BarzApp.INSTANCE.getDB().lock(false);
        mDownloadUrl = mDownloadUrl;
        // The download URL names the menu page whose links are read in DOWNLOAD state.
        mPageInfo = new PageInfo(mDownloadUrl, BarzApp.INSTANCE, DB.StateType.DOWNLOAD);
        mPageInfo.readAndParse();
        List<BarzLink> links = mPageInfo.getAllLinks();
        L.p("#DEL# Performing a FULL delete. Total Links to delete: " + links.size());
        for (BarzLink link : links) {
            // Only downloadable links are deleted, and each delete call rewrites the shared fields
            // for its link.
            if (link.isDownloadable()) {
                L.p("#DEL# Deleting: " + link.toString());
                delete(link);
            }
        }
        // Settings are reset once more here, on top of the reset each genericDelete already does.
        BarzSettings.resetDownload(BarzApp.INSTANCE);
        BarzApp.INSTANCE.getDB().lock(true);
    }

    /**
     * Deletes a single barzLink object. Automatically switches to handle its
     * delete based on its type.
     */
    private void delete(BarzLink link) {
        L.p("=2 About to delete: " + link);
        // Copying the link's type, package and tags into the fields is how they reach
        // deleteManifests and genericDelete.
        mType = link.type;
        mPackageId = link.packageId;
        mTags = link.tags;
        switch (link.type) {
            case MANIFEST: {
                // The URL is built from the raw tags; only then are spaces encoded for the
                // manifest lookup, e.g. "live music" becomes "live%20music".
                String tags = mTags != null ? mTags.replace(" ", "%20") : mTags;
                mDownloadUrl = BarzUrls.getGenericUrl(link.type, mPackageId, mTags);
                mTags = tags;
                deleteManifests();
                break;
            }
            case EVENT:
            case LOCATION:
            case DEAL:
            case FEATURE:
                mDownloadUrl = BarzUrls.getGenericUrl(link.type, mPackageId, mTags);
                genericDelete();
                break;
            case ALL:
                break;
            default:
                break;
        }
    }

    /**
     * Parses the manifests and deletes downloaded data for all packages.
     */
    private void deleteManifests() {
        L.p("Deleting manifests: " + mPackageId + ", " + mTags);
        Cursor c = BarzApp.INSTANCE.getDB().getManifestsByTags(mTags);
        L.p("Deleting total manifests: " + c.getCount());
        // The related_type string fixes which item type is deleted for every manifest's package.
        String relatedType = BarzApp.INSTANCE.getString(R.string.related_type);
        mType = DataUtils.typeFromString(relatedType);
        L.p("Handling " + c.getCount() + " " + mType);
        BarzManifest m;
        // In the first pass, each manifest's id becomes the package id and the tags are cleared,
        // so genericDelete removes that whole package.
        if (c.moveToFirst()) {
            do {
                m = BarzManifest.fromCursor(c);
                // The int cast wraps any id beyond int range before it is widened back to long.
                mPackageId = (int) m.getId();
                mTags = null;
                genericDelete();
            } while (c.moveToNext());
        }
        /* second pass deletes the manifests themselves */
        if (c.moveToFirst()) {
            mPackageId = -1;
            mType = RestStatic.BarzDataType.MANIFEST;
            do {
                m = BarzManifest.fromCursor(c);
                handlePlaceDeletion(m);
            } while (c.moveToNext());
        }
        DBUtils.closeCursor(c);
    }

    /**
     * Deletes downloads of a single package with or without tags.
     */
    private void genericDelete() {
        Cursor c;
        c = BarzApp.INSTANCE.getDB().getGenericItems(mType, mPackageId, mTags);
        L.p("#DEL# Deleting " + c.getCount() + " " + mType);
        List<Interfaces.BarzPlace> places = BarzFactory.placesFromCursor(c, mType, true);
        // The cursor is fully read into place objects and closed before any deletion starts.
        DBUtils.closeCursor(c);
        List<List<Interfaces.BarzPlace>> all = J.newArrayList();
        List<Interfaces.BarzPlace> current = null;
        int counter = 0;
        // A new batch starts once the counter passes 50, so each batch holds up to 51 places. For
        // example, 120 places give batches of 51, 51 and 18, and no places give no batches.
        for (Interfaces.BarzPlace place : places) {
            if (counter > 50) {
                current = null;
                counter = 0;
            }
            if (current == null) {
                current = J.newArrayList();
                all.add(current);
            }
            current.add(place);
            counter++;
        }
        L.p("#DEL# Total to delete: " + places.size() + ", sub lists: " + all.size());
        int cc = 1;
        for (List<Interfaces.BarzPlace> p : all) {
            L.p("#DEL# Deleting batch #" + cc);
            cc++;
            // Each batch runs in its own transaction, so no transaction spans more than 51
            // deletions.
            BarzApp.INSTANCE.getDB().startTransaction();
            for (Interfaces.BarzPlace place : p) {
                handlePlaceDeletion(place);
            }
            BarzApp.INSTANCE.getDB().endTransaction();
        }
        // The reset runs even when nothing was deleted.
        completeGenericDelete();
    }

    /**
     * Resets the download settings.
     */
    private void completeGenericDelete() {
        BarzSettings.resetDownload(BarzApp.INSTANCE);
    }

    private void handlePlaceDeletion(Interfaces.BarzPlace place) {
        L.p("#DEL# " + mType + " downloads: " + place.getDownloads());
        // A count above one means other downloads still share the item, so only the count drops
        // (e.g. 3 becomes 2) and the files stay. A count of one or less removes the record and
        // both folders.
        if (place.getDownloads() > 1) {
            BarzApp.INSTANCE.getDB().updateDownloads(mType,
                    place.getId(), place.getParent(),
                    mPackageId, place.getDownloads() - 1);
        } else {
            // delete the item record
            BarzApp.INSTANCE.getDB().deleteDownloadItem(mType,
                    place.getId(), place.getParent());

            // delete all of its files
            String imagesFolder = DataUtils.getImagesFolder(
                    DB.StateType.DOWNLOAD, place);
            String videosFolder = DataUtils.getVideosFolder(
                    DB.StateType.DOWNLOAD, place);
            // Missing folders are skipped; present ones go through the shell removal and both Java
            // passes.
            File images = new File(imagesFolder);
            if (images.exists()) {
                deleteDirRec(images);
            }
            File videos = new File(videosFolder);
            if (videos.exists()) {
                deleteDirRec(videos);
            }
        }
    }
}
