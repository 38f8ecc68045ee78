import java.util.TimerTask;

final class GameTickTask extends TimerTask {
    private final BombScreen screen;
    GameTickTask(BombScreen screen) { this.screen = screen; }
    public final void run() {
        // Paused screens and any state other than 12 skip the whole tick, counters included.
        if (screen.paused || screen.gameState != 12) return;

        // Tick counters
        screen.elapsedTicks++;
        screen.frameCounter++;

        // Count ticks while a hint slot is still unused and no marker is shown
        if (screen.starCount < screen.bombsLeft && screen.busy == 0
                && !screen.popupOpen
                && (screen.hintUsed[0] == false || screen.hintUsed[1] == false
                    || screen.hintUsed[2] == false || screen.hintUsed[3] == false)
                && screen.hintMarker.isVisible() == false
                && screen.missMarker.isVisible() == false) {
            screen.bombCount++;
        }
        // Once hintCount is below zero, nothing below runs. Starting from 2, decrements at 9, 18
        // and 27 counted ticks reach -1.
        if (screen.hintCount < 0) return;
        // Every 9 counted ticks, decrement hintCount and restart the count
        if (screen.bombCount >= 9) {
            // The conditions are checked again here because they may have changed since the
            // counting ticks. Unlike the counting check, this one ignores popupOpen.
            if (screen.starCount < screen.bombsLeft && screen.busy == 0
                    && (screen.hintUsed[0] == false || screen.hintUsed[1] == false
                        || screen.hintUsed[2] == false || screen.hintUsed[3] == false)
                    && screen.hintCount >= 0
                    && screen.hintMarker.isVisible() == false
                    && screen.missMarker.isVisible() == false) {
                screen.hintCount--;
            }
            // The count resets even when the check above fails, so those nine ticks are lost
            // without a decrement.
            screen.bombCount = 0;
        }
    }
}
