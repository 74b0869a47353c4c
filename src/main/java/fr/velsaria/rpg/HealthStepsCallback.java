package fr.velsaria.rpg;

/**
 * Delivers today's step count and the total step count. A failure carries no detail.
 */
public interface HealthStepsCallback {
    void onSuccess(long todaySteps, long totalSteps);
    void onFailure();
}
