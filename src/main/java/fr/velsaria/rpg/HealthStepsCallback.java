package fr.velsaria.rpg;

/**
 * Delivers today's step count and the steps since the forge started. A failure carries no detail.
 */
public interface HealthStepsCallback {
    void onSuccess(long todaySteps, long forgeSteps);
    void onFailure();
}
