/*
 * Checks the arithmetic and rules under the measurement by calling the activity's fields and
 * methods directly, with no UI and no audio. The activity is only built, not set up. Covered are
 * the complex arithmetic, the bridge solution with its open/short/load correction, the final
 * averaging state, the unit formatting of valueRLC and the delay picked during calibration of the
 * node V0.
 */
package ru.norvirio.lcrmeterdemo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that the measurement rests on, each through the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The activity is built without setup, so its lifecycle never runs and each test sets the
     * fields it needs.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();

    private static void assertComplex(double re, double im, Complex z) {
        assertEquals(re, z.re(), 1e-12);
        assertEquals(im, z.im(), 1e-12);
    }

    @Test
    public void complexArithmeticAsTheBridgeUsesIt() {
        Complex a = new Complex(1., 2.);
        Complex b = new Complex(3., 4.);
        assertComplex(-2., -2., Complex.sub(a, b));
        assertComplex(-5., 10., Complex.mult(a, b));
        // (1+2i)/(3+4i) = (1+2i)(3-4i)/25 = (11+2i)/25.
        assertComplex(0.44, 0.08, Complex.div(a, b));
        // 1/(3+4i) = (3-4i)/25.
        assertComplex(0.12, -0.16, Complex.div(1., b));
        assertComplex(-1000., -2000., Complex.mult(-1000., a));
        assertComplex(2., 4., Complex.mult(a, 2.));
        assertComplex(0.5, 1., Complex.div(a, 2.));
        assertEquals(5., Complex.abs(b), 1e-12);
    }

    @Test
    public void bridgeSolutionAndOpenShortLoadCorrection() {
        // V1 = 1, node V0 = 0.5 (microphone gain 1), V2 = 0: a 1 kOhm part
        activity.value = new double[] {1., 0., 0., 0., 0., 0., 0.5, 0., 0., 0., 0., 0.};
        activity.calibrV0 = new Complex(1., 0.);
        activity.calibr1k = new Complex(1000., 0.);
        activity.calibrR0 = 1000.;
        activity.state = 2;
        activity.indexVmax = 6;
        // With V1 = 1 and V0 = 0.5 the node halves the drive, so the part equals the 1000 Ω
        // reference.
        activity.calcIterationZx();
        assertEquals(1000., activity.reZ, 1e-9);
        assertEquals(0., activity.imZ, 1e-9);
        assertEquals(1000., activity.reZc, 1e-9);
        // The next drive cancels V1 through Z: V2 = -V1
        assertEquals(-activity.value[0], activity.value[2], 1e-12);

        // A 2.2 kOhm reading scaled by a 1 kOhm reading that the user named 2000 Ohm, less a 10 Ohm short
        activity.value = new double[] {1., 0., 0., 0., 0., 0., 2200. / 3200., 0., 0., 0., 0., 0.};
        activity.calibrRs = 10.;
        activity.calibrR0 = 2000.;
        activity.calcIterationZx();
        // The expected value is (2200 − 10) / (1000 − 10) × 2000: the raw reading less the short,
        // over the 1 kΩ reference less the short, times the value the user named.
        assertEquals(2000. * 2190. / 990., activity.reZc, 1e-6);
        // Out of the demo range: marked for the notice
        activity.calibrR0 = 10.;
        activity.calcIterationZx();
        // A reading outside the demo range is replaced by the activity's PI constant, which marks
        // it for the notice.
        assertEquals(activity.PI, activity.reZc, 0.);
    }

    @Test
    public void finalStateAveragesEverySampleFromTheDelayOn() {
        activity.mode = activity.modeOld = activity.MODE_START;
        activity.indexFreqOld = activity.indexFreq;
        // indexVmax + 2 is the state where the samples are averaged; limV0 is set so high that no
        // sample is rejected.
        activity.state = activity.indexVmax + 2;
        activity.delay1s = 10;
        activity.limV0 = 1e9;
        activity.value = new double[12];
        activity.V0 = new double[30];
        activity.calibrV0 = activity.calibr1k = new Complex(1., 0.);
        for (int sample = 0; sample <= 10; sample++) {
            activity.value[6] = sample == 5 ? 12. : 1.;
            activity.stateMachine();
        }
        // Samples 0 through 10 are eleven values summing to 10 × 1 + 12 = 22, so the average is 2.
        assertEquals(22. / 11., activity.value[6], 1e-12);
    }

    @Test
    public void valueRlcPicksTheUnitBand() {
        // Values below 1000 keep the base unit with one decimal; 1000 and above move to k or M
        // with three decimals.
        assertEquals("R=999.9 \u2126", activity.valueRLC("R=", 999.9));
        assertEquals("R=1.000 k\u2126", activity.valueRLC("R=", 1000.));
        assertEquals(" || Rp=47.00 k\u2126", activity.valueRLC(" || Rp=", 47e3));
        assertEquals("R=2.500 M\u2126", activity.valueRLC("R=", 2.5e6));
        assertEquals("C=4.700 nF", activity.valueRLC("C=", 4.7e-9));
        // Below 1 pF the value stays in pF with two decimals.
        assertEquals("C=0.50 pF", activity.valueRLC("C=", 5e-13));
        assertEquals("Cp=220.0 uF", activity.valueRLC("Cp=", 220e-6));
        assertEquals("L=100.0 mH", activity.valueRLC("L=", 0.1));
        assertEquals("L=0.10 nH", activity.valueRLC("L=", 1e-10));
        // A label outside the known set yields "No value".
        assertEquals("No value", activity.valueRLC("Z=", 1.));
    }

    @Test
    public void calibrationPicksTheDelayAfterTheLargestRise() {
        activity.V0 = new double[30];
        for (int i = 0; i < 10; i++) {
            double level = i < 3 ? 0.001 * i : 0.01;
            activity.V0[i] = level;
            activity.V0[i + 10] = -level;
            activity.V0[i + 20] = level;
        }
        // V0 holds three records of ten levels; the largest rise, 0.002 to 0.01, falls between
        // indices 2 and 3, so delay 3 is picked and the limit becomes 0.01.
        activity.calibrationV0(0.01);
        assertEquals(3, activity.delayV0);
        assertComplex(1., -1., activity.calibrV0);
        assertEquals(0.01, activity.limV0, 1e-12);

        // No rise at all: all ten records are averaged
        java.util.Arrays.fill(activity.V0, 20, 30, 0.02);
        activity.calibrationV0(0.01);
        assertEquals(0, activity.delayV0);
        assertEquals(0.02, activity.limV0, 1e-12);
        // With delay 0, all ten levels of the first record are averaged, (0.003 + 0.07) / 10 =
        // 0.0073, and divided by 0.01 to give 0.73.
        assertEquals((0.001 + 0.002 + 7 * 0.01) / 10 / 0.01, activity.calibrV0.re(), 1e-12);
    }
}
