/*
 * Exercises two facades under Robolectric: GsonDependManager converts JSON in both directions, and
 * Zip4JDependManager extracts a zip archive into a directory. Each test builds its input in memory
 * or in a JUnit temporary folder.
 */
package com.bytedance.article.dex.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DexFacadeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gsonFacadeConvertsBothWays() {
        GsonDependManager gson = GsonDependManager.inst();
        Map<?, ?> m = gson.fromJson("{\"a\":1,\"b\":[\"x\"]}", Map.class);
        // Parsed into a raw Map, the JSON number 1 comes back as the Double 1.0, as Gson does for
        // untyped numbers.
        assertEquals(1.0, m.get("a"));
        List<Integer> list = gson.fromJson("[3,4]", new TypeToken<List<Integer>>() { }.getType());
        assertEquals(Integer.valueOf(4), list.get(1));
        // A round trip through toJson and fromJson gives an equal map.
        assertEquals(m, gson.fromJson(gson.toJson(m), Map.class));
        // With the TypeToken type the list is written compactly, with no spaces.
        assertEquals("[3,4]", gson.toJson(list, new TypeToken<List<Integer>>() { }.getType()));
    }

    @Test
    public void zip4jFacadeUnzipsIntoDir() throws Exception {
        File zip = tmp.newFile("in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("dir/hello.txt"));
            out.write("hello zip".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File target = new File(tmp.getRoot(), "out");
        // target does not exist before the call, and the nested entry dir/hello.txt is found under
        // it afterwards, so the facade creates the folders it needs.
        Zip4JDependManager.inst().unzipFileToDir(zip, target);
        File f = new File(target, "dir/hello.txt");
        assertTrue(f.isFile());
        assertEquals("hello zip", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }
}
