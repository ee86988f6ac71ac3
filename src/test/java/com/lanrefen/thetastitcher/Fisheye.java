package com.lanrefen.thetastitcher;

import com.lanrefen.pso.CustomFunction;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

/**
 * Test helper: CustomFunction's own lens model (ForwardFish2Eq) at any photo size W x 2W, its
 * inverse, and a dual-fisheye photo rendered through it from a pattern of direction.
 */
final class Fisheye {

    interface Pattern {
        int rgb(double[] dir);
    }

    /** A smooth colour of direction, different in each part of the sphere, with stripes of longitude. */
    static final Pattern GRADIENT = d -> rgb(128 + 110 * d[0], 128 + 110 * d[1],
            128 + 70 * d[2] + 40 * Math.sin(6 * Math.atan2(d[2], d[0])));

    /** Fine texture across the rows of lens 0's axis (red) and around it (blue), not periodic. */
    static final Pattern TEXTURE = d -> {
        double t = Math.acos(Math.max(-1, Math.min(1, d[1]))), a = Math.atan2(d[2], d[0]);
        return rgb(128 + 60 * Math.sin(23 * t) + 50 * Math.sin(37 * t + 1), 128 + 110 * d[1],
                128 + 100 * Math.sin(7 * a + 2 * t));
    };

    private static final Method FORWARD;

    static {
        try {
            FORWARD = CustomFunction.class.getDeclaredMethod("ForwardFish2Eq", double[].class, double[].class,
                    boolean.class, double[].class, double.class);
            FORWARD.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    private Fisheye() {
    }

    static int rgb(double r, double g, double b) {
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** Direction of photo pixel (x, y) of lens 0 or 1 in a photo of height h, calibration p. */
    static double[] direction(int lens, double x, double y, double[] p, int h) {
        double s = h / 3648.0;
        double cx = (lens == 0 ? h / 2.0 + p[0] * s : 1.5 * h + p[2] * s);
        double cy = h / 2.0 + (lens == 0 ? p[1] : p[3]) * s;
        double[] euler = lens == 0 ? new double[3] : new double[]{p[5], p[6], p[7]};
        try {
            return (double[]) FORWARD.invoke(new CustomFunction(), new double[]{y, x},
                    new double[]{cy, cx, h / 2.0}, lens == 1, euler, 1 + p[4]);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The photo pixel {x, y} of lens 0 or 1 that looks along dir, by Newton steps on direction(). */
    static double[] pixel(int lens, double[] dir, double[] p, int h) {
        double x = lens == 0 ? h / 2.0 - dir[0] * h / 2 : 1.5 * h + dir[0] * h / 2;
        double y = h / 2.0 + dir[2] * h / 2;
        for (int it = 0; it < 30; it++) {
            double[] f = direction(lens, x, y, p, h);
            double[] fx = direction(lens, x + 0.01, y, p, h);
            double[] fy = direction(lens, x, y + 0.01, p, h);
            // least squares step on the 3 x 2 Jacobian
            double a = 0, b = 0, c = 0, u = 0, v = 0;
            for (int i = 0; i < 3; i++) {
                double jx = (fx[i] - f[i]) / 0.01, jy = (fy[i] - f[i]) / 0.01, e = dir[i] - f[i];
                a += jx * jx; b += jx * jy; c += jy * jy; u += jx * e; v += jy * e;
            }
            double det = a * c - b * b;
            x += (c * u - b * v) / det;
            y += (a * v - b * u) / det;
        }
        return new double[]{x, y};
    }

    /** A 2h x h dual-fisheye photo of the pattern through the model with calibration p. */
    static BufferedImage render(int h, double[] p, Pattern pattern) {
        BufferedImage img = new BufferedImage(2 * h, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < 2 * h; x++) {
                img.setRGB(x, y, pattern.rgb(direction(x < h ? 0 : 1, x, y, p, h)));
            }
        }
        return img;
    }
}
