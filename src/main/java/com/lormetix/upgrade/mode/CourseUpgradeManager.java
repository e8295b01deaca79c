/*
 * Installs course content from a downloaded zip into the application root. execute clears a
 * temporary folder, downloads and unpacks the archive there, and steps into a top folder named
 * like the archive. It then handles three entries: an upload folder copied into the root, a SQL
 * file split into per-course scripts, and a resource tree of type and course folders. Insert mode
 * only adds courses not yet present, while update mode only touches courses already present. The
 * ids whose SQL ran are reported through callNotify.
 */
package com.lormetix.upgrade.mode;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.lormetix.upgrade.AppUpgrade;
import com.lormetix.upgrade.AppUpgradeFile;
import com.lormetix.upgrade.SqlRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseUpgradeManager extends AbstractUpgradeManager {

    final String SQL_FILE = "sqlbackhander.sql";
    final String COURSE = "course";
    final String RESOURCE = "resource";
    final String COURSE_TYPE_ = "coursetype_";
    final String COURSE_ = "course_";
    final String UPLOAD = "upload";
    /**
     * splitSql treats a line starting with this marker as the start of the script for the course
     * id written after it.
     */
    final String SQL_COURSE_SPLIT_SIGN = "-- ##course:";
    private final Log log = LogFactory.get(CourseUpgradeManager.class);

    @Override
    public void execute(AppUpgrade upgrade) {

        AppUpgradeFile upgradeFile = upgrade.getFiles().get(0);
        JSONObject extraJSON = JSONUtil.parseObj(upgrade.getExtra());
        // Any mode value other than insert, including a missing one, selects update mode.
        boolean isInsert = "insert".equals(extraJSON.getStr("mode"));

        String rootPath = upgrade.getRootPath();
        rootPath = rootPath.endsWith("/") ? rootPath : rootPath + "/";
        String tmpPath = rootPath + "_auth_upgrade_tmp";
        // Deleting first keeps leftovers from an earlier run from being taken as this archive's
        // entries.
        FileUtil.del(tmpPath);
        FileUtil.mkdir(tmpPath);

        String filePath = downloadZip(upgradeFile.getFilePath(), upgradeFile.getFileName(), tmpPath);

        File file = new File(filePath);
        log.info("Start unzipping...");

        File[] listFiles;
        // For an archive saved as pack.zip the main name is pack, so a top entry pack/ inside it
        // becomes the real content root.
        String zipFileMainName = FileUtil.mainName(file);

        File unzipFile = new File(tmpPath);
        ZipUtil.unzip(file, unzipFile, Charset.forName("GBK"));
        log.info("The upgrade file is unzipped");
        // The listing also holds the downloaded zip itself, which matches none of the names below
        // and is ignored.
        listFiles = unzipFile.listFiles();
        if (listFiles == null || listFiles.length == 0)
            return;
        for (File listFile : listFiles) {
            // 压缩包内与压缩包同名的根目录
            if (zipFileMainName.equals(listFile.getName()) && listFile.isDirectory()) {
                listFiles = listFile.listFiles();
                break;
            }
        }

        if (listFiles == null || listFiles.length == 0)
            return;

        // 找出项目下已存在的课程
        File originResourceDir = new File(rootPath + RESOURCE);
        // Existing ids are collected before any folder is copied, so course folders added by this
        // run do not change the SQL decisions.
        List<String> existCourseIds = findExistCourseId(originResourceDir);

        log.info("Start replacing resource files...");
        List<String> executeCourseIds = new ArrayList<>();
        for (File listFile : listFiles) {
            log.info(listFile.getName());
            if (UPLOAD.equals(listFile.getName())) {
                // The upload folder is copied into the root as a subfolder, without overwriting
                // files that already exist.
                FileUtil.copy(listFile, new File(rootPath), false);
            } else {
                if (SQL_FILE.equals(listFile.getName())) {
                    // 资源sql 执行替换
                    try {
                        // executeCourseIds stays empty when the archive has no SQL file, and any
                        // SQL error aborts the upgrade before notification.
                        Map<String, String> courseSqlMap = splitSql(listFile);
                        executeCourseIds = executeSql(existCourseIds, courseSqlMap, isInsert);
                        log.info("Sql executed successfully.");
                    } catch (Exception e) {
                        throw new RuntimeException("An exception occurred while executing SQL", e);
                    }
                }
                if (RESOURCE.equals(listFile.getName())) {
                    // Expected layout is resource/type/course folder; type entries that are not
                    // folders have no listing and are skipped.
                    File[] courseTypeFiles = listFile.listFiles();
                    // 获取资源下的文件夹
                    if (courseTypeFiles != null) {
                        for (File courseTypeFile : courseTypeFiles) {
                            File[] courseFiles = courseTypeFile.listFiles();
                            if (courseFiles == null) {
                                continue;
                            }
                            for (File courseFile : courseFiles) {
                                copyToOriginCourse(originResourceDir, courseTypeFile, courseFile, isInsert);
                            }
                        }
                    }
                }
            }
        }
        log.info("All resource files are replaced.");

        // The notification extra carries the executed course ids and the finish time as text.
        JSONObject newExtra = new JSONObject();
        newExtra.put("courseIds", executeCourseIds);
        newExtra.put("endTime", DateUtil.now());

        // 加载完资源文件之后调用通知接口
        callNotify(upgrade.getId(), newExtra.toString(), true);

        // 删除对应的临时文件
        FileUtil.del(tmpPath);
    }

    /**
     * Reads resource/type/folder and removes every course_ occurrence from each folder name, so
     * course_12 yields 12, matching the SQL marker ids; a missing resource folder gives an empty
     * list.
     */
    private List<String> findExistCourseId(File originResourceDir) {
        List<String> existCourseIds = new ArrayList<>();
        if (originResourceDir == null || !originResourceDir.exists()) {
            return existCourseIds;
        }
        for (File courseTypeFile : originResourceDir.listFiles()) {
            if (courseTypeFile.listFiles() != null) {
                for (File courseFile : courseTypeFile.listFiles()) {
                    String name = courseFile.getName();
                    existCourseIds.add(StrUtil.replace(name, COURSE_, ""));
                }
            }
        }
        return existCourseIds;
    }

    /**
     * Runs a course's script as one batch only when the mode agrees with whether the course
     * already exists, and returns the ids that ran; HashMap order means courses run in no fixed
     * order.
     */
    private List<String> executeSql(List<String> existCourseIds, Map<String, String> courseSqlMap, boolean isInsert) throws Exception {
        SqlRunner sqlRunner = new SqlRunner();
        List<String> executeCourseIds = new ArrayList<>();
        for (String courseId : courseSqlMap.keySet()) {
            String sql = courseSqlMap.get(courseId);
            if (isInsert) {
                // 新增时忽略已存在的课程
                if (existCourseIds.contains(courseId)) {
                    log.info("新增模式：course_{} 已存在，不再执行sql", courseId);
                    continue;
                }
                log.info("新增模式：course_{} 不存在，执行sql", courseId);
                sqlRunner.executeBatch(sql);
                executeCourseIds.add(courseId);
            } else {
                // 编辑时忽略新增的课程
                if (existCourseIds.contains(courseId)) {
                    log.info("编辑模式：course_{} 已存在，开始执行sql", courseId);
                    sqlRunner.executeBatch(sql);
                    executeCourseIds.add(courseId);
                } else {
                    log.info("编辑模式：course_{} 不存在，不执行sql", courseId);
                }
            }
        }
        return executeCourseIds;
    }

    private void copyToOriginCourse(File originResourceDir, File courseTypeDir, File courseDir, boolean isInsert) {
        // The type folder is created whenever it is missing, in either mode.
        File[] courseTypeFiles = originResourceDir.listFiles();
        boolean hasType = false;
        String courseType = courseTypeDir.getName();
        if (courseTypeFiles != null) {
            for (File courseTypeFile : courseTypeFiles) {
                if (courseTypeFile.getName().equals(courseType)) {
                    hasType = true;
                    break;
                }
            }
        }
        String originCourseTypePath = originResourceDir.getAbsolutePath() + "/" + courseType;
        File originCourseTypeDir = new File(originCourseTypePath);
        if (!hasType) {
            FileUtil.mkdir(originCourseTypePath);
            log.info("{} 不存在，创建成功", courseType);
        }
        File originCourseDir = new File(originCourseTypePath + "/" + courseDir.getName());
        if (isInsert && originCourseDir.exists()) {
            // 新增模式： 如果项目下已存在对应课程，则不再操作
            log.info("新增模式: {} 已存在，不再操作", originCourseDir.getName());
            return;
        }
        if (isInsert && !originCourseDir.exists()) {
            // 新增模式： 只将不存在的课程文件夹复制进来
            FileUtil.copy(courseDir, originCourseTypeDir, false);
            log.info("新增模式: {} 不存在，文件导入成功", originCourseDir.getName());
            return;
        }
        // The old folder is deleted first because the copy does not overwrite, so files from the
        // previous version would otherwise remain.
        if (originCourseDir.exists()) {
            // 更新模式：如果项目下存在对应课程文件夹，删除并复制
            FileUtil.del(originCourseTypePath + "/" + courseDir.getName());
            FileUtil.copy(courseDir, originCourseTypeDir, false);
            log.info("更新模式: {} 已存在，文件导入成功", courseDir.getName());
        } else {
            // 更新模式：课程文件夹不存在，忽略
            log.info("更新模式: {} 不存在，不再操作", courseDir.getName());
        }

    }

    /**
     * Example: markers for 7, 9, then 7 again, followed by statements a, b and c, give 7 mapped to
     * a then c and 9 mapped to b, because text for a repeated id is appended to its earlier text.
     * Lines before the first marker are dropped when the builder is reset.
     */
    public Map<String, String> splitSql(File sqlFile) throws IOException {
        Map<String, String> courseSqlMap = new HashMap<>();
        BufferedReader bufferedReader = FileUtil.getReader(sqlFile, CharsetUtil.CHARSET_UTF_8);
        String line;
        StringBuilder builder = new StringBuilder();
        List<String> courseIds = new ArrayList<>();
        while ((line = bufferedReader.readLine()) != null) {
            if (StrUtil.startWith(line, SQL_COURSE_SPLIT_SIGN)) {
                String courseId = StrUtil.replace(line, SQL_COURSE_SPLIT_SIGN, "");
                if (courseIds.isEmpty()) {
                    courseIds.add(courseId);
                    builder = new StringBuilder();
                }
                // A change of id stores the collected text under the previous id and starts a new
                // builder; a repeat of the current id changes nothing.
                if (!courseId.equals(courseIds.get(courseIds.size() - 1))) {
                    courseSqlMap.merge(courseIds.get(courseIds.size() - 1), builder.toString(), String::concat);
                    courseIds.add(courseId);
                    builder = new StringBuilder();
                }

            }
            // Marker lines also start with --, so they are dropped here along with ordinary
            // comment lines.
            if (StrUtil.startWith(line, "#") || StrUtil.startWith(line, "--") || StrUtil.startWith(line, "/*") || StrUtil.startWith(line, "//")) {
                continue;
            }
            builder.append(line).append("\n");
        }
        // The last course is stored after the loop. The file must contain at least one marker;
        // otherwise this lookup throws, and execute wraps the error in a RuntimeException.
        courseSqlMap.merge(courseIds.get(courseIds.size() - 1), builder.toString(), String::concat);
        IoUtil.close(bufferedReader);
        return courseSqlMap;
    }
}
