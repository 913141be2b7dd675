/*
 * Plays background MIDI through a single shared Player: getInstance keeps one instance tied to the
 * canvas, and playTrack either stops the music or starts a numbered track, reusing the current
 * Player when the same track is asked for again. currentTrack and GameView.musicPlaying record
 * what is loaded and whether music is on, and the canvas's showingExit flag holds back start while
 * the exit screen shows.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
  private GameCanvas game = null;
  private static SoundPlayer instance = null;
  /**
   * -99 means nothing is loaded, so the first request for a track builds a player.
   */
  private static byte currentTrack = -99;
  static int volume = 10;
  
  private static Player player = null;
  private VolumeControl volumeControl;
  
  
  public static SoundPlayer getInstance(GameCanvas canvas)
  {
    if (instance == null)
      instance = new SoundPlayer(canvas);
    return instance;
  }
  
  /**
   * Clamps to 0..100; the new level reaches the player on its next playTrack call.
   */
  public static void setVolume(int vol)
  {
    volume = vol;
    if (vol < 0) {
      volume = 0;
    } else if (volume > 100) {
      volume = 100;
    }
  }
  
  public final void playTrack(byte track, int loopCount)
  {
    
    // -99 picks the default track: 0 while showingHelp is set, otherwise 1.
    if (track == -99)
    {
      track = 0;
      if (!game.showingHelp) {
        track = 1;
      }
    }
    // -1 stops the player only if music is marked playing; it stays loaded, so a later call with
    // the same track restarts it.
    if (track == -1)
    {
      if (player != null) {
        try
        {
          if (GameView.musicPlaying)
          {
            player.stop();
            GameView.musicPlaying = false;
          }
          return;
        }
        catch (Exception e)
        {
          return;
        }
      }
    }
    else
    {
      if (!GameView.musicPlaying) {
        GameView.musicPlaying = true;
      }
      if (currentTrack != track)
      {
        if (player != null) {
          try
          {
            player.stop();
            player.close();
            player = null;
          }
          catch (Exception e) {}
        }
        currentTrack = track;
        String path = "";
        // Tracks 0, 1 and 2 map to MIDI resources; the stream is closed once the player is
        // prefetched and started.
        switch (track)
        {
        case 0: 
          path = "/1.mid";
          break;
        case 1: 
          path = "/2.mid";
          break;
        case 2: 
          path = "/g/7.mid";
        }
        InputStream stream = null;
        try
        {
          stream = game.midlet.getClass().getResourceAsStream(path);
          player = Manager.createPlayer(stream, "audio/midi");
          player.setLoopCount(loopCount);
          player.realize();
          player.prefetch();
          volumeControl = (VolumeControl)player.getControl("VolumeControl");
          volumeControl.setLevel(volume);
          if (!game.showingExit) {
            player.start();
          }
          stream.close();
        }
        catch (Exception e)
        {
          // A track that failed to load is loaded afresh on the next call.
          currentTrack = -99;
          try
          {
            stream.close();
          }
          catch (Exception closeError) {}
          return;
        }
      }
      else if (player != null)
      {
        try
        {
          volumeControl.setLevel(volume);
          if (!game.showingExit) {
            player.start();
          }
          return;
        }
        catch (Exception e)
        {
          return;
        }
      }
    }
  }
  
  private SoundPlayer(GameCanvas canvas)
  {
    game = canvas;
  }
}
