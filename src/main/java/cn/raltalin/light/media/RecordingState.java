/*
 * Tracks one recording's lifecycle under synchronized methods. READY, STARTING, RECORDING,
 * STOPPING and SUCCEEDED must be entered in that order, while fail and cancel may end any
 * non-terminal state. Each transition returns false instead of acting when it is called from the
 * wrong state, so a repeated or late call has no effect.
 */
package cn.raltalin.light.media;

public final class RecordingState {
  enum State {
    READY,
    STARTING,
    RECORDING,
    STOPPING,
    SUCCEEDED,
    FAILED,
    CANCELLED
  }

  private State state = State.READY;

  synchronized State getState() {
    return state;
  }

  synchronized boolean beginStart() {
    if (state != State.READY) {
      return false;
    }
    state = State.STARTING;
    return true;
  }

  synchronized boolean markRecording() {
    if (state != State.STARTING) {
      return false;
    }
    state = State.RECORDING;
    return true;
  }

  synchronized boolean beginStop() {
    if (state != State.RECORDING) {
      return false;
    }
    state = State.STOPPING;
    return true;
  }

  synchronized boolean succeed() {
    if (state != State.STOPPING) {
      return false;
    }
    state = State.SUCCEEDED;
    return true;
  }

  synchronized boolean fail() {
    if (isTerminal()) {
      return false;
    }
    state = State.FAILED;
    return true;
  }

  synchronized boolean cancel() {
    if (isTerminal()) {
      return false;
    }
    state = State.CANCELLED;
    return true;
  }

  /**
   * Called only from synchronized methods, so it reads state under their lock; no method leaves a
   * terminal state.
   */
  private boolean isTerminal() {
    return state == State.SUCCEEDED || state == State.FAILED || state == State.CANCELLED;
  }
}
