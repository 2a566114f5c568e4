/*
 * Holds one wave's launch data: the tick, the source point, the bearing, the bullet power,
 * enemyLatDir, and the meaForward and meaReverse values. All of it is fixed at construction and
 * read back through package-private getters; there are no setters.
 */
package aaa;

/**
 * A wave launched at fireTime from the source; heading is the bearing to the enemy at launch.
 */
final class Wave {
    private final long fireTime;
    private final double sourceX;
    private final double sourceY;
    private final double heading;
    private final double power;
    private final double enemyLatDir;
    private final double meaForward;
    private final double meaReverse;

    /**
     * Nothing is checked, normalized or derived here. Each argument is stored exactly as passed,
     * so callers must supply the heading and power in the form they later read back.
     */
    Wave(long fireTime, double sourceX, double sourceY, double heading, double power,
         double enemyLatDir, double meaForward, double meaReverse) {
        this.fireTime = fireTime;
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.heading = heading;
        this.power = power;
        this.enemyLatDir = enemyLatDir;
        this.meaForward = meaForward;
        this.meaReverse = meaReverse;
    }

    long getFireTime() {
        return fireTime;
    }

    double getSourceX() {
        return sourceX;
    }

    double getSourceY() {
        return sourceY;
    }

    double getHeading() {
        return heading;
    }

    double getPower() {
        return power;
    }

    double getEnemyLatDir() {
        return enemyLatDir;
    }

    double getMeaForward() {
        return meaForward;
    }

    double getMeaReverse() {
        return meaReverse;
    }
}
