package aaa.util;

import robocode.Rules;
import robocode.util.Utils;

/**
 * One tick of Robocode's movement rules.
 */
public final class Predictor {
    private Predictor() {
    }

    public static double getNewHeading(double heading, double turnRemaining, double velocity) {
        double maxTurn = Rules.getTurnRateRadians(velocity);
        return Utils.normalAbsoluteAngle(heading +
                Math.max(-maxTurn, Math.min(maxTurn, turnRemaining)));
    }

    public static double getNewVelocity(double velocity, double distanceRemaining,
                                        double maxVelocity) {
        // moving backwards is moving forwards with the signs flipped
        if (distanceRemaining < 0) {
            return -getNewVelocity(-velocity, -distanceRemaining, maxVelocity);
        }
        double goal = Math.min(maxVelocity, getStoppingVelocity(distanceRemaining));
        if (velocity >= 0) {
            return Math.max(velocity - Rules.DECELERATION,
                    Math.min(goal, velocity + Rules.ACCELERATION));
        }
        // brake first; a tick that crosses zero accelerates for the rest of it
        double brakeTime = Math.min(1, -velocity / Rules.DECELERATION);
        double speedUp = brakeTime * Rules.DECELERATION + (1 - brakeTime) * Rules.ACCELERATION;
        return Math.min(goal, velocity + speedUp);
    }

    /**
     * The highest speed from which braking by 2 a tick still stops within distance.
     */
    private static double getStoppingVelocity(double distance) {
        if (Double.isInfinite(distance)) {
            return Rules.MAX_VELOCITY;
        }
        // ticks needed to cover the distance while braking
        double ticks = Math.max(1, Math.ceil(
                (Math.sqrt(8 * distance / Rules.DECELERATION + 1) - 1) / 2));
        double brakeDistance = ticks * (ticks - 1) / 2 * Rules.DECELERATION;
        return (ticks - 1) * Rules.DECELERATION + (distance - brakeDistance) / ticks;
    }
}
