/*
 * Stand-in for ijkplayer: a track (audio, video, text) of the media being played.
 */
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {
}
