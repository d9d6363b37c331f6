/*
 * Fits a parabola y = a(x − vertexX)² + vertexY through a vertex and one end point, and derives
 * offsets and scaled values from it. fitCurve replaces all four points and recomputes the
 * curvature a, which evaluate, the root helpers and projectedValue read. projectedValueFromRange
 * chains distanceToRoot, getOffsetRoot and projectedValue.
 */
package jk.altair.airspace;

/**
 * Parabola defined by a vertex and an end point, used to project values over distances.
 */
public class ParabolaModel {

    /**
     * The constructor fits these defaults, giving a = (−3.8 + 0.9) / (25 − 12.22)² ≈ −0.0178.
     */
    private double vertexX = 12.222222222222221, vertexY = -0.9, endX = 25, endY = -3.8;
    private double a = 1;

    public ParabolaModel() {
        fitCurve(vertexX, vertexY, endX, endY);
    }

    double getRootX() {
        double x1 = -Math.sqrt(a * 4 * (a * vertexX * vertexX + vertexY)) - a * 2 * vertexX;
        // The 2a·vertexX terms cancel, so this returns −√(4a(a·vertexX² + vertexY)) / (2a); a
        // negative radicand yields NaN, and a = 0 returns 0.
        return a != 0 ? (a * 2 * vertexX + x1) / (a * 2) : 0;
    }

    public double evaluate(double x) {
        return a * (x - vertexX) * (x - vertexX) + vertexY;
    }

    // Law of cosines between the root distance and y, subtracted from the root distance
    double distanceToRoot(double x, double y, double a) {
        double root = this.getRootX();
        double step = Math.sqrt(root * root + y * y - y * root * 2 * Math.cos(x - a));
        return root - step;
    }

    public double projectedValue(double sample, double halfDistance, double alpha, double glideRatio, double beta) {
        double yy = Math.cos(alpha) * halfDistance;
        double yx = Math.sin(alpha) * halfDistance;
        double zy = Math.cos(beta) * glideRatio;
        double zx = Math.sin(beta) * glideRatio;
        // Dividing by the length of the summed polar vectors gives infinity or NaN when that
        // length is zero.
        double scale = sample / Math.sqrt((yy + zy) * (yy + zy) + (yx + zx) * (yx + zx));
        double offset = evaluate(halfDistance);
        return offset * scale;
    }

    public void fitCurve(double vertexX, double vertexY, double endX, double endY) {
        this.vertexX = vertexX;
        this.vertexY = vertexY;
        this.endX = endX;
        this.endY = endY;
        if (endX != vertexX) {
            // This keeps evaluate(endX) equal to endY; equal x values leave a flat line at
            // vertexY.
            a = (endY - vertexY) / ((endX - vertexX) * (endX - vertexX));
        } else {
            a = 0;
        }
    }

    double getOffsetRoot(double value) {
        final double x = vertexX + value;
        double x1 = -Math.sqrt(a * 4 * (a * x * x + vertexY)) - a * 2 * x;
        // Same as getRootX with the vertex shifted by value, which is then subtracted back.
        return a != 0 ? (a * 2 * x + x1) / (a * 2) - value : 0;
    }

    double getOffsetRootFromAngle(double angle, double max, double travelled) {
        return getOffsetRoot(distanceToRoot(angle, max, travelled));
    }

    double projectedValueFromRange(double current, double maxDistance, double targetDistance, double oldTravel) {
        double offset = getOffsetRootFromAngle(maxDistance, targetDistance, oldTravel);
        return projectedValue(current, offset, maxDistance, targetDistance, oldTravel);
    }
}
