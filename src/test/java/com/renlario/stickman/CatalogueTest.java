/*
 * Checks what the Manifest singleton holds after startup: the installed pack and demo files, the
 * pack names, item types, queries, search, the user-defined pack, and the deletion of a custom
 * item and of an installed pack. Tests that read files or installed items call awaitQueue first,
 * so queued startup work has finished. The expected counts follow from six items at startup:
 * customItem makes seven, and deleting sample.pack, whose only item is robot, leaves five.
 */
package com.renlario.stickman;

import static com.renlario.stickman.Fixtures.awaitQueue;
import static com.renlario.stickman.Fixtures.customItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.manifest.Query;
import com.renlario.stickman.units.manifest.pack.Pack;
import com.renlario.stickman.units.manifest.pack.UserDefinedPack;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The startup install and the catalogue queries. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * Pack names go into a TreeSet, so the comparisons ignore order and duplicates.
     */
    private static Set<String> names(Collection<Pack> packs) {
        Set<String> names = new TreeSet<>();
        for (Pack p : packs) {
            names.add(p.mName);
        }
        return names;
    }

    /**
     * Collects items by full name, "pack:item", in a TreeSet.
     */
    private static Set<String> itemNames(Iterable<Manifest.Item> items) {
        Set<String> names = new TreeSet<>();
        for (Manifest.Item i : items) {
            names.add(i.getFullName());
        }
        return names;
    }

    @Test
    public void startupInstallsEmbeddedPackCopiesDemosAndLoadsCatalogue() {
        Manifest manifest = Manifest.getInstance();
        // Waits for the startup install before any file or pack is checked.
        awaitQueue();

        assertTrue(new File(ExternalPack.getPath("sample.pack", ExternalPack.ASSET.MANIFEST)).isFile());
        // The demo scenes are copied into the save directory, under the archive names StickmanApp
        // gives them.
        assertTrue(new File(StickmanApp.getSaveArchiveName("demo_stickman")).isFile());
        assertTrue(new File(StickmanApp.getSaveArchiveName("~white")).isFile());
        // All eight pack names must be present, and no others.
        assertEquals(new TreeSet<>(Arrays.asList("@", "christmas", "common", "jungle", "newstickman", "puppet",
                "sample.pack", "stickman")), new TreeSet<>(manifest.mPacks.keySet()));
        // An item of a shipped pack is OWN, while one from the installed sample.pack is EXTERNAL.
        assertEquals(Manifest.Item.TYPE.OWN, manifest.findItemByFullName("stickman:kid").mType);
        assertEquals(Manifest.Item.TYPE.EXTERNAL, manifest.findItemByFullName("sample.pack:robot").mType);
    }

    @Test
    public void queriesSearchAndLookupsReadTheShippedItems() {
        Manifest manifest = Manifest.getInstance();
        // An empty query returns all eight packs.
        assertEquals(8, manifest.queryPacks(Query.empty()).blockingGet().size());
        // The "stickman" query matches three packs, not only the one named "stickman".
        assertEquals(new TreeSet<>(Arrays.asList("@", "common", "stickman")),
                names(manifest.queryPacks(new Query("stickman")).blockingGet()));
        // Search ignores case, since "KI" finds "stickman:kid", and a blank query returns nothing.
        assertEquals(new TreeSet<>(Arrays.asList("stickman:kid")), itemNames(manifest.search("KI").blockingGet()));
        assertTrue(manifest.search("  ").blockingGet().isEmpty());
        // A "#2" suffix after a full name still resolves to the same item.
        assertEquals("stickman:kid", manifest.findItemByFullName("stickman:kid#2").getFullName());
        assertEquals(6, manifest.countItems());
    }

    @Test
    public void myPackHoldsAddedItemsAndSkipsNamesNoLongerInCatalogue() {
        Manifest manifest = Manifest.getInstance();
        awaitQueue();
        // One known name and one from a pack missing from the catalogue are both added.
        UserDefinedPack.addItemToUDF("stickman:kid");
        UserDefinedPack.addItemToUDF("gone.pack:item");

        // Querying PACK_USER_DEFINED yields that one pack, whose items leave out the unknown name.
        Collection<Pack> mine = manifest.queryPacks(new Query(Manifest.PACK_USER_DEFINED)).blockingGet();
        assertEquals(1, mine.size());
        assertEquals(new HashSet<>(Arrays.asList("stickman:kid")), itemNames(mine.iterator().next().items()));

        // After the removal, a pack made fresh holds no items.
        UserDefinedPack.removeItemFromUDF("stickman:kid");
        assertFalse(UserDefinedPack.isItemInUDF("stickman:kid"));
        assertTrue(itemNames(UserDefinedPack.make().items()).isEmpty());
    }

    @Test
    public void deletingCustomItemInUseKeepsItReadOnlyThenDeletesIt() throws Exception {
        Manifest manifest = Manifest.getInstance();
        // customItem adds "bot", which raises the count from six to seven and makes the item
        // findable by "bo".
        Manifest.Item bot = customItem("bot");
        File writable = new File(StickmanApp.getCustomItemsDir(), "bot.ati");
        File readOnly = new File(StickmanApp.getCustomROItemsDir(), "bot.ati");
        assertEquals(7, manifest.countItems());
        assertEquals(1, manifest.search("bo").blockingGet().size());

        // With true, the file moves from the writable directory to the read-only one; the item
        // stays in the catalogue marked read-only but no longer turns up in search.
        manifest.requestDeletingItem(bot, true).blockingGet();
        assertFalse(writable.exists());
        assertTrue(readOnly.exists());
        assertTrue(manifest.findItemByFullName("@:bot").mReadOnly);
        assertTrue(manifest.search("bo").blockingGet().isEmpty());

        // With false, the read-only copy is deleted and the count drops back to six.
        manifest.requestDeletingItem(manifest.findItemByFullName("@:bot"), false).blockingGet();
        assertFalse(readOnly.exists());
        assertEquals(6, manifest.countItems());
    }

    @Test
    public void deletingInstalledPackRemovesItFromDiskAndCatalogue() {
        Manifest manifest = Manifest.getInstance();
        awaitQueue();
        // The reload is listed after the delete, and blockingGet waits for both, so the catalogue
        // is rebuilt without the pack.
        manifest.schedule(new Manifest.DeletePackTask("sample.pack"), new Manifest.ReloadAllTask()).blockingGet();

        // With a null asset, the path returned by getPath must no longer exist.
        assertFalse(new File(ExternalPack.getPath("sample.pack", null)).exists());
        assertNull(manifest.getPack("sample.pack"));
        assertNull(manifest.findItemByFullName("sample.pack:robot"));
        // Only robot went with sample.pack: six items minus one.
        assertEquals(5, manifest.countItems());
    }
}
