/*
 * Shared base for upgrade managers. It downloads upgrade files into the application root, either
 * as one zip that is unpacked in place or as a list of single files, and reports the outcome to
 * the remote service. Subclasses override execute and call downloadFile, downloadZip and
 * callNotify from it. Each target path is first checked with isWithin, so nothing is written
 * outside the given root.
 */
package com.lormetix.upgrade.mode;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.StreamProgress;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.log.StaticLog;

import com.lormetix.Attr;
import com.lormetix.network.AbstractRequester;
import com.lormetix.upgrade.AppUpgrade;
import com.lormetix.upgrade.AppUpgradeFile;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public abstract class AbstractUpgradeManager implements IUpgradeManager {

    private final Log log = LogFactory.get(CourseUpgradeManager.class);

    @Override
    public void execute(AppUpgrade upgrade) {

        // Subclasses must override execute; the base version always throws.
        throw new RuntimeException("unsupported method");

    }

    protected void downloadFile(AppUpgrade upgrade) {

        String rootPath = upgrade.getRootPath();

        if (upgrade.getZip()) {
            // In zip mode only the first listed file is used. The archive is unpacked into the
            // root with GBK file names and then deleted; unpacking is skipped when the expected
            // path falls outside the root or no file is there.
            AppUpgradeFile upgradeFile = upgrade.getFiles().get(0);
            if (upgradeFile != null) {
                String downloadPath = downloadZip(upgradeFile.getFilePath(), upgradeFile.getFileName(), rootPath);
                if (downloadPath.isEmpty()) {
                    throw new RuntimeException("[upgrade] download failed: " + upgradeFile.getFilePath());
                }
                File file = FileUtil.newFile(downloadPath);
                if (isWithin(rootPath, downloadPath) && file.exists()) {
                    ZipUtil.unzip(downloadPath, rootPath, CharsetUtil.CHARSET_GBK);
                    FileUtil.del(file);
                }
            }
        } else {
            for (AppUpgradeFile upgradeFile: upgrade.getFiles()) {
                String filePath = upgradeFile.getFilePath();
                // getWritePath names a directory relative to the root. Entries that resolve
                // outside the root are skipped with a warning, while a failed download aborts the
                // remaining files.
                String writePath = rootPath + File.separator + upgradeFile.getWritePath();
                if (!isWithin(rootPath, writePath)) {
                    log.warn("[upgrade] skipped path outside root: {}", upgradeFile.getWritePath());
                    continue;
                }
                if (!download(filePath, writePath)) {
                    throw new RuntimeException("[upgrade] download failed: " + filePath);
                }
            }
        }

    }

    protected boolean download(String fromUrl, String toDir) {

        try {
            // The file is saved inside the created directory; a byte count of zero or less counts
            // as failure, as does any exception.
            long size = HttpUtil.downloadFile(fromUrl, FileUtil.mkdir(toDir + File.separator));
            if (size <= 0) {
                return false;
            } else {
                StaticLog.info("[upgrade]: " + toDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    protected String downloadZip(String fromUrl, String fromFileName, String toDir) {

        // Returns the path where the archive is expected, or an empty string when the name escapes
        // the folder or the download fails; callers check for the empty string.
        if (!isWithin(toDir, toDir + File.separator + fromFileName)) {
            log.warn("[upgrade] skipped file outside folder: {}", fromFileName);
            return "";
        }

        try {
            long size = HttpUtil.downloadFile(fromUrl, FileUtil.mkdir(toDir + File.separator), new StreamProgress() {
                @Override
                public void start() {
                	log.info("开始下载...");
                }

                @Override
                public void progress(long progressSize, long size) {
                }

                @Override
                public void finish() {
                	log.info("下载完成");
                }
            });
            if (size <= 0) {
                return "";
            } else {
                StaticLog.info("[upgrade]: " + toDir);
            }

            return toDir + File.separator + fromFileName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    protected void callNotify(Integer upgradeId, String extra, boolean success) {
        // Parameters go through doPost with encoding, and the reply is discarded.
        String url = Attr.authConfig.getUrl() + "/upgrade/notify";
        Map<String, Object> params = MapUtil.newHashMap();
        params.put("app_key", Attr.authConfig.getAppKey());
        params.put("upgradeId", upgradeId);
        params.put("extra", extra);
        params.put("success", success);
        AbstractRequester.doPost(url, params);
    }

    private static boolean isWithin(String base, String path) {
        // Both paths are made canonical, resolving .. and links, before the prefix test. With base
        // /app, the path /app/../etc becomes /etc and fails; /app2/x also fails, because the
        // prefix ends with a separator.
        try {
            String basePath = new File(base + File.separator).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            String target = new File(path).getCanonicalPath();
            return target.equals(basePath) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
