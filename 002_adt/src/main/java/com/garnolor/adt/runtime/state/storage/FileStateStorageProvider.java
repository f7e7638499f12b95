/*
 * Keeps workflow instance state in ".wis" files in the resource folder, and deferred workflows in
 * ".defwf" files under a ".deferred" subfolder, with ids drawn from a generator backed by a
 * ".gen_val" file. An EntityCache holds the loaded IStateStorage objects, and
 * StorageOperationsProvider tells it which files to scan and how to load each one. Queries first
 * call cache.sync(), then copy the cached storages, sort them if asked, and pass them through one
 * predicate that applies the column filters and then paging. initialize sets every field, so it
 * must run before any other method. Storages created by createStorageFor report each store back to
 * the cache by file name.
 */
package com.garnolor.adt.runtime.state.storage;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.persistence.WorkflowTaskPersistModel;
import com.garnolor.adt.model.storage.FileStateStorage;
import com.garnolor.adt.model.storage.IStateStorage;
import com.garnolor.adt.persistence.EwfColumnType;
import com.garnolor.adt.persistence.EwfCondition;
import com.garnolor.adt.persistence.EwfOrderDefinition;
import com.garnolor.adt.persistence.EwfPaging;
import com.garnolor.adt.runtime.cache.EntityCache;
import com.garnolor.adt.runtime.cache.IEntityCacheOperationsProvider;
import com.garnolor.adt.runtime.instance.IIdGenerator;
import com.garnolor.adt.runtime.instance.RuntimeInstanceIdGenerator;
import com.garnolor.adt.runtime.state.storage.fs.FileDeferredWorkflowStorage;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Workflow instance storages implementation for file based storage.
 *
 */
public class FileStateStorageProvider implements IStateStorageProvider {

  private static final String GENERATOR_FILE = ".gen_val";
  private static final String DEFERRED_SUBDIR = ".deferred";
  private static final int MAX_HISTORY_LIMIT = 10_000;

  private File resFolder;
  private File deferredFolder;
  private IIdGenerator idGenerator;
  private ILogger logger;
  private EntityCache<File, IStateStorage> cache;

  @Override
  public void initialize(WorkflowServerComponentInstance component) {
    // Resolving "." gives the resource folder itself, so instance files sit directly in it, next
    // to the generator file and the deferred subfolder.
    resFolder = component.getEnvironment().resolveResourceFile(".");
    idGenerator = new RuntimeInstanceIdGenerator(new File(resFolder, GENERATOR_FILE));
    deferredFolder = new File(resFolder, DEFERRED_SUBDIR);
    logger = component.getLogger().createSubLogger("FileStateStorageProvider");
    // Creates the deferred subfolder up front so deferred storages have a place to write their
    // files.
    EwfFileTools.ensureDir(deferredFolder);
    cache = new EntityCache<>(
            "WF-Inst-File",
            new StorageOperationsProvider(resFolder, logger),
            logger
    );
  }

  @Override
  public IStateStorage createStorageFor(String workflowId, String externalId) {
    // When trimToNull yields null, a number from the generator becomes the execution id; otherwise
    // the external id is used.
    String executionId = StringUtil.trimToNull(externalId);
    if (executionId == null) {
      executionId = String.valueOf(idGenerator.getNextId());
    }
    // For example, workflow "orders" with generated id 42 gives "orders_42.wis", provided
    // toSafeName leaves both parts unchanged.
    String name = composeStorageName(workflowId, executionId);
    FileStateStorage storage = new ServerFileStateStorage(executionId, name);
    WorkflowPersistModel model = new WorkflowPersistModel();
    model.setId(executionId);
    model.setWorkflowId(workflowId);
    try {
      // The new file is written at once, holding only the id and the workflow id, so later scans
      // of the folder find it.
      storage.store(model);
    } catch (IOException e) {
      throw new WrappingRuntimeException(e);
    }
    // Keyed by the file name, which is also the key getEntryId derives from a file and the key
    // ServerFileStateStorage passes to forceStorageChanged.
    cache.put(name, storage);
    return storage;
  }

