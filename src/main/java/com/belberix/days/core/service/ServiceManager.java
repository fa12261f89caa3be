/*
 * Hands out one DaysEventService and one SettingService per manager, creating each on first
 * request and caching it by string key. Managers are cached by database name, taken from a static
 * provider whose every Config names "DaysMatter", so one manager serves the app. Each lookup
 * reassigns the provider on the manager and on the returned service.
 */
package com.belberix.days.core.service;

import com.belberix.days.DaysApplication;
import com.belberix.days.core.cache.SQLiteManager.Config;
import com.belberix.days.core.dao.DaoSession;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * to get or to create a serivce
 *
 */
public final class ServiceManager {

    private static final ConfigProvider configProvider = new DaysConfigProvider();
    private static final Map<String, ServiceManager> instances = Collections.synchronizedMap(new HashMap<String, ServiceManager>());
    private ConfigProvider provider;
    private Map<String, Object> services = Collections.synchronizedMap(new HashMap<String, Object>());

    private ServiceManager(ConfigProvider provider) {
        this.provider = provider;
    }

    public static ServiceManager getInstance() {
        Config config = configProvider.getConfig();
        // The provider always gives the same name, so every call after the first finds the stored
        // manager.
        ServiceManager manager = instances.get(config.databaseName);
        if (manager == null) {
            manager = new ServiceManager(configProvider);
            instances.put(config.databaseName, manager);
        } else {
            manager.provider = configProvider;
        }
        return manager;
    }

    public final DaysEventService getDaysEventService() {
        DaysEventService service = (DaysEventService) services.get("daysEventService");
        if (service == null) {
            service = new DaysEventService(provider);
            services.put("daysEventService", service);
        } else {
            // Reassigning keeps the service's transactions pointed at the manager's current
            // provider.
            service.provider = provider;
        }
        return service;
    }

    public final SettingService getSettingService() {
        SettingService service = (SettingService) services.get("settingService");
        if (service == null) {
            service = new SettingService(provider);
            services.put("settingService", service);
        } else {
            service.provider = provider;
        }
        return service;
    }

    private static final class DaysConfigProvider implements ConfigProvider {

        private DaysConfigProvider() {
        }

        @Override
        public final Config getConfig() {
            // A new Config, with a fresh schema callback, is built on each call; nothing here
            // caches it.
            Config config = new Config();
            config.context = DaysApplication.appContext;
            config.schema = DaoSession.createSchemaCallback();
            config.databaseName = "DaysMatter";
            return config;
        }
    }
}
