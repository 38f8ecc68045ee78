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

        // Count ticks while a gift is not delivered yet and no marker is shown
        if (screen.starCount < screen.giftTotal && screen.busy == 0
                && !screen.popupOpen
                && (screen.giftDelivered[0] == false || screen.giftDelivered[1] == false
                    || screen.giftDelivered[2] == false || screen.giftDelivered[3] == false)
                && screen.timerMarker.isVisible() == false
                && screen.bombMarker.isVisible() == false) {
            screen.countdownTicks++;
        }
        // Once timeLeft is below zero, nothing below runs. Starting from 2, decrements at 9, 18
        // and 27 counted ticks reach -1.
        if (screen.timeLeft < 0) return;
        // Every 9 counted ticks, decrement timeLeft and restart the count
        if (screen.countdownTicks >= 9) {
            // The conditions are checked again here because they may have changed since the
            // counting ticks. Unlike the counting check, this one ignores popupOpen.
            if (screen.starCount < screen.giftTotal && screen.busy == 0
                    && (screen.giftDelivered[0] == false || screen.giftDelivered[1] == false
                        || screen.giftDelivered[2] == false || screen.giftDelivered[3] == false)
                    && screen.timeLeft >= 0
                    && screen.timerMarker.isVisible() == false
                    && screen.bombMarker.isVisible() == false) {
                screen.timeLeft--;
            }
            // The count resets even when the check above fails, so those nine ticks are lost
            // without a decrement.
            screen.countdownTicks = 0;
        }
    }
}
