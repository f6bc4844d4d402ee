package jdev;

/**
 * The cat. Sprite draws and moves it as kind 0; the fields below hold the run's money, the level's
 * goal flags and the timed effects that Sprite counts down.
 */
public class PlayerState extends Sprite {

    int cash;
    int coins;
    int slot;
    int counter;
    int perfect;
    boolean cleared;
    boolean boss;
    boolean stopped;
    boolean follow;
    boolean paused;
    boolean flashing;
    int flashTimer;
    boolean blinking;
    int blinkTimer;
    boolean invincible;
    int invincibleTimer;
    boolean recovering;
    int recoveryTimer;
    boolean barrierActive;
    int barrierTimer;
    boolean shieldActive;
    int shieldTimer;
    boolean stunned;
    int stunTimer;
    int stunPower;
    boolean floating;
    int floatTimer;
    boolean sparkActive;
    int sparkTimer;
    int tauntTimer;
    int powerUpType;
    int powerUpHits;
    boolean hasGun;
    int progress;

    public PlayerState(GameLevel game) {
        super(game, 0, 0);
    }

    /**
     * Clears the flight's flags and effects before a new flight; the slot bought picks the
     * power-up.
     */
    final void reset() {
        cleared = false;
        boss = false;
        counter = 0;
        perfect = 0;
        stopped = false;
        follow = false;
        flashing = false;
        flashTimer = 0;
        blinking = false;
        blinkTimer = 0;
        invincible = false;
        invincibleTimer = 0;
        recovering = false;
        recoveryTimer = 0;
        barrierActive = false;
        barrierTimer = 0;
        shieldActive = false;
        shieldTimer = 0;
        stunned = false;
        stunTimer = 0;
        stunPower = 0;
        floating = false;
        floatTimer = 0;
        sparkActive = false;
        sparkTimer = 0;
        tauntTimer = 0;
        powerUpType = slot;
        powerUpHits = 0;
        hasGun = slot == 3;
    }
}
