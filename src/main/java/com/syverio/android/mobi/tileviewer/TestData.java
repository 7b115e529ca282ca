/*
 * A lazily created single instance that returns a random entry from a static array of image
 * resource ids.
 */
package com.syverio.android.mobi.tileviewer;

import java.util.Random;

public class TestData {

    public static int[] testImgResAryAll = new int[] {};
    private static TestData sInstance = null;
    private Random randGen = new Random();
    private TestData() {

    }

    public static TestData getInstance() {
        if (sInstance == null) {
            sInstance = new TestData();
        }
        return sInstance;
    }

    public int getRandomImgResId() {
        int max = testImgResAryAll.length;
        // nextInt throws IllegalArgumentException when max is 0, which is the case while the array
        // stays empty.
        int randNum = randGen.nextInt(max);
        return testImgResAryAll[randNum];
    }
}
