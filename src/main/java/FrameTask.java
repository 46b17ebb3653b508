/**
 * The per-frame hook that GameCanvas.renderFrame calls once a frame, after the state logic and
 * before the keys age (the only caller). The lines before the call only read the clock and the
 * free memory and drop both results, so the hook is the place of a debug/profiling tick; the
 * game needs nothing from it, and it does nothing.
 */
final class FrameTask {

    /**
     * Has no body, so the call each frame changes no state.
     */
    static void update() {
    }
}
