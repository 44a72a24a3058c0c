/*
 * Plays a remote WebRTC stream. A signalling socket carries the play request, the remote offer,
 * the local answer and ICE candidates in both directions, while an MRTCConnection built from a
 * PeerConnectionFactory receives the media and, when a view is given, renders video into it.
 * Socket callbacks feed the offer and remote candidates into the connection, and connection
 * callbacks queue local candidates and drive the state and the MRTCPullEvents callbacks. stopPull
 * or a failure tears everything down through destroyResource, and the next startPull rebuilds it
 * through configuration. Exceptions broadcast by MRTCExceptionCenter reach exceptionEvents on the
 * main thread.
 */
package tv.ixtavik.mrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

public class MRTCPuller {

    /**
     * DidStartPull and Disconnected arrive through the main-thread handler; PullFailed is called
     * on whichever thread runs pullFailed.
     */
    public interface MRTCPullEvents {

        void MRTCPullerDidStartPull();
        void MRTCPullerDisconnected();
        void MRTCPullerPullFailed(MRTCException exception);
    }

    /**
     * Receives the monitor's stats map, and only when it is non-empty.
     */
    public interface MRTCPullerStatsEvents {

        void onStats(HashMap<String, String> hashMap);
    }

    public interface MRTCPullExceptionEvents {

        void onMRTCPullException(MRTCException e);
    }

    /**
     * Held in state; the disconnect handler uses it to decide whether a dropped connection should
     * stop the pull.
     */
    public enum MRTCPullState {

        kMRTCPullStateStop,
        kMRTCPUllStateConnecting,
        kMRTCPullStateConnected,
        kMRTCPullStataPaused,
        kMRTCPullStateFailed,
    }

    private MRTCConnection connection;
    /**
     * Replaced by each startPull; while it is null, lifecycle callbacks are skipped.
     */
    public MRTCPullEvents events;
    public MRTCPullExceptionEvents exceptionEvents;

    private MRTCPuller() {
    }

    public MRTCPuller(Context appContext) {
        this.appContext = appContext;
        configuration();
    }

    public MRTCPuller(Context appContext, MRTCPullExceptionEvents exceptionEvents) {
        this.appContext = appContext;
        this.exceptionEvents = exceptionEvents;
        configuration();
    }

    /**
     * A null streamUrl returns without doing anything. A running pull is stopped first, and what a
     * stop or failure released is set up again. Local ICE candidates wait in candidateQueue until
     * the play request returns 1000, and only then are they sent.
     */
    public void startPull(String streamUrl, SurfaceViewRenderer view, MRTCPullEvents events) {
        
        // A null URL leaves any running pull untouched.
        if (streamUrl == null) {
            return;
        }
        // A non-null socket marks a pull already started, which is torn down before the new one
        // begins.
        if (this.socket != null) {
            stopPull();
        }
        // factory serves as the marker for released resources; configuration also resets state to
        // stop.
        if (this.factory == null) {
            configuration();
        }
        this.events = events;

        this.socket = new MRTCSocket();
        // Socket callbacks that arrive before the connection exists are ignored, because
        // onReceivedOffer and onReceivedCandidate check connection for null.
        this.socket.connect(streamUrl, this.socketObserver);

        // The connection shares the static single-thread executor, which also runs candidate
        // flushing and factory disposal in submission order across all pullers.
        this.connection = new MRTCConnection(factory, executor, connectionObserver);

        if (view != null) {
            this.renderer = view;
            // The view uses the EGL context that configuration created; the reused videoSink is
            // retargeted at it and handed to the connection for remote video.
            this.renderer.init(this.eglBase.getEglBaseContext(), null);
            this.videoSink.setTarget(view);
            this.connection.setRemoteVideoSink(videoSink);
        }

        this.socket.sendPlayRequest(new MRTCMessageCallback() {
            @Override
            public void onCallback(Integer code, String desc) {
                
                // Any other code, for example 1001, becomes a signalling exception carrying that
                // code and description, and it fails the pull.
                if (code == 1000) {
                    // Set before flushing, so candidates generated later are sent at once by
                    // didGenerateICECandidate.
                    hasPulled = true;
                    processCandidateQueue();
                } else {
                    MRTCException e = new MRTCException(MRTCException.MRTCExceptionType.kMRTCSignalingException, desc, code);
                    pullFailed(e);
                }
            }
        });
    }

    public void stopPull() {
        
        // State is set before teardown, so a disconnect reported during teardown finds stop and
        // does not re-enter stopPull.
        state = MRTCPullState.kMRTCPullStateStop;
        this.destroyResource();

        if (events != null) {
            mainHandler.post(() -> events.MRTCPullerDisconnected());
        }
    }

    public void pause() {

        // Without a connection, pause and resume do nothing and leave state unchanged.
        if (this.connection != null) {
            this.connection.pullPauseVideo();
            state = MRTCPullState.kMRTCPullStataPaused;
        }
    }

