/*
 * Downloads media files (images, videos and audio) for items stored in the local database to
 * device storage over HTTP, and also sends plain GET or POST requests whose body comes back as
 * text. An entry point reads an item count, builds a DownloadNotifier, then walks a database
 * cursor. Each row becomes a place, and its image, video and audio lists go to per-kind loops that
 * call downloadAndRecordFile for every non-empty URL. A shared AtomicBoolean is polled between
 * rows and between files so whoever holds it can stop the work. Progress goes to an Android
 * Handler as messages with what 100, arg1 done and arg2 total, and files already present on disk
 * are skipped, so repeated runs only fetch what is missing.
 */
package com.alnenor.droid.rest;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzAudio;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzImage;
import com.alnenor.droid.data.BarzVideo;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.data.DBUtils;
import com.alnenor.droid.data.DataFactory;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.util.L;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class RestDownload {
	
	/**
	 * Size of both the read buffer and the BufferedInputStream wrapper used when copying a
	 * response body to disk.
	 */
	private static final int BUFFER_SIZE = 1024 * 8;
	/**
	 * Safety margin added to a file's content length before the free-space check; a 2 MB file
	 * needs at least 7 MB free.
	 */
	private static final int FIVE_MEGS = 5 * 1024 * 1024;
	
	
	/**
	 * Counts finished items and reports each one to a Handler; one instance is shared across a
	 * whole run, so with several data types the count keeps rising from one type to the next.
	 */
	public static class DownloadNotifier{
		
		private Handler mHandler;
		private int mMsgWhat;
		
		/**
		 * Sent as arg2 in every message; it is fixed at construction and is not checked against
		 * the number of items actually processed.
		 */
		private int mTotal;
		private int mDownloadedSoFar;
		
		public DownloadNotifier( int totalToDownload , Handler handler , int msgWhat ){
			super();
			this.mTotal = totalToDownload;
			this.mHandler =  handler;
			this.mMsgWhat = msgWhat;
		}
		
		/**
		 * Increments before sending, so the first message carries arg1 = 1; with a total of 40 the
		 * messages go 1 of 40, 2 of 40 and so on. The counter is a plain int with no locking, so
		 * calls should come from one thread.
		 */
		public void onNewDownload(){
			mDownloadedSoFar += 1;
			L.p( "Notifier: " + mDownloadedSoFar + " of " + mTotal );
			Message.obtain( mHandler , mMsgWhat , mDownloadedSoFar , mTotal ).sendToTarget();
		}
		
	}
	
	/**
	 * Downloads media for every nominee row, then posts a final message whose arg1 and arg2 both
	 * equal the item count, so the receiver can treat arg1 reaching arg2 as completion. Whenever
	 * shouldRun is false at a check point it returns without that final message.
	 */
	public static void startAssetDownload( 
			AtomicBoolean shouldRun ,
			HttpClient client  ,
			Handler handler ,
			String url ){
		
		if( shouldRun.get() == false ){ return; }
		
		
		// The total comes from BestOfDB's item count, not from the nominee cursor that
		// downloadNodesData walks.
		int drupalCount = (int)BestOfDB.INSTANCE.getItemsCount();
		
		
		
		L.p( "=== Total assets to download: " + drupalCount );
		L.p( "=== Starting Assets Download: " + drupalCount );
		
		if( shouldRun.get() == false ){ return; }
		
		// Progress uses the same message code, 100, as the completion message below; the receiver
		// tells them apart only by comparing arg1 with arg2.
		DownloadNotifier notifier = new DownloadNotifier( drupalCount , handler , 100 );
		
		RestDownload.downloadNodesData(shouldRun, client, notifier);
		
		// Checked after the walk so that a stop during it suppresses the completion message.
		if( shouldRun.get() == false ){ return; }
		
		
		
		if( shouldRun.get() == false ){ return; }
		
		Message.obtain(handler, 100 , drupalCount , drupalCount ).sendToTarget();
		
		
		
	}
	
	
	/**
	 * Older flow over five data types in DOWNLOAD state: it makes sure the text data is present,
	 * counts rows per type to size the progress total, then downloads the types in a fixed order
	 * (locations, events, deals, features, manifests) with one shared notifier.
	 */
	public static void startAssetDownloadOld( 
			AtomicBoolean shouldRun ,
			HttpClient client  ,
			Handler handler ,
			String url ){
		
		
		
		
		
		
		GetAppDump.verifyTextDataDownloaded();
		

		if( shouldRun.get() == false ){ return; }
		
		Cursor curLocations = BarzApp.INSTANCE.getDB().getGenericCusor( StateType.DOWNLOAD , BarzDataType.LOCATION );
		Cursor curEvents = BarzApp.INSTANCE.getDB().getGenericCusor( StateType.DOWNLOAD , BarzDataType.EVENT );
		Cursor curDeals = BarzApp.INSTANCE.getDB().getGenericCusor( StateType.DOWNLOAD , BarzDataType.DEAL );
		Cursor curFeatures = BarzApp.INSTANCE.getDB().getGenericCusor( StateType.DOWNLOAD , BarzDataType.FEATURE );
		Cursor curManifest = BarzApp.INSTANCE.getDB().getGenericCusor( StateType.DOWNLOAD , BarzDataType.MANIFEST );
		
		
		L.p( "AssetDownload => Locations to download: " + curLocations.getCount()  );
		L.p( "AssetDownload => Events to download: " + curEvents.getCount()  );
		L.p( "AssetDownload => Deals to download: " + curDeals.getCount() );
		L.p( "AssetDownload => Features to download: " + curFeatures.getCount() );
		L.p( "AssetDownload => Manifests to download: " + curManifest.getCount() );
		
		// Example: 10 locations, 4 events, 2 deals, 1 feature and 3 manifests give a total of 20,
		// so progress runs from 1 of 20 to 20 of 20.
		int total = curManifest.getCount() + curLocations.getCount() + 
				curEvents.getCount() + curDeals.getCount() + curFeatures.getCount();
		
		L.p( "=== Total assets to download: " + total );
		
		// These cursors are needed only for their sizes and are closed before downloading; each
		// downloadTempData call opens its own cursor.
		DBUtils.closeCursors(curManifest, curLocations, curEvents, curDeals, curFeatures);
		
		L.p( "=== Starting Assets Download: " + total );
		if( shouldRun.get() == false ){ return; }
		
		DownloadNotifier notifier = new DownloadNotifier( total , handler , 100 );

		downloadTempData( BarzDataType.LOCATION , shouldRun , client , notifier );
		
		if( shouldRun.get() == false ){ return; }
		
		downloadTempData( BarzDataType.EVENT , shouldRun , client , notifier );
		
		if( shouldRun.get() == false ){ return; }
		
		downloadTempData( BarzDataType.DEAL , shouldRun , client , notifier );
		
		if( shouldRun.get() == false ){ return; }
		
		downloadTempData( BarzDataType.FEATURE , shouldRun , client , notifier );
		
		if( shouldRun.get() == false ){ return; }
		
		downloadTempData( BarzDataType.MANIFEST , shouldRun , client , notifier );



		if( shouldRun.get() == false ){ return; }
		
		// Same completion signal as in startAssetDownload: arg1 equals arg2.
		Message.obtain(handler, 100 , total , total ).sendToTarget();
		
	}
	
	
	/**
	 * Walks the nominee cursor, turns each row into a node and downloads its media into the shared
	 * dump folder; notifier may be null. The cursor is closed on every exit path, including a stop
	 * request and a row that cannot be parsed.
	 */
	public static void downloadNodesData( 
			AtomicBoolean shouldRun ,
			HttpClient client  ,
			DownloadNotifier notifier ){
		
		Cursor curGeneric = BestOfDB.INSTANCE.getNomineesCursorForMediaDownload();
		
		L.p( "Starting Drupal download..: " + curGeneric.getCount() );
		
		if( curGeneric.moveToFirst() ){
			do {
				if( shouldRun.get() == false ){
					DBUtils.closeCursors(curGeneric);
					return;
				}
				Interfaces.BarzPlace current = BarzDrupalNode.fromCursor(curGeneric);
				
				// A row that fails to parse ends the whole walk rather than skipping to the next
				// row, so later rows are not downloaded in this run.
				if( current == null ){ 
					DBUtils.closeCursors(curGeneric);
					return; 
				}
				
				commonNodeDownload( shouldRun , current , client );
				
				// No progress is reported for an item cut short by a stop request, so the count
				// covers only items processed while still running.
				if( shouldRun.get() && notifier != null ){ notifier.onNewDownload(); }
				
			}while( curGeneric.moveToNext() );
		}
		else{
			L.p( "Couldn't move to First for Drupal" );
		}
		
		DBUtils.closeCursor(curGeneric);
		
	}
	
	/**
	 * Same walk as downloadNodesData, but over rows of one data type in DOWNLOAD state, built by
	 * DataFactory and saved into per-item folders through commonDownload.
	 */
	public static void downloadTempData( 
			BarzDataType type , 
			AtomicBoolean shouldRun ,
			HttpClient client  ,
			DownloadNotifier notifier ){
		
		
		Cursor curGeneric = BarzApp.INSTANCE.getDB().getGenericCusor(  StateType.DOWNLOAD , type );
		
		L.p( "Starting " + type + " download..: " + curGeneric.getCount() );
		
		if( curGeneric.moveToFirst() ){
			do {
				if( shouldRun.get() == false ){
					DBUtils.closeCursors(curGeneric);
					return;
				}
				Interfaces.BarzPlace current = DataFactory.fromCursor(curGeneric,  type );
				
				// Stops the rest of this type only; startAssetDownloadOld still goes on to the
				// next type while shouldRun is true.
				if( current == null ){ 
					L.p( "Failed getting " + type );
					DBUtils.closeCursors(curGeneric);
					return; 
				}
				
				commonDownload( shouldRun , current , client );
				
				if( shouldRun.get() && notifier != null ){ notifier.onNewDownload(); }
				
			}while( curGeneric.moveToNext() );
		}
		else{
			L.p( "Couldn't move to First for: " + type );
		}
		
		DBUtils.closeCursor(curGeneric);
		
	}
	
	
	/**
	 * For each image, fetches up to three variants (gallery, splash and thumbnail) and skips empty
	 * URLs. Each local path is the folder joined directly to the file name taken from the URL, so
	 * imagesFolder must end with a separator. shouldRun is checked before every file, so a stop
	 * takes effect between files.
	 */
	public static void downloadBarzImages( List<BarzImage> bImages , 
			HttpClient client , AtomicBoolean shouldRun , String imagesFolder ){
	
		for( BarzImage curImage : bImages ){
			
			if( DataUtils.isEmpty( curImage.galleryUrl ) == false ){
				if( shouldRun.get() == false ){ return; }
				downloadAndRecordFile(shouldRun, client , curImage.galleryUrl , imagesFolder + DataUtils.getFileNameFromUrl(curImage.galleryUrl) , true );
			}
			
			if( DataUtils.isEmpty( curImage.splashUrl ) == false ){
				if( shouldRun.get() == false ){ return; }
				downloadAndRecordFile(shouldRun, client , curImage.splashUrl , imagesFolder + DataUtils.getFileNameFromUrl(curImage.splashUrl) , true );
			}
			
			if( DataUtils.isEmpty( curImage.thumbnailUrl ) == false ){
				if( shouldRun.get() == false ){ return; }
				downloadAndRecordFile(shouldRun, client , curImage.thumbnailUrl , imagesFolder + DataUtils.getFileNameFromUrl(curImage.thumbnailUrl) , true );
			}
			
		}
		
	}
	
	
	/**
	 * One file per non-empty video URL; the return code of downloadAndRecordFile is ignored, so
	 * the loop moves on to the next video either way.
	 */
	public static void downloadBarzVideos( List<BarzVideo> bVideos , 
			HttpClient client , AtomicBoolean shouldRun , String videosFolder ){
	
		for( BarzVideo curVideo : bVideos ){
			
			if( DataUtils.isEmpty( curVideo.videoUrl ) == false ){
				
				if( shouldRun.get() == false ){ return; }
				downloadAndRecordFile(shouldRun, client , curVideo.videoUrl , videosFolder + DataUtils.getFileNameFromUrl(curVideo.videoUrl) , true );
				
			}
			
		}
		
	}
	
	
	/**
	 * Same pattern as the video loop, one file per non-empty audio URL.
	 */
	public static void downloadBarzAudios( List<BarzAudio> bAudios , 
			HttpClient client , AtomicBoolean shouldRun , String audiosFolder ){
	
		for( BarzAudio curAudio : bAudios ){
			
			if( DataUtils.isEmpty( curAudio.audioUrl ) == false ){
				
				if( shouldRun.get() == false ){ return; }
				downloadAndRecordFile(shouldRun, client , curAudio.audioUrl  , audiosFolder + DataUtils.getFileNameFromUrl(curAudio.audioUrl) , true );
				
			}
			
		}
		
	}
	
	
	/**
	 * Puts every image, video and audio file of a node into one shared folder, the DUMP storage
	 * path. Because existing files are skipped, a file name already present there is not fetched
	 * again.
	 */
	public static void commonNodeDownload( 
			AtomicBoolean shouldRun ,
			Interfaces.BarzPlace current ,
			HttpClient client  ){
		
		
		String imagesFolder = DataUtils.getStoragePath(StateType.DUMP);
		DataUtils.makeDirs( imagesFolder );
		
		List<BarzImage> bImages = current.getImages();
		downloadBarzImages(bImages, client, shouldRun, imagesFolder);
		
		
		List<BarzVideo> bVideos = current.getVideos();
		downloadBarzVideos(bVideos, client, shouldRun, imagesFolder);
		
		
		List<BarzAudio> bAudios = current.getAudios();
		downloadBarzAudios(bAudios, client, shouldRun, imagesFolder);
		
	}
	
	/**
	 * Uses separate per-item folders for images, videos and audio in DOWNLOAD state. Only the
	 * image and video folders are created here; the audio folder is created by
	 * downloadAndRecordFile, which makes each file's parent folders.
	 */
	public static void commonDownload( 
			AtomicBoolean shouldRun ,
			Interfaces.BarzPlace current ,
			HttpClient client  ){
		
		
		String imagesFolder = DataUtils.getImagesFolder(StateType.DOWNLOAD, current);
		String videosFolder = DataUtils.getVideosFolder( StateType.DOWNLOAD , current );
		String audiosFolder = DataUtils.getAudiosFolder( StateType.DOWNLOAD , current );
		DataUtils.makeDirs(imagesFolder, videosFolder);
		
		List<BarzImage> bImages = current.getImages();
		downloadBarzImages(bImages, client, shouldRun, imagesFolder);
		
		
		List<BarzVideo> bVideos = current.getVideos();
		downloadBarzVideos(bVideos, client, shouldRun, videosFolder);
		
		
		List<BarzAudio> bAudios = current.getAudios();
		downloadBarzAudios(bAudios, client, shouldRun, audiosFolder);
		
	}
	
	
	/**
	 * Overload that marks the call as a first attempt by passing retrying as false.
	 */
	public static int downloadAndRecordFile( 
			AtomicBoolean shouldRun ,
			HttpClient client ,
			String path , String localPath , boolean retry ){
		return downloadAndRecordFile(shouldRun, client, path, localPath, retry, false);
	}
	
	/**
	 * Fetches path into localPath unless that file already exists, making up to three attempts.
	 * Returns 0 for an existing file or when no attempt raised an error, and 300003 when free
	 * space is too low. Otherwise it returns the code set by the last caught exception: 1001 for a
	 * protocol error, 1002 for I/O and 1003 for anything else.
	 */
	public static int downloadAndRecordFile( 
			AtomicBoolean shouldRun ,
			HttpClient client ,
			String path , String localPath , boolean retry , boolean retrying ){
		
		int result = 0;
		File file = new File( localPath );
		
		if( file == null || file.exists() == false ){
			
			// Creates the parent folders from the part of the path before the last '/', so callers
			// need not create the destination folder; a path with no '/' skips this.
			int index = localPath.lastIndexOf( '/' );
			if( index > -1 ){
				String justFolders = localPath.substring( 0 , index );
				File folders = new File( justFolders );
				folders.mkdirs();
			}
			
			int retries = 0;
			
			// The loop ends when retries reaches 3 after failures, or when it is set to 4 after a
			// successful write.
			while( retries < 3 ){
				
				HttpEntity entity = null;
				try{
					
					// Only the encoded URL is requested; the raw path is kept for logging.
					String encodedPath = DataUtils.urlEncode(path);
					
					HttpUriRequest httpUriRequest = new HttpGet(encodedPath);
					
					HttpResponse response = client.execute( httpUriRequest );				

					entity = response.getEntity();
					if (entity != null) {
						
						long contentLength = entity.getContentLength();
						
						// getContentLength returns a negative number when the length is unknown,
						// so a response with no length is treated like an empty one: the body is
						// drained and another attempt is made. Three such responses end the loop
						// with no file written.
						if( contentLength < 1 ){
							//Just skip to next retry
							L.p( "Retrying ( Content length ZERO for " + encodedPath + " ) " );
							++retries;
							try{
								entity.consumeContent();
							}catch( Exception ex ){}
							continue;
						}
						else{
							L.p( "Content Lenght: " + contentLength );
						}
						
						
						// Opening the stream creates the file before the space check, which is why
						// that branch deletes it.
						FileOutputStream fileOutput = new FileOutputStream(localPath);
						InputStream inputStream = new BufferedInputStream( entity.getContent(), BUFFER_SIZE );
						
						byte[] buffer = new byte[BUFFER_SIZE];
						int bufferLength = 0;
						
						// Example: a 2 MB body needs 2 MB + 5 MB = 7 MB of free external storage,
						// or the file is abandoned.
						long requiredSpace = contentLength + FIVE_MEGS;
						
						
						if( DataUtils.getExternalStorageFreeSpace() < requiredSpace ){
							
							fileOutput.flush();
							fileOutput.close();
							file.delete();
							
							inputStream.close();
							
							L.p( "Storage ERROR" );
							
							++retries;
							
							
							try{
								entity.consumeContent();
							}catch( Exception ex ){}
							
							// Not enough free space: give up without further retries
							return 300003;
							
						}
						
						
						long written = 0;
						try{
							while ( (bufferLength = inputStream.read(buffer)) != -1) {
								// Only a fully read body is kept; a read error or a short body
								// removes the partial file, so later calls fetch it again.
								fileOutput.write(buffer, 0, bufferLength);
								written += bufferLength;
							}
							// A body shorter than the announced length becomes an IOException,
							// which is caught below with code 1002 and retried.
							if( written < contentLength ){
								throw new IOException( "Incomplete download: " + localPath );
							}
						}catch( IOException e ){
							try{ fileOutput.close(); }catch( IOException ex ){}
							file.delete();
							throw e;
						}
						
						fileOutput.flush();
						fileOutput.close();
						
						inputStream.close();
						
						
						
						// Draining the entity releases the connection so later requests on the
						// same HttpClient can go ahead; errors here are only printed because the
						// file is already complete.
						try{
							
							L.p( "Trying to CONSUME entity...." );
							
							entity.consumeContent();
						}catch( Throwable e ){
							e.printStackTrace();
						}
						
					}
					
					//No need to retry
					retries = 4;
					
				}//try ends
				catch (ClientProtocolException e1) {
					e1.printStackTrace();
					// Each failure kind records its own code and uses one attempt; the loop tries
					// again while fewer than three attempts have been used.
					result = 1001;
					L.p( "Trying ClientProtocolException.... " + path );
					++retries;
				} 
				catch (IOException e1) {
					e1.printStackTrace();
					result = 1002;
					L.p( "Trying IOException.... " + e1.getMessage() );
					++retries;
				}
				catch (Throwable e1) {
					e1.printStackTrace();
					result = 1003;
					L.p( "Trying Throwable.... " + e1.getMessage() );
					++retries;
				}
				
			}
			
		}
		else{
			// An existing file counts as done whatever its size, so a file left from an earlier
			// run is not fetched again here.
			L.p( "File exists no need to download: " + localPath );
			return result;
		}
		
		L.p( "Result from Download: " + result );
		
		return result;
		
	}
	
	
	
	/**
	 * Sends one GET or POST, chosen by get, asking for gzip, and returns the body decoded as UTF-8
	 * with error code -1 on success. On a protocol or I/O failure the string is null and the code
	 * is 100001; other exceptions are not caught here.
	 */
	public static RestMethod.RestMethodResult request( HttpClient client , String url , boolean get ){
		
		
		L.p( "Request URL:  " + url );
		
		int theErrorCode = -1;
		String result = null; 
		
		BufferedHttpEntity buffEntity = null;
    	
    	try{
			 
			HttpUriRequest httpUriRequest = null;
			if( get ){
				httpUriRequest = new HttpGet(url);
			}
			else{
				httpUriRequest = new HttpPost( url );
			}
			
			
			httpUriRequest.addHeader("Accept-Encoding", "gzip");
			
			
			HttpResponse httpResponse = client.execute(httpUriRequest);
			
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
			// Only a gzip Content-Encoding is unwrapped; any other encoding is passed through as
			// is.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				// Decompress 
				httpResponse.setEntity( new GzipDecompressingEntity( httpResponse.getEntity() ) );
			}
			
			// Buffering reads the whole body into memory, so the decoding and close calls below
			// work on that in-memory copy.
			buffEntity = new BufferedHttpEntity( httpResponse.getEntity() );
			result = EntityUtils.toString( buffEntity , "UTF-8" );
			
			// Failures while closing and draining are only printed and do not change the returned
			// string.
			if( buffEntity != null ){
				try{ 
					buffEntity.getContent().close();
					buffEntity.consumeContent(); 
					}
				catch( Throwable e ){
					e.printStackTrace();
				}
			}
			
		} catch (ClientProtocolException e1) {
			theErrorCode = 100001;
			e1.printStackTrace();
		} catch (IOException e1) {
			theErrorCode = 100001;
			e1.printStackTrace();
		}
		
		return new RestMethod.RestMethodResult( result,  theErrorCode );
		
	}

}
