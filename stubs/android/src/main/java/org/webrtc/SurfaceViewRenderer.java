// Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC's native engine cannot load on a JVM): a SurfaceView video sink that draws nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private RendererCommon.RendererEvents rendererEvents;
    private boolean firstFrameRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** rendererEvents may be null. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        firstFrameRendered = false;
    }

    public void release() {
        rendererEvents = null;
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void clearImage() {
    }

    /** Nothing is drawn; the first frame after init is reported to the renderer events. */
    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events = rendererEvents;
        if (!firstFrameRendered && events != null) {
            firstFrameRendered = true;
            events.onFirstFrameRendered();
        }
    }
}
