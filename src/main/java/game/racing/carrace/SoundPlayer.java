/*
 * Each play method fires one preloaded sample once, at half volume on both channels and at normal
 * rate. The constructor builds the pool with AudioAttributes for games on Lollipop and later, and
 * with the older stream-type constructor on earlier versions.
 */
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
    /**
     * Up to three effects can sound at once; a further play makes SoundPool stop an existing
     * stream.
     */
    final int SOUND_POOL_MAX = 3;
    private static int starPickedSound;
    private static int jumpSound;
    private static int carHitSound;
    private static int clickSound;

    private static SoundPool soundPool;

    public SoundPlayer(Context context) {
        if (soundPool != null)
            soundPool.release();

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


        // The sample IDs go into static fields, so every instance plays from the most recently
        // built pool; a play call made before its sample finishes loading may make no sound.
        starPickedSound = soundPool.load(context, R.raw.star_picked, 1);
        jumpSound = soundPool.load(context, R.raw.jump_sound, 1);
        carHitSound = soundPool.load(context, R.raw.crash_sound, 1);
        clickSound = soundPool.load(context, R.raw.click, 1);
    }

    public void playStarPickedSound() {
        // Arguments are left and right volume 0.5, priority 1, loop 0 (play once) and rate 1
        // (normal speed).
        soundPool.play( starPickedSound, 0.5f, 0.5f, 1, 0, 1 );
    }

    public void playJumpSound() {
        soundPool.play( jumpSound, 0.5f, 0.5f, 1, 0, 1 );
    }

    public void playCarHitSound() {
        soundPool.play( carHitSound, 0.5f, 0.5f, 1, 0, 1 );
    }

    public void playClickSound() {
        soundPool.play( clickSound, 0.5f, 0.5f, 1, 0, 1 );
    }
}