  private String composeStorageName(String workflowId, String instanceId) {
    return new StringBuilder()
            .append(EwfFileTools.toSafeName(workflowId))
            .append("_")
            .append(EwfFileTools.toSafeName(instanceId))
            .append(".")
            .append("wis")
            .toString();
  }

  @Override
  public void dispose() {
    // nothing
  }

  @Override
  public IDeferredWorkflowStorage createDeferredStorage(String workflowId) {
    // Uses the same generator as createStorageFor.
    String instanceId = String.valueOf(idGenerator.getNextId());
    File f = new File(deferredFolder, new StringBuilder()
            .append(EwfFileTools.toSafeName(workflowId))
            .append("_")
            .append(instanceId)
            .append(".")
            .append("defwf")
            .toString());
    return new FileDeferredWorkflowStorage(instanceId, f, logger);
  }

  @Override
  public List<IDeferredWorkflowStorage> loadDeferredStorages() {
    // File.list returns null if the folder is missing or cannot be read, and the null check below
    // handles that case.
    String[] files = deferredFolder.list((dir, name) -> {
      return "defwf".equals(FilesystemUtils.readFileExtension(name));
    });
    List<IDeferredWorkflowStorage> storages = new LinkedList<>();
    if (files != null) {
      for (String fName : files) {
        try {
          storages.add(FileDeferredWorkflowStorage.fromFile(new File(deferredFolder, fName), logger));
        } catch (Exception e) {
          logger.warn("Failed to load deferred workflow info, storage ignored", e);
        }
      }
    }
    return storages;
  }

  @Override
  public void markConfigChanged(String workflowId) {
    List<IStateStorage> storages = new ArrayList<>();
    // This is an exact, case-insensitive match through safeStringEquals; a blank workflowId
    // matches every storage.
    WorkflowFilterDefinition filter = new WorkflowFilterDefinition(
            Collections.singletonList(new EwfCondition(EwfColumnType.WORKFLOW_ID, workflowId, false)),
            null,
            null
    );
    // Matching storages are collected first, so the writes below happen after the visit has
    // finished.
    visitStorages(storages::add, filter);

    for (IStateStorage storage : storages) {
      WorkflowPersistModel model = storage.loadModel();
      // Storages that are already flagged are not rewritten.
      if (model.isConfigChanged()) {
        continue;
      }
      model.setConfigChanged(true);
      try {
        storage.store(model);
      } catch (IOException e) {
        // The first failed write aborts the loop, and the remaining storages keep their old flag.
        throw new IllegalStateException(e);
      }
    }
  }

  @Override
  public int maxHistoryLimit() {
    return MAX_HISTORY_LIMIT;
  }

  /**
   * Tells the cache how to list the instance files in one folder, identify them, date them and
   * load them.
   */
  private static class StorageOperationsProvider implements IEntityCacheOperationsProvider<File, IStateStorage> {
    private final File dir;
    private final ILogger logger;

    public StorageOperationsProvider(File dir, ILogger logger) {
      this.dir = dir;
      this.logger = logger;
    }

    @Override
    public String getEntryId(File entry) {
      return entry.getName();
    }

    @Override
    public Long getLastModificationTime(File entry) {
      // File.lastModified returns 0 when the file does not exist.
      return entry.lastModified();
    }

    @Override
    public void visit(IEntryVisitor<File> visitor) {
      // Only names whose extension is "wis" count as instance storages.
      String[] files = dir.list((dir, name) -> {
        return "wis".equals(FilesystemUtils.readFileExtension(name));
      });
      if (files != null) {
        for (String file : files) {
          visitor.visit(new File(dir, file));
        }
      }
    }

    @Override
    public IStateStorage createEntry(File entry) throws IOException {
      // Storages loaded here are plain FileStateStorage, so their store calls do not call
      // forceStorageChanged as ServerFileStateStorage does.
      return FileStateStorage.fromFile(entry, logger);
    }
  }

  @Override
  public IStateStorage findStorage(String instanceId) {
    // This scans the cache without calling sync, so a file that appeared since the last sync is
    // not found. It returns null when no id matches.
    return cache.getStorages()
            .stream()
            .filter(storage -> instanceId.equals(storage.getId()))
            .findFirst()
            .orElse(null);
  }

