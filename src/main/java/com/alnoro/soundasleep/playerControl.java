/*
 * Adapts one MediaPlayer to MediaController's control interface, forwarding start, pause, seek and
 * position queries to it while reporting that seeking is not offered and nothing is buffered.
 */
package com.alnoro.soundasleep;

import android.media.MediaPlayer;
import android.widget.MediaController;

public class playerControl implements MediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener {
	private MediaPlayer localPlayer;
	private boolean prepared = false;
public playerControl(MediaPlayer mPlayer){
	localPlayer = mPlayer;
}

@Override
public boolean canPause() {
	return true;
}

@Override
public boolean canSeekBackward() {
	return false;
}

@Override
public boolean canSeekForward() {
	return false;
}

@Override
public int getBufferPercentage() {
	return 0;
}

@Override
public int getCurrentPosition() {
	return localPlayer.getCurrentPosition();
}

@Override
public int getDuration() {
	return localPlayer.getDuration();
}

@Override
public boolean isPlaying() {
	return localPlayer.isPlaying();
}

@Override
public void pause() {
	localPlayer.pause();
}

@Override
public void seekTo(int pos) {
	localPlayer.seekTo(pos);
}

@Override
public void start() {
	localPlayer.start();
}


/**
 * prepared becomes true only if this object is registered as the player's OnPreparedListener;
 * isPrepared reads it.
 */
@Override
public void onPrepared(MediaPlayer mp) {
	prepared = true;
	
}
public boolean isPrepared()
{
	return prepared;
}
@Override
public int getAudioSessionId() {
	return localPlayer.getAudioSessionId();
}


}
