package app.audio2;

/**
 * onPosition receives milliseconds. onPlaybackStarted fires once per run, at the first frame that advances
 * the position.
 */
public interface PlayerCallback {
	public boolean onFinish(boolean r);
	public void onPosition(long pos);
	public void onPlaybackStarted();
}
