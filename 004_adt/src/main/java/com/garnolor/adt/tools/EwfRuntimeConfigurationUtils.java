package com.garnolor.adt.tools;

import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.dqc.commons.sql.DataSourceConfiguration;
import com.garnolor.dqc.commons.sql.DatabaseDriverConfiguration;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.IDatabaseDriver;
import com.garnolor.dqc.commons.sql.util.IDatabaseDriverRegistry;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.processor.bin.config.DataSourceConfig;
import com.garnolor.dqc.processor.bin.config.DatabaseDriverConfig;
import com.garnolor.dqc.processor.bin.config.IRuntimeConfigurationSupport;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Services for working with runtime configuration.
 */
public class EwfRuntimeConfigurationUtils {

  /**
   * Default file name for the configuration.
   */
  private static final String RUNTIME_FILE_NAME = "runtime-config.xml";

  /**
   * Creates runtime configuration for given environment. The configuration holds paths, fs root, datasources and database drivers.
   *
   * @param env              environment holding the data
   *
   * @return runtime configuration
   */
  public static RuntimeConfiguration createRuntimeConfiguration(IEwfEnvironment env) {
    return createRuntimeConfiguration(env, env.getPathVariables());
  }

  /**
   * Creates runtime configuration for given environment. The configuration holds paths, fs root, datasources and database drivers.
   *
   * @param env              execution environment
   * @param pathVars         path variables
   *
   * @return runtime configuration
   */
  public static RuntimeConfiguration createRuntimeConfiguration(IEwfEnvironment env, PathVariable[] pathVars) {
    RuntimeConfiguration cfg = RuntimeConfigurationHelper.createConfiguration();

    // The array always holds exactly one root, the environment's file system root.
    File[] roots = new File[]{env.getFileSystemRoot()};
    if (roots != null) {
      String[] paths = new String[roots.length];
      for (int i = 0; i < roots.length; i++) {
        paths[i] = roots[i].getAbsolutePath();
      }
      cfg.setFsRoots(paths);
    }
    // Path variables are taken as given; the one-argument overload passes the environment's own.
    cfg.setPathVariables(pathVars);
    // Database supports must be set before contributed supports and resources are applied below.
    setupDbSupport(cfg, env.getService(IDatabaseSupport.class));

    // Resolving "." gives the environment's resource folder, stored as an absolute path.
    File absRes = env.resolveResourceFile(".").getAbsoluteFile();
    cfg.setResourcesFolder(absRes.getAbsolutePath());
    IRuntimeConfigurationSupport rcSupport = env.getService(IRuntimeConfigurationSupport.class);
    // Contributed supports run after paths, roots and databases are set, so they can build on
    // them.
    rcSupport.setupContributedSupports(cfg);
    rcSupport.setupResources(cfg);

    return cfg;
  }

  /**
   * Creates runtime configuration for given environment. The configuration holds paths, fs root, datasources and database drivers.
   *
   * @param env               execution environment
   * @param pathVars          path variables
   * @param parallelismLevel  parallelism level
   *
   * @return runtime configuration
   */
  public static RuntimeConfiguration createRuntimeConfiguration(IEwfEnvironment env, PathVariable[] pathVars, int parallelismLevel) {
    RuntimeConfiguration cfg = createRuntimeConfiguration(env, pathVars);
    // Builds the base configuration first, then only overrides the parallelism level.
    cfg.setParallelismLevel(parallelismLevel);

    return cfg;
  }

  /**
   * Writes given runtime configuration into a standard file.
   *
   * @param cfg                 config to write
   * @param taskContext         task execution context
   * @return file the configuration was written into
   * @throws java.io.IOException
   * @throws org.xml.sax.SAXException
   * @throws ReflectionException
   */
  public static File writeConfigToFile(RuntimeConfiguration cfg, IEwfTaskExecutionContext taskContext) throws IOException, SAXException, ReflectionException {
    // Always writes to the same name in the task's resource folder, overwriting any earlier file.
    File file = taskContext.resolveResourceFile(RUNTIME_FILE_NAME);
    // Creates the file in advance so the output stream below can be opened.
    EwfFileTools.ensureFile(file);

    Element root = XmlDomUtil.createRootElementFromString("<runtimeConfiguration/>");
    BeanUtil.writeDown(root, cfg);

    OutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(file));
      XmlDomUtil.writeXml(root, os);
      os.flush();
    } finally {
      // Closes the stream even if writing fails; a close error is swallowed.
      IOUtils.safeStreamClose(os);
    }
    return file;
  }

  /**
   * Load all contributed database supports (datasources & drivers).
   *
   * @param cfg       configuration to fill
   * @param dbSupport database support for given execution environment
   */
  private static void setupDbSupport(RuntimeConfiguration cfg, IDatabaseSupport dbSupport) {
    // initialize datasources
    String[] sources = dbSupport.getRegisteredDataSourceNames();
    // A null name array leaves the configuration's data sources untouched, while an empty one sets
    // an empty array.
    if (sources != null) {
      List<DataSourceConfig> lConfigs = new ArrayList<>();
      for (String srcName: sources) {
        IDataSource ds = dbSupport.getDataSourceByName(srcName);
        DataSourceConfiguration src = ds.getConfiguration();
        // Data sources without a configuration are skipped, so the output can be shorter than the
        // registered names.
        if (src != null) { // only for config'ed datasources
          DataSourceConfig dsCfg = new DataSourceConfig();
          lConfigs.add(dsCfg);
          dsCfg.setName(srcName);
          dsCfg.setDriverName(src.getDriverName());
          dsCfg.setDriverClass(src.getDriverClass());
          dsCfg.setUrl(src.getUrl());
          dsCfg.setUser(src.getUser());
          // The password is copied as is into the configuration, which writeConfigToFile
          // serializes.
          dsCfg.setPassword(src.getPassword());
        }
      }
      cfg.setDataSources(lConfigs.toArray(new DataSourceConfig[lConfigs.size()]));
    }

    // initialize db-drivers
    IDatabaseDriverRegistry driverRegistry = dbSupport.getDriverRegistry();
    // Unlike data sources, driver names are not null-checked here.
    String[] driverNames = driverRegistry.getRegisteredDriverNames();
    List<DatabaseDriverConfig> driverConfigs = new ArrayList<>();
    for (String driverName: driverNames) {
      IDatabaseDriver driver = driverRegistry.getDriverByName(driverName);
      DatabaseDriverConfiguration config = driver.getConfiguration();
      // Drivers without a configuration are skipped.
      if (config != null) {
        driverConfigs.add(DatabaseDriverConfig.fromDatabaseDriverConfiguration(config));
      }
    }
    cfg.setDatabaseDrivers(driverConfigs.toArray(new DatabaseDriverConfig[driverConfigs.size()]));
  }
}
