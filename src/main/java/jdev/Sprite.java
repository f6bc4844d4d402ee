/*
 * Runs one game object per instance: the player (kind 0), its shots (kinds 24 and 25) and the
 * other object kinds. It moves each object, steps its animation and action state, tests hits and
 * draws it. setup decodes a packed info word into kind, frame delay and hit box, and setAction
 * picks an animation and an action. update(keyCode) first moves the sprite by kind, then runs the
 * logic of the action in state[3], which may switch actions or add new sprites to game.sprites.
 * collidesWith and onCollide let the player and shots react to other sprites, and the collided
 * flag makes each contact count once.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class Sprite {
    
    /**
     * Half the hit box width. collidesWith treats two sprites as touching when their x distance is
     * at most the sum of both hitWidth values. setup loads it from bits 16-23 of the info word,
     * and for the player update rewrites it from velocityY each tick.
     */
    int hitWidth;
    /**
     * Position in level pixels: pos[0] is x and pos[1] is y. Vertical values span about two screen
     * heights, since the ground checks compare pos[1] with 2 * screenHeight minus a margin and
     * draw maps the player's y onto one screen.
     */
    protected short[] pos;
    /**
     * Shared level state: the sprite list to test against and add to, the player, the tick count
     * and the level number.
     */
    protected GameLevel game;
    protected GameCanvas screen;
    /*
     * state[0] = animation frame
     * state[1] = current animation (index into frames), -1 when hidden
     * state[2] = repeat counter for shots
     * state[3] = current action
     * state[4] = ticks spent in the current action
     */
    protected byte[] state;
    /**
     * Half the hit box height, paired with hitWidth in the same sum test. It comes from bits 24-31
     * of the info word.
     */
    int hitHeight;
    /**
     * Animation table. frames[state[1]] is the current animation, and its length is the frame
     * count that state[0] cycles through. It stays null until setup gets sprite data, and
     * setAction hides the sprite while it is null.
     */
    protected int[][] frames; 
    /**
     * Kind selects all behaviour in update, onCollide, collidesWith and draw. setup takes it from
     * bits 4-9 of the info word, and kind 22 overwrites it on the shots it spawns.
     */
    int kind; // 0 = player
    /**
     * Player horizontal speed in pixels per tick. Other kinds scroll left by game.player.speed
     * plus an offset, and action 10 moves the player right by it.
     */
    int speed;
    /**
     * Packed info word from setup. Its low four bits are the frame delay: the animation advances
     * on ticks where game.tick is a multiple of it, or on every tick when it is below 2.
     */
    protected int flags;
    /**
     * Vertical speed. For the player in most actions it is in tenths of a pixel per tick, because
     * update adds velocityY / 10. Actions 10 and 11, and kinds 3 and 8, add it in whole pixels.
     */
    int velocityY;
    /**
     * Set once this sprite's contact has been handled, so the loops in update skip it afterwards.
     * setup clears it.
     */
    boolean collided;

    /**
     * Builds a hidden sprite. Sizes of zero or below fall back to two position slots and five
     * state slots, which the methods here index, so spawned sprites pass 0, 0. state[1] = -1 keeps
     * draw and frame stepping off until an animation is set.
     */
    public Sprite(GameLevel game, int posSize, int stateSize) {
        this.game = game;
        this.screen = game.screen;
        if (posSize <= 0) {
            posSize = 2;
        }
        if (stateSize <= 0) {
            stateSize = 5;
        }
        pos = new short[posSize];
        state = new byte[stateSize];
        state[1] = -1;
    }

    /**
     * Reaction when this sprite touches object; only receivers of kind 24 or 25 do anything here.
     * Most cases end the shot with setAction(11, 5) and end the object with action 5 and animation
     * 2 or 0; action 5 hides it once the animation has played. Cases 3, 4, 16 and 23 leave the
     * shot running. Kinds with no case, such as 1 or 18, get no reaction here, yet the shot loop
     * in update still marks them collided.
     */
    protected void onCollide(Sprite object) {
        if (kind == 24 || kind == 25) {
            switch (object.kind) {
                case 3:
                    // This puts the kind 3 object into action 9, where update moves it right 2 and
                    // vertically by velocityY, which grows by 3 a tick. The sequence -10, -7, -4,
                    // -1, 2 makes it rise for four ticks and then drop.
                    object.setAction(1, 9);
                    object.velocityY = -10;
                    break;
                case 4:
                    // Ten of levelStartCash roll over into one levelStartCoins. From 9, this hit
                    // makes 10, which resets to 0 and adds a coin.
                    game.levelStartCash++;
                    if (game.levelStartCash == 10) {
                        game.levelStartCash = 0;
                        game.levelStartCoins++;
                    }
                    object.setAction(1, 5);
                    game.addPopup(100);
                    break;
                case 7:
                    game.addPopup(500);
                    setAction(11, 5);
                    object.setAction(2, 5);
                    break;
                case 8:
                    setAction(11, 5);
                    object.setAction(0, 5);
                    break;
                case 9:
                    if (game.level == 3) {
                        game.player.counter++;
                    }
                    game.addPopup(700);
                    setAction(11, 5);
                    object.setAction(2, 5);
                    break;
                case 10:
                    game.addPopup(300);
                    setAction(11, 5);
                    object.setAction(2, 5);
                    break;
                case 12:
                    game.addPopup(1000);
                    setAction(11, 5);
                    object.setAction(2, 5);
                    break;
                case 13:
                    setAction(11, 5);
                    object.setAction(0, 5);
                    break;
                case 14:
                    game.addPopup(5000);
                    setAction(11, 5);
                    object.setAction(2, 5);
                    break;
                case 15:
                    setAction(11, 5);
                    object.setAction(2, 5);
                    break;
                case 16:
                    object.setAction(0, 5);
                    break;
                case 17:
                    game.addPopup(10000);
                    setAction(11, 5);
                    object.setAction(2, 5);
                    break;
                case 20:
                    game.addPopup(500);
                    setAction(11, 5);
                    object.setAction(2, 5);
                    break;
                case 21:
                    game.addPopup(1000);
                    setAction(11, 5);
                    object.setAction(2, 5);
                    break;
                case 22:
                    setAction(11, 5);
                    // Kind 22 absorbs the first three hits through counter; only a hit with
                    // counter already at 3 ends it. counter is shared with the kind 9 count on
                    // level 3.
                    if (game.player.counter < 3) {
                        game.player.counter++;
                    } else {
                        game.addPopup(8000);
                        object.setAction(2, 5);
                    }
                    break;
                // These kinds end both the shot and the object, with animation 0 on the object and
                // no popup.
                case 19:
                case 27:
                case 28:
                case 30:
                case 31:
                case 32:
                    setAction(11, 5);
                    object.setAction(0, 5);
                    break;
                case 23:
                    // Kind 23 adds to perfect and adds straight to levelStartCoins rather than
                    // going through levelStartCash. It also leaves the shot running.
                    game.player.perfect++;
                    game.levelStartCoins++;
                    object.setAction(1, 5);
                    game.addPopup(500);
                    break;
                case 26:
                    game.addPopup(2000);
                    setAction(11, 5);
                    object.setAction(2, 5);
                    break;
            }
        }
    }

    /**
     * Hides the sprite: draw returns early and update stops stepping frames. update still runs the
     * movement and action logic, and the player's state[4] keeps counting.
     */
    final void hide() {
        state[1] = -1;
    }

    /**
     * Per-tick hook that update calls last, except while paused or in actions 1, 10 or 11. It is
     * empty here; a subclass in this package can override it to read keyCode.
     */
    void onFrame(int keyCode) {
    }

    /**
     * Paints the sprite against viewport. A non-player sprite draws one frame at
     * toScreenY(pos[1]). The player draws at pos[0] and at a screen y from the band rule, with
     * effect layers taken from game.player's flags and timers. Frames 21, 25 and 27/29 are drawn
     * before the body so later calls cover them, and the others are drawn after it. Each frame
     * index is clamped to the animation's last frame with Math.min.
     */
    final void draw(Graphics g, short[] viewport) {
        if (state[1] < 0) {
            return;
        }

        if (kind == 0) {
            // Example with screenHeight 320: pos[1] 100 draws at 100, 400 at 160, and 500 at 180.
            // The player leaves the screen centre only near the top and the bottom of the level.
            int y = 0;
            // the player stays vertically centred while inside the scrolling band
            if (pos[1] >= GameCanvas.screenHeight/2 && pos[1] <= GameCanvas.screenHeight*3/2) {
                y = GameCanvas.screenHeight/2;
            } else if (pos[1] < GameCanvas.screenHeight / 2) {
                y = pos[1];
            } else if (pos[1] > GameCanvas.screenHeight * 3 / 2) {
                y = pos[1] - GameCanvas.screenHeight;
            }

            // Action 5 is the ending action. During it the effect layers and the ammo indicator
            // are left out, while the body and the ground frames still draw.
            final boolean inPlay = state[3] != 5;
            // For the first 20 ticks of action 10, a frame of a level sprite group is drawn at the
            // ground line, with state[4] % 6 + 2 cycling through frames 2 to 7. Levels 0, 1, 2, 6,
            // 7 and 8 use spriteTable[0][9] at 2 * screenHeight - 80; the other levels use
            // spriteTable[0][5] at 2 * screenHeight - 50.
            if(inPlay && state[3] == 10 && state[4] < 20){
                if (game.level == 0 || game.level == 1 || game.level == 2|| game.level == 6 || game.level == 7 || game.level == 8) {
                    screen.drawSpriteFrame(g, screen.spriteGroups[game.spriteTable[0][9]][0], game.groundOffset, game.toScreenY(2* GameCanvas.screenHeight - 80), state[4] % 6 + 2, -1, game.viewport);
                } else {
                    screen.drawSpriteFrame(g, screen.spriteGroups[game.spriteTable[0][5]][0], game.groundOffset, game.toScreenY(2* GameCanvas.screenHeight - 50), state[4] % 6 + 2, -1, game.viewport);
                }
            }
            // Back layer of the barrier or shield while barrierTimer is in 2..76, the same window
            // in which the looping front layer frames[22] is drawn further down.
            if (inPlay && ((game.player.barrierActive || game.player.shieldActive) && game.player.barrierTimer <= 76 && game.player.barrierTimer >= 2)) {
                game.screen.drawSpriteFrame(g, frames[21], pos[0], y, Math.min(0, frames[21].length - 1), -1, viewport);
            }
            // Back layer of the stun effect for stunTimer in 6..74, matching the looping front
            // layer frames[26].
            if (inPlay && (game.player.stunned && game.player.stunTimer <= 74 && game.player.stunTimer >= 6)) {
                game.screen.drawSpriteFrame(g, frames[25], pos[0], y, Math.min(0, frames[25].length - 1), -1, viewport);
            }
            // With powerUpType 2, powerUpHits picks the layers. At 0 both this back layer and the
            // front one after the body are drawn, at 1 only this one, and at 2 or more neither. On
            // even invincibleTimer ticks during invincibility, frames 29 and 30 replace 27 and 28,
            // which gives the flicker.
            if (inPlay && (game.player.powerUpType == 2 && game.player.powerUpHits < 2)) {
                if (game.player.invincible && game.player.invincibleTimer % 2 == 0) {
                    game.screen.drawSpriteFrame(g, frames[29], pos[0], y, Math.min(state[0], frames[29].length - 1), -1, viewport);
                } else {
                    game.screen.drawSpriteFrame(g, frames[27], pos[0], y, Math.min(state[0], frames[27].length - 1), -1, viewport);
                }
            }
            // The body animation index is read once. It is 0 or more here because of the early
            // return, and for the player update sets it from the current action.
            final int frame=state[1];
            game.screen.drawSpriteFrame(g, frames[frame], pos[0], y, Math.min(state[0], frames[frame].length - 1), -1, viewport);
            if (inPlay && (game.player.powerUpType == 2 && game.player.powerUpHits < 1)) {
                if (game.player.invincible && game.player.invincibleTimer % 2 == 0) {
                    game.screen.drawSpriteFrame(g, frames[30], pos[0], y, Math.min(state[0], frames[30].length - 1), -1, viewport);
                } else {
                    game.screen.drawSpriteFrame(g, frames[28], pos[0], y, Math.min(state[0], frames[28].length - 1), -1, viewport);
                }
            } else if (inPlay && (game.player.powerUpType == 1)) {
                if (game.player.invincible && game.player.invincibleTimer % 2 == 0) {
                    if (state[4] % 2 == 0) {
                        game.screen.drawSpriteFrame(g, frames[33], pos[0], y, Math.min(state[0], frames[33].length - 1), -1, viewport);
                    } else {
                        game.screen.drawSpriteFrame(g, frames[34], pos[0], y, Math.min(state[0], frames[34].length - 1), -1, viewport);
                    }
                } else {
                    if (state[4] % 8 == 0) {
                        game.screen.drawSpriteFrame(g, frames[31], pos[0], y, Math.min(state[0], frames[31].length - 1), -1, viewport);
                    } else {
                        game.screen.drawSpriteFrame(g, frames[32], pos[0], y, Math.min(state[0], frames[32].length - 1), -1, viewport);
                    }
                }
            } else if (inPlay && (game.player.powerUpType == 3)) {
                if (game.player.invincible && game.player.invincibleTimer % 2 == 0) {
                    game.screen.drawSpriteFrame(g, frames[36], pos[0], y, Math.min(state[0], frames[36].length - 1), -1, viewport);
                } else {
                    game.screen.drawSpriteFrame(g, frames[35], pos[0], y, Math.min(state[0], frames[35].length - 1), -1, viewport);
                }
            }
            // Action 8 draws frames[13] over the body, with its frame cycling by state[4] % 5.
            // Action 8 resets state[4] at 15, so this loop keeps repeating.
            if (inPlay && ((state[3] == 8))) {
                game.screen.drawSpriteFrame(g, frames[13], pos[0], y, Math.min(state[4] % 5, frames[13].length - 1), -1, viewport);
            }
            // The floating and recovering layers are placed with offsetX and offsetY, which shift
            // them to fit the body pose in state[0].
            if (inPlay && (game.player.floating)) {
                game.screen.drawSpriteFrame(g, frames[14], offsetX(pos[0]), offsetY(y), Math.min(state[4] % 5, frames[14].length - 1), -1, viewport);
            }
            // The barrier phases run off barrierTimer as it counts down. Above 76, frames[20] is
            // stepped by (80 - timer) / 2, which gives 0 at 80 and 1 at 78 and 77. From 76 down to
            // 2, frames[22] loops every 10 ticks. Below 2, frames[23] shows its first frame.
            if (inPlay && ((game.player.barrierActive || game.player.shieldActive))) {
                if (game.player.barrierTimer <= 76 && game.player.barrierTimer >= 2) {
                    game.screen.drawSpriteFrame(g, frames[22], pos[0], y, Math.min((80 - game.player.barrierTimer) % 10, frames[22].length - 1), -1, viewport);
                } else if (game.player.barrierTimer < 2) {
                    game.screen.drawSpriteFrame(g, frames[23], pos[0], y, Math.min(0, frames[23].length - 1), -1, viewport);
                } else if (game.player.barrierTimer > 76) {
                    game.screen.drawSpriteFrame(g, frames[20], pos[0], y, Math.min((80 - game.player.barrierTimer) / 2, frames[20].length - 1), -1, viewport);
                }
            }
            // Stun uses the same scheme with stunTimer. Above 74, frames[24] shows frame (80 - t)
            // / 2, for example 0 at 80 and 2 at 75. From 74 down to 6, frames[26] loops every 5
            // ticks. Below 6, frames[24] shows frame (15 - t) / 2, which gives 5 at t = 5 and 7 at
            // t = 1 before the length clamp.
            if (inPlay && ((game.player.stunned))) {
                if (game.player.stunTimer <= 74 && game.player.stunTimer >= 6) {
                    game.screen.drawSpriteFrame(g, frames[26], pos[0], y, Math.min((80 - game.player.stunTimer) % 5, frames[26].length - 1), -1, viewport);
                } else if (game.player.stunTimer < 6) {
                    game.screen.drawSpriteFrame(g, frames[24], pos[0], y, Math.min((15 - game.player.stunTimer) / 2, frames[24].length - 1), -1, viewport);
                } else if (game.player.stunTimer > 74) {
                    game.screen.drawSpriteFrame(g, frames[24], pos[0], y, Math.min((80 - game.player.stunTimer) / 2, frames[24].length - 1), -1, viewport);
                }
            }
            if (inPlay && ((game.player.recovering))) {
                game.screen.drawSpriteFrame(g, frames[15], offsetX(pos[0]), offsetY(y), Math.min(0, frames[15].length - 1), -1, viewport);
            }
            // low-ammo indicator with the remaining count
            if (inPlay && ((game.player.hasGun && game.ammo <= 10) && game.level < 11)) {
                // The indicator and the count are drawn at a fixed screen x and at
                // toScreenY(game.cameraY), not at the player. The indicator frame steps every 3
                // ticks over 8 frames.
                game.screen.drawSpriteFrame(g, frames[19], GameCanvas.screenWidth - 25, game.toScreenY(game.cameraY), Math.min((state[4] / 3) % 8, frames[19].length - 1), -1, viewport);
                screen.drawSprites(g, game.hudSprites, GameCanvas.screenWidth - 25, game.toScreenY(game.cameraY), 2, game.ammo);
            }
            // The spark layer uses frame (10 - sparkTimer) % 3, so it cycles as sparkTimer
            // changes.
            if (inPlay && ((game.player.sparkActive))) {
                game.screen.drawSpriteFrame(g, frames[17], pos[0], y, Math.min((10 - game.player.sparkTimer) % 3, frames[17].length - 1), -1, viewport);
            }
            // In actions 1 and 10, frame 1 of the same ground-line sprite is drawn as a fixed
            // base. This also happens during the first 20 ticks of action 10, when the cycling
            // frame is drawn too.
            if (state[3] == 1 || state[3] == 10) {
                if (game.level == 0 || game.level == 1 || game.level == 2|| game.level == 6 || game.level == 7 || game.level == 8) {
                    screen.drawSpriteFrame(g, screen.spriteGroups[game.spriteTable[0][9]][0], game.groundOffset, game.toScreenY(2* GameCanvas.screenHeight - 80), 1, -1, game.viewport);
                } else {
                    screen.drawSpriteFrame(g, screen.spriteGroups[game.spriteTable[0][5]][0], game.groundOffset, game.toScreenY(2* GameCanvas.screenHeight - 50), 1, -1, game.viewport);
                }
            }
        } else {
            // Non-player sprites use pos[0] as the screen x and map y through toScreenY, without
            // the player's band rule.
            game.screen.drawSpriteFrame(g, frames[state[1]], pos[0], game.toScreenY(pos[1]), Math.min(state[0], frames[state[1]].length - 1), -1, viewport);
        }

    }

    /**
     * Box test against object. It reports a hit when the x distance is at most the sum of both
     * hitWidth values, the y distance is at most the sum of both hitHeight values, and object is
     * visible. Kinds 0, 5, 24, 25, 29 and kinds above 32 never report a hit. For example,
     * half-widths 10 and 12 touch at an x distance of 22 but not at 23. Callers check collided and
     * action 5 themselves.
     */
    protected final boolean collidesWith(Sprite object) {
        switch (object.kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            case 32:
                if (Math.abs(pos[0] - object.pos[0]) <= object.hitWidth + hitWidth && Math.abs(pos[1] - object.pos[1]) <= object.hitHeight + hitHeight && object.state[1] >= 0) {
                    return true;
                }
                break;
            // For kind 15, the object's box centre is taken 25 pixels above its pos[1].
            case 15:
                if (Math.abs(pos[0] - object.pos[0]) <= object.hitWidth + hitWidth && Math.abs(pos[1] - (object.pos[1] - 25)) <= object.hitHeight + hitHeight && object.state[1] >= 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Advances one tick, and the order of the steps matters. First it steps the animation frame,
     * or for the player outside action 5 it sets a pose and hit box from velocityY. Then, unless
     * paused, it runs movement, timers and collisions by kind. Next comes the logic of the action
     * in state[3], and last the onFrame hook or the launch key check. Later steps overwrite
     * earlier ones; for example, action 9 replaces the pose frame chosen at the start. It always
     * returns false.
     */
    final boolean update(int keyCode) {
        int maxFrame = 0, wrapped = 0;
        // frameTick is computed once so that action 4 can spawn only on ticks where the frame
        // really advanced. With a delay of 3, those are ticks 0, 3, 6 and so on.
        final boolean frameTick = (game.tick % (flags & 15)) == 0;
        if (state[1] >= 0 && frames != null) {

            // Plain frame cycling for non-player sprites and for the player's ending action. With
            // four frames, state[0] goes 0, 1, 2, 3 on successive frame ticks and then back to 0,
            // which sets wrapped.
            if (kind != 0 || state[3] == 5) {
                if ((flags & 15) < 2 || frameTick) {
                    maxFrame = frames[state[1]].length;
                    if (state[0] + 1 < maxFrame) {
                        state[0]++;
                    } else {
                        state[0] = 0;
                        // wrapped marks that the animation has just gone back to frame 0. Actions
                        // 4 and 5 use it to end an action once a full cycle has played.
                        wrapped = 1;
                    }
                }
            }else if(kind == 0 && state[3] != 5){
                // The player's frame and half-box follow vertical speed in tenths of a pixel.
                // velocityY 35 gives frame 8 and a 16 by 12 half-box, -25 gives frame 3 and 15 by
                // 15, and anything below -70 gives frame 0 with 10 by 20.
                if(velocityY >= 60){
                    state[0] = 10;
                    hitWidth = 14;
                    hitHeight = 17;
                }else if(velocityY >= 50){
                    state[0] = 9;
                    hitWidth = 15;
                    hitHeight = 15;
                }else if(velocityY >= 30){
                    state[0] = 8;
                    hitWidth = 16;
                    hitHeight = 12;
                }else if(velocityY >= 10){
                    state[0] = 7;
                    hitWidth = 18;
                    hitHeight = 10;
                }else if(velocityY >= 0){
                    state[0] = 6;
                    hitWidth = 20;
                    hitHeight = 10;
                }else if(velocityY >= -10){
                    state[0] = 5;
                    hitWidth = 15;
                    hitHeight = 12;
                }else if(velocityY >= -20){
                    state[0] = 4;
                    hitWidth = 18;
                    hitHeight = 14;
                }else if(velocityY >= -30){
                    state[0] = 3;
                    hitWidth = 15;
                    hitHeight = 15;
                }else if(velocityY >= -50){
                    state[0] = 2;
                    hitWidth = 12;
                    hitHeight = 17;
                }else if(velocityY >= -70){
                    state[0] = 1;
                    hitWidth = 10;
                    hitHeight = 18;
                }else{
                    state[0] = 0;
                    hitWidth = 10;
                    hitHeight = 20;
                }
            }
        }
        // Bit 0 of game.screenState is set on every call, whether the sprite is visible or not.
        game.screenState |= 1;
        if (kind == 0) {
            // The player's tick counter runs before the pause check, so it keeps counting while
            // paused and after the player is hidden. This is how action 5 still reaches its
            // tick-20 step after hide.
            state[4]++;
        }
        if (!game.player.paused) {

            if (kind == 0) {
                // Reaching the ground line ends the player with action 5 and animation 12, with a
                // 1000 ms vibration when vibration is on. The line is 65 pixels above 2 *
                // screenHeight on levels 0, 1, 2, 6, 7 and 8, and 30 above it elsewhere. Levels 11
                // and 12 instead switch to action 16 once pos[1] is more than 2 * screenHeight -
                // 10.
                if (state[3] != 5) {
                        if (game.level == 0 || game.level == 1 || game.level == 2 || game.level == 6 || game.level == 7 || game.level == 8) {
                            if (pos[1] >= (2 * GameCanvas.screenHeight) - 65) {
                                if (game.vibrationOn) {
                                    Display.getDisplay(CatMID.instance).vibrate(1000);
                                }
                                setAction(12, 5);
                            }
                        }else if(game.level == 11 || game.level == 12){
                            if(pos[1] > (2 * GameCanvas.screenHeight) - 10){
                                setAction(16, 5);
                            }
                        }else{
                            if (pos[1] >= (2 * GameCanvas.screenHeight) - 30) {
                                if (game.vibrationOn) {
                                    Display.getDisplay(CatMID.instance).vibrate(1000);
                                }
                                setAction(12, 5);
                            }
                        }
                }
                // Movement, timers and contacts are frozen in the ending action and in actions 1
                // and 10. Action 11 keeps the timers and contacts but moves the player itself.
                if (state[3] != 5 && state[3] != 1 && state[3] != 10) {
                    if (state[3] != 11) {
                        // velocityY is in tenths of a pixel, so 25 moves 2 pixels and -25 moves
                        // -2, because integer division drops the remainder.
                        pos[1] += (velocityY / 10);
                    }
                    // tauntTimer counts down on each of these ticks, whatever the action. Action 8
                    // reads it to choose frames and to decide when to end.
                    game.player.tauntTimer--;

                    // count down the player's timed effects
                    if (game.player.invincible) {
                        game.player.invincibleTimer--;
                        if ((game.player.invincibleTimer) <= 0) {
                            // When invincibility runs out, a sprite from spriteTable[1][15] is
                            // spawned just past the right screen edge at the player's height. The
                            // player then enters a 30-tick recovering state, which the recovering
                            // layer in draw shows.
                            Sprite s = new Sprite(game, 0, 0);
                            byte fxId = game.spriteTable[1][15];
                            int groupInfo = game.screen.groupIds[fxId];
                            int[][] groupData = game.screen.spriteGroups[fxId];
                            s.setup((short) (GameCanvas.screenWidth + 10), pos[1], groupData, groupInfo, 0, null);
                            s.setAction(0, 0);
                            game.sprites.addElement(s);
                            game.player.invincible = false;
                            game.player.recovering = true;
                            game.player.recoveryTimer = 30;
                        }
                    }
                    if (game.player.barrierActive) {
                        game.player.barrierTimer--;
                        if ((game.player.barrierTimer) <= 0) {
                            game.player.barrierActive = false;
                        }
                    }
                    if (game.player.stunned) {
                        game.player.stunTimer--;
                        // stunPower drains by 2 a tick alongside stunTimer, and whichever reaches
                        // zero first ends the stun. A power of 10 ends it after 5 ticks.
                        if (game.player.stunPower > 0) {
                            game.player.stunPower -= 2;
                        }
                        if (game.player.stunTimer <= 0 || game.player.stunPower <= 0) {
                            game.player.stunned = false;
                        }
                    }
                    if (game.player.floating) {
                        game.player.floatTimer--;
                        if (game.player.floatTimer <= 0) {
                            game.player.floating = false;
                        }
                    }
                    if (game.player.shieldActive) {
                        game.player.shieldTimer--;
                        if (game.player.shieldTimer <= 0) {
                            game.player.shieldActive = false;
                        }
                    }

                    // collide with sprites
                    for (int i = 0; i < game.sprites.size(); i++) {
                        Sprite object = (Sprite) game.sprites.elementAt(i);
                        if (collidesWith(object) && !object.collided && object.state[3] != 5) {
                            game.player.onCollide(object);
                            object.collided = true;
                        }
                    }
                }
            } else if (kind == 24 || kind == 25) {
                // A shot steps along a fixed path chosen by its animation index. Index 0 goes
                // straight up 24 a tick, each higher index turns further right, 6 is level at 12
                // right, and 10 goes 4 right and 16 down. Index 3, for instance, moves +6 and -12
                // each tick.
                state[4]++;
                if (state[1] == 0) {
                    pos[1] -= 24;
                } else if (state[1] == 1) {
                    pos[0] += 2;
                    pos[1] -= 20;
                } else if (state[1] == 2) {
                    pos[0] += 4;
                    pos[1] -= 16;
                } else if (state[1] == 3) {
                    pos[0] += 6;
                    pos[1] -= 12;
                } else if (state[1] == 4) {
                    pos[0] += 8;
                    pos[1] -= 8;
                } else if (state[1] == 5) {
                    pos[0] += 10;
                    pos[1] -= 4;
                } else if (state[1] == 6) {
                    pos[0] += 12;
                    pos[1] -= 0;
                } else if (state[1] == 7) {
                    pos[0] += 10;
                    pos[1] += 4;
                } else if (state[1] == 8) {
                    pos[0] += 8;
                    pos[1] += 8;
                } else if (state[1] == 9) {
                    pos[0] += 6;
                    pos[1] += 12;
                } else if (state[1] == 10) {
                    pos[0] += 4;
                    pos[1] += 16;
                }
                // A shot ends at the ground line: 60 above 2 * screenHeight on levels 0, 1, 2, 6,
                // 7 and 8, and 30 above it on the other levels except 11 and 12, which have no
                // ground end.
                if (state[3] != 5) {
                    if (game.level == 0 || game.level == 1 || game.level == 2 || game.level == 6 || game.level == 7 || game.level == 8) {
                        if (pos[1] >= (2 * GameCanvas.screenHeight) - 60) {
                            setAction(12, 5);
                        }
                    }else if(game.level != 11 && game.level != 12){
                        if(pos[1] >= (2 * GameCanvas.screenHeight) - 30) {
                            setAction(12, 5);
                        }
                    }
                    // Unlike the player loop, each shot calls its own onCollide.
                    for (int i = 0; i < game.sprites.size(); i++) {
                        Sprite object = (Sprite) game.sprites.elementAt(i);
                        if (collidesWith(object) && !object.collided && object.state[3] != 5) {
                            onCollide(object);
                            // Kind 22 takes several hits, so it stays open to the next shot.
                            object.collided = object.kind != 22;
                        }
                    }
                }
            } else {
                // The other kinds scroll left relative to game.player.speed, so they move faster
                // when the player is faster. Some also count ticks in state[4] here, which their
                // action logic below reads.
                switch (kind) {
                    case 1:
                    case 2:
                        pos[0] -= game.player.speed + 2;
                        break;
                    case 5:
                    case 6:
                        pos[0] -= game.player.speed;
                        break;
                    case 7:
                    case 10:
                    case 20:
                    case 12:
                    case 26:
                        pos[0] -= game.player.speed + 3;
                        state[4]++;
                        break;
                    case 19:
                        pos[0] -= 3 * game.player.speed + 3;
                        break;
                    case 8:
                        pos[0] -= 3 * game.player.speed + 3;
                        // Kind 8 falls in whole pixels, with velocityY growing by 3 each tick.
                        pos[1] += velocityY;
                        velocityY += 3;
                        break;
                    case 9:
                    case 21:
                    case 22:
                        state[4]++;
                        break;
                    // Kinds 30, 31 and 32 are the three shots that kind 22 spawns, and state[4]
                    // sets their phase. On ticks 1 to 4 they drift left 3. On ticks 5 to 10 they
                    // drift left while 30 climbs 10, 31 drops 10 and 32 stays level. On ticks 11
                    // to 20 they hold still, and after that they rush left. state[4] is a byte, so
                    // after 127 it wraps to -128 and the first branch applies again.
                    case 30:
                        state[4]++;
                        if (state[4] < 5) {
                            pos[0] -= 3;
                        } else if (state[4] >= 5 && state[4] <= 10) {
                            pos[1] -= 10;
                            pos[0] -= 3;
                        } else if (state[4] >= 11 && state[4] <= 20) {
                        } else {
                            pos[0] -= 3 * game.player.speed + 3;
                        }
                        break;
                    case 31:
                        state[4]++;
                        if (state[4] < 5) {
                            pos[0] -= 3;
                        } else if (state[4] >= 5 && state[4] <= 10) {
                            pos[0] -= 3;
                            pos[1] += 10;
                        } else if (state[4] >= 11 && state[4] <= 20) {
                        } else {
                            pos[0] -= 3 * game.player.speed + 3;
                        }
                        break;
                    case 32:
                        state[4]++;
                        if (state[4] < 5) {
                            pos[0] -= 3;
                        } else if (state[4] >= 5 && state[4] <= 10) {
                            pos[0] -= 3;
                        } else if (state[4] >= 11 && state[4] <= 20) {
                        } else {
                            pos[0] -= 3 * game.player.speed + 3;
                        }
                        break;
                    case 11:
                    case 13:
                        pos[0] -= 3 * game.player.speed + 3;
                        pos[1] -= 10;
                        break;
                    case 14:
                    case 15:
                        // Kinds 14 and 15 stop scrolling while the player is in action 1 or 10.
                        if(game.player.state[3] != 1 && game.player.state[3] != 10){
                            pos[0] -= 2 + game.player.speed;
                        }
                        break;
                    case 17:
                        pos[0] -= game.player.speed + 2;
                        state[4]++;
                        break;
                    case 18:
                        pos[0] -= game.player.speed + 2;
                        break;
                    case 27:
                        // Kind 27 moves right by 10 minus the player's speed, while kind 28 moves
                        // left by 10 plus it.
                        pos[0] += 10 - game.player.speed;
                        break;
                    case 28:
                        pos[0] -= 10 + game.player.speed;
                        break;
                }
            }
        }
        

        // Action logic. For the player, actions 0, 7 and 8 are movement states with speed targets
        // 5, 7 and 9. Action 9 adds a stronger pull, 10 and 11 carry the player right and then
        // back left, and 5 is the ending. For other kinds, actions 0, 2, 3, 4 and 12 drive
        // approach, attack and retreat.
        switch (state[3]) {
            case 0:
            {
                if (!game.player.paused) {
                    if (kind == 0) {
                        if(!game.player.floating){
                            // Gravity for the player: velocityY grows by 1 tenth-pixel per tick,
                            // or shrinks by 3 while floating.
                            velocityY ++;
                        }else{
                            velocityY -= 3;
                        }
                        // Speed eases by one step per tick toward 5, or toward 1 while
                        // barrierActive.
                        if(!game.player.barrierActive){
                            if(speed < 5){
                                speed++;
                            }else if(speed > 5){
                                speed--;
                            }
                        }else{
                            if(speed < 1){
                                speed++;
                            }else if(speed > 1){
                                speed --;
                            }
                        }
                        // Animation 18 shows while the barrier is up; otherwise animation 0 shows
                        // on every third tick and 1 on the rest.
                        if(game.player.barrierActive){
                            state[1] = 18;
                        }else{
                            if(state[4] % 3 == 0){
                                state[1] = 0;
                            }else{
                                state[1] = 1;
                            }
                        }
                        // During invincibility, even invincibleTimer ticks shift the animation by
                        // 7 to its flicker variant: 0 becomes 7, 1 becomes 8 and 18 becomes 25.
                        if(game.player.invincible && game.player.invincibleTimer % 2 == 0){
                            state[1] += 7;
                        }
                        
                        // The player stays in action 0 only while velocityY is at least -80 and
                        // pos[1] is not above half a screen height. Otherwise it moves to action
                        // 9.
                        if(velocityY >= -80 && pos[1] >= (GameCanvas.screenHeight/2)){
                        }else{
                            setAction(0, 9);
                        }
                    }else{
                        switch(kind){
                            case 3:
                            case 16:
                                pos[0] -= game.player.speed + 2;
                                state[4]++;
                                // Kinds 3 and 16 bob while scrolling left: 8 ticks up 2 pixels,
                                // then 8 ticks down 2.
                                if (state[4] % 16 < 8) {
                                    pos[1] -= 2;
                                } else {
                                    pos[1] += 2;
                                }
                                break;
                            case 4:
                            case 23:
                                pos[0] -= game.player.speed;
                                break;
                            case 5:
                                // Kind 5 starts its action 4 once it is 1 to 100 pixels ahead of
                                // the player.
                                if (((pos[0] - game.player.pos[0]) <= 100) && (pos[0] > game.player.pos[0])) {
                                    setAction(1, 4);
                                }
                                break;
                            case 7:
                                // Kinds 7, 10, 12 and 26 count ticks in the movement switch above
                                // and start action 4 at tick 15 or 30. setAction resets state[4]
                                // and action 4 returns them to action 0, so the wait repeats
                                // between attacks.
                                if (state[4] == 15) {
                                    setAction(1, 4);
                                }
                                break;
                            case 10:
                                if (state[4] == 15) {
                                    setAction(0, 4);
                                }
                                break;
                            case 12:
                            case 26:
                                if(state[4] == 30){
                                    setAction(1, 4);
                                }
                                break;
                            case 14:
                            case 15:
                                // Kinds 14 and 15 begin action 4 once within 50 pixels of the
                                // right screen edge.
                                if((pos[0] <= GameCanvas.screenWidth + 50)){
                                    setAction(1, 4);
                                }
                                break;
                            case 21:
                            case 9:
                                pos[0] -= game.player.speed;
                                // Kinds 9, 21 and 22 scroll in until they are 21 pixels from the
                                // right edge, then switch to action 3.
                                if(pos[0] <= GameCanvas.screenWidth - 21){
                                    setAction(0,3);
                                }
                                break;
                            case 22:
                                pos[0] -= game.player.speed;
                                if(pos[0] <= GameCanvas.screenWidth - 21){
                                    setAction(0,3);
                                }
                                break;
                            case 27:
                                // Kind 27 ends when it touches an active kind 14, and kind 28 when
                                // it touches kind 15. Only this sprite ends here; the other is
                                // left as it is.
                                for (int i = 0; i < game.sprites.size(); i++) {
                                    final Sprite s = (Sprite) game.sprites.elementAt(i);
                                    if (s.kind == 14 && collidesWith(s) && !s.collided && s.state[3] != 5) {
                                        setAction(0, 5);
                                    }
                                }
                                break;
                            case 28:
                                for (int i = 0; i < game.sprites.size(); i++) {
                                    final Sprite s = (Sprite) game.sprites.elementAt(i);
                                    if (s.kind == 15 && collidesWith(s) && !s.collided && s.state[3] != 5) {
                                        setAction(0, 5);
                                    }
                                }   
                                break;
                        }
                    }
                }
                break;
            }
            case 1: {
                // Action 1 holds the player on frame 3 of animation 18. The key check at the end
                // of update moves it on to action 10.
                if (kind == 0) {
                    state[0] = 3;
                    state[1] = 18;
                }
                break;
            }
            case 2: {
                if (!game.player.paused) {
                    // Kind 9 just scrolls with the player. Kinds 21 and 22 wait 10 or 50 ticks,
                    // then charge left at the player's speed plus 5 until x reaches 50. After that
                    // they go to action 12.
                    if (kind == 9) {
                        pos[0] -= game.player.speed;
                    } else if (kind == 21) {
                        if (state[4] >= 10) {
                            if (pos[0] > 50) {
                                pos[0] -= game.player.speed + 5;
                            } else {
                                setAction(0, 12);
                            }
                        }
                    } else if (kind == 22) {
                        if (state[4] >= 50) {
                            if (pos[0] > 50) {
                                pos[0] -= game.player.speed + 5;
                            } else {
                                setAction(0, 12);
                            }
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // In action 3, kinds 21 and 22 close on the player's height by 3 pixels a tick,
                // and all three kinds attack with action 4 at tick 35. When level with the player
                // they step down 3, so they settle within 3 pixels of it.
                if (!game.player.paused) {
                    if (kind == 9) {
                        if (state[4] == 35) {
                            setAction(1, 4);
                        }
                    } else if (kind == 21) {
                        if (pos[1] > game.player.pos[1]) {
                            pos[1] -= 3;
                        } else {
                            pos[1] += 3;
                        }
                        if (state[4] == 35) {
                            setAction(1, 4);
                        }
                    } else if (kind == 22) {
                        if (pos[1] > game.player.pos[1]) {
                            pos[1] -= 3;
                        } else {
                            pos[1] += 3;
                        }
                        if (state[4] == 35) {
                            setAction(1, 4);
                        }
                    }
                }
                break;
            }
            case 4:     // spawns projectiles on a given animation frame
            {
                if (!game.player.paused) {
                    if (kind == 7) {
                        // The frame advances only on frameTick ticks, so this matches only on the
                        // tick the frame is entered. That gives one projectile per animation
                        // cycle.
                        if ((state[0] == 3) && frameTick) {
                            Sprite s = new Sprite(game, 0, 0);
                            byte fxId = game.spriteTable[1][6];
                            int groupInfo = game.screen.groupIds[fxId];
                            int[][] groupData = game.screen.spriteGroups[fxId];
                            s.setup((short) (pos[0] - 27), (short) (pos[1] - 32), groupData, groupInfo, 0, null);
                            s.setAction(0, 0);
                            s.velocityY = -30;
                            game.sprites.addElement(s);
                        }
                        if (wrapped != 0) {
                            setAction(0, 0);
                        }
                    } else if (kind == 26) {
                        // Kind 26 spawns three projectiles from spriteTable[1][4] in one tick, at
                        // offsets (+10, -30), (0, -25) and (+20, -35) from itself, on the tick it
                        // enters frame 2.
                        if ((state[0] == 2) && frameTick) {
                            for (int i = 0; i < 3; i++) {
                                Sprite s = new Sprite(game, 0, 0);
                                int x = 0;
                                int y = 0;
                                byte fxId = game.spriteTable[1][4];
                                int groupInfo = game.screen.groupIds[fxId];
                                int[][] groupData = game.screen.spriteGroups[fxId];
                                if (i == 0) {
                                    x = pos[0] + 10;
                                    y = pos[1] - 30;
                                } else if (i == 1) {
                                    x = pos[0];
                                    y = pos[1] - 25;
                                } else if (i == 2) {
                                    x = pos[0] + 20;
                                    y = pos[1] - 35;
                                }
                                s.setup((short) x, (short) y, groupData, groupInfo, 0, null);
                                s.setAction(0, 0);
                                game.sprites.addElement(s);
                            }
                        }
                        if (wrapped != 0) {
                            setAction(0, 0);
                        }
                    } else if (kind == 12) {
                        if ((state[0] == 2) && frameTick) {
                            Sprite s = new Sprite(game, 0, 0);
                            byte fxId = game.spriteTable[1][4];
                            int groupInfo = game.screen.groupIds[fxId];
                            int[][] groupData = game.screen.spriteGroups[fxId];
                            s.setup((short) (pos[0] + 10), (short) (pos[1] - 30), groupData, groupInfo, 0, null);
                            s.setAction(0, 0);
                            game.sprites.addElement(s);
                        }
                        if (wrapped != 0) {
                            setAction(0, 0);
                        }
                    } else if (kind == 10) {
                        // Kind 10 spawns a diagonal line of three, where i = 0, 1 and 2 place them
                        // at (-20, -25), (-35, -40) and (-50, -55) from itself.
                        if ((state[0] == 1) && frameTick) {
                            for (int i = 0; i < 3; i++) {
                                Sprite s = new Sprite(game, 0, 0);
                                byte fxId = game.spriteTable[1][12];
                                int groupInfo = game.screen.groupIds[fxId];
                                int[][] groupData = game.screen.spriteGroups[fxId];

                                s.setup((short) (pos[0] - (20 + i * 15)), (short) (pos[1] - (25 + i * 15)), groupData, groupInfo, 0, null);
                                s.setAction(0, 0);
                                game.sprites.addElement(s);
                            }
                        }
                        // Kinds 7, 26, 12 and 10 go back to action 0 after a full animation cycle,
                        // which restarts their wait.
                        if (wrapped != 0) {
                            setAction(0, 0);
                        }
                    } else if (kind == 9) {
                        // Kinds 9, 14 and 15 fire once at the end of a cycle and then go to action
                        // 2.
                        if ((wrapped != 0) && frameTick) {
                            Sprite s = new Sprite(game, 0, 0);
                            byte fxId = game.spriteTable[1][5];
                            int groupInfo = game.screen.groupIds[fxId];
                            int[][] groupData = game.screen.spriteGroups[fxId];
                            s.setup((short) (pos[0] - 23), (short) (pos[1] + 12), groupData, groupInfo, 0, null);
                            s.setAction(0, 0);
                            game.sprites.addElement(s);
                            setAction(0, 2);
                        }
                    } else if (kind == 15) {
                        if ((wrapped != 0) && frameTick) {
                            Sprite s = new Sprite(game, 0, 0);
                            byte fxId = game.spriteTable[1][17];
                            int groupInfo = game.screen.groupIds[fxId];
                            int[][] groupData = game.screen.spriteGroups[fxId];
                            s.setup((short) (pos[0] + 45), (short) (pos[1] - 25), groupData, groupInfo, 0, null);
                            s.setAction(0, 0);
                            game.sprites.addElement(s);
                            setAction(0, 2);
                        }
                    } else if (kind == 14) {
                        if ((wrapped != 0) && frameTick) {
                            Sprite s = new Sprite(game, 0, 0);
                            byte fxId = game.spriteTable[1][18];
                            int groupInfo = game.screen.groupIds[fxId];
                            int[][] groupData = game.screen.spriteGroups[fxId];
                            s.setup((short) (pos[0] - 40), pos[1], groupData, groupInfo, 0, null);
                            s.setAction(0, 0);
                            game.sprites.addElement(s);
                            setAction(0, 2);
                        }
                    } else if (kind == 21) {
                        if ((wrapped != 0) && frameTick) {
                            Sprite s = new Sprite(game, 0, 0);
                            byte fxId = game.spriteTable[1][5];
                            int groupInfo = game.screen.groupIds[fxId];
                            int[][] groupData = game.screen.spriteGroups[fxId];
                            s.setup((short) (pos[0] - 23), (short) (pos[1] + 12), groupData, groupInfo, 0, null);
                            s.setAction(0, 0);
                            game.sprites.addElement(s);
                            // state[2] counts volleys for kinds 21 and 22. At 0 and 1 it steps up
                            // and the sprite goes back to action 3 to aim again; at 2 it resets to
                            // 0 and the sprite starts its action 2 charge. So each charge follows
                            // three volleys.
                            if (state[2] < 2) {
                                state[2]++;
                                setAction(0, 3);
                            } else {
                                state[2] = 0;
                                setAction(0, 2);
                            }

                        }
                    } else if (kind == 22) {
                        if ((wrapped != 0) && frameTick) {

                            for (int i = 0; i < 3; i++) {
                                Sprite s = new Sprite(game, 0, 0);
                                byte fxId = game.spriteTable[1][5];
                                int groupInfo = game.screen.groupIds[fxId];
                                int[][] groupData = game.screen.spriteGroups[fxId];
                                s.setup((short) (pos[0] - 23), (short) (pos[1] + 12), groupData, groupInfo, 0, null);
                                // The kind is overwritten after setup because setup sets kind from
                                // the info word. Kinds 30, 31 and 32 give the three paths in the
                                // movement switch.
                                if (i == 0) {
                                    s.kind = 30;
                                } else if (i == 1) {
                                    s.kind = 31;
                                } else if (i == 2) {
                                    s.kind = 32;
                                }
                                s.setAction(0, 0);
                                game.sprites.addElement(s);
                            }

                            if (state[2] < 2) {
                                state[2]++;
                                setAction(0, 3);
                            } else {
                                state[2] = 0;
                                setAction(0, 2);
                            }

                        }
                    } else if (kind == 5) {
                        // Kind 5 ends its attack after one cycle. Until then, from frame 6 on, a
                        // player within 15 pixels on both axes ends the level through exitLevel.
                        if (wrapped != 0) {
                            setAction(0, 2);
                        } else
                        {
                            if ((state[0] >= 6) && frameTick) {
                                if ((Math.abs(game.player.pos[0] - pos[0]) <= 15)
                                        && (Math.abs(game.player.pos[1] - pos[1]) <= 15)) {
                                    game.exitLevel();
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 5:     // end action (hidden once it has played)
            {
                // Each of these kinds counts as the boss only on its own level. Elsewhere, ending
                // it does not set cleared.
                switch(kind){
                    case 7:
                    case 20:
                        if(game.level == 1){
                            game.player.cleared = true;
                        }
                        break;
                    case 10:
                        if(game.level == 7){
                            game.player.cleared = true;
                        }
                        break;
                    case 14:
                        if(game.level == 5){
                            game.player.cleared = true;
                        }
                        break;
                    case 17:
                        if(game.level == 10){
                            game.player.cleared = true;
                        }
                        break;
                    case 21:
                        if(game.level == 2){
                            game.player.cleared = true;
                        }
                        break;
                    case 26:
                        if(game.level == 8){
                            game.player.cleared = true;
                        }
                        break;
                }
                // These kinds vanish as soon as they enter action 5. The others play the end
                // animation once and hide when it wraps.
                if(kind == 13 || kind == 8 || kind==19 || kind == 27 || kind == 28 || kind == 32 || kind == 31 || kind == 30 || kind == 16 || kind == 18 || kind == 11){
                    hide();
                }else if(wrapped != 0){
                    hide();
                }
                // For the player with powerUpType 4, the level exits on the first update after the
                // ending begins, when state[4] has gone from 0 to 1.
                if(kind == 0&& game.player.powerUpType == 4 && state[4] == 1){
                    game.exitLevel();
                }
                // Twenty ticks into the player's ending, the result is shown. The player's counter
                // keeps running after hide, so this step still fires once the end animation is
                // gone.
                if(kind == 0&& state[4] == 20){
                    // short of coins: fewer than 2, or fewer than 8 on level 4
                    game.player.shortOfCoins = ((game.levelStartCoins < 2) && (game.level != 4)) || ((game.levelStartCoins < 8) && (game.level == 4));
                    screen.tick = 0;
                    // Levels below 11 open a dialog wrapped to screenWidth - 35. A cleared level
                    // picks textTable[0][2], being short of coins outside trial mode picks
                    // texts[14], and anything else picks textTable[0][3]. Then phase becomes 3 and
                    // music 3 or 4 plays. Levels 11 and 12 call restoreLevel with 1 or 4 instead.
                    if(game.level < 11){
                        screen.tick = 0;
                        if (game.player.cleared) {
                            game.dialogLines = game.screen.wrapText(game.textTable[0][2], GameCanvas.screenWidth - 35);
                        } else if (game.player.shortOfCoins&& !game.trialMode) {
                            game.dialogLines = game.screen.wrapText(game.screen.texts[14], GameCanvas.screenWidth - 35);
                        } else {
                            game.dialogLines = game.screen.wrapText(game.textTable[0][3], GameCanvas.screenWidth - 35);
                        }
                        game.phase = 3;
                        if (game.player.cleared) {
                            screen.playMusic(3, 1);
                        } else {
                            screen.playMusic(4, 1);
                        }
                    }else if(game.level == 11){
                        game.restoreLevel(1);
                    }else if(game.level == 12){
                        game.restoreLevel(4);
                    }
                }
                break;
            }
            case 7:
            {
                if (!game.player.paused) {
                    
                    // Action 7 works like action 0, except that the speed target is 7 and the run
                    // animations are 2 and 3.
                    if (kind == 0) {
                        if(!game.player.floating){
                            velocityY ++;
                        }else{
                            velocityY -= 3;
                        }
                    
                        
                        if(!game.player.barrierActive){    
                            if(speed < 7){
                                speed++;
                            }else if(speed > 7){
                                speed--;
                            }
                        }else{
                            if(speed < 1){
                                speed++;
                            }else if(speed > 1){
                                speed --;
                            }
                        }

                        if(!game.player.barrierActive){
                            if(state[4] % 3 == 0){
                                state[1] = 2;
                            }else{
                                state[1] = 3;
                            }
                        }else{
                            state[1] = 18;
                        }
                        if(game.player.invincible && game.player.invincibleTimer % 2 == 0){
                            state[1] += 7;
                        }

                        if(velocityY >= -80 && pos[1] >= (GameCanvas.screenHeight/2)){

                        }else{
                            setAction(0, 9);
                        }
                    }
                }
                break;
            }
            case 8:
            {
                if (!game.player.paused) {
                    if (kind == 0) {
                        // Resetting at 15 keeps state[4] in 0..15, so the every-third-tick choice
                        // and the frames[13] loop in draw keep cycling.
                        if(state[4] == 15){
                            state[4] = 0;
                        }
                        if(!game.player.floating){
                            velocityY ++;
                        }else{
                            velocityY -= 3;
                        }
                        
                        if(speed < 9){
                            speed++;
                        }else if(speed > 9){
                            speed --;
                        }
                        // Values of tauntTimer near its ends select special frames: 50, 49, 1 and
                        // 0 show animation 3, and 48, 47, 2 and 3 show animation 4. In between,
                        // animations 5 and 6 alternate. The player returns to action 0 once
                        // tauntTimer is 0 or below.
                        if(game.player.tauntTimer == 50 || game.player.tauntTimer == 49 || game.player.tauntTimer == 1 || game.player.tauntTimer == 0){
                            state[1] = 3;
                        }else if(game.player.tauntTimer == 48 || game.player.tauntTimer == 47 || game.player.tauntTimer == 2 || game.player.tauntTimer == 3){
                            state[1] = 4;
                        }else{
                            if(state[4] % 3 == 0){
                                state[1] = 5;
                            }else{
                                state[1] = 6;
                            }
                        }

                        if(velocityY >= -80 && pos[1] >= (GameCanvas.screenHeight/2)){
                            if(game.player.tauntTimer <= 0){
                                setAction(0, 0);
                            }
                        }else{
                            setAction(0, 9);
                        }
                    }
                }
                break;
            }
            case 9:
            {
                if (!game.player.paused) {
                     if (kind == 0) {
                        // Action 9 pulls harder, adding 4 to velocityY each tick, and bleeds speed
                        // down to 2. It overwrites the pose frame chosen at the start of update
                        // with its own mapping, while the hit box from that mapping stays. It
                        // returns to action 0 once velocityY reaches 30, which takes 30 ticks from
                        // -90.
                        velocityY += 4;
                        if(speed > 2){
                            speed--;
                        }
                        if(!game.player.barrierActive){
                            if(state[4] % 2 == 0){
                                state[1] = 0;
                            }else{
                                state[1] = 1;
                            }
                        }else{
                            state[1] = 18;
                        }
                        if(game.player.invincible && game.player.invincibleTimer % 2 == 0){
                            state[1] += 7;
                        }
                        
                        if(velocityY < -20){
                            state[0] = 0;
                        }else if(velocityY < -15){
                            state[0] = 3;
                        }else if(velocityY < -10){
                            state[0] = 4;
                        }else if(velocityY < 0){
                            state[0] = 5;
                        }else if(velocityY < 10){
                            state[0] = 6;
                        }else if(velocityY < 30){
                            state[0] = 7;
                        }else if(velocityY >= 30){
                            setAction(0,0);
                        }
                    }else{
                        switch(kind){
                            case 3:
                                pos[0] += 2;
                                pos[1] += velocityY;
                                velocityY += 3;
                                break;
                        }
                    }
                }
                break;
            }
            case 10:
            {
                if (kind == 0) {
                    // Action 10 runs in three phases by state[4]. Ticks 0-9 alternate animations 0
                    // and 1, and ticks 10-19 alternate 2 and 3 with a 1-pixel shake. From tick 20,
                    // animations 4 and 5 alternate while the player moves by speed and by
                    // velocityY in whole pixels, because the general step is off in this action.
                    // Past x 120 the player moves on to action 11.
                    state[0] = 3;
                    if(state[4] < 10){
                        if(state[4] % 2 == 0){
                            state[1] = 0;
                        }else{
                            state[1] = 1;
                        }
                    }else if(state[4] < 20){
                        if(state[4] % 2 == 0){
                            state[1] = 2;
                            pos[1] += 1;
                        }else{
                            state[1] = 3;
                            pos[1] -= 1;
                        }
                    }else{
                        if(state[4] % 2 == 0){
                            state[1] = 4;
                        }else{
                            state[1] = 5;
                        }
                        pos[0] += speed;
                        pos[1] += velocityY;
                        // 6 - ammo is a divisor, so ammo must never be 6. With
                        // ammo 2, speed and lift grow every 4 ticks.
                        if(state[4] % (6 - game.ammo) == 0){
                            speed ++;
                            velocityY -= 1;
                        }
                        if(pos[0] > 120){
                            setAction(0,11);
                        }
                        
                    }
                }
                break;
            }
            case 11: {
                if (kind == 0) {
                    state[0] = 3;
                    if (state[4] % 2 == 0) {
                        state[1] = 4;
                    } else {
                        state[1] = 5;
                    }
                    if (pos[0] > 40) {
                        if (velocityY < -3) {
                            velocityY++;
                        }
                        // The return speed falls as ammo rises. ammo 2 moves 10 pixels
                        // per tick, and ammo 0 moves 14.
                        pos[0] -= (7 - game.ammo) * 2;
                        pos[1] += velocityY;
                    } else {
                        // At x 40 or less the player goes back to action 0. Multiplying by 10
                        // turns the whole-pixel velocityY of actions 10 and 11 into the tenths
                        // that the general step divides by 10, so -3 becomes -30, still 3 pixels a
                        // tick upward.
                        setAction(0, 0);
                        velocityY = velocityY * 10;

                    }
                }
                break;
            }
            case 12: {
                if (!game.player.paused) {
                     // Kinds 21 and 22 move back right 3 a tick until they are 21 pixels from the
                     // right edge, then resume aiming in action 3.
                     if (kind == 21) {
                        if(pos[0] < GameCanvas.screenWidth - 21){
                            pos[0] += 3;
                        }else{
                            setAction(0,3);
                        }
                    }else if (kind == 22) {
                        if(pos[0] < GameCanvas.screenWidth - 21){
                            pos[0] += 3;
                        }else{
                            setAction(0,3);
                        }
                    }
                }
               break;
            }
        }
        // onFrame runs on unpaused ticks outside actions 1, 10 and 11. In action 1, key code -5 or
        // KEY_NUM5 with nonzero ammo, when game.frozen is not yet set, sets frozen and moves
        // game.player to action 10. Because frozen is then set, this does not repeat.
        if (!game.player.paused && (state[3] != 10 && state[3] != 1 && state[3] != 11)) {
            onFrame(keyCode);
        }else if(!game.frozen && state[3] == 1 && game.ammo != 0 && (keyCode == -5 || keyCode ==  Canvas.KEY_NUM5)){
            game.frozen = true;
            game.player.setAction(0, 10);
        }
        return false;
    }

    /**
     * Sets the action and restarts its tick count in state[4]. The animation argument only takes
     * effect for non-player sprites or for action 5, where the frame also restarts at 0; for the
     * player in other actions, update picks state[1] itself. Without frames the sprite is hidden
     * instead. The action-5 test reads the action just stored.
     */
    final void setAction(int animation, int action) {
        state[3] = (byte) action;
        state[4] = 0;
        if (frames == null) {
            state[1] = -1;
            return;
        }
        if (kind != 0 || state[3] == 5) {
            state[0] = 0;
            state[1] = (byte) animation;
        }
    }

    /**
     * Places the sprite at (x, y) and unpacks spriteInfo: the low 4 bits are the frame delay kept
     * in flags, bits 4-9 the kind, bits 16-23 hitWidth and bits 24-31 hitHeight. For example,
     * 0x0A0C0073 gives delay 3, kind 7, hitWidth 12 and hitHeight 10. The sprite stays hidden
     * until setAction picks an animation. With null spriteData, only state[2] and state[1] are
     * reset.
     */
    final void setup(short x, short y, int[][] spriteData, int spriteInfo, int variant, byte[] flags) {
        state[2] = 0;
        state[1] = -1;
        if (spriteData != null) {
            // this.flags is needed because the parameter named flags shadows the field.
            this.flags = spriteInfo;
            this.frames = spriteData;
            kind = (byte) ((this.flags >> 4) & 0x3F);
            hitWidth = (this.flags >> 16) & 0xFF;
            hitHeight = (this.flags >> 24) & 0xFF;
            pos[0] = x;
            pos[1] = y;
            collided = false;
            state[4] = 0;
            if(kind == 0){ // player's air properties
                velocityY = 0;
                speed = 0;
                // The player starts on pose frame 4, before update derives the pose from
                // velocityY.
                state[0] = 4;
            }
        }
    }

    /**
     * Horizontal nudge for the floating and recovering layers, based on the pose frame in
     * state[0]. Frame 0 shifts x by -10, 1-3 by +5, 4 by +10 and 5-10 by +20; other values leave x
     * as it is.
     */
    private int offsetX(int x) {
        switch (state[0]) {
            case 1:
            case 2:
            case 3:
                return x + 5;
            case 4:
                return x + 10;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return x + 20;
        }
        if (state[0] == 0) {
            return x - 10;
        }
        return x;
    }

    /**
     * Vertical nudge for the same layers: frame 0 shifts y by -20, 1-2 by -30, 3-4 by -25 and 5-10
     * by -15. Pose 4, for example, moves a layer to (x + 10, y - 25).
     */
    private int offsetY(int y) {
        switch (state[0]) {
            case 1:
            case 2:
                return y - 30;
            case 3:
            case 4:
                return y - 25;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return y - 15;
        }
        if (state[0] == 0) {
            return y - 20;
        }
        return y;
    }

    static {
        int[] table = {273678753,689963808,-1991245422};
    }
}
