package aaa;

import java.awt.Graphics2D;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * The robot that Robocode starts. It hands its components the robot, scans, ticks and painting.
 */
public final class AaaBot extends AdvancedRobot {
    // static, so that what the components learned carries over between rounds
    private static final Component[] components = {new Gun()};

    @Override
    public void run() {
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        for (Component component : components) {
            component.onInitRound(this);
        }
        setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
        while (true) {
            for (Component component : components) {
                component.onUpdated();
            }
            execute();
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        // lock the radar on the enemy
        double enemyBearing = getHeadingRadians() + e.getBearingRadians();
        setTurnRadarRightRadians(Utils.normalRelativeAngle(enemyBearing - getRadarHeadingRadians()) * 2);
        for (Component component : components) {
            component.onScannedRobot(e);
        }
    }

    @Override
    public void onPaint(Graphics2D g) {
        for (Component component : components) {
            component.onPaint(g);
        }
    }
}
