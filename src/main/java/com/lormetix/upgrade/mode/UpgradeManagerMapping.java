/*
 * Runs an upgrade at most once per type code and id: a cache check skips ones already recorded.
 * "course" upgrades get the course root path and go to CourseUpgradeManager, others to
 * CommonUpgradeManager, with start, completion and failure reported through GlobalEvent.
 */
package com.lormetix.upgrade.mode;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.lormetix.event.GlobalEvent;
import com.lormetix.upgrade.AppUpgrade;
import com.lormetix.upgrade.UpgradeProcessor;

public class UpgradeManagerMapping {

    private final Log log = LogFactory.get(UpgradeManagerMapping.class);

    public void execute(AppUpgrade upgrade){

        UpgradeFileCache fileCache = new UpgradeFileCache();
        if(fileCache.exist(upgrade.getTypeCode(), upgrade.getId())){
            return;
        }
        GlobalEvent event = new GlobalEvent();
        event.whenUpgradeStart(upgrade);
        try {
            if("course".equals(upgrade.getTypeCode())){
                upgrade.setRootPath(UpgradeProcessor.instance().getCourseRootPath());
                new CourseUpgradeManager().execute(upgrade);
            }else{
                new CommonUpgradeManager().execute(upgrade);
            }
            event.whenUpgradeComplete(upgrade);
        } catch (Exception e) {
            log.error(e);
            event.whenUpgradeFail(upgrade,e);
        }finally {
            // Recorded even after a failure, so a failed upgrade is skipped on later calls and not
            // retried.
            fileCache.set(upgrade.getTypeCode(), upgrade.getId());
        }
    }

}