    public void resume() {

        if (this.connection != null) {
            this.connection.pullResumeVideo();
            state = MRTCPullState.kMRTCPullStateConnected;
        }
    }

    public void mute() {

        if (this.connection != null) {
            // Mute and unmute affect audio only and leave state unchanged.
            this.connection.pullMuteAudio();
        }
    }

    public void unmute() {

        if (this.connection != null) {
            this.connection.pullUnmuteAudio();
        }
    }

    public void getStats(MRTCPullerStatsEvents events) {
        
        // With no connection there are no stats and no callback.
        if (this.connection == null) {
            return;
        }

        // The monitor is created lazily on the first call and reused until destroyResource stops
        // it.
        if (this.monitor == null) {
            this.monitor = new MRTCStatsMonitor(MRTCStatsMonitor.MRTCStatsMonitorType.kPullerMonitor, this.connection);
            this.monitor.startMonitor(null);
        }

        HashMap<String, String> hashMap = this.monitor.getStatsMap();
        
        // An empty map skips the callback, so the caller gets no call, just as when there is no
        // connection.
        if (hashMap.keySet().size() == 0) {
            return;
        }

        events.onStats(hashMap);
    }

    /**
     * Read by configuration to initialise WebRTC and create the audio manager; the constructors
     * set it before calling configuration.
     */
    private Context appContext;
    private final MRTCSocketPullObserver socketObserver = new MRTCSocketPullObserver();
    private final ConnectionObserver connectionObserver = new ConnectionObserver();
    /**
     * A single proxy reused across pulls.
     */
    private final MRTCConnection.ProxyVideoSink videoSink = new MRTCConnection.ProxyVideoSink();
    private MRTCSocket socket;
    private SurfaceViewRenderer renderer;
    /**
     * Static, so one worker thread serves every puller instance.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private MRTCPuller.MRTCPullState state;

    private final MRTCExceptionObserver exceptionObserver = new MRTCExceptionObserver();
    /**
     * Local candidates waiting to be sent; recreated by configuration and cleared after each flush
     * and on teardown.
     */
    private ArrayList<IceCandidate> candidateQueue;
    /**
     * Becomes true once the play request succeeds. After that, each new candidate is flushed right
     * away, until the resources are destroyed.
     */
    private Boolean hasPulled = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PeerConnectionFactory factory;
    private EglBase eglBase;
    /**
     * Created lazily by getStats and released by destroyResource.
     */
    private MRTCStatsMonitor monitor;
    private MRTCAudioManager audioManager;

    private void pullFailed(MRTCException exception) {
        
        // Same teardown as stopPull, but the listener gets MRTCPullerPullFailed instead of
        // MRTCPullerDisconnected.
        state = MRTCPullState.kMRTCPullStateFailed;
        this.destroyResource();
        if (events != null) {
            events.MRTCPullerPullFailed(exception);
        }
    }

    /**
     * Registered with MRTCExceptionCenter in configuration; posts each exception to the main
     * thread and checks exceptionEvents for null only when the post runs.
     */
    private class MRTCExceptionObserver implements MRTCExceptionObserverEvents {
        @Override
        public void onReceivedException(MRTCException exception) {
            mainHandler.post(() -> {
                if (exceptionEvents != null) {
                    exceptionEvents.onMRTCPullException(exception);
                }
            });
        }
    }

    private class MRTCSocketPullObserver implements MRTCSocketPullEvents {
        @Override
        public void onReceivedCandidate(String candidate, Integer mline, String mid) {
            
            if (connection != null) {
                // A remote candidate from the signalling server, built from its mid, m-line index
                // and SDP string.
                IceCandidate iceCandidate = new IceCandidate(mid, mline, candidate);
                connection.addCandidate(iceCandidate);
            }
        }

        @Override
        public void didChangeState(MRTCSocketState socketState) {
            
            // Only an open socket changes state, to connecting; a closed socket is ignored here.
            if (socketState == MRTCSocketState.kMRTCSocketStateOpen) {
                state = MRTCPullState.kMRTCPUllStateConnecting;
            } else if (socketState == MRTCSocketState.kMRTCSocketStateClosed) {
            }
        }

        @Override
        public void connectFailWithException(MRTCException exception) {
            // Posted, so teardown and the failure callback run on the main thread.
            mainHandler.post(() -> pullFailed(exception));
        }

