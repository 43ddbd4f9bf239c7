/*
 * Shows the images passed in the intent as a horizontal gallery with previous and next buttons and
 * a position label, plus a grid of all images reached through a switcher. Both adapters share the
 * same image list, state, type and id and are paused, resumed and closed with the activity.
 * Tapping an image stores its bitmap in the app singleton and then opens the single picture
 * screen. The back key returns from the grid to the gallery before it leaves the activity.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.GalleryAdapter;
import com.alnenor.droid.adapter.GridviewAdapter;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.data.BarzImage;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.GalleryItem;
import com.alnenor.droid.holder.GalleryHolder;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("hide")
public class GalleryActivity extends Activity implements View.OnClickListener {
	/**
	 * Shown in the label instead of the position while the grid is displayed.
	 */
	private String mLocationName;
	private GalleryHolder mScreen;
	private DB.StateType mState;
	private RestStatic.BarzDataType mType;
	private long mId;
	private ArrayList<BarzImage> mImages;


	private GridviewAdapter mGridviewAdapter;


	private GalleryAdapter mGalleryAdapter;

	/**
	 * The position extra picks the gallery item selected at start.
	 */
	public static void show(final Context c, 
			final ArrayList<BarzImage> images, final String locationName, 
			final String url, final DB.StateType state, final long id, final RestStatic.BarzDataType type, final int position) {
		
		Intent i = new Intent(c, GalleryActivity.class);
		i.putParcelableArrayListExtra("com.alnenor.droid.data.EXTRA_GALLERY", images);
		i.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
		i.putExtra("com.alnenor.droid.data.EXTRA_LOCATION_NAME", locationName);
		i.putExtra("com.alnenor.droid.data.EXTRA_PHOTO_URL", url);
		i.putExtra("com.alnenor.droid.data.EXTRA_ID", id);
		i.putExtra("EXTRA_TYPE@com.alnenor.droid.data", type);
		i.putExtra("EXTRA_POSITION@com.alnenor.droid.data", position);
		
		c.startActivity(i);
	}
	
	@Override
	public void onDestroy() {
		// The shared bitmap cache is cleared before the adapters close; both adapters stay null
		// when setup was skipped.
		BitmapManager.INSTANCE.clearCache();
		if (mGalleryAdapter != null) {
			mGalleryAdapter.close();
		}
		if (mGridviewAdapter != null) {
			mGridviewAdapter.close();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mGalleryAdapter != null) {
			mGalleryAdapter.onPause();
		}
		if (mGridviewAdapter != null) {
			mGridviewAdapter.onPause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mGalleryAdapter != null) {
			mGalleryAdapter.onResume();
		}
		if (mGridviewAdapter != null) {
			mGridviewAdapter.onResume();
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		
		// DOWNLOAD when content is downloaded, otherwise DUMP.
		if (BarzSettings.isDownloaded(this)) {
			mState = DB.StateType.DOWNLOAD;
		} else {
			mState = DB.StateType.DUMP;
		}
		
		// Setup runs in DOWNLOAD state, or in DUMP state only when the connectivity check returns
		// false; otherwise mScreen stays null.
		if (DB.StateType.DUMP != mState || !BarzEngine.checkForConnectivity(this, true, mState) ) {
			mScreen = new GalleryHolder(this);
			
			mLocationName = getIntent().getStringExtra("com.alnenor.droid.data.EXTRA_LOCATION_NAME");
			String photourl = getIntent().getStringExtra("com.alnenor.droid.data.EXTRA_PHOTO_URL");
			mImages = getIntent().getParcelableArrayListExtra("com.alnenor.droid.data.EXTRA_GALLERY");

			mImages.isEmpty();
		
			L.p("Photo URL: " + photourl + ", " + mImages.size());
			
			mType = (RestStatic.BarzDataType)getIntent().getSerializableExtra("EXTRA_TYPE@com.alnenor.droid.data");
			mId = getIntent().getLongExtra("com.alnenor.droid.data.EXTRA_ID", 0);
			
			// Both adapters are built over the same image list.
			mGalleryAdapter = new GalleryAdapter(this, mImages, mState, mType, mId);
			mGridviewAdapter = new GridviewAdapter(this, mImages, mState, mType, mId);
			setupGallery();
			setupGridView();
			setupButtons();
			
			int position = getIntent().getIntExtra("EXTRA_POSITION@com.alnenor.droid.data", 0);
			mScreen.gallery.setSelection(position);
		}
	}
	
	/**
	 * Writes nothing to outState and skips the superclass call.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	private void setupButtons() {
		mScreen.buttonLeft.setOnClickListener(this);
		mScreen.buttonRight.setOnClickListener(this);
		mScreen.buttonSeeAll.setOnClickListener(this);
	}

	private void setupGridView() {
		mScreen.gridview.setAdapter(mGridviewAdapter);
		mScreen.gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// The grid passes the item's gallery URL to the picture screen, while a gallery
				// tap takes the bitmap from the tapped view and passes no URL.
				Bitmap bmp = mGridviewAdapter.getBitmap(position);
				BarzApp.INSTANCE.setPoiPictureBitmap(bmp);
				ViewPicture.show(GalleryActivity.this, mState,
						mGridviewAdapter.getItem(position).galleryUrl, mType, mId);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rv;
		// With the grid showing as child 1, Back restores the gallery, its header and footer and
		// its label, and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK && mScreen != null && mScreen.switcher.getDisplayedChild() == 1) {
			mScreen.switcher.showPrevious();
			mScreen.showHeaderAndFooter();
			formatLabel();
			rv = true;
		} else {
			rv = super.onKeyDown(keyCode, event);
		}
		return rv;
	}

	private void setupGallery() {
		// Gallery spacing is in pixels.
		mScreen.gallery.setSpacing(15);
		mScreen.gallery.setAdapter(mGalleryAdapter);
		mScreen.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				Bitmap bmp = mGalleryAdapter.getBitmap(v);
				BarzApp.INSTANCE.setPoiPictureBitmap(bmp);
				ViewPicture.show(GalleryActivity.this, mState, mType, mId);
			}
		});
		mScreen.gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				formatLabel();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {	
			}
		});
		formatLabel();
	}
	
	/**
	 * A given first URL leads the list, with its thumbnail formed by replacing every "medium" with
	 * "thumb", e.g. "/medium/a.jpg" gives "/thumb/a.jpg". Each JSON object then adds its thumbnail
	 * and medium URLs. On a parse error the stack trace is printed and the items read so far are
	 * returned.
	 */
	public static List<GalleryItem> getItems(final String json, final String first) {
		List<GalleryItem> list = J.newArrayList();
		
		if (first != null) {
			list.add(GalleryItem.make(first.replace("medium", "thumb"), first));
		}
		
		try {
			final JSONArray jsona = new JSONArray(json);
			for (int i=0; i<jsona.length(); i++) {
				JSONObject j = jsona.getJSONObject(i);
				GalleryItem gi = GalleryItem.make(j.getString("thumbnail"), j.getString("medium"));
				list.add(gi);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	@SuppressWarnings("boxing")
	private void formatLabel() {
		if (mScreen.switcher.getDisplayedChild() == 1) {
			mScreen.position.setText(mLocationName);
		} else {
			mScreen.position.setText(String.format(getString(R.string.gallery_position), mScreen.gallery.getSelectedItemPosition()+1, mScreen.gallery.getCount()));
		}
	}
	
	@Override
	public void onClick(final View v) {
		// Left stops at the first item and right at the last, so the selection never leaves the
		// list; see-all switches to the grid and hides the header and footer.
		if (v.getId() == R.id.button_left) {
			if (mScreen.gallery.getSelectedItemPosition() != 0) {
				mScreen.gallery.setSelection(mScreen.gallery.getSelectedItemPosition()-1);
				formatLabel();
			}
		} else if (v.getId() == R.id.button_right) {
			if (mScreen.gallery.getSelectedItemPosition() < mScreen.gallery.getCount()-1) {
				mScreen.gallery.setSelection(mScreen.gallery.getSelectedItemPosition()+1);
				formatLabel();
			}
		} else if (v.getId() == R.id.button_see_all) {
			mScreen.switcher.showNext();
			mScreen.hideHeaderAndFooter();
			formatLabel();
		}
	}


}
