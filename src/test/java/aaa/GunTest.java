/*
 * Drives Gun directly with a stubbed robot instead of a battle. Each test sets the stub's time,
 * heat, energy and gun turn, feeds scans built from absolute enemy positions, and calls onUpdated
 * as one tick. It then checks what Gun passed to setTurnGunRightRadians and setFire. The stub
 * stands still at (400, 300), facing north with its gun at heading 0, so a recorded gun turn
 * equals the absolute bearing Gun aimed at.
 */
package aaa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;

class GunTest {
    // near the top right corner, so the two escape angles differ
    private static final double ENEMY_X = 650;
    private static final double ENEMY_Y = 480;

    private final TestRobot robot = new TestRobot();
    private final Gun gun = new Gun();

    @ParameterizedTest
    @ValueSource(ints = {1, -1})
    void aimsAtTheGuessFactorThatAPassedWaveLogged(int latDir) {
        gun.onInitRound(robot);
        // Heat stays non-zero on this first update and only drops to 0 at tick 41.
        robot.gunHeat = 1;
        scan(ENEMY_X, ENEMY_Y, 8 * latDir);
        gun.onUpdated();

        // the wave passes the enemy here and logs its guess factor
        robot.time = 40;
        scan(700, 400, 8 * latDir);

        robot.time = 41;
        robot.gunHeat = 0;
        scan(ENEMY_X, ENEMY_Y, 8 * latDir);
        gun.onUpdated();
        // The expected turn is the bearing to (700, 400), where the enemy stood at tick 40:
        // atan2(300, 100) ≈ 1.249 rad, not the bearing to the enemy's current spot.
        assertEquals(Math.atan2(700 - robot.x, 400 - robot.y), robot.gunTurn, 1e-9);
    }

    @Test
    void firesTheAimedWaveOnceCoolAndTurnedThenPaintsIt() {
        gun.onInitRound(robot);
        // Heat 0.05 is non-zero, so the first two updates must not fire; firePower staying NaN
        // shows that setFire was never called.
        robot.gunHeat = 0.05;
        scan(ENEMY_X, ENEMY_Y, 8);
        gun.onUpdated();
        robot.time++;
        gun.onUpdated();
        assertTrue(Double.isNaN(robot.firePower));

        robot.time++;
        robot.gunHeat = 0;
        // The gun is cool but still has 0.2 rad of turn left, so it must not fire yet.
        robot.gunTurnRemaining = 0.2;
        gun.onUpdated();
        assertTrue(Double.isNaN(robot.firePower));

        robot.time++;
        robot.gunTurnRemaining = 0;
        gun.onUpdated();
        // The gun fires at tick 13 with power 0.1, out of energy 1.
        assertEquals(0.1, robot.firePower, 1e-9);

        // Eight ticks after firing, a power 0.1 bullet has moved 8 × (20 - 3 × 0.1) = 8 × 19.7 =
        // 157.6, so (557.6, 300) lies on the wave's circle.
        robot.time += 8;
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
        gun.onPaint(image.createGraphics());
        assertTrue(painted(image, ENEMY_X, ENEMY_Y), "predicted path");
        assertTrue(painted(image, robot.x + 19.7 * 8, robot.y), "wave");
    }

    @Test
    void logsNoWaveFromBeforeTheFirstScan() {
        // Updating before any scan must leave no wave behind; after the first scan at tick 41, the
        // gun is expected to aim straight at the enemy.
        gun.onInitRound(robot);
        gun.onUpdated();
        robot.time = 41;
        robot.gunHeat = 0.05;
        scan(ENEMY_X, ENEMY_Y, 8);
        gun.onUpdated();
        assertEquals(Math.atan2(ENEMY_X - robot.x, ENEMY_Y - robot.y), robot.gunTurn, 1e-9);
    }

    @Test
    void onlyTurnsToTheEnemyWhenTooLowForABullet() {
        gun.onInitRound(robot);
        // At energy 0.15 the test expects no shot at all and the gun turned straight to the
        // enemy's bearing.
        robot.energy = 0.15;
        scan(ENEMY_X, ENEMY_Y, 8);
        gun.onUpdated();
        robot.time++;
        gun.onUpdated();
        assertTrue(Double.isNaN(robot.firePower));
        assertEquals(Math.atan2(ENEMY_X - robot.x, ENEMY_Y - robot.y), robot.gunTurn, 1e-9);
    }

    /**
     * The stub faces north, so the absolute bearing doubles as the event's relative bearing; the
     * enemy always reports heading π/2 (east) and energy 100.
     */
    private void scan(double x, double y, double velocity) {
        double bearing = Math.atan2(x - robot.x, y - robot.y);
        gun.onScannedRobot(new ScannedRobotEvent("enemy", 100, bearing,
                Math.hypot(x - robot.x, y - robot.y), Math.PI / 2, velocity, false));
    }

    /**
     * Checks a 21 by 21 pixel square around the point; a new ARGB image is all zero, so any
     * non-zero pixel means something was drawn there.
     */
    private static boolean painted(BufferedImage image, double x, double y) {
        for (int i = (int) x - 10; i <= x + 10; i++) {
            for (int j = (int) y - 10; j <= y + 10; j++) {
                if (image.getRGB(i, j) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Answers as the test sets it, facing north and standing still, and records the gun turn and fire.
     */
    private static final class TestRobot extends AdvancedRobot {
        double x = 400;
        double y = 300;
        long time = 10;
        double energy = 1;
        double gunHeat;
        double gunTurnRemaining;
        /**
         * NaN marks that setTurnGunRightRadians or setFire was never called.
         */
        double gunTurn = Double.NaN;
        double firePower = Double.NaN;

        @Override
        public double getX() {
            return x;
        }

        @Override
        public double getY() {
            return y;
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public double getEnergy() {
            return energy;
        }

        @Override
        public double getGunHeat() {
            return gunHeat;
        }

        @Override
        public double getGunTurnRemainingRadians() {
            return gunTurnRemaining;
        }

        @Override
        public double getHeadingRadians() {
            return 0;
        }

        @Override
        public double getGunHeadingRadians() {
            return 0;
        }

        @Override
        public double getTurnRemainingRadians() {
            return 0;
        }

        @Override
        public double getVelocity() {
            return 0;
        }

        @Override
        public double getDistanceRemaining() {
            return 0;
        }

        @Override
        public double getBattleFieldWidth() {
            return 800;
        }

        @Override
        public double getBattleFieldHeight() {
            return 600;
        }

        @Override
        public void setTurnGunRightRadians(double radians) {
            gunTurn = radians;
        }

        @Override
        public void setFire(double power) {
            firePower = power;
        }
    }
}
