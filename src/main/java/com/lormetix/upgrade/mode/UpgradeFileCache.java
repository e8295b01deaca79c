/*
 * Records which mode and build code pairs have been applied, one line per pair, in a fixed per-OS
 * file that the constructor creates if missing, so a build can be checked before it is applied
 * again.
 */
package com.lormetix.upgrade.mode;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;

import com.lormetix.util.OSInfo;

import java.util.List;

public class UpgradeFileCache {
    final String path_windows = "C:/.version/version";
    final String path_linux = "/home/.version/version";
    final String path_mac = "/Users/appuser/temp/.version/version";
    String path;
    final char separator = ':';

    public UpgradeFileCache(){
        if(OSInfo.isWindows()){
            path = path_windows;
        }else if(OSInfo.isLinux()){
            path = path_linux;
        }else{
            path = path_mac;
        }
        FileUtil.touch(path);

    }

    public void set(String mode,Integer buildCode){
        // Example: set("course", 12) appends the line course:12, which exist("course", 12) then
        // matches exactly.
        String line = mode+separator+buildCode+"\n";
        FileUtil.appendString(line,FileUtil.newFile(path), CharsetUtil.CHARSET_UTF_8);
    }

    public boolean exist(String mode,Integer buildCode){
        String line = mode+separator+buildCode;
        List<String> lines = FileUtil.readLines(FileUtil.newFile(path),CharsetUtil.CHARSET_UTF_8);
        return lines.stream().anyMatch(x->{
                return line.equals(x)||(line+"\n").equals(x);
        });
    }

    public void clear(){
        // Emptying the file makes every pair count as not applied.
        FileUtil.writeString("",FileUtil.newFile(path),CharsetUtil.CHARSET_UTF_8);
    }

}
