package com.drasario.utils;

/**
 * Conversions between the stored metric values (cm, kg) and the imperial units the screens offer:
 * feet and inches for height, stones and pounds or pounds only for weight.
 */
public class Measurements {
    private static final double CM_PER_INCH = 2.54;
    private static final double KG_PER_POUND = 0.45359237;
    private static final double POUNDS_PER_STONE = 14;

    public static double ImperialHeightToMetric(double feet, double inches) {
        return (feet * 12 + inches) * CM_PER_INCH;
    }

    public static double ImperialWeightToMetric(double stones, double pounds) {
        return (stones * POUNDS_PER_STONE + pounds) * KG_PER_POUND;
    }

    public static double ImperialUsaWeightToMetric(double pounds) {
        return pounds * KG_PER_POUND;
    }

    /** Whole feet, e.g. 180 cm gives 5. */
    public static double MetricHeightToFeet(double cm) {
        return Math.floor(inches(cm) / 12);
    }

    /** The inches left over after the whole feet, e.g. 180 cm gives 10.87. */
    public static double MetricHeightToInchesRemaining(double cm) {
        return inches(cm) - MetricHeightToFeet(cm) * 12;
    }

    /** Whole stones, e.g. 80 kg gives 12. */
    public static double MetricWeightToStones(double kg) {
        return Math.floor(MetricWeightToPounds(kg) / POUNDS_PER_STONE);
    }

    /** The pounds left over after the whole stones, e.g. 80 kg gives 8.37. */
    public static double MetricWeightToPoundsRemaining(double kg) {
        return MetricWeightToPounds(kg) - MetricWeightToStones(kg) * POUNDS_PER_STONE;
    }

    public static double MetricWeightToPounds(double kg) {
        return roundMicro(kg / KG_PER_POUND);
    }

    private static double inches(double cm) {
        return roundMicro(cm / CM_PER_INCH);
    }

    /** Rounds to a millionth, so 5' 10" converted to cm and back is 5' 10" again, not 5' 9.999". */
    private static double roundMicro(double value) {
        return Math.round(value * 1000000d) / 1000000d;
    }
}
