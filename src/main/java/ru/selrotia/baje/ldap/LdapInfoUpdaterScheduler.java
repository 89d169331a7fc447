/*
 * Starts the periodic LDAP refresh after the bean is constructed, but only when access_type is
 * ldap. A single dedicated thread runs the updater once at startup and again after each delay.
 */
package ru.selrotia.baje.ldap;

import com.typesafe.config.Config;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.selrotia.baje.config.MainConfig;
import ru.selrotia.baje.util.ThreadUtil;

@Component
public class LdapInfoUpdaterScheduler {

    @Autowired
    MainConfig mainConfig;

    @Autowired
    LdapInfoUpdater ldapInfoUpdater;

    @PostConstruct
    public void init(){
        if (mainConfig.accessConfig().getString("access_type").equals("ldap")) {
            Config ldapConfig = mainConfig.accessConfig().getConfig("ldap");
            int updaterDelay = ldapConfig.getInt("update_delay_sec");
            ScheduledExecutorService executorService =
                    Executors.newScheduledThreadPool(
                            1,
                            ThreadUtil.threadFactory("ldap-pool")
                    );
            // The fixed delay is measured from the end of each run, so runs never overlap. With
            // update_delay_sec of 300 and a 20 second scan, runs start about 320 seconds apart.
            executorService.scheduleWithFixedDelay(ldapInfoUpdater, 0, updaterDelay, TimeUnit.SECONDS);
        }
    }

}
