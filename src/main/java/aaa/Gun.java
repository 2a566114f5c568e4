/*
 * A Robocode gun that learns guess factors from waves and aims at a single scanned enemy. Each
 * scan refreshes the enemy state and checks the pending waves: once a wave's radius passes the
 * enemy, the enemy's angular offset is scaled by that wave's forward or reverse escape angle into
 * a guess factor and stored. Each update picks a power, builds a wave from the robot's predicted
 * next position, simulates the enemy orbiting both ways to get both escape angles, and aims. A
 * wave is aimed while the gun is nearly cool and fired on a later update. onInitRound must run
 * first because it sets the robot used everywhere else.
 */
package aaa;

import aaa.util.Predictor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.jetbrains.annotations.Nullable;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

final class Gun implements Component {
    /**
     * Gates all drawing in onPaint.
     */
    private static final boolean PAINT_ENABLED = true;
    private static final boolean USE_PRECISE_MEA = true;
    private static final boolean TC = false;

    /**
     * Gets one wave per update that has a usable power, whether or not a bullet is fired, so guess
     * factors are learned from unfired waves too.
     */
    private final LinkedList<Wave> waves = new LinkedList<Wave>();
    /**
     * Grows by one entry each time a wave passes the enemy, and getBestGuessFactor samples it
     * uniformly.
     */
    private final ArrayList<Double> guessFactors = new ArrayList<Double>();

    private AdvancedRobot robot;

    /**
     * Holds +1 or -1 and starts at 1, so an enemy that is not moving sideways on the first scan
     * counts as moving clockwise.
     */
    private double enemyLastLatDir = 1;

    // костыли для дебага
    private final ArrayList<Point2D> debugPaths = new ArrayList<Point2D>();
    /**
     * Holds only the waves that were actually fired, for painting; a wave leaves this set when it
     * passes the enemy.
     */
    private final HashSet<Wave> firingWaves = new HashSet<Wave>();

    //states
    private double enemyDistance;
    private double enemyBearing;
    private double enemyX;
    private double enemyY;
    private double enemyLatDir;
    private double enemyHeading;
    private double enemyVelocity;

    /**
     * The wave the gun is turning toward; a later call to aim fires it once the gun is cool and
     * the turn is done.
     */
    private @Nullable Wave aimedWave;

    @Override
    public void onInitRound(AdvancedRobot robot) {
        this.robot = robot;

        enemyLastLatDir = 1;

        waves.clear();
        debugPaths.clear();

        // NaN means no scan yet; getBestPower turns a NaN distance into power 0, so onUpdated only
        // aims idle.
        enemyDistance = Double.NaN;
        enemyBearing = Double.NaN;
        enemyX = Double.NaN;
        enemyY = Double.NaN;

        enemyLatDir = Double.NaN;
        enemyHeading = Double.NaN;
        enemyVelocity = Double.NaN;

        aimedWave = null;

        // guessFactors is not cleared, so logged GFs carry over between rounds.
        firingWaves.clear();
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        enemyHeading = e.getHeadingRadians();
        enemyVelocity = e.getVelocity();
        //get enemy absolute bearing
        enemyBearing = robot.getHeadingRadians() + e.getBearingRadians();
        //get enemy lateral direction
        //we remember it's last non zero value
        double enemyLatVel = Math.sin(enemyHeading - enemyBearing) * enemyVelocity;
        if (enemyLatVel != 0) {
            enemyLatDir = Math.signum(enemyLatVel);
            enemyLastLatDir = enemyLatDir;
        } else {
            enemyLatDir = enemyLastLatDir;
        }

        enemyDistance = e.getDistance();

        // Robocode headings run clockwise from north, so x uses sin and y uses cos.
        enemyX = robot.getX() + enemyDistance * Math.sin(enemyBearing);
        enemyY = robot.getY() + enemyDistance * Math.cos(enemyBearing);

        // fixme: wave could hit wall w/o penetration
        //logging guessfactors
        Iterator<Wave> iterator = waves.iterator();
        while (iterator.hasNext()) {
            Wave wave = iterator.next();
            double dist = Point2D.distance(wave.getSourceX(), wave.getSourceY(), enemyX, enemyY);
            // A wave counts as passed when its radius, minus half a tick of travel, exceeds the
            // enemy distance; at power 2 the speed is 14, so 10 ticks after firing the radius is
            // 14*9.5 = 133.
            double traveled = Rules.getBulletSpeed(wave.getPower()) * (robot.getTime() -
                    wave.getFireTime() - 0.5); // todo: 0.5?
            if (traveled > dist) {
                double absoluteBearing = Math.atan2(enemyX - wave.getSourceX(),
                        enemyY - wave.getSourceY());
                double firingAngle = Utils.normalRelativeAngle(absoluteBearing -
                        wave.getHeading());
                double gf = getGuessFactor(wave, firingAngle);
                logGuessFactor(gf);

                // remove passed waves
                iterator.remove();
                firingWaves.remove(wave);
            }
        }
    }

