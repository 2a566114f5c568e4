package aaa;

import java.awt.Graphics2D;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;

/**
 * A part of the robot that AaaBot hands its robot, scans, ticks and painting.
 */
interface Component {
    void onInitRound(AdvancedRobot robot);

    void onScannedRobot(ScannedRobotEvent e);

    void onPaint(Graphics2D g);

    void onUpdated();
}
