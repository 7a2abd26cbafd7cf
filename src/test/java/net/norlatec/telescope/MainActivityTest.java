/*
 * Robolectric tests that drive MainActivity through launch, its controls, keys, exit dialog, phone
 * states and lifecycle. They read the activity's private camera by reflection to check its
 * parameters and shadow state. Each test calls launch first, sometimes after changing the camera
 * parameters that the shadow shares per id. createSurface fires the surface callbacks by hand,
 * because Robolectric creates no real surface. Two camera shadows, chosen per test through Config,
 * replace opening or capturing: one whose open always throws, and one that holds each capture
 * until the test ends it.
 */
package net.norlatec.telescope;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Prefix of the store links that the exit dialog opens and the share text carries; each test
	 * appends a package name to it.
	 */
	private static final String STORE = "https://play.google.com/store/apps/details?id=";

	/** A camera that another app holds: opening it throws, as on a device. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * Replaces the static open so every id fails, which leaves the activity holding a null
		 * camera.
		 */
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/** A camera whose capture ends when the test says, and that refuses another capture until then, as a device does. */
	@Implements(Camera.class)
	public static class SlowCamera extends ShadowCamera {
		/**
		 * The pending capture: non-null from takePicture until endCapture, and a second
		 * takePicture in between throws.
		 */
		private Runnable capture;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (capture != null) { throw new RuntimeException("takePicture failed"); }
			// Defers the shadow's normal capture, which delivers the picture callbacks, until
			// endCapture runs it.
			capture = () -> super.takePicture(shutter, raw, jpeg);
		}

		/**
		 * Clears the pending capture before running it, so a callback that starts a new capture is
		 * accepted; with nothing pending this throws NullPointerException.
		 */
		void endCapture() {
			Runnable ending = capture;
			capture = null;
			ending.run();
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Camera camera;

	/** The camera's parameters before the activity opens it: the camera shadow shares them per id. */
	private static Camera.Parameters cameraParameters() {
		return Camera.open(0).getParameters();
	}

	private void launch() {
		// setup runs create, start, resume and visible, so the camera is already open when this
		// returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The activity keeps its camera in a private field, which is null when opening failed.
		camera = ReflectionHelpers.getField(activity, "mCamera");
	}

	private Preview createSurface() {
		// The Preview is the first child of the layout's preview frame.
		Preview preview = (Preview) ((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0);
		// Robolectric's fake holder never creates a surface, so surfaceCreated is sent by hand to
		// every registered callback; through Preview this attaches the holder and starts the
		// preview.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		return preview;
	}

	private void press(int keyCode) {
		// Only ACTION_DOWN is sent, so the activity must act on the down event alone.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void launchOpensTheCameraIntoThePreviewAndFocusesASecondLater() {
		launch();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Camera.Parameters params = camera.getParameters();
		assertEquals(Camera.Parameters.ANTIBANDING_AUTO, params.getAntibanding());
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
		// The activity sets zoom 1 at launch.
		assertEquals(1, params.getZoom());

		Preview preview = createSurface();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(preview.getHolder(), shadowOf(camera).getPreviewDisplay());

		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		// Autofocus is posted with a one-second delay; idling the main looper for a second runs
		// it.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void seekBarZoomsBelowFiftyAndEnlargesThePreviewFromFifty() {
		// A max zoom of 30 separates a computed zoom (29 at progress 49) from the capped one (30
		// at progress 60).
		cameraParameters().set("max-zoom", 30);
		launch();
		SeekBar bar = activity.findViewById(R.id.seekBar1);
		View preview = activity.findViewById(R.id.preview);
		Display display = activity.getWindowManager().getDefaultDisplay();

		bar.setProgress(49);
		assertEquals(29, camera.getParameters().getZoom());
		// Below fifty the preview keeps the display width.
		assertEquals(display.getWidth(), preview.getLayoutParams().width);

		bar.setProgress(60);
		assertEquals(30, camera.getParameters().getZoom());
		FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) preview.getLayoutParams();
		// At progress 60 the frame is 1100 pixels wider and taller than the display and centred in
		// it.
		assertEquals(display.getWidth() + 1100, frame.width);
		assertEquals(display.getHeight() + 1100, frame.height);
		assertEquals(Gravity.CENTER, frame.gravity);
	}

	@Test
	public void torchButtonTogglesTheFlashAndLeavesACameraWithoutFlashAlone() {
		// Without flash-mode, getFlashMode returns null, and in that case the torch button must
		// change nothing.
		cameraParameters().remove("flash-mode");
		launch();
		View torch = activity.findViewById(R.id.media4);

		torch.performClick();
		assertNull(camera.getParameters().getFlashMode());

		// The shadow returns the same parameters object each time, so this mode is the one the
		// activity sees; from auto, one click turns the flash off and the next turns on the torch.
		camera.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		torch.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		torch.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
	}

	@Test
	public void shutterSavesAJpegOnlyWhenStorageIsMounted() throws Exception {
		launch();
		File folder = new File(Environment.getExternalStorageDirectory(), "flashcamera");
		View shutter = activity.findViewById(R.id.media);

		shutter.performClick();
		// Storage is unmounted by default, so no folder is made and no toast is shown.
		assertFalse(folder.exists());
		assertNull(ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A plain file where the folder belongs makes saving fail quietly, with no toast and no
		// scan broadcast.
		assertTrue(folder.createNewFile());
		shutter.performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
		assertTrue(folder.delete());

		// The file name carries the capture time in milliseconds; "self_" is five characters and
		// ".jpg" four, hence the substring bounds.
		long before = System.currentTimeMillis();
		shutter.performClick();
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		String name = saved[0].getName();
		assertTrue(name.matches("self_\\d+\\.jpg"));
		long millis = Long.parseLong(name.substring(5, name.length() - 4));
		assertTrue(millis >= before && millis <= System.currentTimeMillis());
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		// The media scanner is asked to scan the saved file through its file URI.
		assertEquals("file://" + saved[0].getPath(), scan.getDataString());
		assertEquals("saved 'telescope'", ShadowToast.getTextOfLatestToast());
		// The preview runs again after the capture.
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	@Config(shadows = SlowCamera.class)
	public void shutterAndCameraKeyWaitForTheCaptureInProgress() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		SlowCamera slow = Shadow.extract(camera);
		View shutter = activity.findViewById(R.id.media);
		// The second click and the camera key arrive while the first capture is pending, and
		// SlowCamera throws on a second takePicture, so the activity must skip them.
		shutter.performClick();
		shutter.performClick();
		press(KeyEvent.KEYCODE_CAMERA);
		// Completing the autofocus that the camera key requested must not start a capture while
		// one is pending either; one toast in total shows that only the first capture ran.
		slow.invokeAutoFocusCallback(true, camera);
		slow.endCapture();
		assertEquals(1, ShadowToast.shownToastCount());

		// After the first capture ends, a new one is accepted.
		shutter.performClick();
		slow.endCapture();
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void controlsLeaveACameraThatWouldNotOpenAlone() {
		launch();
		// With a null camera, zoom, torch and the camera key must all do nothing and must not
		// finish the activity.
		assertNull(camera);
		((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(60);
		activity.findViewById(R.id.media4).performClick();
		press(KeyEvent.KEYCODE_CAMERA);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void focusButtonFocusesOnlyWhenAutoFocusIsSupported() {
		launch();
		View focus = activity.findViewById(R.id.media2);
		focus.performClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// cancelAutoFocus clears the shadow's request flag, so the second click can be checked;
		// with only fixed focus supported, the click makes no request.
		camera.cancelAutoFocus();
		shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
		focus.performClick();
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void hideButtonHidesAndShowsTheControlsTogether() {
		launch();
		View hide = activity.findViewById(R.id.media3);
		int[] controls = {R.id.media, R.id.media2, R.id.media4, R.id.seekBar1};

		// One click sets all four controls to INVISIBLE rather than GONE, so they keep their
		// layout space; the next click shows them again.
		hide.performClick();
		for (int id : controls) {
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		}
		hide.performClick();
		for (int id : controls) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void cameraKeyTakesThePictureOnceFocused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		// The camera key only requests focus; the picture is taken in the focus callback, even
		// when focusing failed, as the false result here shows.
		press(KeyEvent.KEYCODE_CAMERA);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		assertNull(ShadowToast.getTextOfLatestToast());

		shadowOf(camera).invokeAutoFocusCallback(false, camera);
		assertEquals("saved 'telescope'", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backShowsTheExitDialog() {
		launch();
		// The exit dialog lists these apps in this order; clicking an item opens its store page
		// and leaves the dialog open.
		String[] apps = {"net.norlatec.led", "net.norlatec.transvoice2", "net.norlatec.drum2"};
		press(KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
		assertEquals("Exit?", title.getText().toString());
		ListView items = dialog.getListView();
		assertEquals(apps.length, items.getCount());
		for (int i = 0; i < apps.length; i++) {
			items.performItemClick(null, i, i);
			Intent store = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals(STORE + apps[i], store.getDataString());
		}
		assertTrue(dialog.isShowing());

		// The neutral button shares the app through a chooser; the looper is idled because the
		// dialog handles button clicks through a posted message.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(getMainLooper()).idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share telescope", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("telescope", share.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(STORE + "net.norlatec.telescope"));

		press(KeyEvent.KEYCODE_BACK);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button only dismisses the dialog; the positive one below finishes the
		// activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		press(KeyEvent.KEYCODE_BACK);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ringingCallClosesTheAppAndOtherCallStatesDoNot() {
		launch();
		View preview = ((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0);
		TelephonyManager phone = activity.getSystemService(TelephonyManager.class);

		// Off-hook followed by idle leaves the app running; only ringing hides the preview, shows
		// a toast and finishes the activity.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertFalse(activity.isFinishing());

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(View.GONE, preview.getVisibility());
		assertEquals("Calling! This App exit!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void homeFinishesPauseStopsThePreviewAndDestroyReleasesTheCamera() {
		launch();
		createSurface();
		// userLeaving stands for the user leaving through the home key, and the activity finishes
		// on it.
		controller.userLeaving();
		assertTrue(activity.isFinishing());

		// Pausing stops the preview but keeps the camera; only destroy releases it.
		controller.pause();
		assertFalse(shadowOf(camera).isPreviewing());
		assertFalse(shadowOf(camera).isReleased());
		controller.stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
	}
}
