/*
 * Publishes local camera or screen video with microphone audio to a signaling server over WebRTC.
 * The constructors build one PeerConnectionFactory, EGL context and audio manager. startPreview
 * creates the capturer, the video source and a track that feeds the shared sink. startPush opens
 * an MRTCSocket, builds an MRTCConnection from that source and sends the offer; once the server
 * answers with 1000, it flushes the ICE candidates queued meanwhile. Socket and connection
 * callbacks move state changes to the main thread, and stopPush, pushFailed and destory tear
 * things down in widening scope. A constructor must run first, since configuration builds the
 * factory and EGL context that everything else uses.
 */
package tv.ixtavik.mrtc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.Camera1Capturer;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class MRTCPusher {
    static public final String VIDEO_TRACK_ID = "video_label";
    static public final String AUDIO_TRACK_ID = "audio_label";
    private static final String TAG = "MRTCPusher";

    /**
     * Moves from Stop to Connecting in startPush, to Connected on an ICE report or resume, and to
     * Pause or Failed. didChangeState reads it to decide whether a disconnect report should call
     * stopPush.
     */
    private MRTCPushState state;

    private Context appContext;
    private MRTCSetting setting;
    private MRTCSocket socket;
    private MRTCConnection connection;
    /**
     * ICE candidates gathered before the server accepted the push. processCandidateQueue drains
     * them on the executor.
     */
    private ArrayList<IceCandidate> candidateQueue;
    /**
     * Set true only when the push request returns code 1000. From then on, each new candidate
     * triggers an immediate drain instead of waiting in the queue.
     */
    private Boolean hasPushed;

    /**
     * Main-looper handler, used to deliver events and state changes on the UI thread.
     */
    private Handler mainHandler;

    private PeerConnectionFactory factory;
    private MRTCPushEvents events;
    /**
     * Facing of the open camera. It flips on each successful switchCamera and drives renderer
     * mirroring.
     */
    private Boolean isFrontCamera;
    private EglBase eglBase;

    /**
     * Static, so every pusher in the process shares this one sink and its current target renderer.
     */
    private static final MRTCConnection.ProxyVideoSink videoSink = new MRTCConnection.ProxyVideoSink();
    private SurfaceViewRenderer renderer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoCapturer videoCapturer;
    private VideoSource localVideoSource;
    private final MRTCSocketPushObserver socketObserver = new MRTCSocketPushObserver();
    private final ConnectionObserver connectionObserver = new ConnectionObserver();
    /**
     * Optional listener. Exceptions that reach this pusher through MRTCExceptionCenter are posted
     * to it on the main thread.
     */
    public MRTCPushExceptionEvents exceptionEvents;
    /**
     * Single thread, so candidate sends and queue clears run in submission order. The same
     * executor is also handed to each MRTCConnection.
     */
    private ExecutorService executor;

    private MRTCAudioManager audioManager;

    private MRTCExceptionObserver exceptionObserver;
    private MRTCStatsMonitor monitor;

    private MRTCCameraHandler cameraHandler;

    /**
     * Set true when a capturer is created or a camera is opening. Set false on camera error,
     * disconnect, close or projection stop. startPush restarts the preview when it is false.
     */
    private Boolean cameraOpen;

    /**
     * Shared setup for both public constructors, so the executor, main handler and push flag exist
     * before configuration runs.
     */
    private MRTCPusher() {
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        hasPushed = false;
    }

    /**
     * Builds the factory and audio state right away; no exception listener is attached.
     */
    public MRTCPusher(Context context, MRTCSetting setting) {
        this();
        this.setting = setting;
        this.appContext = context;
        configuration();
    }

    /**
     * Like the two-argument constructor, but exceptions reported to MRTCExceptionCenter are also
     * forwarded to exceptionEvents.
     */
    public MRTCPusher(Context context, MRTCSetting setting, MRTCPushExceptionEvents exceptionEvents) {
        this();
        this.setting = setting;
        this.exceptionEvents = exceptionEvents;
        this.appContext = context;
        configuration();
    }
    
    /**
     * When a capturer already exists it is reused: capture restarts and the renderer becomes the
     * sink's target. Exceptions from init are swallowed; a null renderer also ends up there, and the
     * null check below then skips mirroring and targeting.
     */
    public void startPreview(SurfaceViewRenderer renderer) {
        this.renderer = renderer;
        if (videoCapturer != null) {
            try {
                renderer.init(eglBase.getEglBaseContext(), null);
            }
            catch (Exception e) {

            }
            if (renderer != null) {
                renderer.setMirror(isFrontCamera);
                videoSink.setTarget(renderer);
            }
            videoCapturer.startCapture(setting.getWidth(), setting.getHeight(), setting.getFps());
            return;
        }

        // Screen capture needs both the setting and a granted projection result. If screen capture
        // was requested but refused, the else branch opens a camera instead.
        if (setting.getUseScreenCapture() && setting.getMediaProjectionPermissionResultCode() == Activity.RESULT_OK) {
            videoCapturer = createScreenCapturer();
            if (videoCapturer != null)  cameraOpen = true;
        }
        else {
            videoCapturer = createVideoCapturer();
            // Set before knowing whether a camera matched; the null check below stops the setup in
            // that case.
            cameraOpen = true;
        }
        if (videoCapturer == null) {
            return;
        }

        // Captured frames arrive on this helper's thread, created with the shared EGL context.
        surfaceTextureHelper = SurfaceTextureHelper.create("Capturer", eglBase.getEglBaseContext());
        // The false argument marks the source as not a screencast.
        localVideoSource = factory.createVideoSource(false);
        videoCapturer.initialize(surfaceTextureHelper, appContext, localVideoSource.getCapturerObserver());

        // Screen capture takes the dimensions swapped
        if (videoCapturer instanceof ScreenCapturerAndroid) {
            videoCapturer.startCapture(setting.getHeight(), setting.getWidth(), setting.getFps());
        }
        else {
            videoCapturer.startCapture(setting.getWidth(), setting.getHeight(), setting.getFps());
        }
        // This track feeds only the preview sink; startPush hands localVideoSource, not this
        // track, to the connection.
        VideoTrack localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, localVideoSource);
        localVideoTrack.setEnabled(true);

        // The sink is attached in any case, so that a later startPreview can target it. With a
        // null renderer, as startPush passes, it keeps its target. Camera video is mirrored;
        // screen capture is not.
        localVideoTrack.addSink(videoSink);
        if (renderer != null) {
            renderer.init(eglBase.getEglBaseContext(), null);
            renderer.setMirror(!setting.getUseScreenCapture());
            videoSink.setTarget(this.renderer);
        }
    }

    /**
     * Stops capture but keeps the capturer, so a later startPreview restarts it through the reuse
     * branch.
     */
    public void stopPreview() {
        try {
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
            }

            if (renderer != null) {
                renderer.clearImage();

                // Release is deferred 50 ms on the calling thread's Looper, which must exist. The
                // renderer field is read again when the runnable runs, so a null by then skips the
                // release.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (renderer != null) {
                            renderer.release();
                        }
                    }
                }, 50);
            }

        }
        catch (InterruptedException e) {
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSystemException, e.getMessage(), 3000);
        }
    }

    /**
     * A second call first tears down the previous push. The socket connects before the capturer
     * check, and the offer SDP is sent only if the socket is still set when the offer succeeds.
     */
    public void startPush(String url, MRTCPushEvents events) {
        if (socket != null) {
            stopPush();
        }

        // A null url returns here, after any previous push has already been stopped.
        if(url == null) return;

        state = MRTCPushState.kMRTCPushStateConnecting;
        this.events = events;
        socket = new MRTCSocket();
        socket.connect(url, socketObserver);

        // Restarts the preview without a renderer when there is no capturer or the camera was
        // reported closed. With a capturer present, startPreview(null) takes its reuse branch, and
        // it also sets the renderer field to null.
        if (!(videoCapturer != null && cameraOpen)) {
            startPreview(null);
            // Without a camera the push has failed already.
            if (videoCapturer == null) {
                return;
            }
        }

        // Each push gets a new connection on the shared executor; connectionObserver receives its
        // candidates and state changes.
        connection = new MRTCConnection(factory, executor, connectionObserver);
        connection.setupMediaSender(socket.streamID, AUDIO_TRACK_ID, VIDEO_TRACK_ID, setting, localVideoSource);
        connection.createOffer(new MRTCConnectionSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                if (socket != null) {
                    socket.sendPushRequest(description.description, new MRTCMessageCallback() {
                        @Override
                        public void onCallback(Integer code, String error) {
                            // Only code 1000 counts as success and releases the queued candidates.
                            // Any other code fails the push with the server's error text and code.
                            if (code.intValue() == 1000) {
                                hasPushed = true;
                                processCandidateQueue();
                            }
                            else {
                                MRTCException exception = new MRTCException(MRTCException.MRTCExceptionType.kMRTCSignalingException, error, code);
                                pushFailed(exception);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * state becomes Stop before teardown, so a later Disconnected report from the connection finds
     * a stopped state and does not call stopPush again. Disconnected is posted whenever events is
     * set, even if no push was running.
     */
    public void stopPush() {
        state = MRTCPushState.kMRTCPushStateStop;
        destroyResource();
        if (events != null) {
            mainHandler.post(() -> { events.MRTCPusherDisconnected();});
        }
    }

    /**
     * Stops the push, then the preview, then releases each media object, and finally leaves the
     * exception center. eglBase and factory end up null, and only the constructors build them.
     */
    public void destory() {
        stopPush();
        stopPreview();
        if (videoCapturer != null) {
            // The capturer is disposed before the helper and source it was initialized with. The
            // factory goes last, after the source it created.
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        if (localVideoSource != null) {
            localVideoSource.dispose();
            localVideoSource = null;
        }

        if (factory != null) {
            factory.dispose();
            factory = null;
        }

        MRTCExceptionCenter.sharedInstance().removeObserver(this);
    }

    /**
     * Without a push connection, this does nothing and state is unchanged.
     */
    public void pause() {
        if (connection != null) {
            connection.pushPauseVideo();
            state = MRTCPushState.kMRTCPushStatePause;
        }
    }

    public void resume() {
        if (connection != null) {
            // state is set to Connected directly, without waiting for a connection report.
            connection.pushResumeVideo();
            state = MRTCPushState.kMRTCPushStateConnected;
        }
    }

    public void mute() {
        if (connection != null) {
            connection.pushMuteAudio();
        }
    }

    public void unmute() {
        if (connection != null) {
            connection.pushUnmuteAudio();
        }
    }

    public void setFlashLight(boolean flashLight) {
        // Applies only when the capturer is a Camera1Capturer; for screen capture or no capturer,
        // the call is ignored.
        if (videoCapturer instanceof Camera1Capturer) {
            Camera1Capturer capturer = (Camera1Capturer) videoCapturer;
            capturer.setFlashLight(flashLight);
        }
    }

    public void switchCamera() {
        // Skipped for screen capture. On success, the facing flag, the setting and the mirror all
        // flip; on error, code 3001 goes to the exception center.
        if (!setting.getUseScreenCapture() && videoCapturer != null) {
            CameraVideoCapturer capturer = (CameraVideoCapturer)videoCapturer;
            capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean b) {
                    // The callback's boolean is not used; the stored facing is toggled.
                    isFrontCamera = !isFrontCamera;
                    setting.setFront(isFrontCamera);
                    if (renderer != null) {
                        renderer.setMirror(isFrontCamera);
                    }
                }

                @Override
                public void onCameraSwitchError(String s) {
                    MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSystemException, s, 3001);
                }
            });
        }
    }

    public void setBitrate(int bitrate) {
        if (connection != null) {
            connection.setBitrate(bitrate);
        }
    }

    public void getStats(MRTCPusherStatsEvents events) {
        if (connection == null) {
            return;
        }

        // The monitor is created and started on the first call for the current connection.
        // destroyResource drops it, so the next push gets a fresh one.
        if (monitor == null) {
            monitor = new MRTCStatsMonitor(MRTCStatsMonitor.MRTCStatsMonitorType.kPusherMonitor, connection);
            monitor.startMonitor(null);
        }

        HashMap<String, String> stats = monitor.getStatsMap();
        // No callback is made while the map is empty.
        if (stats.keySet().size() == 0) {
            return;
        }

        events.onStats(stats);
    }

    /**
     * Order matters: the library is initialized before the audio module and factory are built, and
     * the EGL context is created before the hardware codec factories that take it.
     */
    private void configuration() {
        state = MRTCPushState.kMRTCPushStateStop;
        candidateQueue = new ArrayList<>();

        exceptionObserver = new MRTCExceptionObserver();
        MRTCExceptionCenter.sharedInstance().addObserver(this, exceptionObserver);

        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions()
        );

        final AudioDeviceModule adm = createJavaAudioDevice();
        eglBase = EglBase.create();

        isFrontCamera = setting.getFront();
        // H264 High profile is enabled in the hardware encoder only when the codec name is exactly
        // "H264 High".
        boolean enableH264High = setting.getVideoCodec().name.equals("H264 High");

        audioManager = MRTCAudioManager.create(appContext);
        audioManager.start(new MRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(MRTCAudioManager.AudioDevice selectedAudioDevice, Set<MRTCAudioManager.AudioDevice> availableAudioDevices) {

            }
        });

        VideoEncoderFactory videoEncoderFactory;
        VideoDecoderFactory videoDecoderFactory;

        // Hardware factories take the shared EGL context; the software ones need none.
        if (setting.getHardwareAcceleration()) {
            videoEncoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, enableH264High);
            videoDecoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
        }
        else {
            videoEncoderFactory = new SoftwareVideoEncoderFactory();
            videoDecoderFactory = new SoftwareVideoDecoderFactory();
        }

        factory = PeerConnectionFactory.builder()
                .setOptions(new PeerConnectionFactory.Options())
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(videoEncoderFactory)
                .setVideoDecoderFactory(videoDecoderFactory)
                .createPeerConnectionFactory();
        // The local module reference is released once the factory has been built with it.
        adm.release();
    }

    /**
     * The socket is disconnected only when it is open or connecting, but is dropped in every case.
     * hasPushed and candidateQueue start again for the next push.
     */
    private void destroyResource() {
        if (socket != null) {
            if (socket.getSocketState() == MRTCSocketState.kMRTCSocketStateOpen || socket.getSocketState() == MRTCSocketState.kMRTCSocketConnecting) {
                socket.disconnect();
            }
            socket = null;
        }

        if (connection != null) {
            connection.disconnect();
            connection = null;
        }

        // The monitor is bound to the old connection, so it is stopped and dropped here.
        if (monitor != null) {
            monitor.stopMonitor();
            monitor = null;
        }
        hasPushed = false;
        // Cleared on the executor, where candidates are queued and sent.
        executor.execute(candidateQueue::clear);
    }

    /**
     * events is called on the current thread, when startPush has set it.
     */
    private void pushFailed(MRTCException exception) {
        // Failed is set before teardown, so a Disconnected report from the dropped connection does
        // not also call stopPush.
        state = MRTCPushState.kMRTCPushStateFailed;
        destroyResource();
        if (events != null) {
            events.MRTCPusherPushFailed(exception);
        }
    }

    /**
     * Sends and clears the queue on the executor. Candidates still queued when the socket is null
     * are cleared without being sent.
     */
    private void processCandidateQueue() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (IceCandidate iceCandidate : candidateQueue) {
                    if (socket != null) {
                        socket.sendCandidate(iceCandidate.sdp, iceCandidate.sdpMLineIndex, iceCandidate.sdpMid);
                    }
                }
                candidateQueue.clear();
            }
        });
    }

    /**
     * Answers and remote candidates go straight to the current connection and are dropped when
     * none exists. A connect failure is moved to the main thread before the push is failed.
     */
    private class MRTCSocketPushObserver implements MRTCSocketPushEvents {

        @Override
        public void onReceivedAnswer(String sdp) {
            SessionDescription answerSdp = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
            if (connection != null) {
                connection.setRemoteSessionDescription(answerSdp);
            }
        }

        @Override
        public void onReceivedCandidate(String candidate, Integer label, String mid) {
            IceCandidate iceCandidate = new IceCandidate(mid, label, candidate);
            if (connection != null) {
                connection.addCandidate(iceCandidate);
            }
        }

        @Override
        public void didChangeState(MRTCSocketState state) {

        }

        @Override
        public void connectFailWithException(MRTCException exception) {
            mainHandler.post(() -> { pushFailed(exception);});
        }

        @Override
        public void disconnectWithReason(String reason) {
            // A server-side disconnect is only reported, with code 2014; it does not stop the push
            // here.
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSignalingException, reason, 2014);
        }
    }

    private class MRTCExceptionObserver implements MRTCExceptionObserverEvents {

        @Override
        public void onReceivedException(MRTCException exception) {
            // Without a listener, exceptions from the center are ignored.
            if (exceptionEvents != null) {
                mainHandler.post(() -> { exceptionEvents.onMRTCPushException(exception);});
            }
        }
    }

    private class ConnectionObserver implements MRTCConnectionObserver {

        @Override
        public void didGenerateICECandidate(IceCandidate candidate) {
            // Every candidate is queued. Before acceptance it waits; after acceptance, each new
            // one triggers a drain of the whole queue.
            candidateQueue.add(candidate);
            if (hasPushed) {
                processCandidateQueue();
            }
        }

        @Override
        public void didChangeState(MRTCConnectionState connectionState) {
            // All state handling runs on the main thread. On Connected, a second post makes
            // DidStartPush run after this runnable returns.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (connectionState == MRTCConnectionState.kMRTCConnectionConnected) {
                        state = MRTCPushState.kMRTCPushStateConnected;
                        mainHandler.post(() -> { if (events != null) events.MRTCPusherDidStartPush();});
                    }
                    else if (connectionState == MRTCConnectionState.kMRTCConnectionDisconnected) {
                        // Only an active push is stopped. After stopPush or pushFailed, state is
                        // Stop or Failed, and the report is ignored.
                        if (state == MRTCPushState.kMRTCPushStateConnecting || state == MRTCPushState.kMRTCPushStateConnected || state == MRTCPushState.kMRTCPushStatePause) {
                            stopPush();
                        }
                    }
                    else {
                        // Any state other than connected or disconnected ends the push with code
                        // 2005.
                        MRTCException exception = new MRTCException(MRTCException.MRTCExceptionType.kMRTCStreamException, "ICE connect failed", 2005);
                        pushFailed(exception);
                    }
                }
            });
        }
    }

    /**
     * Camera events keep cameraOpen current, so startPush can restart a closed camera. Errors,
     * disconnects and freezes go to the exception center as 3010, 3011 and 3012.
     */
    private class MRTCCameraHandler implements CameraVideoCapturer.CameraEventsHandler {
        @Override
        public void onCameraError(String s) {
            cameraOpen = false;
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSystemException, s, 3010);
        }

        @Override
        public void onCameraDisconnected() {
            cameraOpen = false;
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSystemException, "Camera disconnected", 3011);
        }

        @Override
        public void onCameraFreezed(String s) {
            // A freeze is reported, but cameraOpen is left unchanged.
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSystemException, s, 3012);
        }

        @Override
        public void onCameraOpening(String s) {
            cameraOpen = true;
        }

        @Override
        public void onFirstFrameAvailable() {

        }

        @Override
        public void onCameraClosed() {
            cameraOpen = false;
        }
    }


    // private function

    private void reportError(String errorMessage, Integer code) {
        // Every audio device error arrives here as a system exception, carrying the code chosen by
        // its caller.
        MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSystemException,errorMessage, code);
    }

    /**
     * false makes Camera1 capture into byte buffers instead of textures. The first camera whose
     * facing matches setting.getFront() is used; when none matches, the push fails with 3008 and
     * null is returned.
     */
    private CameraVideoCapturer createVideoCapturer() {
        cameraHandler = new MRTCCameraHandler();
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        final String[] deviceNames = enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName) == setting.getFront()) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, cameraHandler);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
                else {
                    MRTCException exception = new MRTCException(MRTCException.MRTCExceptionType.kMRTCConfigException, "No available camera", 3008);
                    pushFailed(exception);
                }
            }
        }
        pushFailed(new MRTCException(MRTCException.MRTCExceptionType.kMRTCConfigException, "No available camera", 3008));
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private VideoCapturer createScreenCapturer() {
        // The result code is checked again, so a direct call without permission returns null
        // instead of a capturer.
        if (setting.getMediaProjectionPermissionResultCode() != Activity.RESULT_OK) {
            return null;
        }

        return new ScreenCapturerAndroid(
                setting.getMediaProjectionPermissionResultData(), new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // When the projection stops, preview stops and code 3009 is reported; the push
                // itself is not stopped here.
                super.onStop();
                cameraOpen = false;
                MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSystemException, "User revoked permission to capture the screen", 3009);
                stopPreview();
            }
        });
    }

    /**
     * Builds the audio module with hardware echo cancelling and noise suppression. Recording
     * errors map to 3002–3004 and playback errors to 3005–3007, all reported as system exceptions.
     */
    private AudioDeviceModule createJavaAudioDevice() {
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String s) {
                reportError(s, 3002);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode audioRecordStartErrorCode, String s) {
                reportError(s, 3003);
            }

            @Override
            public void onWebRtcAudioRecordError(String s) {
                reportError(s, 3004);
            }
        };
        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String s) {
                reportError(s, 3005);
            }

            @Override
            public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode audioTrackStartErrorCode, String s) {
                reportError(s, 3006);
            }

            @Override
            public void onWebRtcAudioTrackError(String s) {
                reportError(s, 3007);
            }
        };

        return JavaAudioDeviceModule.builder(appContext).setUseHardwareAcousticEchoCanceler(true).setUseHardwareNoiseSuppressor(true)
                .setAudioRecordErrorCallback(audioRecordErrorCallback).setAudioTrackErrorCallback(audioTrackErrorCallback).createAudioDeviceModule();
    }

    // public
    public MRTCPushState getState() {
        return state;
    }

    // interface
    public interface MRTCPushEvents {
        /**
         * Called on the main thread after the connection reports connected.
         */
        void MRTCPusherDidStartPush();
        /**
         * Posted to the main thread by stopPush, which pushFailed does not call.
         */
        void MRTCPusherDisconnected();
        /**
         * Runs on the thread that called pushFailed. For socket and ICE failures that is the main
         * thread; otherwise it is the thread where the failure was found.
         */
        void MRTCPusherPushFailed(MRTCException exception);
    }

    public interface MRTCPushExceptionEvents {
        /**
         * Posted to the main thread for each exception the center delivers to this pusher.
         */
        void onMRTCPushException(MRTCException exception);
    }

    public interface MRTCPusherStatsEvents {
        /**
         * Called synchronously from getStats with the monitor's map, and never with an empty one.
         */
        void onStats(HashMap<String, String> stats);
    }

    /**
     * Failed is entered only through pushFailed; Pause and Connected are also set directly by
     * pause and resume.
     */
    public enum MRTCPushState {
        kMRTCPushStateStop,
        kMRTCPushStateConnecting,
        kMRTCPushStateConnected,
        kMRTCPushStatePause,
        kMRTCPushStateFailed,
    }
}
