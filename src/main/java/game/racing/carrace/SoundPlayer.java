package game.racing.carrace;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

/**
 * Four short effects are preloaded into a static SoundPool shared by all instances. Each
 * constructor call releases the pool, rebuilds it and reloads the effects.
 */
public class SoundPlayer {
    final int SOUND_POOL_MAX = 3;
    private static int hitOrangeSound;
    private static int hitPinkSound;
    private static int hitBlackSound;
    private static int hitClickSound;

    private static SoundPool soundPool;

    public SoundPlayer(Context context) {
        if (soundPool != null)
            soundPool.release();

        // SoundPool.Builder exists only from API 21. Older devices use the legacy constructor with
        // the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams( SOUND_POOL_MAX )
                    .build();
        } else {
            soundPool = new SoundPool( SOUND_POOL_MAX, AudioManager.STREAM_MUSIC, 0);
        }


        // Loading is asynchronous. Playing a sound before its load finishes produces nothing.
        hitOrangeSound = soundPool.load(context, R.raw.star_picked, 1);
        hitPinkSound = soundPool.load(context, R.raw.jump_sound, 1);
        hitBlackSound = soundPool.load(context, R.raw.crash_sound, 1);
        hitClickSound = soundPool.load(context, R.raw.click, 1);
    }

    public void playStarPickedSound() {
        // Half volume on both channels, priority 1, no loop, normal rate.
        soundPool.play( hitOrangeSound, 0.5f, 0.5f, 1, 0, 1 );
    }

    public void playJumpSound() {
        soundPool.play( hitPinkSound, 0.5f, 0.5f, 1, 0, 1 );
    }

    public void playCarHitSound() {
        soundPool.play( hitBlackSound, 0.5f, 0.5f, 1, 0, 1 );
    }

    public void playClickSound() {
        soundPool.play( hitClickSound, 0.5f, 0.5f, 1, 0, 1 );
    }
}
