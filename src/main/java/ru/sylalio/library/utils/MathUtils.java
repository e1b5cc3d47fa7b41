/*
 * Geometry and pricing helpers: the area of a four-corner outline from its side and diagonal
 * lengths, and the surcharge of the first weight tier that contains a given weight.
 */
package ru.sylalio.library.utils;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.sylalio.library.model.native_classes.delivery.Overweight;
import ru.sylalio.library.model.native_classes.recognition.Point;

public class MathUtils {

    /**
     * Area from the four sides and the two diagonals. A unit square gives 1. Any list not of
     * size 4 gives 0.
     */
    public static double squareOfQuadrilateral(@NonNull ArrayList<Point> corners) {
        if(corners.size() != 4) return 0;
        double a = length(corners.get(0), corners.get(1));
        double b = length(corners.get(1), corners.get(2));
        double c = length(corners.get(2), corners.get(3));
        double d = length(corners.get(3), corners.get(0));

        double e = length(corners.get(0), corners.get(2));
        double f = length(corners.get(1), corners.get(3));
        // In the diagonal form of Bretschneider's formula, area = sqrt(4e²f² − (a²+c²−b²−d²)²) /
        // 4, the corners must be in order around the outline so that e and f are the diagonals.
        double s = a * a + c * c - b * b - d * d;
        // Rounding can push the radicand slightly below zero; clamping to 0 keeps sqrt from
        // returning NaN for degenerate shapes.
        return Math.sqrt(Math.max(0., 4 * e * e * f * f - s * s)) / 4;
    }

    private static double length(Point a, Point b) {
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2));
    }

    public static double getOverweightPrice(List<Overweight> overweightList, double weight) {
        // A null list, or a weight that falls in no tier, gives a surcharge of 0.
        if(overweightList == null) return 0.;
        double price = 0.;
        for(Overweight o: overweightList) {
            // The first matching tier wins.
            if(o.contains(weight)) {
                price = o.getExtra();
                break;
            }
        }
        return price;
    }

}