  @Override
  public EwfExecutionStatus getInstanceState(String instanceId) {
    IStateStorage storage = findStorage(instanceId);
    return storage != null ? storage.loadModel().getState() : null;
  }

  @Override
  public long countInstances(List<EwfCondition> whereConditions) {
    // A one-element array lets the lambda increment the count.
    long[] count = new long[1];
    // Builds the filter without order or paging, so every storage that matches the conditions is
    // counted.
    visitStorages(storage -> count[0]++, new WorkflowFilterDefinition(whereConditions, null, null));
    return count[0];
  }

  @Override
  public void correctInitialStates() {
    // The sync comes first so that storages already on disk are loaded before they are checked.
    cache.sync();
    cache.getStorages().forEach(this::correctInitialStates);
  }

  private void correctInitialStates(IStateStorage storage) {
    WorkflowPersistModel model = storage.loadModel();
    boolean update = false;
    // For example, an instance left RUNNING with one RUNNING task becomes FINISHED_FAILURE with
    // that task UNKNOWN. The file is rewritten only if something changed.
    if (EwfExecutionStatus.RUNNING == model.getState() || EwfExecutionStatus.STOPPING == model.getState()) {
      model.setState(EwfExecutionStatus.FINISHED_FAILURE);
      update = true;
    }

    WorkflowTaskPersistModel[] tasks = model.getTasks();
    if (tasks != null) {
      for (WorkflowTaskPersistModel task : tasks) {
        if (EwfTaskStatus.RUNNING == task.getState()) {
          task.setState(EwfTaskStatus.UNKNOWN);
          update = true;
        }
      }
    }

    if (update) {
      try {
        storage.store(model);
      } catch (IOException e) {
        throw new WrappingRuntimeException(e);
      }
    }
  }

  private Collection<IStateStorage> order(EwfOrderDefinition order) {
    // Sorting a copy leaves the order of the cache's own collection untouched.
    List<IStateStorage> sorted = new ArrayList<>(cache.getStorages());
    if (order != null && order.getColumnName() != null) {
      sorted.sort(createComparator(order.getColumnName(), order.isDesc()));
    }
    return sorted;
  }

  private Comparator<IStateStorage> createComparator(EwfColumnType columnType, boolean desc) {
    Comparator<IStateStorage> comparator;
    switch (columnType) {
      case FINISHED:
        // Each comparison calls loadModel on both storages, and nullsLast puts storages with no
        // value after the rest.
        comparator = Comparator.comparing(storage -> storage.loadModel().getStopped(), Comparator.nullsLast(Comparator.naturalOrder()));
        break;
      case INSTANCE_ID:
      case PK:
        comparator = Comparator.comparing(IStateStorage::getId);
        break;
      case INSTANCE_STATE:
        comparator = Comparator.comparing(storage -> storage.loadModel().getState(), Comparator.nullsLast(Comparator.naturalOrder()));
        break;
      case STARTED:
        comparator = Comparator.comparing(storage -> storage.loadModel().getStarted(), Comparator.nullsLast(Comparator.naturalOrder()));
        break;
      case WORKFLOW_ID:
        comparator = Comparator.comparing(IStateStorage::getWorkflowId);
        break;
      default:
        throw new IllegalStateException("Unsupported sorting type over instance: " + columnType);
    }
    // reversed() flips the whole order, including nullsLast, so a descending sort on STARTED lists
    // storages with no start time first.
    return desc ? comparator.reversed() : comparator;
  }

  /**
   * This predicate counts only the storages that reach it, and createFilter calls it after all
   * column filters pass. For example, offset 20 with count 10 keeps matches 20 to 29, counted from
   * zero.
   */
  private static class PagingPredicate implements Predicate<IStateStorage> {
    private long from = 0;
    private long to = Long.MAX_VALUE;
    private long index = 0;

    private PagingPredicate(EwfPaging paging) {
      if (paging != null) {
        from = paging.getOffset();
        to = from + paging.getCount();
      }
    }

    @Override
      public boolean test(IStateStorage storage) {
        // The index advances on every call and is never reset, so each instance serves one pass
        // over one ordered sequence.
        long tmp = index++;
        return (tmp >= from) && (tmp < to);
      }
    }