    @Override
    public void onPaint(Graphics2D g) {
        if (PAINT_ENABLED) {
            // Set the paint color to a cyan half transparent color
            g.setColor(new Color(0x00, 0xff, 0xff, 128));
            for (Point2D pos : debugPaths) {
                g.drawRect((int) (pos.getX() - 1), (int) (pos.getY() - 1), 2, 2);
            }


            // Each fired wave is drawn as a fainter ring, centred on its source, whose radius is
            // the distance travelled so far.
            g.setColor(new Color(0x00, 0xff, 0xff, 51));
            for (Wave wave : firingWaves) {
                double traveled = Rules.getBulletSpeed(wave.getPower()) * (robot.getTime() - wave.getFireTime());
                g.drawRect((int) (wave.getSourceX() - 1), (int) (wave.getSourceY() - 1), 2, 2);
                g.drawOval((int) Math.round(wave.getSourceX() - traveled),
                        (int) Math.round(wave.getSourceY() - traveled),
                        (int) Math.round(traveled * 2),
                        (int) Math.round(traveled * 2));
            }
        }
    }

    @Override
    public void onUpdated() {
        debugPaths.clear();

        double power = getBestPower(enemyDistance);

        // Power 0 means no wave this tick, because there has been no scan yet or energy is too
        // low.
        if (power == 0) {
            aimIdle(enemyBearing);
        } else if (power < Rules.MIN_BULLET_POWER || power > Rules.MAX_BULLET_POWER) {
            System.out.println("GUN WARNING: invalid power");
            aimIdle(enemyBearing);
        } else {
            // The wave is dated one tick ahead and starts at the robot's predicted next position,
            // worked out from the current turn remaining and distance remaining.
            long fireTime = robot.getTime() + 1L;
            double robotNextHeading = Predictor.getNewHeading(robot.getHeadingRadians(),
                    robot.getTurnRemainingRadians(), robot.getVelocity());
            double robotNextVelocity = Predictor.getNewVelocity(
                    robot.getVelocity(), robot.getDistanceRemaining(),
                    Rules.MAX_VELOCITY);

            double sourceX = robot.getX() + robotNextVelocity * Math.sin(robotNextHeading);
            double sourceY = robot.getY() + robotNextVelocity * Math.cos(robotNextHeading);

            double referenceBearing = Math.atan2(enemyX - sourceX, enemyY - sourceY);

            // todo: findMEA(0)
            double meaForward = calcMaxEscapeAngle(
                    power,
                    enemyLatDir,
                    sourceX, sourceY,
                    enemyX, enemyY,
                    enemyHeading, enemyVelocity
            );
            // Both escape angles are magnitudes, so a guess factor of +1 maps to meaForward along
            // enemyLatDir, and -1 maps to meaReverse the other way.
            double meaReverse = calcMaxEscapeAngle(
                    power,
                    -enemyLatDir,
                    sourceX, sourceY,
                    enemyX, enemyY,
                    enemyHeading, enemyVelocity
            );
            Wave wave = new Wave(fireTime, sourceX, sourceY, referenceBearing, power,
                    enemyLatDir, meaForward, meaReverse);
            waves.add(wave);
            aim(wave);
        }
    }

