// Stand-in for the app's customised fork of android-iconify 1.x (old API): the icon names it used, each with a plain glyph.
package com.joanzapata.android.iconify;

public final class Iconify {
    private Iconify() {
    }

    public enum IconValue {
        addIcon('+'),
        addPhotoIcon('+'),
        albumAddIcon('+'),
        alertIcon('!'),
        cautionIcon('!'),
        checkIcon('\u2713'),
        checkSolidIcon('\u2714'),
        cropIcon('\u2702'),
        infoIcon('i'),
        linkCopyIcon('\u221e'),
        linkIcon('\u221e'),
        noImageIcon('\u2205'),
        noVideoIcon('\u2205'),
        pauseIcon('\u2016'),
        playIcon('\u25b6'),
        questionIcon('?'),
        rotateCCWIcon('\u21ba'),
        rotateCWIcon('\u21bb'),
        selectSolidIcon('\u25cf'),
        skipEndIcon('\u21e5'),
        tagIcon('#'),
        thirdPartyShare('\u2197'),
        trashIcon('\u00d7');

        final char character;

        IconValue(char character) {
            this.character = character;
        }
    }
}
