// Stand-in for greedo-layout's GreedoLayoutSizeCalculator: only the delegate interface that the gallery adapter implements.
package com.fivehundredpx.greedolayout;

public class GreedoLayoutSizeCalculator {
    public interface SizeCalculatorDelegate {
        double aspectRatioForIndex(int index);
    }
}
