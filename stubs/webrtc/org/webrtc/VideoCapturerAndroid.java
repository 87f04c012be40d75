// Stand-in for org.webrtc.VideoCapturerAndroid of the WebRTC Android library: a capturer on one of
// android.hardware.Camera's devices that captures no frames.
package org.webrtc;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

@SuppressWarnings("deprecation")
public class VideoCapturerAndroid {
    public interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraOpening(int cameraId);

        void onCameraFreezed(String errorDescription);

        void onCameraClosed();

        void onFirstFrameAvailable();
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private int id;

    private VideoCapturerAndroid(int id) {
        this.id = id;
    }

    /** Null when no camera of the device has that name. */
    public static VideoCapturerAndroid create(String name, CameraEventsHandler eventsHandler,
            EglBase.Context sharedEglContext) {
        for (int i = 0; name != null && i < Camera.getNumberOfCameras(); i++) {
            if (name.equals(CameraEnumerationAndroid.getDeviceName(i))) return new VideoCapturerAndroid(i);
        }
        return null;
    }

    /** As the library's camera thread does, it switches and reports later: on the main looper. */
    public void switchCamera(CameraSwitchHandler handler) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (Camera.getNumberOfCameras() < 2) {
                handler.onCameraSwitchError("No camera to switch to.");
                return;
            }
            id = (id + 1) % Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            handler.onCameraSwitchDone(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        });
    }
}