    /**
     * Steps the enemy one tick at a time, orbiting the source in latDir with wall stick, and
     * returns the absolute angle between its start and end bearings. The enemy parameters hide the
     * fields of the same names and change only locally. Each simulated position is added to
     * debugPaths, which onUpdated clears.
     */
    private double calcMaxEscapeAngle(double power, double latDir,
                                      double sourceX, double sourceY,
                                      double enemyX, double enemyY,
                                      double enemyHeading, double enemyVelocity) {
        double waveSpeed = Rules.getBulletSpeed(power);
        double referenceBearing = Math.atan2(enemyX - sourceX, enemyY - sourceY);

        Orbiter orbiter = new Orbiter(robot);

        double orbitalBearing = Math.atan2(enemyX - sourceX, enemyY - sourceY);
        double timeSinceFired = 0;
        double dist;
        double traveled;
        // The loop stops once the wave radius minus half a tick's travel reaches the enemy. Were
        // the enemy to stay 140 away at speed 14, tick 10 gives 140-7 < 140 and the loop
        // continues, while tick 11 gives 154-7 >= 140 and it stops.
        do {
            timeSinceFired++;
            traveled = waveSpeed * timeSinceFired;

            orbiter.invoke(enemyX, enemyY, enemyHeading, orbitalBearing, latDir);
            double turn = orbiter.getTurn();
            double ahead = orbiter.getAhead();

            enemyHeading = Predictor.getNewHeading(enemyHeading, turn, enemyVelocity);
            enemyVelocity = Predictor.getNewVelocity(enemyVelocity, ahead, Rules.MAX_VELOCITY);
            enemyX += enemyVelocity * Math.sin(enemyHeading);
            enemyY += enemyVelocity * Math.cos(enemyHeading);
            dist = Point2D.distance(enemyX, enemyY, sourceX, sourceY);
            orbitalBearing = Math.atan2(enemyX - sourceX, enemyY - sourceY);

            debugPaths.add(new Point2D.Double(enemyX, enemyY));
        } while (traveled - waveSpeed / 2 < dist);

        double enemyBearing = Math.atan2(enemyX - sourceX, enemyY - sourceY);
        return Math.abs(Utils.normalRelativeAngle(enemyBearing - referenceBearing));
    }

    /**
     * normalRelativeAngle makes the gun take the shorter way round.
     */
    private void turnTo(double absoluteBearing) {
        robot.setTurnGunRightRadians(Utils.normalRelativeAngle(
                absoluteBearing - robot.getGunHeadingRadians()));
    }

    private void logGuessFactor(double gf) {
        guessFactors.add(gf);
    }

    /**
     * Below distance 50 the power is 3. Otherwise it is random in [0.1, 3.0) and capped at a tenth
     * of our energy. Then it is capped at energy minus 0.1, and anything under 0.1 becomes 0.
     * Energy 5 caps a random power at 0.5; energy 0.5 gives 0.05, which becomes 0.
     */
    private double getBestPower(double enemyDistance) {
        // no enemy to fire at before the first scan
        if (Double.isNaN(enemyDistance)) {
            return 0;
        }
        double power;
        // count gun power
        if (enemyDistance < 50) {
            power = Rules.MAX_BULLET_POWER;
        } else {
            power = Math.random() * 2.9 + Rules.MIN_BULLET_POWER;
            // avoid unrealistic damage level and energy level mismatch
            if (power > robot.getEnergy() * 0.1) {
                power = robot.getEnergy() * 0.1;
            }
        }
        // to prevent from death
        if (power > robot.getEnergy() - 0.1) {
            power = robot.getEnergy() - 0.1;
        }

        // drop too small waves
        if (power < Rules.MIN_BULLET_POWER) {
            return 0;
        }

        return power;
    }

