/*
 * Checks that every resource found by scanning the res directory resolves at run time to the id
 * and name that the committed R class gives it. writtenResources walks each res subdirectory and
 * collects three kinds of entry: value entries, file-based resources and @+id declarations. It
 * stores them in a sorted map from R's field form to the resource-name form. The test then looks
 * up each key in R by reflection and compares it with the name Android reports for that id.
 */
package com.galralix.ksbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every resource the project writes keeps the id that the committed R.java gives it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    /**
     * Group 1 is the tag, group 2 the attributes before name (searched for type= on item tags),
     * and group 3 the resource name.
     */
    private static final Pattern VALUE = Pattern.compile(
            "<(string|integer|color|dimen|bool|style|array|string-array|item)\\b([^>]*?)name=\"([^\"]+)\"");
    private static final Pattern ITEM_TYPE = Pattern.compile("type=\"(\\w+)\"");
    private static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

    /** type/name of every resource under src/main/res, as R.java names it. */
    static Map<String, String> writtenResources() throws Exception {
        Map<String, String> found = new TreeMap<>();
        // The path is relative and resolves against the working directory, so the scan relies on
        // the tests running from the module directory.
        File[] dirs = new File("src/main/res").listFiles();
        for (File dir : dirs) {
            // The qualifier is dropped, so drawable-hdpi and drawable-xhdpi both give drawable,
            // and files they share fold into one map key.
            String type = dir.getName().split("-")[0];
            for (File file : dir.listFiles()) {
                // Non-XML files, such as images, get empty text, so only their file name counts
                // and no ids are scanned in them.
                String text = file.getName().endsWith(".xml") ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
                if (type.equals("values")) {
                    if (file.getName().equals("public.xml")) {
                        continue;
                    }
                    Matcher m = VALUE.matcher(text);
                    while (m.find()) {
                        String t = m.group(1).equals("string-array") ? "array" : m.group(1);
                        if (t.equals("item")) {
                            Matcher tm = ITEM_TYPE.matcher(m.group(2));
                            if (!tm.find()) {
                                continue; // an item of a style
                            }
                            t = tm.group(1);
                        }
                        // The key is R's field form and the value is the resource name: a style
                        // Theme.App is stored as style/Theme_App mapped to style/Theme.App.
                        found.put(t + "/" + m.group(3).replace('.', '_'), t + "/" + m.group(3));
                    }
                } else {
                    // Everything from the first dot on is dropped, so icon.9.png and icon.png both
                    // give icon.
                    String name = file.getName().split("\\.")[0];
                    found.put(type + "/" + name, type + "/" + name);
                }
                // Runs on every XML file, values and layouts alike, so an id declared in several
                // files is still one entry.
                Matcher id = NEW_ID.matcher(text);
                while (id.find()) {
                    found.put("id/" + id.group(1), "id/" + id.group(1));
                }
            }
        }
        return found;
    }

    @Test
    public void everyWrittenResourceHasItsCommittedId() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Map<String, String> written = writtenResources();
        // Guards against a scan that found nothing, which would let the loop below pass without
        // checking anything.
        assertTrue(written.size() > 10);
        for (Map.Entry<String, String> e : written.entrySet()) {
            String[] javaName = e.getKey().split("/");
            int id;
            try {
                // Reads the static int field R$type.name, e.g. R$style.Theme_App, from the two
                // halves of the key.
                id = Class.forName("com.galralix.ksbm.R$" + javaName[0]).getField(javaName[1]).getInt(null);
            } catch (NoSuchFieldException notInR) {
                // used by name only (the SDKs' MResource): it needs to exist, under any id
                id = res.getIdentifier(javaName[1], javaName[0], "com.galralix.ksbm");
                assertTrue(e.getKey(), id != 0);
            }
            // getResourceName gives package:type/name with the dots kept, which is why the value,
            // not the key, is compared.
            assertEquals(e.getKey(), "com.galralix.ksbm:" + e.getValue(), res.getResourceName(id));
        }
    }
}
