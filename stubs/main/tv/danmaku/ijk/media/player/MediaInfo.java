/*
 * Stand-in for ijkplayer: details of the media a player has opened.
 */
package tv.danmaku.ijk.media.player;

public class MediaInfo {
}