    /**
     * For the case if current wave is being skipped
     */
    private void aimIdle(double enemyBearing) {
        turnTo(enemyBearing);
    }

    private void aim(Wave wave) {
        // Fires the wave aimed earlier only if the gun is cool and has turned to within 1e-5 rad;
        // the new wave is not aimed this tick, and the gun goes back toward its reference bearing.
        if (aimedWave != null
                && robot.getGunHeat() == 0
                && Math.abs(robot.getGunTurnRemainingRadians()) < 1e-5) {
            robot.setFire(aimedWave.getPower());
            firingWaves.add(aimedWave);
            aimedWave = null;
            aimIdle(wave.getHeading());
        } else if (robot.getGunHeat() < 0.11) {
            double gf = getBestGuessFactor(wave);
            double firingAngle = getFiringAngle(wave, gf);
            turnTo(wave.getHeading() + firingAngle);
            aimedWave = wave;
        } else {
            aimIdle(wave.getHeading());
        }
    }

    /**
     * Finds the turn and the infinite ahead for a robot orbiting perpendicular to the bearing from
     * the source. The field is shrunk by 18 on each side, and a point 120 ahead must stay inside
     * it.
     */
    private static class Orbiter {
        private static final double WALL_STICK = 120;

        private double turn;
        private double ahead;
        private final Rectangle2D rect;

        Orbiter(AdvancedRobot robot) {
            rect = new Rectangle2D.Double(18, 18,
                    robot.getBattleFieldWidth() - 18 * 2, robot.getBattleFieldHeight() - 18 * 2);
        }

        private void invoke(double x, double y, double heading, double orbitalBearing,
                           double latDir) {
            // Adding latDir times pi/2 to the bearing from the source gives a heading tangent to
            // the circle around it.
            double toHeading = orbitalBearing + latDir * Math.PI / 2;
            int i = 0;
            double projectedX;
            double projectedY;
            // rotate the heading until the wall stick point is inside the field
            do {
                i++;
                projectedX = x + WALL_STICK * Math.sin(toHeading);
                projectedY = y + WALL_STICK * Math.cos(toHeading);
                // Each try turns 0.01 rad further in latDir; up to 158 tries, about pi/2 in all.
                toHeading += latDir * 0.01;
            } while (i <= 157 && !rect.contains(projectedX, projectedY));

            turn = Utils.normalRelativeAngle(toHeading - heading);
            ahead = Double.POSITIVE_INFINITY;
            // A turn over 90 degrees is replaced by the opposite heading driven backwards, so the
            // turn never exceeds pi/2.
            if (Math.abs(turn) > Math.PI / 2) {
                turn = Utils.normalRelativeAngle(turn + Math.PI);
                ahead = -ahead;
            }
        }

        private double getTurn() {
            return turn;
        }

        private double getAhead() {
            return ahead;
        }
    }

    /**
     * With no data yet it returns 0, which aims straight at the reference bearing.
     */
    private double getBestGuessFactor(Wave wave) {
        if (guessFactors.size() > 0) {
            return guessFactors.get((int) (Math.random() * guessFactors.size()));
        }
        return 0;
    }

    private double getGuessFactor(Wave wave, double firingAngle) {
        // Dividing by latDir makes positive values mean movement in the wave's lateral direction.
        // With latDir -1, angle -0.2 and meaForward 0.4, the index is 0.2 and the guess factor is
        // 0.5.
        double index = firingAngle / wave.getEnemyLatDir();
        return index >= 0 ? index / wave.getMeaForward() :
                index / wave.getMeaReverse();
    }

    private double getFiringAngle(Wave wave, double gf) {
        // This inverts getGuessFactor: a guess factor of 0.5 with latDir -1 and meaForward 0.4
        // gives an angle of -0.2.
        double index = gf * wave.getEnemyLatDir();
        return gf >= 0 ? index * wave.getMeaForward() :
                index * wave.getMeaReverse();
    }
}
