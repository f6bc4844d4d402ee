package jdev;

import org.junit.Test;

public class GolemTest {

    @Test
    public void theGolemTakesShotAfterShotAndTheThirdClearsLevelNine() {
        GameLevel level = Harness.startGame(9, 20);
        Harness.buyAndLaunch(level, 3);
        Sprite golem = Harness.flyToBoss(level, 22);
        for (int hits = 1; hits <= 3; hits++) {
            int hit = hits;
            // past the key-repeat window, so the tap is read once, and not while stunned
            Harness.sleep(1000);
            Harness.waitFor("the cat able to shoot", () -> !level.player.stunned, 8000);
            Harness.press(49);
            Sprite shot = Harness.waitForSprite(level, "shot " + hit, s -> s.kind == 24 && s.state[3] != 5, 2000);
            // the golem steps into its path, away from the cat
            Harness.waitFor("shot " + hit + " away from the cat", () -> Math.abs(shot.pos[0] - level.player.pos[0]) > 50
                || Math.abs(shot.pos[1] - level.player.pos[1]) > 50, 2000);
            golem.pos[0] = shot.pos[0];
            golem.pos[1] = shot.pos[1];
            Harness.waitFor("shot " + hit + " hits", () -> level.player.counter == hit, 2000);
        }
        Harness.waitFor("the golem, the level's goal, beaten", () -> level.player.cleared, 2000);
    }
}
