/*
 * Pins the walk reward and the charge cap using values at the tier edges.
 */
package fr.velsaria.rpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameRulesTest {
    @Test
    public void walkRewardTiersAndChargeCap() {
        assertEquals(1_000_000, GameRules.progressiveWalkRewardMilliCoins(10_000));
        // Each step past 10,000 adds 50 milli coins and each past 15,000 adds 25: 1,000,000 +
        // 5,000 × 50 = 1,250,000.
        assertEquals(1_000_050, GameRules.progressiveWalkRewardMilliCoins(10_001));
        assertEquals(1_250_000, GameRules.progressiveWalkRewardMilliCoins(15_000));
        assertEquals(1_250_025, GameRules.progressiveWalkRewardMilliCoins(15_001));
        assertEquals(100, GameRules.cappedCharge(80, 100, 30));
        assertEquals(40, GameRules.cappedCharge(10, 100, 30));
        // A negative current charge counts as zero (-5 gives 30), and a negative addition leaves
        // the charge unchanged.
        assertEquals(30, GameRules.cappedCharge(-5, 100, 30));
        assertEquals(80, GameRules.cappedCharge(80, 100, -30));
    }
}
