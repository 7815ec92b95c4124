/*
 * Lazily created singleton that loads two short sounds into a one-stream SoundPool and plays one
 * of them, chosen by a boolean.
 */
package com.zaltatro.TBOS.common;

import android.media.AudioManager;
import android.media.SoundPool;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

public class SoundPlayer {
    private static SoundPlayer instance;
    private final SoundPool mSndPool;
    private int mRightSound;
    private int mWrongSound;

    private SoundPlayer()
    {
        // With at most one stream, starting a sound while another plays stops the earlier one.
        mSndPool=new SoundPool(1,AudioManager.STREAM_MUSIC,0);
        loadSounds();
    }

    public synchronized static SoundPlayer getInstance()
    {
        if(instance==null)
            instance=new SoundPlayer();
        return instance;
    }
    private void loadSounds()
    {
        // SoundPool loads asynchronously, so a play call made before loading finishes may be
        // silent.
        mRightSound=mSndPool.load(ZaltaTroApplication.getApplication(),R.raw.ping,1);
        mWrongSound=mSndPool.load(ZaltaTroApplication.getApplication(),R.raw.basso,1);
    }
    public void playSound(boolean toPlayRight)
    {
        int sound= toPlayRight ? mRightSound : mWrongSound;
        // Full left and right volume, priority 0, no loop (plays once), normal rate.
        mSndPool.play(sound, 1, 1, 0, 0, 1);
    }

}
