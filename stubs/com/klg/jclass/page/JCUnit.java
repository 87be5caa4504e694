// Stand-in for the print library (com.klg.jclass.page): units of length and measures in them.
package com.klg.jclass.page;

import java.util.ArrayList;
import java.util.List;

public class JCUnit {

    public static final JCUnit POINTS = new JCUnit("pt", 1.0);
    public static final JCUnit INCHES = new JCUnit("in", 72.0);

    private final String name;
    private final double points;

    private JCUnit(String name, double points) {
        this.name = name;
        this.points = points;
    }

    public static List<Measure> doublesToMeasures(JCUnit unit, double[] values) {
        List<Measure> measures = new ArrayList<>(values.length);
        for (double value : values) {
            measures.add(new Measure(unit, value));
        }
        return measures;
    }

    public String toString() {
        return name;
    }

    /** A length: a value in a unit. */
    public static class Measure {
        private final JCUnit unit;
        private final double value;

        public Measure(JCUnit unit, double value) {
            this.unit = unit;
            this.value = value;
        }

        public double getAs(JCUnit other) {
            return value * unit.points / other.points;
        }

        double points() {
            return value * unit.points;
        }

        public String toString() {
            return value + unit.name;
        }
    }
}
