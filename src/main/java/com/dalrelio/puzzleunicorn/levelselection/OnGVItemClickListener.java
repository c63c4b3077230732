/*
 * Callback through which a tapped level cell passes its level number.
 */
package com.dalrelio.puzzleunicorn.levelselection;

public interface OnGVItemClickListener {
    void OnGVItemClick(String levelNumber);
}
