package net.norlatec.telescope;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Camera camera;

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		camera = ReflectionHelpers.getField(activity, "mCamera");
	}

	private Preview createSurface() {
		Preview preview = (Preview) ((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		return preview;
	}

	@Test
	public void launchOpensTheCameraIntoThePreviewAndFocusesASecondLater() {
		launch();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Camera.Parameters params = camera.getParameters();
		assertEquals(Camera.Parameters.ANTIBANDING_AUTO, params.getAntibanding());
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
		assertEquals(1, params.getZoom());

		Preview preview = createSurface();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(preview.getHolder(), shadowOf(camera).getPreviewDisplay());

		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void ringingCallClosesTheAppAndOtherCallStatesDoNot() {
		launch();
		View preview = ((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0);
		TelephonyManager phone = activity.getSystemService(TelephonyManager.class);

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
		controller.userLeaving();
		assertTrue(activity.isFinishing());

		controller.pause();
		assertFalse(shadowOf(camera).isPreviewing());
		assertFalse(shadowOf(camera).isReleased());
		controller.stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
	}
}
