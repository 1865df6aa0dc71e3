/*
 * Checks what the status, preview, add and remove commands say when their input is missing,
 * unknown or sent from the wrong place, or when the limits are full. It also checks what each
 * command does to the displays and to config.yml. Each test starts the core and ticks once so it
 * loads, then reads only what one command printed.
 */
package peak.skyfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The branches of the commands that change or show creatures. */
class CommandTest extends ServerTest {
    /**
     * The usage line preview prints for any input it cannot act on.
     */
    private static final String USAGE_PREVIEW = "/skycreatures preview <model> [scale] [player] | preview clear";
    private static final String USAGE_ADD = "/skycreatures add <model> [radius] [loop-seconds] [height-above-you] [scale]";

    @Test
    void statusWithNothingSetUpSaysSo() throws IOException {
        start(null);
        server.tick(1);
        assertTrue(run("skycreatures").contains("Sky creatures on, none set up yet."));
        run("skycreatures off");
        assertTrue(run("skycreatures").contains("Sky creatures off, none set up yet."));
    }

    @Test
    void previewNeedsAKnownModelAndAnOnlinePlayer() throws IOException {
        start(null);
        server.tick(1);
        // From the console, with no player named, there is no one to show it to.
        assertTrue(run("skycreatures preview koi").contains(USAGE_PREVIEW));
        // A player who is not online gets the same reply.
        assertTrue(run("skycreatures preview koi 1 Nobody").contains(USAGE_PREVIEW));
        assertTrue(run("/skycreatures preview nope").contains(USAGE_PREVIEW));
        // An upper-case model id is accepted, and a catalog model from a pack that is not
        // installed gets its own reply.
        assertTrue(run("/skycreatures preview SKY_WHALE").contains("Sky Whale (sky_whale) is in the "));
        // The player name matches in any case.
        assertTrue(run("skycreatures preview koi 0.5 steve").contains("Sky Koi: shown in front of you for 60 s."));
        server.tick(59);
        // A scale of 0.5 still gives all 246 displays.
        assertEquals(246, displays().size());
    }

    @Test
    void addIsForPlayersWithAKnownModel() throws IOException {
        start(null);
        server.tick(1);
        // From the console add is refused, since the loop is centred on a standing player.
        assertTrue(run("skycreatures add koi").contains("Run it in game: the loop is centred where you stand."));
        assertTrue(run("/skycreatures add").contains(USAGE_ADD));
        assertTrue(run("/skycreatures add eagle").contains("Summit Eagle (eagle) is a classic"));
        // An unreadable radius does not stop the add; the other numbers are taken as given.
        assertTrue(run("/skycreatures add koi x 20 5 2").contains("Added koi-1 (Sky Koi): a 24.0-block loop, 5.0 blocks above you, 20.0 s a lap."));
    }

    @Test
    void addSaysWhenTheLimitsLeaveTheNewCreatureGrounded() throws IOException {
        start("config-version: 3\nlimits: {displays-total: 300}\ncreatures:\n- {id: k, model: koi, center: [0, 90, 0]}\n");
        server.tick(1);
        String out = run("/skycreatures add koi");
        assertTrue(out.contains("Added koi-2"));
        // The koi already flying takes 246 of the 300, and a second one would bring the total to
        // 492.
        assertTrue(out.contains("It is saved but not flying: the display limits in config.yml are full."));
        assertTrue(Files.readString(config()).contains("id: koi-2"));
    }

    @Test
    void removeNeedsAnIdThatIsThere() throws IOException {
        start(creatures("- {id: k, model: koi, center: [0, 90, 0]}"));
        server.tick(1);
        assertTrue(run("skycreatures remove").contains("/skycreatures remove <id>"));
        assertTrue(run("skycreatures remove x").contains("No creature called x."));
        // A failed remove leaves the saved entry as it was.
        assertTrue(Files.readString(config()).contains("id: k"));
    }
}
