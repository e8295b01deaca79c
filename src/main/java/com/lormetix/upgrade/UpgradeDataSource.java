/*
 * Lazily created single holder for the DataSource used during upgrades; getDataSource returns null
 * until loadDataSource has been called.
 */
package com.lormetix.upgrade;

import javax.sql.DataSource;

public class UpgradeDataSource {
    private DataSource dataSource;
    private UpgradeDataSource(){}

    private static UpgradeDataSource instance;
    public static UpgradeDataSource instance(){
        if(instance==null){
            instance=new UpgradeDataSource();
        }
        return instance;
    }

    public void loadDataSource(DataSource dataSource){
        this.dataSource = dataSource;
    }

    public DataSource getDataSource(){
        return this.dataSource;
    }

}
