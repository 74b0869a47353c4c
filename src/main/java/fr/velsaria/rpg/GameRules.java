/*
 * Money rules counted in milli-coins (1000 per coin): a tiered reward for daily steps and a capped
 * charge increase.
 */
package fr.velsaria.rpg;

/** Règles monétaires centralisées. */
public final class GameRules {
    public static final long MILLI_COINS_PER_COIN = 1000L;

    private GameRules() { }

    /** Répartition 0,1/0,05/0,025 pièce par pas : jusqu'à 10000 pas, de 10000 à 15000, puis au-delà. */
    public static long progressiveWalkRewardMilliCoins(long totalDaySteps) {
        // E.g. 12000 steps: 10000×100 + 2000×50 + 0 = 1,100,000 milli-coins, that is 1100 coins.
        return Math.min(totalDaySteps, 10_000L) * 100L
                + Math.min(Math.max(totalDaySteps - 10_000L, 0L), 5_000L) * 50L
                + Math.max(totalDaySteps - 15_000L, 0L) * 25L;
    }

    public static long cappedCharge(long currentCharge, long maxCharge, long earnedThisGain) {
        // Negative inputs count as 0 before adding; e.g. current 80, max 100, earned 30 gives 100.
        return Math.min(maxCharge, Math.max(0, currentCharge) + Math.max(0, earnedThisGain));
    }
}
