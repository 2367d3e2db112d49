// Stand-in for org.webrtc.PeerConnection (WebRTC's native engine cannot load on a JVM): runs the offer/answer state machine and reports a connection, sending no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum PeerConnectionState {
        NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum IceTransportsType {
        NONE, RELAY, NOHOST, ALL
    }

    public enum SdpSemantics {
        PLAN_B, UNIFIED_PLAN
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    /** Kept but not used: no network path is set up. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Called on the stand-in's signaling thread, never on the caller's thread. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    /** All connections share one thread for their work and callbacks, in call order. */
    private static final ExecutorService SIGNALING_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private static final Pattern MSID = Pattern.compile("a=msid:(\\S+) (\\S+)");

    private final Observer observer;
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final Set<String> remoteTrackKeys = new HashSet<>();
    private final String sessionId = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    private int sdpVersion;
    private boolean gathered;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile boolean disposed;
    private volatile SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    /** The last remote offer or answer applied, or null before the first. */
    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        // Unlike WebRTC, adding a track here never fires onRenegotiationNeeded, so the caller has
        // to start a new offer itself.
        RtpSender sender = new RtpSender(track, new ArrayList<>(streamIds));
        senders.add(sender);
        return sender;
    }

    public boolean removeTrack(RtpSender sender) {
        return senders.remove(sender);
    }

    /** The offer lists every local track added so far. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            // The constraints are ignored, unlike in WebRTC, so options such as
            // OfferToReceiveAudio have no effect on the offer.
            if (signalingState == SignalingState.CLOSED) sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, localSdp()));
        });
    }

    /** Needs a remote offer; the answer lists every local track added so far. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState);
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, localSdp()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> setDescription(sdpObserver, sdp, true));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> setDescription(sdpObserver, sdp, false));
    }

    /** Candidates only count toward nothing here; any is accepted until the connection is closed. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return signalingState != SignalingState.CLOSED;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            // Every byte counter is a fixed 0. Only one candidate pair and one outbound entry per
            // sender are reported, unlike WebRTC's fuller report of real traffic.
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            Map<String, Object> pair = new HashMap<>();
            pair.put("state", connectionState == PeerConnectionState.CONNECTED ? "succeeded" : "in-progress");
            pair.put("bytesSent", 0L);
            stats.put("candidate-pair-0", new RTCStats(now, "candidate-pair", "candidate-pair-0", pair));
            for (RtpSender sender : senders) {
                Map<String, Object> outbound = new HashMap<>();
                outbound.put("kind", sender.track.kind());
                outbound.put("bytesSent", 0L);
                String id = "outbound-rtp-" + sender.track.kind() + "-" + sender.id();
                stats.put(id, new RTCStats(now, "outbound-rtp", id, outbound));
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    /** The closed states are reported on the signaling thread unless the connection is disposed first. */
    public void close() {
        if (signalingState == SignalingState.CLOSED) return;
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
        post(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    /** Closes the connection; work still queued for it is dropped. */
    public void dispose() {
        close();
        disposed = true;
    }

    private void post(Runnable work) {
        SIGNALING_THREAD.execute(() -> {
            if (!disposed) work.run();
        });
    }

    /**
     * Applies one description as the offer/answer rules allow, then reports the new signaling state,
     * any new remote tracks and success. The first local description starts candidate gathering, and
     * the first completed offer/answer exchange connects.
     */
    private void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        SignalingState from = signalingState;
        SignalingState to = nextState(from, sdp.type, local);
        if (to == null) {
            sdpObserver.onSetFailure("Failed to set " + (local ? "local " : "remote ") + sdp.type.canonicalForm()
                    + " sdp: Called in wrong state: " + from);
            return;
        }
        signalingState = to;
        if (to != from) observer.onSignalingChange(to);
        if (!local && sdp.type != SessionDescription.Type.ROLLBACK) {
            remoteDescription = sdp;
            for (RtpReceiver receiver : addRemoteTracks(sdp.description)) {
                observer.onAddTrack(receiver, new MediaStream[]{receiver.stream});
            }
        }
        sdpObserver.onSetSuccess();
        if (local && sdp.type != SessionDescription.Type.ROLLBACK && !gathered) {
            gathered = true;
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // One made-up host candidate is reported, unlike WebRTC, which gathers candidates from
            // network interfaces and the configured ICE servers.
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 " + UUID.randomUUID() + ".local 9 typ host generation 0"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        // The connection is reported as connected as soon as the first answer is applied, with no
        // connectivity checks. In WebRTC, ICE has to succeed first.
        if (sdp.type == SessionDescription.Type.ANSWER && connectionState == PeerConnectionState.NEW) {
            reportIce(IceConnectionState.CHECKING);
            reportConnection(PeerConnectionState.CONNECTING);
            reportIce(IceConnectionState.CONNECTED);
            reportConnection(PeerConnectionState.CONNECTED);
        }
    }

    /** The signaling state after applying a description, or null when it may not be applied now. */
    private static SignalingState nextState(SignalingState from, SessionDescription.Type type, boolean local) {
        SignalingState ownOffer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState otherOffer = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        switch (type) {
            case OFFER:
                return from == SignalingState.STABLE || from == ownOffer ? ownOffer : null;
            case ANSWER:
                return from == otherOffer ? SignalingState.STABLE : null;
            case ROLLBACK:
                return from == ownOffer ? SignalingState.STABLE : null;
            // PRANSWER lands here and is refused, unlike WebRTC, which accepts provisional
            // answers.
            default:
                return null;
        }
    }

    private void reportIce(IceConnectionState state) {
        if (signalingState == SignalingState.CLOSED) return;
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private void reportConnection(PeerConnectionState state) {
        if (signalingState == SignalingState.CLOSED) return;
        connectionState = state;
        observer.onConnectionChange(state);
    }

    /** The connection's ICE ufrag, then one m-section per local track, with its stream and track ids in an msid line. */
    private String localSdp() {
        // The SDP built here has no DTLS fingerprint, codec maps or candidates, unlike the offers
        // and answers WebRTC makes.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++sdpVersion)
                .append(" IN IP4 localhost\r\ns=-\r\nt=0 0\r\na=ice-ufrag:").append(sessionId).append("\r\n");
        int mid = 0;
        for (RtpSender sender : senders) {
            String streamId = sender.streamIds.isEmpty() ? "-" : sender.streamIds.get(0);
            sdp.append("m=").append(sender.track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("a=mid:").append(mid++).append("\r\n")
                    .append("a=sendrecv\r\n")
                    .append("a=msid:").append(streamId).append(' ').append(sender.track.id()).append("\r\n");
        }
        return sdp.toString();
    }

    /**
     * Makes a remote track for each audio or video m-section that sends (not recvonly or inactive) and
     * was not seen before, grouped into streams by its msid line. A description without any m-section
     * counts as one audio track.
     */
    private List<RtpReceiver> addRemoteTracks(String description) {
        List<RtpReceiver> added = new ArrayList<>();
        String[] sections = ("\n" + description).split("\r?\nm=");
        for (int i = 1; i < sections.length; i++) {
            String section = sections[i];
            String kind = section.split(" ", 2)[0];
            if (!(kind.equals("audio") || kind.equals("video")) || section.contains("a=recvonly") || section.contains("a=inactive")) {
                continue;
            }
            Matcher msid = MSID.matcher(section);
            boolean named = msid.find();
            addRemoteTrack(kind, named ? msid.group(1) : "stream", named ? msid.group(2) : kind + i, added);
        }
        if (sections.length == 1) addRemoteTrack("audio", "stream", "audio", added);
        return added;
    }

    private void addRemoteTrack(String kind, String streamId, String trackId, List<RtpReceiver> added) {
        if (!remoteTrackKeys.add(kind + ":" + trackId)) return;
        MediaStream stream = remoteStreams.get(streamId);
        if (stream == null) {
            stream = new MediaStream(streamId);
            remoteStreams.put(streamId, stream);
        }
        if (kind.equals("audio")) stream.addTrack(new AudioTrack(trackId));
        else stream.addTrack(new VideoTrack(trackId));
        added.add(new RtpReceiver(trackId, stream));
    }
}
