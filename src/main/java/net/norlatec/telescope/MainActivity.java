/*
 * A full-screen camera preview with magnifier controls. onCreate calls viewStart, which opens
 * camera 0, attaches a Preview to the layout and wires up the seek bar (zoom, then frame
 * enlargement), torch, shutter, focus and hide controls. Shutter presses and camera or centre keys
 * lead to takePicture, whose jpegCallback restarts the preview and writes a JPEG to external
 * storage. mCameraReadyFlag, shared by those entry points and jpegCallback, blocks a second
 * capture until the first has been saved. onPause stops the preview, onDestroy releases the
 * camera, a ringing call finishes the activity, and the back key opens an exit dialog.
 */
package net.norlatec.telescope;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MainActivity extends Activity {
	/**
	 * Null when getCameraInstance fails to open the camera, so handlers check it before use.
	 */
	private Camera mCamera;
	private Preview mPreview;

	private Context mContext = this;
	private Activity mActivity = this;
	/**
	 * Cleared when a capture is issued and set again in jpegCallback, so repeated presses cannot
	 * start a second takePicture while one is pending.
	 */
	private boolean mCameraReadyFlag = true;

	private static final String TAG = "minimal.preview.test";
	SeekBar seekbar;

	private ImageButton mShutterButton;
	private ImageButton mFocusButton;
	private ImageButton mHideButton;
	private ImageButton mTorchButton;
	/**
	 * Set in onCreate before viewStart installs the torch listener that reads it.
	 */
	private Boolean isTorchOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		isTorchOn = false;
		// Must follow setContentView, because viewStart looks up its views by id.
		viewStart();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void viewStart() {
		fNum=0;
		mCamera = getCameraInstance();
		mPreview = new Preview(this, mCamera, mActivity);
		FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
		preview.addView(mPreview);

		/** Apply auto focus once the preview has started
		 */
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs once, one second after viewStart, so the preview has time to start before
				// autoFocus is requested, and only if the camera lists auto focus among its modes.
				if (mCamera != null && !mCamera.equals("") && !mCamera.equals("null")) {
					Camera.Parameters p = mCamera.getParameters();
					final List<String> FocusModes = p.getSupportedFocusModes();
					if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						mCamera.autoFocus(null);// auto focus
					}
				}
			}
		}.sendEmptyMessageDelayed(0, 1000);

		seekbar = (SeekBar) findViewById(R.id.seekBar1);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// The seek bar drives two stages: progress 0–49 maps onto the camera's zoom range,
				// and progress 50 and above holds maximum zoom while enlarging the preview frame.
				barNum = progress;
				if (mCamera == null) { return; }
				Camera.Parameters params = mCamera.getParameters();
				int nMax = params.getMaxZoom();
				// Integer arithmetic: with getMaxZoom 30 and progress 25, zoom is 25*30/50 = 15,
				// and progress 49 gives 29.
				if (progress < 50) {
					params.setZoom(Math.round((barNum * nMax) / 50));
				} else {
					params.setZoom(Math.round(nMax));
				}
				mCamera.setParameters(params);

				if (progress < 50) {
					frameGrowth = 0;
				} else {
					// Each step past 49 adds 100 px, so progress 60 gives frameGrowth (60-49)*100
					// = 1100.
					frameGrowth = (progress - 49) * 100;
				}

				// The frame is the display size plus frameGrowth and is centred, so once it is
				// larger than the screen its edges fall off-screen and the visible middle appears
				// magnified.
				int w = (getWindowManager().getDefaultDisplay().getWidth()) + frameGrowth;
				int h = (getWindowManager().getDefaultDisplay().getHeight()) + frameGrowth;

				FrameLayout.LayoutParams myLayoutParams = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
				FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
				preview.setLayoutParams(myLayoutParams);
			}
		});


		mTorchButton = (ImageButton) findViewById(R.id.media4);
		mTorchButton.setOnClickListener(new View.OnClickListener() {
			@RequiresApi(api = Build.VERSION_CODES.M)
			public void onClick(View v) {
				if (mCamera == null) { return; }
                // The flag flips on every tap, but the flash mode is only changed when
                // getFlashMode is non-null, that is, when the camera reports a flash.
                if (!isTorchOn) {
                    isTorchOn = true;
                    Camera.Parameters p = mCamera.getParameters();
                    if (p.getFlashMode() != null) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
					mCamera.setParameters(p);
                } else {
                    isTorchOn = false;
                    Camera.Parameters p = mCamera.getParameters();
                    if (p.getFlashMode() != null) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
					mCamera.setParameters(p);
                }
			}
		});

		mShutterButton = (ImageButton) findViewById(R.id.media);
		mShutterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing mCameraReadyFlag before takePicture ignores further taps until
				// jpegCallback sets it again.
				if (mCamera != null && !mCamera.equals("") && !mCamera.equals("null") && mCameraReadyFlag) {
					mCameraReadyFlag = false;
					mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
				}
			}
		});

	    /** Apply auto focus on demand
     */
		mFocusButton = (ImageButton) findViewById(R.id.media2);
		mFocusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCamera != null && !mCamera.equals("") && !mCamera.equals("null")) {
					Camera.Parameters p = mCamera.getParameters();
					final List<String> FocusModes = p.getSupportedFocusModes();
					if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						mCamera.autoFocus(null);// auto focus
					}
				}
			}
		});

		mHideButton = (ImageButton) findViewById(R.id.media3);
		mHideButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The other controls' state is taken from mFocusButton's visibility, so all four
				// are hidden or shown together.
				if (mFocusButton.isShown()) {
					mFocusButton.setVisibility(View.INVISIBLE);
					mTorchButton.setVisibility(View.INVISIBLE);
					mShutterButton.setVisibility(View.INVISIBLE);
					seekbar.setVisibility(View.INVISIBLE);
				} else {
					mTorchButton.setVisibility(View.VISIBLE);
					mFocusButton.setVisibility(View.VISIBLE);
					mShutterButton.setVisibility(View.VISIBLE);
					seekbar.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving through Home or a similar action finishes the activity while fNum is 0, the
		// value viewStart sets.
		if (fNum==0) {	finish();	}
	}

	int barNum = 0;
	int frameGrowth = 0;
	int fNum = 0;


	@Override
	public void onPause() {
		super.onPause();
		// Only stops the preview; the camera stays open until onDestroy releases it.
		if (mCamera != null) { mCamera.stopPreview(); }
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCamera != null) { mCamera.release(); }
	}

	/**
	 * Empty shutter and raw callbacks passed to takePicture alongside jpegCallback.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() { }
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) { }
	};


	/**
	 * 撮影が終了したときに呼び出される
	 */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {

			// Decodes the JPEG bytes into a bitmap, then copies it through createBitmap with the
			// matrix before compressing it again.
			Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			Matrix mMatrix = new Matrix();
			mMatrix.setRotate(0, mBitmap.getWidth(),mBitmap.getHeight());

			Bitmap rotatedBitmap = Bitmap.createBitmap(mBitmap,0,0,mBitmap.getWidth(),mBitmap.getHeight(),mMatrix, false);

			// takePicture leaves the preview stopped, so it is restarted here, and the ready flag
			// is set again before the file is written.
			camera.startPreview();
			mCameraReadyFlag = true;
			FileOutputStream outStream = null;

			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// SDカードあり
				// ファイル名作成
				long dateMillis = System.currentTimeMillis();
				// The name is the current time in milliseconds, giving self_<millis>.jpg inside
				// the flashcamera folder.
				String today = dateMillis + ".jpg";
				String file = "/self_" + today;

				try {
					String strSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					String strStoreFolder = strSDPath+"/flashcamera";
					File folder = new File(strStoreFolder);
					// mkdir creates a single directory level under the external storage root when
					// the folder is missing.
					if (folder.exists()) {
					} else {
						folder.mkdir();
					}
					outStream = new FileOutputStream(strStoreFolder+file);
					// Quality 100 is the highest JPEG setting.
					rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
					outStream.close();
					// Asks the media scanner to index the new file, using a file URI built from
					// the same path.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + Environment.getExternalStorageDirectory()+"/flashcamera"+file)));
					Toast.makeText(getApplicationContext(), "saved 'telescope'", Toast.LENGTH_LONG).show();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// SDカードあり（読み込み専用）
			}
		}
	};


	/*
	 * 通話を判定するためのリスナー
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only the ringing state acts: the preview is hidden and the activity finishes.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				mPreview.setVisibility(View.GONE);
				Toast.makeText(mContext, "Calling! This App exit!",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};


	/**
	 * Opens camera id 0 and sets auto antibanding, auto focus and zoom 1. Any exception is
	 * swallowed: if open fails, null is returned, and if a later parameter call fails, the opened
	 * camera is returned with its earlier settings.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(0);

			Camera.Parameters params = c.getParameters();
			params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			params.setZoom(1);
			c.setParameters(params);
		} catch (Exception e) {}
		return c;
	}

	/**
	 * Exit dialog with a single-choice list of store links plus OK (finish), Share (nshare) and
	 * Cancel (dismiss).
	 */
	public void exit() {
		final CharSequence[] appNames = {"Electric Signboard Pro", "Interpreter Pro", "Drum Machine"};
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Exit?");
		alertDialogBuilder.setSingleChoiceItems(appNames, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The which index follows the order of appNames.
				if (which == 0) {
					like("net.norlatec.led");
				} else if (which == 1) {
					like("net.norlatec.transvoice2");
				} else if (which == 2) {
					like("net.norlatec.drum2");
				}
			}
		});

		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();

			}
		});

		alertDialogBuilder.setNeutralButton("Share", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				nshare();
			}
		});

		alertDialogBuilder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
//                 Cancel
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	/**
	 * Opens the Play Store details page for the given package id in whatever app handles
	 * ACTION_VIEW.
	 */
	public void like(String com) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+com));
		startActivity(intent);
	}
	public void nshare() {
		// The text names the app and links to its own store page, built from getPackageName.
		String strShare = "'"+getText(R.string.app_name)+"' PlayStore Download\n"+"https://play.google.com/store/apps/details?id="+getPackageName();
		Intent intent= new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_EMAIL, "");
		intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, strShare);
		startActivity(Intent.createChooser(intent,"Share "+getText(R.string.app_name)));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens the exit dialog; in either branch the key is still passed to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			if ((keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && mCamera != null) {
				// The picture is taken once focusing completes, whether or not focus succeeded,
				// unless another capture is still in progress.
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
								  public void onAutoFocus(boolean success, Camera camera) {
									  // Taken whether focusing succeeded or not, but skipped if
									  // mCameraReadyFlag shows a capture is still being saved.
									  if (!mCameraReadyFlag) { return; }
									  mCameraReadyFlag = false;
									  camera.takePicture(shutterCallback, rawCallback, jpegCallback);
								  }
							  }
				);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
