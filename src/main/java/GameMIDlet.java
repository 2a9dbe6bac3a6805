// The MIDlet that starts the game: it creates the GameScreen, shows it and runs its frame loop.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
        screen.handleEvent(1);
    }

    protected void destroyApp(boolean unconditional) {
        screen.stop();
        if (AppCanvas.soundPlayer != null)
            AppCanvas.soundPlayer.release();
    }
}
