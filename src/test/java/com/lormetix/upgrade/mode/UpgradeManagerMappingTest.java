/*
 * Runs UpgradeManagerMapping against the local server, an H2 in-memory database and a temporary
 * folder. Common upgrades run SQL and write or unpack files; course upgrades pick courses from an
 * archive by insert or update mode; failures and already-recorded upgrades are checked through the
 * notices sent. nextId supplies upgrade ids and names each test's database.
 */
package com.lormetix.upgrade.mode;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.db.Db;
import cn.hutool.json.JSONUtil;
import com.lormetix.LocalAuthServer;
import com.lormetix.LormeTix;
import com.lormetix.upgrade.AppUpgrade;
import com.lormetix.upgrade.AppUpgradeFile;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpgradeManagerMappingTest {
    /** Ids not yet in this machine's version file. */
    private static int nextId = (int) (System.currentTimeMillis() / 1000 % 100_000_000) * 10;

    private LocalAuthServer server;
    private JdbcDataSource dataSource;

    @TempDir
    Path temp;

    @BeforeEach
    void setUp() throws Exception {
        server = LocalAuthServer.reset();
        dataSource = new JdbcDataSource();
        // The name carries nextId, so a setUp after upgrade() has advanced it opens a new
        // database; DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections.
        dataSource.setURL("jdbc:h2:mem:upgrade" + nextId + ";DB_CLOSE_DELAY=-1");
        // Hands this database to the upgrade SQL.
        new LormeTix().loadDataSource(dataSource);
    }

    private AppUpgrade upgrade(String typeCode, AppUpgradeFile... files) {
        AppUpgrade upgrade = new AppUpgrade();
        upgrade.setId(++nextId);
        upgrade.setTypeCode(typeCode);
        upgrade.setZip(false);
        upgrade.setFiles(Arrays.asList(files));
        return upgrade;
    }

    private AppUpgradeFile served(String fileName, byte[] content, String writePath) {
        // The local server serves each file under /files/, and its filePath points there.
        server.serve("/files/" + fileName, content);
        AppUpgradeFile file = new AppUpgradeFile();
        file.setFileName(fileName);
        file.setFilePath(server.url() + "/files/" + fileName);
        file.setWritePath(writePath);
        return file;
    }

    private List<String> notices() {
        return server.paths().stream().filter(p -> p.startsWith("/notice/")).collect(Collectors.toList());
    }

    private List<Object> column(String sql) throws Exception {
        return Db.use(dataSource).query(sql).stream().map(e -> e.get("ID")).collect(Collectors.toList());
    }

    @Test
    void commonUpgradeRunsItsSqlAndDownloadsItsFiles() throws Exception {
        String root = temp.toString();
        AppUpgrade upgrade = upgrade("common", served("a.txt", "A".getBytes(), "conf"),
                served("b.txt", "B".getBytes(), "conf/sub"));
        upgrade.setRootPath(root);
        // The second insert spans two lines and must still run as one statement.
        upgrade.setSqls("create table notes(id int);\ninsert into notes\n values(1);\ninsert into notes values(2);");

        new UpgradeManagerMapping().execute(upgrade);

        assertEquals(Arrays.asList(1, 2), column("select id from notes order by id"));
        assertEquals("A", FileUtil.readUtf8String(root + "/conf/a.txt"));
        assertEquals("B", FileUtil.readUtf8String(root + "/conf/sub/b.txt"));
        assertEquals(Arrays.asList("/notice/upgrade-start", "/notice/upgrade-success"), notices());
        // The success notice carries the upgrade, whose id matches.
        assertEquals(upgrade.getId(), server.received("/notice/upgrade-success").get(0).getJSONObject("upgrade").getInt("id"));

        File content = temp.resolve("pack/readme.txt").toFile();
        FileUtil.writeUtf8String("unpacked", content);
        // The archive holds readme.txt at its top, since the contents of the pack folder are
        // zipped.
        byte[] zip = FileUtil.readBytes(ZipUtil.zip(content.getParent(), temp.resolve("built.zip").toString()));
        AppUpgrade zipped = upgrade("common", served("pack.zip", zip, null));
        zipped.setZip(true);
        zipped.setRootPath(temp.resolve("zipped").toString());

        new UpgradeManagerMapping().execute(zipped);

        assertEquals("unpacked", FileUtil.readUtf8String(temp.resolve("zipped/readme.txt").toFile()));
        // The archive is unpacked into the root and not left there.
        assertFalse(temp.resolve("zipped/pack.zip").toFile().exists());
    }

    @Test
    void failedSqlOrDownloadFailsTheCommonUpgrade() throws Exception {
        AppUpgrade badSql = upgrade("common", served("a.txt", "A".getBytes(), "conf"));
        badSql.setRootPath(temp.toString());
        badSql.setSqls("insert into missing values(1);");
        new UpgradeManagerMapping().execute(badSql);
        // The failing SQL leaves a.txt unwritten, and each failure still sends a start then a fail
        // notice.
        assertFalse(temp.resolve("conf/a.txt").toFile().exists());

        AppUpgradeFile unreachable = served("b.txt", "B".getBytes(), "conf");
        // Only the download url is dead, so this upgrade fails at the file fetch.
        unreachable.setFilePath(LocalAuthServer.deadUrl() + "/b.txt");
        AppUpgrade badDownload = upgrade("common", unreachable);
        badDownload.setRootPath(temp.toString());
        new UpgradeManagerMapping().execute(badDownload);
        assertEquals(Arrays.asList("/notice/upgrade-start", "/notice/upgrade-fail",
                "/notice/upgrade-start", "/notice/upgrade-fail"), notices());
    }

    /** A course upgrade of courses 1 and 2 onto a root that holds course 1; course 1's SQL comes in three parts. */
    private AppUpgrade courseUpgradeOnto(String mode, String root) throws Exception {
        File src = temp.resolve("src").toFile();
        // Lines like '-- ##course:1' mark whose SQL follows; course 1's three parts give the rows
        // 1, 11 and 12.
        FileUtil.writeUtf8String("-- ##course:1\ninsert into courses values(1);\n-- ##course:1\ninsert into courses values(11);\n"
                + "-- ##course:2\ninsert into courses values(2);\n-- ##course:1\ninsert into courses values(12);\n",
                new File(src, "sqlbackhander.sql"));
        FileUtil.writeUtf8String("new 1", new File(src, "resource/coursetype_1/course_1/index.html"));
        FileUtil.writeUtf8String("new 2", new File(src, "resource/coursetype_1/course_2/index.html"));
        FileUtil.writeUtf8String("shared", new File(src, "upload/u.txt"));
        byte[] zip = FileUtil.readBytes(ZipUtil.zip(src.getPath(), temp.resolve(mode + "-built.zip").toString()));
        // The root already holds course 1, so insert mode skips it and update mode replaces it.
        FileUtil.writeUtf8String("old 1", new File(root, "resource/coursetype_1/course_1/index.html"));
        new LormeTix().setCourseRootPath(root);
        AppUpgrade upgrade = upgrade("course", served("course.zip", zip, null));
        upgrade.setExtra("{\"mode\":\"" + mode + "\"}");
        return upgrade;
    }

    private String courseUpgrade(String mode, String root) throws Exception {
        // Made here because courseUpgradeOnto alone leaves the table out, which the failing test
        // needs.
        Db.use(dataSource).execute("create table courses(id int)");
        new UpgradeManagerMapping().execute(courseUpgradeOnto(mode, root));

        assertEquals("shared", FileUtil.readUtf8String(root + "/upload/u.txt"));
        // The work folder _auth_upgrade_tmp is removed after the upgrade.
        assertFalse(new File(root, "_auth_upgrade_tmp").exists());
        assertEquals(Arrays.asList("/notice/upgrade-start", "/notice/upgrade-success"), notices());
        // The ids of the courses handled come back in the extra of the /upgrade/notify request.
        return JSONUtil.parseObj(server.received("/upgrade/notify").get(0).getStr("extra")).getStr("courseIds");
    }

    @Test
    void courseUpgradeInsertsOnlyNewCoursesAndUpdatesOnlyExistingOnes() throws Exception {
        String root = temp.resolve("insert").toString();
        // Insert mode handles only course 2: its file and row are added while course 1's old file
        // stays.
        assertEquals("[\"2\"]", courseUpgrade("insert", root));
        assertEquals("old 1", FileUtil.readUtf8String(root + "/resource/coursetype_1/course_1/index.html"));
        assertEquals("new 2", FileUtil.readUtf8String(root + "/resource/coursetype_1/course_2/index.html"));
        assertEquals(Collections.singletonList(2), column("select id from courses order by id"));

        // A second setUp gives a fresh database, since upgrade() has advanced nextId.
        setUp();
        root = temp.resolve("update").toString();
        // Update mode handles only course 1: its file is replaced, all three of its SQL parts run,
        // and course 2 is never created.
        assertEquals("[\"1\"]", courseUpgrade("update", root));
        assertEquals("new 1", FileUtil.readUtf8String(root + "/resource/coursetype_1/course_1/index.html"));
        assertFalse(new File(root, "resource/coursetype_1/course_2").exists());
        assertEquals(Arrays.asList(1, 11, 12), column("select id from courses order by id"));
    }

    @Test
    void failedUpgradeIsNoticedAndAnUpgradeInTheVersionFileIsSkipped() throws Exception {
        // No courses table exists here, so course 1's SQL fails and the upgrade sends a fail
        // notice but no /upgrade/notify.
        new UpgradeManagerMapping().execute(courseUpgradeOnto("update", temp.resolve("noTable").toString()));
        assertEquals(Arrays.asList("/notice/upgrade-start", "/notice/upgrade-fail"), notices());
        assertTrue(server.received("/upgrade/notify").isEmpty());

        // Resetting clears the recorded requests, so the notices below belong only to what
        // follows.
        server = LocalAuthServer.reset();
        // A course upgrade with no files, which fails.
        AppUpgrade broken = upgrade("course");
        new UpgradeManagerMapping().execute(broken);
        assertEquals(Arrays.asList("/notice/upgrade-start", "/notice/upgrade-fail"), notices());

        // Running it again, and running one preset in the version file, send no notices, so both
        // are skipped and only the first pair remains; the failed upgrade is recorded too.
        new UpgradeManagerMapping().execute(broken);
        AppUpgrade applied = upgrade("common");
        new UpgradeFileCache().set("common", applied.getId());
        new UpgradeManagerMapping().execute(applied);
        assertEquals(2, notices().size());
        assertTrue(new UpgradeFileCache().exist("course", broken.getId()));
    }
}