        @Override
        public void onReceivedOffer(String sdp) {

            if (connection != null) {
                // The server sends the offer and this side answers: the remote description is set
                // first, then createAnswer runs, and the answer SDP goes back over the socket if
                // one still exists.
                SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp);
                connection.setRemoteSessionDescription(sessionDescription);

                connection.createAnswer(new MRTCConnectionSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        if (socket != null) {
                            socket.sendAnswer(sessionDescription.description);
                        }
                    }
                });
            }
        }

        @Override
        public void disconnectWithReason(String reason) {
            // This does not fail the pull: the reason is broadcast as signalling exception 2015 to
            // every exception-center observer, including this puller while it is registered.
            MRTCExceptionCenter.sharedInstance().addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCSignalingException, reason, 2015);
        }
    }

    private class ConnectionObserver implements MRTCConnectionObserver {

        @Override
        public void didGenerateICECandidate(IceCandidate candidate) {
            
            // Candidates are always queued first; until the play request succeeds they only
            // accumulate.
            candidateQueue.add(candidate);
            if (hasPulled) processCandidateQueue();
        }

        @Override
        public void didChangeState(MRTCConnectionState connectionState) {
            
            // Connected is the only path to MRTCPullerDidStartPull, which is posted to the main
            // thread.
            if (connectionState == MRTCConnectionState.kMRTCConnectionConnected) {
                state = MRTCPullState.kMRTCPullStateConnected;
                mainHandler.post(() -> {
                    if (events != null) {
                        events.MRTCPullerDidStartPull();
                    }
                });
            } else if (connectionState == MRTCConnectionState.kMRTCConnectionDisconnected) {
                // Only an active pull is stopped, so a disconnect while state is stop or failed
                // triggers no second teardown.
                if (state == MRTCPullState.kMRTCPUllStateConnecting || state == MRTCPullState.kMRTCPullStateConnected || state == MRTCPullState.kMRTCPullStataPaused) {
                    stopPull();
                }
            }
        }
    }

    private void processCandidateQueue() {

        // Sending happens on the executor; a candidate is dropped if the socket is gone by then,
        // because the queue is cleared either way.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (IceCandidate candidate : candidateQueue) {
                    if (socket != null) {
                        socket.sendCandidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid);
                    }
                }
                candidateQueue.clear();
            }
        });
    }

    /**
     * Called from the constructors, and from startPull after destroyResource. It creates the EGL
     * context, registers with MRTCExceptionCenter, initialises WebRTC and starts the audio manager.
     */
    private void configuration() {

        this.state = MRTCPullState.kMRTCPullStateStop;
        this.candidateQueue = new ArrayList<>();
        this.eglBase = EglBase.create();
        // Registration uses this object's hashCode as the key, so a repeat call replaces the entry
        // instead of adding another.
        MRTCExceptionCenter.sharedInstance().addObserver(this, exceptionObserver);

        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;

        // Encoders use the shared EGL context, with the Intel VP8 and H.264 high profile options
        // enabled; decoding uses the software decoder factory.
        encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
        decoderFactory = new SoftwareVideoDecoderFactory();

        // Global WebRTC initialisation, with the internal tracer enabled, repeated on every
        // configuration call.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(appContext)
                .setEnableInternalTracer(true)
                .setFieldTrials("Enable")
                .createInitializationOptions());

        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

        audioManager = MRTCAudioManager.create(appContext);
        // Started with a callback that ignores audio device changes.
        audioManager.start(new MRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(MRTCAudioManager.AudioDevice selectedAudioDevice, Set<MRTCAudioManager.AudioDevice> availableAudioDevices) {
            }
        });
    }

    /**
     * Every step is null-guarded, so a second call does no extra work. Unregistering means
     * exceptions raised afterwards are no longer forwarded until configuration runs again.
     */
    private void destroyResource() {

        if (this.renderer != null) {
            // The view is cleared and released; a later startPull calls init again on whatever
            // view it is given.
            this.renderer.clearImage();
            this.renderer.release();
            this.renderer = null;
        }

        if (this.socket != null) {
            // Only an open socket is disconnected, but the reference is dropped in every state.
            if (this.socket.getSocketState() == MRTCSocketState.kMRTCSocketStateOpen){
                this.socket.disconnect();
            }
            this.socket = null;
        }

        if (this.candidateQueue != null) {
            this.candidateQueue.clear();
        }
        // Reset so the next pull queues candidates until its own play request succeeds.
        this.hasPulled = false;

        if (this.monitor != null) {
            this.monitor.stopMonitor();
            this.monitor = null;
        }

        if (this.connection != null) {
            // The connection is closed before the factory it was built from is disposed.
            this.connection.disconnect();
            this.connection = null;
        }

        if (this.factory != null) {
            // Disposed on the executor, after the connection has closed there.
            executor.execute(this.factory::dispose);
            this.factory = null;
        }

        if (this.eglBase != null) {
            this.eglBase.release();
            this.eglBase = null;
        }

        if (this.audioManager != null) {
            this.audioManager.stop();
            this.audioManager = null;
        }

        MRTCExceptionCenter.sharedInstance().removeObserver(this);
    }

    /**
     * Returns the last recorded state, which configuration sets to stop.
     */
    public MRTCPuller.MRTCPullState getState() {
        return this.state;
    }
}
