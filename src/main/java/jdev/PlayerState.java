package jdev;

/**
 * The cat. Sprite draws and moves it as kind 0; the fields below hold the run's money, the level's
 * goal flags and the timed effects (Sprite counts down most of them, onFrame the rest).
 */
public class PlayerState extends Sprite {

    int cash;
    int coins;
    int slot;
    int counter;
    int perfect;
    boolean cleared;
    boolean shortOfCoins;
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
    /** What the HUD's bar shows, 0 to 1000; nothing in the game sets it. */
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
        shortOfCoins = false;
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

    /**
     * The player's keys in flight: 5 flaps, 1 spends one of the launch meter's points on a bomb or,
     * with the gun, a shot. Held, 5 keeps flapping.
     */
    void onFrame(int keyCode) {
        if (state[3] == 5) {
            return;
        }
        if (recovering) {
            recoveryTimer--;
            if (recoveryTimer <= 0) {
                recovering = false;
            }
        }
        if (sparkActive) {
            sparkTimer--;
            if (sparkTimer <= 0) {
                sparkActive = false;
            }
        }
        if (state[3] == 7 && !floating) {
            setAction(0, 0);
        }
        if (stunned) {
            return;
        }
        switch (keyCode) {
            case 53:
            case -5:
                floating = true;
                floatTimer = powerUpType == 1 ? 16 : 8;
                if (state[3] == 0) {
                    setAction(0, 7);
                }
                break;
            case 49:
                if (game.ammo > 0) {
                    game.ammo--;
                    if (hasGun) {
                        Sprite s = new Sprite(game, 0, 0);
                        byte fxId = game.spriteTable[1][2];
                        s.setup(pos[0], pos[1], screen.spriteGroups[fxId], screen.groupIds[fxId], 0, null);
                        s.setAction(state[0], 0);
                        game.sprites.addElement(s);
                        sparkActive = true;
                        sparkTimer = 10;
                    } else {
                        game.detonateBomb();
                    }
                }
                break;
        }
    }

    /**
     * The cat touches something: coins and pickups are taken, kind 6 is the way into a bonus
     * level (or a dash elsewhere), and anything else is a hazard.
     */
    protected void onCollide(Sprite object) {
        switch (object.kind) {
            case 4:
                // As a shot collects it: ten pieces make one coin. On level 6 each counts too.
                game.levelStartCash++;
                if (game.levelStartCash == 10) {
                    game.levelStartCash = 0;
                    game.levelStartCoins++;
                }
                if (game.level == 6) {
                    counter++;
                }
                object.setAction(1, 5);
                game.addPopup(100);
                break;
            case 23:
                perfect++;
                game.levelStartCoins++;
                object.setAction(1, 5);
                game.addPopup(500);
                break;
            case 1:
                barrierActive = true;
                barrierTimer = 80;
                object.setAction(1, 5);
                break;
            case 2:
                shieldActive = true;
                shieldTimer = 80;
                object.setAction(1, 5);
                break;
            case 6:
                if (game.level == 1 || game.level == 4) {
                    // what restoreLevel reads when the bonus level ends
                    game.savedScore = game.score;
                    game.savedRows = game.spawnRows;
                    game.savedX = pos[0];
                    game.savedY = pos[1];
                    game.startLevel(game.level == 1 ? 11 : 12);
                } else {
                    tauntTimer = 50;
                    setAction(0, 8);
                }
                break;
            default:
                if (invincible || recovering || barrierActive || shieldActive) {
                    break;
                }
                if (powerUpType == 2 && powerUpHits < 2) {
                    // armour takes the hit
                    powerUpHits++;
                    invincible = true;
                    invincibleTimer = 40;
                } else {
                    stunned = true;
                    stunTimer = 80;
                    stunPower = 160;
                    setAction(0, 9);
                }
                break;
        }
    }
}
