package com.alnenor.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.alnenor.droid.activity.Pages;
import com.alnenor.droid.activity.Splash;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.Nomineeable;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.rest.BarzService;
import com.alnenor.droid.rest.BestOfLogin;
import com.alnenor.droid.rest.BestOfTriggerDaemon;
import com.alnenor.droid.rest.GetBestOfData;
import com.alnenor.droid.service.BarzBeaconService;
import com.alnenor.droid.service.DownloadService;
import com.alnenor.droid.service.TriggerService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import standin.ContentServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The Android host's part for tests and the start runner: starts the launcher, and the activities
 * and services the app asks for, keeping a task stack for FLAG_ACTIVITY_CLEAR_TOP.
 */
public final class Host {

	/**
	 * The last element is the top activity.
	 */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	/**
	 * One controller per service class, reused while that service is running.
	 */
	private final Map<Class<?>, ServiceController<Service>> services = new HashMap<>();
	/**
	 * Start ids are counted across all services, beginning at 1.
	 */
	private int starts;

	/** The server stand-in the app talks to. */
	public static ContentServer server;

	/**
	 * A device runs one Application a process; Robolectric makes a new one a test in the same
	 * class loader, so the database singleton is pointed at this test's Application and the
	 * process's statics start over. Starts a fresh server stand-in on its port.
	 */
	public Host() {
		BestOfUtils.mCurrentUser = Integer.MIN_VALUE;
		BitmapManager.INSTANCE.clearCache();
		BestOfLogin.BestOfSession.INSTANCE.clear();
		GetBestOfData.resetLastCheck();
		BarzService.BEST_OF_STATUS = BarzService.BarzOperationStatus.UNDEFINED;
		TriggerService.mLastKnownLocation = null;
		DownloadService.downloadingID = null;
		BestOfTriggerDaemon.mLastLocation = null;
		BarzBeaconService.notifiedBeacons.clear();
		TriggerService.mNearbyItems = null;
		// the device's storage has this machine's free space, and its player reads a sound file's length
		File storage = Environment.getExternalStorageDirectory();
		// Usable bytes divided by the shadow's block size, capped at Integer.MAX_VALUE because
		// registerStats takes ints.
		int blocks = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
		ShadowMediaPlayer.setMediaInfoProvider(Host::soundOf);
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
			// the native graphics are used on this thread first: when one of the app's threads is the first to decode a picture, the JVM can abort
			Bitmap warm = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
			new Canvas(warm).drawColor(Color.GRAY);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			warm.compress(Bitmap.CompressFormat.PNG, 100, png);
			BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
		}
		try {
			server = ContentServer.start(new File(ContentServer.DATA));
			Field helper = BestOfDB.class.getDeclaredField("mDbHelper");
			Constructor<?> make = helper.getType().getDeclaredConstructor(Context.class);
			make.setAccessible(true);
			helper.setAccessible(true);
			helper.set(BestOfDB.INSTANCE, make.newInstance(RuntimeEnvironment.getApplication()));
			// mDb is cleared so no handle opened under an earlier test's Application is kept.
			Field db = BestOfDB.class.getDeclaredField("mDb");
			db.setAccessible(true);
			db.set(BestOfDB.INSTANCE, null);
			Field lastFetch = TriggerService.class.getDeclaredField("mLastGetNearbyLocation");
			lastFetch.setAccessible(true);
			// A static field, so both the target and the value are null.
			lastFetch.set(null, null);
		} catch (ReflectiveOperationException | IOException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ShadowMediaPlayer.MediaInfo soundOf(DataSource source) {
		try {
			Field path = DataSource.class.getDeclaredField("dataSource");
			path.setAccessible(true);
			AudioFileFormat format = AudioSystem.getAudioFileFormat(new File((String) path.get(source)));
			// Example: 44100 frames at 44100 frames/s gives 1000 ms. The multiplication by 1000L
			// comes before the division, so files shorter than a second do not come out as 0.
			return new ShadowMediaPlayer.MediaInfo((int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate()), 0);
		} catch (ReflectiveOperationException | IOException | UnsupportedAudioFileException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Starts Splash and runs past its 2 s delay to the screen it opens. */
	public Activity launch() {
		start(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
		// 2100 ms is 100 ms past Splash's 2 s delay.
		idle(2100);
		return follow();
	}

	/** From the start, picks the selector's item at the position and returns the page it opens, past its intro. */
	public Activity launchPage(int position) {
		shadowOf(((Pages) launch()).getListView()).performItemClick(position);
		follow();
		idle(2500);
		return top();
	}

	/** Follows a link as a page's click-map does, and returns the screen it opens. */
	public Activity open(String link) {
		PageInfo.parseAndStartLink(top(), new PageInfo("Home", top(), DB.StateType.DUMP), link);
		// Waits, for up to 20 s, until the link has asked for an activity.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return follow();
	}

	/** Some seconds on, the device's location providers report this place. */
	public static void locate(double lat, double lon) {
		idle(5000);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Wall time and elapsed realtime are both set to now, so the fix is current on either
		// clock.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle(100);
	}

	/** Restarts the stand-in on a copy of its data whose node file has the text replaced, dated an hour on. */
	public static void serveChanged(String text, String replacement) throws IOException, GeneralSecurityException {
		serveChanged(ContentServer.NODE_FILE, text, replacement);
	}

	/** Restarts the stand-in on a copy of its data whose file has each text replaced, dated an hour on; returns the copy. */
	public static Path serveChanged(String file, String... textsAndReplacements) throws IOException, GeneralSecurityException {
		Path data = Files.createTempDirectory("standin");
		try (Stream<Path> files = Files.walk(Paths.get(ContentServer.DATA))) {
			// Files.walk yields each directory before its contents, so directories exist before
			// their files are copied. REPLACE_EXISTING lets the root copy onto the new temp
			// directory.
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, data.resolve(Paths.get(ContentServer.DATA).relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		File changed = data.resolve(file).toFile();
		String content = Files.readString(changed.toPath());
		// Arguments come in pairs: the text, then its replacement. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < textsAndReplacements.length; i += 2) {
			content = content.replace(textsAndReplacements[i], textsAndReplacements[i + 1]);
		}
		Files.writeString(changed.toPath(), content);
		// 3600000 ms is one hour ahead, so Last-Modified differs from the earlier copy.
		changed.setLastModified(System.currentTimeMillis() + 3600000);
		server = ContentServer.start(data.toFile());
		return data;
	}

	/** Runs the main looper's clock on by ms, giving the app's own threads a tenth of that in real time. */
	public static void idle(long ms) {
		// Example: idle(250) runs steps of 100, 100 and 50 ms and sleeps 10, 10 and 5 ms. idle(0)
		// runs no step.
		for (long step = Math.min(ms, 100); ms > 0; ms -= step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms)));
			try {
				Thread.sleep(Math.min(step, ms) / 10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Runs what is due now, including tasks posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while the app's own threads work, until the condition holds (at most 20 s). */
	public static boolean until(BooleanSupplier condition) {
		// At most 200 rounds, each sleeping 100 ms and advancing the looper 100 ms. The condition
		// is checked once more after the last round.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			idle(100);
		}
		return condition.getAsBoolean();
	}

	public Activity top() {
		// null when no activity has been started.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Starts what the app asked for until it asks for nothing more; returns the top activity. */
	public Activity follow() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent next;
		// Runs posted tasks first, so starts they ask for are seen below.
		idle(0);
		List<Intent> asked = new ArrayList<>();
		do {
			// the shadow hands services in the order asked and activities latest first; each is started in the order asked
			asked.clear();
			while ((next = app.getNextStartedService()) != null) {
				asked.add(next);
			}
			// The shadow returns C, B, A. Inserting each at the same index gives A, B, C, placed
			// after the services.
			for (int services = asked.size(); (next = app.getNextStartedActivity()) != null; ) {
				asked.add(services, next);
			}
			for (Intent intent : asked) {
				start(intent);
				idle(0);
			}
		} while (!asked.isEmpty());
		return top();
	}

	@SuppressWarnings("unchecked")
	public void start(Intent intent) {
		// Implicit intents are never started, only printed.
		if (intent.getComponent() == null) {
			System.out.println("Asked outside the app: " + intent);
			return;
		}
		Class<?> c;
		try {
			c = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (Service.class.isAssignableFrom(c)) {
			// a running service gets the new start; a stopped one is created again
			ServiceController<Service> running = services.get(c);
			// A service that stopped itself is built again and goes through onCreate once more.
			if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
				running = Robolectric.buildService((Class<Service>) c, intent).create();
				services.put(c, running);
			}
			running.withIntent(intent).startCommand(0, ++starts);
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				// Searches from the top, so the nearest instance of the class is the one reused.
				if (stack.get(i).get().getClass() == c) {
					// Restarted when activities above it were removed; otherwise it was showing
					// and is only paused. Either way it gets the new intent and resumes.
					boolean covered = stack.size() > i + 1;
					while (stack.size() > i + 1) {
						stack.remove(stack.size() - 1).pause().stop().destroy();
					}
					(covered ? stack.get(i).restart() : stack.get(i).pause()).newIntent(intent).resume();
					return;
				}
			}
		}
		try {
			// the device turns to the orientation the manifest asks for
			int wanted = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).screenOrientation;
			if (wanted == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || wanted == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				// Qualifiers are set before the activity is built, so it sets up in the wanted
				// orientation. Any other orientation leaves the current qualifiers.
				RuntimeEnvironment.setQualifiers(wanted == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// the screen below is paused, and stopped once the new one covers it
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1).pause();
		stack.add(Robolectric.buildActivity((Class<Activity>) c, intent).setup());
		if (below != null) {
			below.stop();
		}
		System.out.println("Showing: " + c.getSimpleName());
	}

	/** The top activity has finished: it leaves the stack, and the one below restarts, gets its result and comes back. */
	public Activity back() {
		// Needs at least two activities on the stack; with fewer, the calls below throw
		// IndexOutOfBoundsException.
		ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
		ShadowActivity finished = shadowOf(done.get());
		done.pause();
		stack.get(stack.size() - 1).restart();
		// The result is delivered between restart and resume, as a device delivers
		// onActivityResult before onResume.
		shadowOf(top()).receiveResult(done.getIntent(), finished.getResultCode(), finished.getResultIntent());
		stack.get(stack.size() - 1).resume();
		// The finished activity is stopped and destroyed only after the one below has resumed.
		done.stop().destroy();
		idle(0);
		return follow();
	}

	/** The titles of the list's nodes (and nominees), in their order, section headers left out. */
	public static List<String> titles(Activity list) {
		ListView view = list.findViewById(android.R.id.list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < view.getCount(); i++) {
			Object item;
			try {
				item = view.getItemAtPosition(i);
			} catch (IndexOutOfBoundsException e) {
				continue; // a section's title row
			}
			// Only Nomineeable items count; other rows are skipped.
			if (item instanceof Nomineeable) {
				titles.add(((Nomineeable) item).getTitle());
			}
		}
		return titles;
	}

	/** The map of the screen's latest map fragment. */
	public static GoogleMap map(FragmentActivity screen) {
		List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
		// The last fragment must be a SupportMapFragment, or this throws ClassCastException.
		return ((SupportMapFragment) fragments.get(fragments.size() - 1)).getMap();
	}

	/** Picks the item of the showing list dialog. */
	public static void choose(String item) {
		ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < options.getCount(); i++) {
			// Items are matched by their toString.
			if (item.equals(options.getItemAtPosition(i).toString())) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
				return;
			}
		}
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < options.getCount(); i++) {
			items.add(options.getItemAtPosition(i));
		}
		throw new AssertionError("no item " + item + " in " + items);
	}

	/** The view and those inside it, a number wheel's own entry left out. */
	private static void views(View v, List<View> into) {
		into.add(v);
		// A NumberPicker's inner EditText is left out, so it is not counted as a form entry.
		if (v instanceof ViewGroup && !(v instanceof NumberPicker)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				views(((ViewGroup) v).getChildAt(i), into);
			}
		}
	}

	/** Waits for the form with that many entries, fills them in order and taps the button. */
	public static void submit(Activity form, String button, String... values) {
		List<View> all = new ArrayList<>();
		if (!until(() -> {
			all.clear();
			views(form.getWindow().getDecorView(), all);
			// The views are collected again each round, since the form may still be building.
			return all.stream().filter(v -> v instanceof EditText).count() == values.length;
		})) {
			throw new AssertionError("no form of " + values.length + " entries");
		}
		int i = 0;
		for (View v : all) {
			// Values go to the entries in depth-first view order, the order views collects them.
			if (v instanceof EditText) {
				((EditText) v).setText(values[i++]);
			}
		}
		all.stream().filter(v -> v instanceof Button && button.equals(((Button) v).getText().toString()))
				.findFirst().get().performClick();
		Host.idle(600);
	}

	/** The first view of the class in the screen. */
	public static <T extends View> T first(Activity screen, Class<T> type) {
		// Breadth-first, so the shallowest match wins.
		ArrayDeque<View> views = new ArrayDeque<>();
		views.add(screen.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View v = views.poll();
			if (type.isInstance(v)) {
				return type.cast(v);
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					views.add(((ViewGroup) v).getChildAt(i));
				}
			}
		}
		return null;
	}

	/** A finger lifted at (x, y) of the view. */
	public static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Only ACTION_UP is dispatched, with the same down and event time. x and y are in v's own
		// coordinates.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}
}
