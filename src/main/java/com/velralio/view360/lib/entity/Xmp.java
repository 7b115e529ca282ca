/*
 * Immutable pair of angles in degrees that XMPUtil.getXmp builds from a GPano packet; an absent
 * tag reaches here as 0.
 */
package com.velralio.view360.lib.entity;

/**
 * 情景画像のXMP(GPano)から読んだ向き
 */
public class Xmp {
    private final double pitchDegrees;
    private final double rollDegrees;

    public Xmp(double pitchDegrees, double rollDegrees) {
        this.pitchDegrees = pitchDegrees;
        this.rollDegrees = rollDegrees;
    }

    public double getPitchDegrees() {
        return pitchDegrees;
    }

    public double getRollDegrees() {
        return rollDegrees;
    }
}
