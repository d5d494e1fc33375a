/*
 * Drives the Camera2 device into a MediaRecorder surface and returns the file path to the caller
 * of the hosting CameraActivity. onResume opens the camera, asking for camera and microphone
 * permission first. onPause stops any recording and releases the session, the device and the
 * recorder. The button switches between startRecordingVideo, which prepares the recorder and opens
 * a capture session whose onConfigured starts it, and stopRecordingVideo, which either sets the
 * result and finishes or resets for another take. mCameraDevice and mMediaRecorder being non-null
 * mark the camera as open or opening.
 */
package app.securityapp.securityapp.record;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.securityapp.securityapp.R;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Records a video with the device camera (Camera2 into a MediaRecorder, without preview). One
 * button starts and stops the recording. The finished file is handed back to the starter of
 * CameraActivity as the result (extras "video" and "origen") and the screen closes. On a device
 * without a camera it only says so.
 */
public class Camera2VideoFragment extends Fragment implements View.OnClickListener {

    /**
     * This request code is matched in onRequestPermissionsResult; any other code goes to the
     * superclass.
     */
    private static final int REQUEST_VIDEO_PERMISSIONS = 1;

    /**
     * Both must be granted, since the recorder takes the microphone as its audio source as well as
     * the camera.
     */
    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    private Button mButtonVideo;
    private TextView mStatus;

    /**
     * This is set in onOpened and cleared on disconnect, on error or in closeCamera;
     * startRecordingVideo does nothing while it is null.
     */
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mRecordSession;
    /**
     * It is created just before the camera is opened and released in closeCamera; between takes it
     * is only reset, so it can be set up again.
     */
    private MediaRecorder mMediaRecorder;
    private String mCameraId;
    private Size mVideoSize;
    /**
     * The sensor rotation in degrees is passed to the recorder as the orientation hint, so players
     * rotate the video upright.
     */
    private Integer mSensorOrientation;
    /**
     * This decides what a tap on the button does and whether onPause has to stop a recording
     * first.
     */
    private boolean mIsRecordingVideo;
    /**
     * This is the path of the current or last take; stop reads it to deliver the file or to delete
     * an empty one.
     */
    private String mNextVideoAbsolutePath;
    /**
     * Once the user refuses, later openCamera calls, as on every onResume, stop asking, so the
     * screen does not keep reopening the permission dialog.
     */
    private boolean mPermissionDenied;

    public static Camera2VideoFragment newInstance() {
        return new Camera2VideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera2_video, container, false);
        mButtonVideo = (Button) view.findViewById(R.id.video);
        mStatus = (TextView) view.findViewById(R.id.video_status);
        mButtonVideo.setOnClickListener(this);
        // The button stays disabled until onOpened reports the device is ready.
        mButtonVideo.setEnabled(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reopens the camera that onPause closed; openCamera returns at once if it is
        // already open.
        openCamera();
    }

