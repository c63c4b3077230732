/*
 * Keys into Sound's effect map; each key needs an entry loaded there.
 */
package com.dalrelio.puzzleunicorn.utils;

public enum SoundType {
    CLICK,
    WIN
}
