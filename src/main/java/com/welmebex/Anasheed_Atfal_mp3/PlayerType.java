/*
 * Play modes for an episode: streamed directly, or downloaded first.
 */
package com.welmebex.Anasheed_Atfal_mp3;

/** How an episode is played: streamed, or downloaded before it plays. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