    @Override
    public void onPause() {
        // A running take is stopped without delivery, so pausing keeps or drops the file but never
        // closes the screen.
        if (mIsRecordingVideo) {
            stopRecordingVideo(false);
        }
        closeCamera();
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.video) {
            if (mIsRecordingVideo) {
                stopRecordingVideo(true);
            } else {
                startRecordingVideo();
            }
        }
    }

    private boolean hasPermissionsGranted() {
        for (String permission : VIDEO_PERMISSIONS) {
            // A single missing permission is enough to require the request.
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_VIDEO_PERMISSIONS) {
            // An empty result, as when the request is interrupted, has the wrong length and counts
            // as refused.
            boolean granted = grantResults.length == VIDEO_PERMISSIONS.length;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                // Granting reruns the whole open path; both mCameraDevice and mMediaRecorder are
                // still null here, because openCamera returned before creating the recorder.
                openCamera();
            } else {
                mPermissionDenied = true;
                mStatus.setText(R.string.camera2_permission_required);
                Toast.makeText(getActivity(), getString(R.string.camera2_permission_required), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showNoCamera() {
        mButtonVideo.setEnabled(false);
        mStatus.setText(R.string.camera2_no_camera);
        Toast.makeText(getActivity(), getString(R.string.camera2_no_camera), Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks the back camera (else the first one) and opens it. Without a camera it shows a toast;
     * without the permissions it asks for them first.
     */
    private void openCamera() {
        // The recorder is created just before the device is opened, so a call between that and
        // onOpened also returns here.
        if (mCameraDevice != null || mMediaRecorder != null) {
            return;
        }
        Activity activity = getActivity();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // A null CameraManager is treated the same as a device with no cameras.
            String[] ids = manager == null ? new String[0] : manager.getCameraIdList();
            if (ids.length == 0) {
                showNoCamera();
                return;
            }

            // The first listed camera is the fallback when none faces back.
            mCameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    mCameraId = id;
                    break;
                }
            }

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Without any MediaRecorder output size the camera cannot record, so this is reported
            // the same as having no camera.
            if (map == null || map.getOutputSizes(MediaRecorder.class) == null
                    || map.getOutputSizes(MediaRecorder.class).length == 0) {
                showNoCamera();
                return;
            }
            mVideoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));

            // Permissions are checked after the camera and size are chosen, so a later grant
            // repeats those steps and then reaches the open call.
            if (!hasPermissionsGranted()) {
                if (!mPermissionDenied) {
                    requestPermissions(VIDEO_PERMISSIONS, REQUEST_VIDEO_PERMISSIONS);
                }
                return;
            }

            // The recorder is created before opening so the guard at the top treats the camera as
            // busy until closeCamera.
            mMediaRecorder = new MediaRecorder();
            // With a null handler the callbacks run on the calling thread's looper, which is the
            // main thread here.
            manager.openCamera(mCameraId, mStateCallback, null);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
            showNoCamera();
        }
    }

    /**
     * The largest size up to 1080p with a 4:3 or 16:9 ratio; the last offered size otherwise.
     */
    private static Size chooseVideoSize(Size[] choices) {
        Size best = null;
        for (Size size : choices) {
            // Cross-multiplication tests the ratio exactly: 1440x1080 passes 4:3 because 1440*3 =
            // 4320 = 1080*4, and 1920x1080 passes 16:9 because 1920*9 = 17280 = 1080*16.
            boolean ratio = size.getWidth() * 3 == size.getHeight() * 4 || size.getWidth() * 9 == size.getHeight() * 16;
            if (ratio && size.getWidth() <= 1920 && size.getHeight() <= 1080) {
                // The largest area wins; for example, 1440x1080 (1555200 pixels) beats 1280x720
                // (921600).
                if (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight()) {
                    best = size;
                }
            }
        }
        // choices is never empty here, because openCamera returns before calling this on an empty
        // array.
        return best != null ? best : choices[choices.length - 1];
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            mCameraDevice = cameraDevice;
            if (mButtonVideo != null) {
                mButtonVideo.setEnabled(true);
                mStatus.setText(R.string.camera2_ready);
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // The button is left as it was; a later tap reaches startRecordingVideo, which returns
            // early while mCameraDevice is null.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraDevice.close();
            mCameraDevice = null;
            // The fragment may already be detached when the error arrives, and showNoCamera needs
            // an activity for its toast.
            if (getActivity() != null) {
                showNoCamera();
            }
        }
    };

    private void closeRecordSession() {
        if (mRecordSession != null) {
            // Closing the session ends the repeating request that feeds the recorder surface.
            mRecordSession.close();
            mRecordSession = null;
        }
    }

    private void closeCamera() {
        // The session goes before the device, and the recorder is released last, after the camera
        // has stopped sending frames to its surface.
        closeRecordSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * The file is named after the screen that opened the recorder ("origen"), e.g.
     * chat_1580000000000.mp4, in the app's movies folder.
     */
    private String getVideoFilePath() {
        // The cast requires the host to be CameraActivity, whose origen field sets the file
        // prefix.
        String origen = ((CameraActivity) getActivity()).origen;
        File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files folder is used instead.
        if (dir == null) {
            dir = getActivity().getFilesDir();
        }
        // A null or empty origen falls back to the prefix "video"; the millisecond timestamp keeps
        // the names of separate takes apart.
        String prefix = (origen == null || origen.isEmpty()) ? "video" : origen;
        return new File(dir, prefix + "_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }

    /**
     * MediaRecorder needs this order: sources first, then the output format, then the file, the
     * encoding settings and the encoders, and prepare last.
     */
    private void setUpMediaRecorder() throws IOException {
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mNextVideoAbsolutePath = getVideoFilePath();
        mMediaRecorder.setOutputFile(mNextVideoAbsolutePath);
        // 10000000 bits per second is 10 Mbit/s.
        mMediaRecorder.setVideoEncodingBitRate(10000000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        if (mSensorOrientation != null) {
            mMediaRecorder.setOrientationHint(mSensorOrientation);
        }
        // prepare creates the input surface that startRecordingVideo then takes with getSurface.
        mMediaRecorder.prepare();
    }

    private void startRecordingVideo() {
        if (mCameraDevice == null) {
            return;
        }
        try {
            // Any leftover session is closed first, because the new one must target the freshly
            // prepared recorder surface.
            closeRecordSession();
            setUpMediaRecorder();
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            Surface recorderSurface = mMediaRecorder.getSurface();
            builder.addTarget(recorderSurface);
            // The button is disabled while the session configures so a second tap cannot start
            // another; both callbacks enable it again.
            mButtonVideo.setEnabled(false);

            // The recorder surface is the session's only output, so no preview is drawn.
            mCameraDevice.createCaptureSession(Collections.singletonList(recorderSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            mRecordSession = session;
                            try {
                                // Frames have to flow before start(); the repeating request keeps
                                // sending them until stopRecordingVideo closes the session.
                                session.setRepeatingRequest(builder.build(), null, null);
                                mMediaRecorder.start();
                                mIsRecordingVideo = true;
                                mButtonVideo.setText(R.string.camera2_stop);
                                mStatus.setText(R.string.camera2_recording);
                            } catch (CameraAccessException | IllegalStateException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), getString(R.string.camera2_record_failed), Toast.LENGTH_SHORT).show();
                            }
                            mButtonVideo.setEnabled(true);
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            mButtonVideo.setEnabled(true);
                            Toast.makeText(getActivity(), getString(R.string.camera2_record_failed), Toast.LENGTH_SHORT).show();
                        }
                    }, new Handler(Looper.getMainLooper()));
        } catch (CameraAccessException | IOException | IllegalStateException e) {
            // A failure while setting up leaves mIsRecordingVideo false, so the next tap tries a
            // fresh start.
            e.printStackTrace();
            mButtonVideo.setEnabled(true);
            Toast.makeText(getActivity(), getString(R.string.camera2_record_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the recording. With deliver, the file goes back to the starter and the screen closes.
     */
    private void stopRecordingVideo(boolean deliver) {
        // The flag and the button label are reset first, so the screen is back in record mode
        // whatever stop() does.
        mIsRecordingVideo = false;
        mButtonVideo.setText(R.string.camera2_record);
        // The session is closed before stop() so the camera no longer feeds the surface.
        closeRecordSession();
        boolean saved = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was recorded; the empty file is dropped.
            saved = false;
            new File(mNextVideoAbsolutePath).delete();
        }
        // reset returns the recorder to its initial state, so setUpMediaRecorder can configure it
        // again for the next take.
        mMediaRecorder.reset();

        // The call from onPause ends here: the file is kept or dropped, nothing is delivered and
        // the screen stays open.
        if (!deliver) {
            return;
        }
        if (saved) {
            Toast.makeText(getActivity(), getString(R.string.camera2_saved), Toast.LENGTH_SHORT).show();
            Intent data = new Intent();
            data.putExtra("video", mNextVideoAbsolutePath);
            data.putExtra("origen", ((CameraActivity) getActivity()).origen);
            // RESULT_OK together with the path lets the starter of CameraActivity read the file;
            // finish() then sends the result back.
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        } else {
            // After a failed take the camera stays open, so the user can record again right away.
            mStatus.setText(R.string.camera2_ready);
            Toast.makeText(getActivity(), getString(R.string.camera2_record_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