  /**
   * A blank condition matches everything, and a null value fails any other condition. For example,
   * a like-match of "Ord" accepts "orders", and an exact match of "ORDERS" also accepts "orders".
   */
  private boolean safeStringEquals(String value, String condition, boolean substring) {
    if (StringUtil.trimToNull(condition) == null) {
      return true;
    } else if (value == null) {
      return false;
    } else {
      return substring
              ? value.toLowerCase().contains(condition.toLowerCase())
              : value.equalsIgnoreCase(condition);
    }
  }

  /**
   * A Set is expected to hold status names, so {"RUNNING"} matches RUNNING. Any other value must
   * equal the enum itself, so a plain String never matches.
   */
  private boolean stateInSet(EwfExecutionStatus status, Object value) {
    if (value instanceof Set) {
      return ((Set) value).contains(status != null ? status.name() : null);
    } else {
      return Objects.equals(status, value);
    }
  }

  private Predicate<IStateStorage> createFilterPredicate(EwfCondition condition) {
    switch (condition.getColumn()) {
      case FINISHED:
        // Filtering uses getFinalState, while ordering on FINISHED uses getStopped.
        return state -> Objects.equals(state.loadModel().getFinalState(), condition.getValue());
      case INSTANCE_ID:
      case PK:
        // The condition value is cast to String when the predicate runs, so a value of another
        // type throws ClassCastException at that point.
        return state -> safeStringEquals(state.getId(), (String) condition.getValue(), condition.isLikeMatch());
      case INSTANCE_STATE:
        return state -> stateInSet(state.loadModel().getState(), condition.getValue());
      case STARTED:
        return state -> Objects.equals(state.loadModel().getStarted(), condition.getValue());
      case WORKFLOW_ID:
        return state -> safeStringEquals(state.getWorkflowId(), (String) condition.getValue(), condition.isLikeMatch());
      default:
        throw new IllegalStateException("Invalid filtering column for instance: " + condition.getColumn());
    }
  }

  private Predicate<IStateStorage> createFilter(List<EwfCondition> conditions, EwfPaging paging) {
    // Null conditions leave only the paging predicate.
    List<Predicate<IStateStorage>> filterPredicates = Optional.ofNullable(conditions)
            .orElse(Collections.emptyList())
            .stream()
            .map(this::createFilterPredicate)
            .collect(Collectors.toList());
    Predicate<IStateStorage> pagingPredicate = new PagingPredicate(paging);
    return storage -> {
      for (Predicate<IStateStorage> p : filterPredicates) {
        if (!p.test(storage)) {
          return false;
        }
      }
      // Paging is tested last, so offsets count only storages that passed every condition.
      return pagingPredicate.test(storage);
    };
  }

  private Collection<IStateStorage> filterAndPage(Collection<IStateStorage> ordered, List<EwfCondition> conditions, EwfPaging paging) {
    Predicate<IStateStorage> filter = createFilter(conditions, paging);
    // The sequential stream keeps the sort order, and PagingPredicate relies on that order for its
    // index.
    return ordered.stream()
            .filter(filter)
            .collect(Collectors.toList());
  }

  @Override
  public void visitStorages(Consumer<IStateStorage> consumer, WorkflowFilterDefinition filter) {
    cache.sync();
    // EMPTY is matched by identity. A separate filter with no content takes the other branch and
    // visits the storages in the same order.
    if (filter == null || WorkflowFilterDefinition.EMPTY == filter) {
      cache.getStorages().forEach(consumer);
    } else {
      filterAndPage(
              order(filter.getOrder()),
              filter.getConditions(),
              filter.getPaging()
      ).forEach(consumer);
    }
  }

  /**
   * An inner class, so that it can reach resFolder, logger and cache.
   */
  private class ServerFileStateStorage extends FileStateStorage {

    private final String name;

    private ServerFileStateStorage(String id, String name) {
      super(id, new File(resFolder, name), logger, -1L);
      this.name = name;
    }

    @Override
    public void store(WorkflowPersistModel wpm) throws IOException {
      super.store(wpm);
      // The store is reported after the write succeeds; if the write throws, the cache is not
      // told.
      cache.forceStorageChanged(name);
    }
  }

}
