/*
 * Holds the colors, gradient and progress counts that MyProgressView reads and updates while
 * drawing its bar.
 */
package com.ralleren.tvslide4droid;

class PBarParams {
    final ELDesign.DesignPlayer designPlayer;
    int color;
    int backcolor;
    float ignored;
    float total;
    float actual;
    float gradient;

    PBarParams(ELDesign.DesignPlayer designPlayer) {
        this.designPlayer = designPlayer;
    }
}
