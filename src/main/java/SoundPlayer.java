import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
  private GameCanvas game = null;
  private static SoundPlayer instance = null;
  private static byte currentTrack = -99;
  static int volume = 10;
  
  private static Player player = null;
  private VolumeControl volumeControl;
  
  
  public static SoundPlayer getInstance(GameCanvas paramGameCanvas)
  {
    if (instance == null)
      instance = new SoundPlayer(paramGameCanvas);
    return instance;
  }
  
  /**
   * Clamps to 0..100, so 150 becomes 100. A running player only picks up the new level on the next
   * playTrack call.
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
  
  public final void playTrack(byte paramByte, int paramInt)
  {
    
    // -99 asks for the default track: 0 while help is showing, otherwise 1.
    if (paramByte == -99)
    {
      paramByte = 0;
      if (!game.showingHelp) {
        paramByte = 1;
      }
    }
    // -1 only stops the player and keeps it and currentTrack. A later call with the same track
    // takes the resume branch without reloading.
    if (paramByte == -1)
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
        catch (Exception localException1)
        {
          return;
        }
      }
    }
    else
    {
      // The flag is set before loading, so it stays true even if loading fails.
      if (!GameView.musicPlaying) {
        GameView.musicPlaying = true;
      }
      if (currentTrack != paramByte)
      {
        if (player != null) {
          try
          {
            player.stop();
            player.close();
            player = null;
          }
          catch (Exception localException2) {}
        }
        currentTrack = paramByte;
        String str = "";
        switch (paramByte)
        {
        case 0: 
          str = "/1.mid";
          break;
        case 1: 
          str = "/2.mid";
          break;
        case 2: 
          str = "/g/7.mid";
        }
        InputStream localInputStream = null;
        try
        {
          localInputStream = game.midlet.getClass().getResourceAsStream(str);
          player = Manager.createPlayer(localInputStream, "audio/midi");
          // A loop count of -1 makes the player repeat indefinitely.
          player.setLoopCount(paramInt);
          player.realize();
          player.prefetch();
          volumeControl = ((VolumeControl)player.getControl("VolumeControl"));
          volumeControl.setLevel(volume);
          // While the exit screen is up the player is prepared but not started.
          if (!game.showingExit) {
            player.start();
          }
          localInputStream.close();
        }
        catch (Exception localException3)
        {
          // A track that failed to load is loaded afresh on the next call.
          currentTrack = -99;
          try
          {
            localInputStream.close();
          }
          catch (Exception localException5) {}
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
        catch (Exception localException4)
        {
          return;
        }
      }
    }
  }
  
  private SoundPlayer(GameCanvas paramGameCanvas)
  {
    game = paramGameCanvas;
  }
}
