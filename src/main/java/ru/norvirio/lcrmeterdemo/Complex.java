/*
 * Immutable complex values with static arithmetic: subtraction, multiplication, division and
 * magnitude, each returning a new instance. The overloads that take a double either promote it to
 * a real complex value or scale both parts by it.
 */
package ru.norvirio.lcrmeterdemo;

/**
 * An immutable complex number re + i·im, with the static arithmetic that the bridge solution uses.
 */
public class Complex {
    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double re() {
        return re;
    }

    public double im() {
        return im;
    }

    public static double abs(Complex a) {
        return Math.hypot(a.re, a.im);
    }

    public static Complex sub(Complex a, Complex b) {
        return new Complex(a.re - b.re, a.im - b.im);
    }

    public static Complex mult(Complex a, Complex b) {
        return new Complex(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
    }

    public static Complex mult(double a, Complex b) {
        return new Complex(a * b.re, a * b.im);
    }

    public static Complex mult(Complex a, double b) {
        // Delegates to the (double, Complex) overload, so both operand orders share one formula.
        return mult(b, a);
    }

    public static Complex div(Complex a, Complex b) {
        // Division multiplies by the conjugate of b over |b|²; for (1+2i)/(3+4i), d=25, giving
        // (3+8)/25=0.44 and (6-4)/25=0.08. A zero b makes d zero, so the parts come out infinite
        // or NaN and nothing is thrown.
        double d = b.re * b.re + b.im * b.im;
        return new Complex((a.re * b.re + a.im * b.im) / d, (a.im * b.re - a.re * b.im) / d);
    }

    public static Complex div(double a, Complex b) {
        return div(new Complex(a, 0.), b);
    }

    public static Complex div(Complex a, double b) {
        return new Complex(a.re / b, a.im / b);
    }
}
