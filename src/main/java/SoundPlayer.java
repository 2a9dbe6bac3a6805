/*
 * Plays one sound at a time through MIDP media Players, choosing among ten slots that each hold a
 * sound id, a loop count and a priority. configure fills a slot, and play builds a fresh Player
 * from the canvas's sound data. play replaces the current sound only if the new slot's priority is
 * at least that of the playing slot. stopPlayback stops and closes the Player. The enabled flags
 * live on the canvas, which gets a reference to this object at construction, and after release
 * configure does nothing and isEnabled returns false.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
  private AppCanvas canvas;
  private Player player;
  private int playingIndex;
  private int slotCount;
  private int[] loopCounts;
  private int[] priorities;
  private int[] soundIds;
  private volatile boolean closed;

  public final synchronized void release() {
    if (!this.closed) {
      this.closed = true;
      stop(-1);
    }
  }

  public final boolean isEnabled() {
    // Enabled only while not closed and the canvas flag for the current mode is set: manualEnabled
    // in manual mode, soundEnabled otherwise.
    return !(this.closed || (this.canvas.manualMode ? !this.canvas.manualEnabled : !this.canvas.soundEnabled));
  }

  public final void setEnabled(boolean enabled) {
    if (isEnabled() != enabled) {
      // Any real change of state, enabling or disabling, first stops what is playing.
      stopPlayback();
      if (this.canvas.manualMode) {
        this.canvas.manualEnabled = enabled;
      } else {
        this.canvas.soundEnabled = enabled;
      }
    }
  }

  public final synchronized void configure(int index, int soundId, int loopCount, int unused) {
    if (!this.closed) {
      stopPlayback();
      this.loopCounts[index] = loopCount;
      this.priorities[index] = 0;
      this.soundIds[index] = soundId;
    }
  }

  private Player createPlayer(int soundIndex) {
    Player p = null;
    try {
      byte[] data = this.canvas.readSound(soundIndex);
      // The id is masked to its low ten bits before the type lookup, and any type not listed falls
      // back to MIDI.
      byte soundType = this.canvas.soundTypes[soundIndex & 0x3ff];
      String mediaType;
      if (soundType == 1) {
        mediaType = "audio/x-wav";
      } else if (soundType == 2) {
        mediaType = "audio/mpeg";
      } else if (soundType == 3) {
        mediaType = "audio/amr";
      } else if (soundType == 8) {
        mediaType = "audio/x-tone-seq";
      } else if (soundType == 9) {
        mediaType = "audio/imelody";
      } else {
        mediaType = "audio/midi";
      }
      InputStream is = new ByteArrayInputStream(data);
      p = Manager.createPlayer(is, mediaType);
    } catch (Exception ignored) {}
    // When creation fails p stays null, the exceptions from realize and prefetch are swallowed,
    // and null is returned.
    try {
      p.realize();
    } catch (Exception ignored) {}
    try {
      p.prefetch();
    } catch (Exception ignored) {}
    return p;
  }

  public final synchronized void stop(int index) {
    // Index -1 clears every slot by calling itself for each one, and each call stops playback and
    // marks its slot empty with sound id -1.
    if (index == -1) {
      for (int i = 0; i < this.slotCount; ++i) {
        stop(i);
      }
    } else {
      stopPlayback();
      this.soundIds[index] = -1;
    }
  }

  public final synchronized void play(int index) {
    // Only replace the current sound if its slot value does not exceed the new slot's
    if (isEnabled() && this.canvas.soundEnabled && (this.playingIndex < 0 || this.priorities[this.playingIndex] <= this.priorities[index])) {
      if (this.player != null) {
        stopPlayback();
      }
      Player p = createPlayer(this.soundIds[index]);
      // Cleared before the new Player is checked, so a failed creation leaves no slot marked as
      // playing.
      this.playingIndex = -1;
      if (p != null) {
        try {
          p.setLoopCount(this.loopCounts[index]);
        } catch (Exception ignored) {}
        try {
          p.prefetch();
        } catch (Exception ignored) {}
        try {
          p.setMediaTime(0L);
        } catch (Exception ignored) {}
        try {
          p.start();
        } catch (Exception ignored) {}
        this.player = p;
        this.playingIndex = index;
      }
    }
  }

  public final synchronized void stopPlayback() {
    if (this.player != null) {
      try {
        // Only a started Player is stopped before it is freed, and errors are ignored so the
        // reference is still dropped.
        if (this.player.getState() == Player.STARTED) {
          this.player.stop();
        }
        this.player.deallocate();
        this.player.close();
      } catch (Throwable t) {}
      this.player = null;
    }
    this.playingIndex = -1;
  }

  public SoundPlayer(AppCanvas canvas, int unused) {
    this.canvas = canvas;
    // -1 means no slot is playing, and all three slot arrays hold exactly slotCount entries.
    this.playingIndex = -1;
    this.slotCount = 10;
    this.loopCounts = new int[10];
    this.priorities = new int[10];
    this.soundIds = new int[10];
    canvas.soundPlayer = this;
  }
}
