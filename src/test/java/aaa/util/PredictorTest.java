/*
 * Checks single ticks of Predictor against Robocode's movement rules: accelerating, braking to
 * stop exactly on the distance, reversing through zero, and the turn-rate cap.
 */
package aaa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PredictorTest {
    @Test
    void acceleratesByOneUpToMaxVelocityAndHoldsIt() {
        assertEquals(1, Predictor.getNewVelocity(0, Double.POSITIVE_INFINITY, 8), 1e-9);
        assertEquals(8, Predictor.getNewVelocity(7.5, Double.POSITIVE_INFINITY, 8), 1e-9);
        assertEquals(8, Predictor.getNewVelocity(8, Double.POSITIVE_INFINITY, 8), 1e-9);
        // The goal is capped at maxVelocity 6, below 5.5 + 1, because 100 left allows a far higher
        // stopping speed.
        assertEquals(6, Predictor.getNewVelocity(5.5, 100, 6), 1e-9);
        assertEquals(-1, Predictor.getNewVelocity(0, Double.NEGATIVE_INFINITY, 8), 1e-9);
    }

    @Test
    void brakesByTwoToStopExactlyOnTheDistance() {
        assertEquals(6, Predictor.getNewVelocity(8, 0, 8), 1e-9);
        // 8 with 12 left: 6, 4, 2 cover exactly 12
        double velocity = 8;
        double left = 12;
        for (int i = 0; i < 4; i++) {
            velocity = Predictor.getNewVelocity(velocity, left, 8);
            left -= velocity;
        }
        assertEquals(0, velocity, 1e-9);
        assertEquals(0, left, 1e-9);
        // With 1 left the stopping velocity is 1: one tick, no brake distance, so 1 / 1.
        assertEquals(1, Predictor.getNewVelocity(2, 1, 8), 1e-9);
    }

    @Test
    void reversingBrakesFirstAndCrossesZeroWithinATick() {
        assertEquals(6, Predictor.getNewVelocity(8, Double.NEGATIVE_INFINITY, 8), 1e-9);
        // half a tick braking from 1, half accelerating: -0.5
        assertEquals(-0.5, Predictor.getNewVelocity(1, Double.NEGATIVE_INFINITY, 8), 1e-9);
        // From -1, half a tick braking by 2 and half accelerating by 1 give a speed-up of 1.5,
        // ending at 0.5.
        assertEquals(0.5, Predictor.getNewVelocity(-1, Double.POSITIVE_INFINITY, 8), 1e-9);
    }

    @Test
    void turnIsCappedByTheTurnRate() {
        // The turn rate is 10 - 0.75 × |velocity| degrees, so 10 at rest and 4 at speed 8; the
        // heading -4° normalizes to 356°.
        assertEquals(Math.toRadians(10), Predictor.getNewHeading(0, Math.PI, 0), 1e-9);
        assertEquals(Math.toRadians(360 - 4), Predictor.getNewHeading(0, -Math.PI, 8), 1e-9);
        assertEquals(1.05, Predictor.getNewHeading(1, 0.05, 8), 1e-9);
    }
}
