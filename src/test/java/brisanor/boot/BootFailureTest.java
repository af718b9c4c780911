/*
 * Boots the player through BootRig with settings, boot properties or system properties that make
 * the boot fail, and checks the printed log, the screen text and which title starts. After a
 * failure the boot type decides what happens: PLAYER fails initXlet and shows an alert,
 * VERBOSE_DISC waits for [ENTER] and then starts title 2 with restart, and SIELENCE_DISC starts
 * title 2 at once without restart. Failures found before the boot type is read fail initXlet with
 * "System error.", and the same holds for a restarting boot, which reads no boot.type at all.
 */
package brisanor.boot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.bluray.system.RegisterAccess;
import org.junit.Test;

import player.Screen;

public class BootFailureTest extends BootRig {

    /**
     * The line the player prints when initXlet throws; every case that ends in a failed init waits
     * for it.
     */
    private static final String FAILED = "[player] initXlet failed: javax.tv.xlet.XletStateChangeException: Failed to boot...";

    @Test
    public void aFailedBootActsByItsBootType() throws Exception {
        // Both boot URLs point at a closed port, so each boot request fails and the boot type
        // alone decides what follows.
        final String down = url(BootJobsTest.closedPort()) + "/boot";
        bootProperties.setProperty("boot.urls", down + ";" + down);

        bootProperties.setProperty("boot.type", "PLAYER");
        boot();
        String out = waitFor(FAILED);
        String screen = Screen.getInstance().text();
        assertTrue(screen, screen.contains("Network is not connected.") && screen.contains("Press [STOP] to exit."));
        assertTrue(out, out.contains("[INFO] BootXlet - > (0) "));
        // Each boot creates a new Player through powerOn, so the previous one is quit first.
        player.quit();

        // A verbose boot goes on past a missing boot property, to wait for [ENTER].
        bootProperties.setProperty("boot.type", "VERBOSE_DISC");
        // With boot.urls gone the boot logs the missing property and still shows its screen,
        // waiting for [ENTER].
        bootProperties.remove("boot.urls");
        boot();
        out = waitFor("[player] Xlet started");
        assertTrue(out, out.contains("boot.property not found: boot.urls"));
        assertTrue(Screen.getInstance().text().contains("Press [ENTER] to return."));
        // A folder left inside the disc's org folder, to check that [ENTER] empties the org folder
        // but keeps it.
        final File orgRoot = new File(discRoot(), "brisanor/7fff0001");
        new File(orgRoot, "left/over").mkdirs();
        // [ENTER] starts title 2 with restart true; afterwards orgRoot still exists but "left" is
        // gone.
        player.key(KeyEvent.VK_ENTER);
        waitFor("[player] Title 2 plays (stand-in movie)");
        assertTrue(out(), out().contains("[player] TitleContext.start: title 2, restart true"));
        assertTrue(orgRoot.isDirectory());
        assertFalse(new File(orgRoot, "left").exists());
        player.quit();

        // The failing URLs are back, and this type starts title 2 with restart false, with no key
        // pressed.
        bootProperties.setProperty("boot.type", "SIELENCE_DISC");
        bootProperties.setProperty("boot.urls", down + ";" + down);
        boot();
        waitFor("[player] Title 2 plays (stand-in movie)");
        assertTrue(out(), out().contains("[player] TitleContext.start: title 2, restart false"));
    }

    @Test
    public void failuresBeforeTheBootTypeIsKnownShowTheAlertAndFailInit() throws Exception {
        // An org id other than 7fff0001, which the rest of the rig is built around, so the boot
        // reports that org.id does not match.
        settings.setProperty("player.org.id", "7fff0002");
        boot();
        String out = waitFor(FAILED);
        assertTrue(out, out.contains("boot.property not match: org.id"));
        assertTrue(Screen.getInstance().text().contains("System error."));
        player.quit();

        // A restarting boot reads no boot.type: its runtime is not to be had here.
        settings.setProperty("player.org.id", "7fff0001");
        // Writes boot.reg by hand, with a runtime.url at a closed port and no boot.type, for a
        // restarting boot to read.
        final Registry registry = Registry.getInstance();
        registry.clear();
        registry.init(discRoot().getPath());
        registry.setAttribute("log.url", bootInfo.getProperty("log.url"));
        registry.setAttribute("runtime.url", url(BootJobsTest.closedPort()) + "/files/RuntimeXlet.jar");
        registry.store();
        // powerOn instead of boot, so GPR 0 can be set to 2, which makes the boot a restarting
        // one, before title 1 starts.
        powerOn();
        RegisterAccess.getInstance().setGPR(0, 2);
        player.startTitle(1);
        waitFor(FAILED);
        final String screen = Screen.getInstance().text();
        // The screen shows both the loading text and the alert.
        assertTrue(screen, screen.contains("   LOADING...") && screen.contains("System error."));
    }

    @Test
    public void validationRefusesPlayersAndBootPropertiesThatDoNotFit() throws Exception {
        // Each row is a key, its value (null removes the key), the expected log text and the
        // expected screen text.
        final String[][] cases = {
            { "bluray.bindingunit.root", null, "BUDA not found", "This version does not support local storage." },
            { "bluray.profile.2", "NO", "NON-BD-LIVE: bluray.profile.2=NO", "System error." },
            { "bluray.localstorage.level", "0", "No storage device", "System error." },
            { "boot.log.level", "LOUD", "Illegal boot.log.level: LOUD", "System error." },
            { "disc.id", "ffff", "boot.property not match: disc.id", "System error." },
            { "boot.urls", null, "boot.property not found: boot.urls", "System error." },
        };
        for (int i = 0; i < cases.length; i++) {
            // boot.properties is reloaded from the resource for every case, so each row starts
            // from unchanged values with one key altered.
            final InputStream in = new FileInputStream("src/main/resources/x2let/boot.properties");
            bootProperties.clear();
            bootProperties.load(in);
            in.close();
            bootProperties.setProperty("boot.type", "PLAYER");
            // Keys starting with "bluray." are player system properties, changed after powerOn and
            // before the title starts; the others go into the boot.properties that powerOn writes.
            final boolean system = cases[i][0].startsWith("bluray.");
            if (!system) {
                set(bootProperties, cases[i][0], cases[i][1]);
            }
            powerOn();
            if (system) {
                set(System.getProperties(), cases[i][0], cases[i][1]);
            }
            player.startTitle(1);
            final String out = waitFor(FAILED);
            assertTrue(out, out.contains(cases[i][2]));
            assertTrue(cases[i][3], Screen.getInstance().text().contains(cases[i][3]));
            player.quit();
        }
    }

    /**
     * A null value removes the key instead of setting it, so a row can test a missing property.
     */
    private static void set(java.util.Properties p, String key, String value) {
        if (value == null) {
            p.remove(key);
        } else {
            p.setProperty(key, value);
        }
    }
}
