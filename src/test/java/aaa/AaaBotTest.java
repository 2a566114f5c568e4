/*
 * Runs a real three-round battle on an 800 by 600 field between AaaBot and the SittingDuck sample,
 * and passes only if AaaBot dealt some bullet damage.
 */
package aaa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;

class AaaBotTest {
    /**
     * Written by the listener when the battle completes and null until then.
     */
    private BattleResults[] results;

    @Test
    void firesAndHitsInABattle() {
        // the build puts this robot and the samples in this home's robots directory
        RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
        engine.addBattleListener(new BattleAdaptor() {
            @Override
            public void onBattleCompleted(BattleCompletedEvent e) {
                results = e.getIndexedResults();
            }
        });
        RobotSpecification[] robots = engine.getLocalRepository("aaa.AaaBot*,sample.SittingDuck");
        assertEquals(2, robots.length);
        // Passing true blocks until the battle ends, so results is already set when the engine
        // closes and the assertion reads it.
        engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(800, 600), robots), true);
        engine.close();
        assertTrue(results[0].getBulletDamage() > 0);
    }
}
