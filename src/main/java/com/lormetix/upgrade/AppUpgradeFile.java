/*
 * Names one file of an upgrade: it is fetched from filePath and written as
 * root/writePath/fileName, e.g. writePath conf and a.txt give root/conf/a.txt.
 */
package com.lormetix.upgrade;

public class AppUpgradeFile {
    private String fileName;

    /**
     * 文件下载地址
     */
    private String filePath;

    /**
     * 根目录下的写入目录
     */
    private String writePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getWritePath() {
        return writePath;
    }

    public void setWritePath(String writePath) {
        this.writePath = writePath;
    }
}
