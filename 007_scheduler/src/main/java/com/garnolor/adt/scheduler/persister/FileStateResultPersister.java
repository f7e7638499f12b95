/*
 * Stores job run results as text files under the scheduler's resource directory, with one file per
 * job and one semicolon-separated line per result. The first access to a job reads its whole file
 * into an in-memory map keyed by execution id, newest first. persist and delete change that map
 * and then rewrite the entire file from it. initialize must run before any other call, because it
 * sets the directory, logger and id generator. The public persist, load and delete methods are
 * synchronized on the instance, which guards the shared cache.
 */
package com.garnolor.adt.scheduler.persister;

import com.garnolor.adt.runtime.instance.IIdGenerator;
import com.garnolor.adt.runtime.instance.RuntimeInstanceIdGenerator;
import com.garnolor.adt.scheduler.IAdtSchedulerEnvironment;
import com.garnolor.adt.scheduler.job.RunResult;
import com.garnolor.adt.scheduler.job.RunResultInfo;
import com.garnolor.adt.scheduler.model.IJobExecutionContext;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.adt.tools.IOUtils;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@link IRunResultPersister} implementation, which stores run results into text files, one file per job.
 *
 * All results of a job are kept in memory once the job's file has been read.
 */
public class FileStateResultPersister extends BaseLimitedHistoryPersister
{
    /**
     * Name of the file, inside the result directory, that backs the id generator.
     */
    private static final String ID_GENERATOR_FILE = ".sch_id_gen";

    /**
     * Suffix appended to the sanitized job id to form each job's result file name.
     */
    private static final String FILE_SUFFIX = ".sjr";
    /**
     * Field separator in the file. Fields after the invocated action id are not split again, so a
     * description may itself contain it.
     */
    private static final String SEPARATOR = ";";

    /**
     * Set in initialize by resolving "." against the environment's resource location.
     */
    private File rootDir;
    private ILogger logger;

    private IIdGenerator idGenerator;
    /**
     * Job id mapped to that job's results keyed by execution id. Entries are created by
     * ensureInfoCache and never evicted, so once a job is read its file is only written, never
     * re-read.
     */
    private Map<String,TreeMap<Long,RunResultInfo>> infoCache = new HashMap<String,TreeMap<Long,RunResultInfo>>();

    @Override
    public void initialize(IAdtSchedulerEnvironment environment)
    {
        rootDir = environment.resolveResourceFile(".");
        logger = environment.getLogger();

        idGenerator = new RuntimeInstanceIdGenerator(new File(rootDir,ID_GENERATOR_FILE));
    }

    @Override
    @Invisible
    public IIdGenerator getIdGenerator()
    {
        return idGenerator;
    }

    private String createName(String jobId)
    {
        // The job id is passed through EwfFileTools.toSafeName before the suffix is added, so the
        // file name can differ from the raw id.
        return EwfFileTools.toSafeName(jobId)+FILE_SUFFIX;
    }

    private OutputStreamWriter createFileWriter(String jobId,boolean append) throws IOException
    {
        // Creates the file if it is missing, so that the writer always has a target; failure to
        // create it is a runtime error, not an IOException.
        File f = FilesystemUtils.combineFileNames(rootDir,createName(jobId));
        if (!f.exists())
            if (!f.createNewFile())
                throw new IllegalStateException("Cannot create run result file '"+f.getAbsolutePath()+"'");

        // With append false, the existing content is truncated as soon as the stream opens.
        return new OutputStreamWriter(new FileOutputStream(f,append),"UTF-8");
    }

    private BufferedReader createFileReader(String jobId) throws IOException
    {
        File f = FilesystemUtils.combineFileNames(rootDir,createName(jobId));
        // A missing file means the job has no history yet, and the caller reads it as an empty
        // list.
        if (!f.exists())
          return null;

        if (!f.canRead())
            throw new IllegalStateException("File '"+f.getAbsolutePath()+"' is not readable");

        return new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(f)),"UTF-8"));
    }

    private synchronized void writeResultState(OutputStreamWriter osw,RunResultInfo resultInfo) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        // Line layout: scheduleId;execId;date;state;invocatedActionId;description, terminated by
        // CRLF.
        sb.append(resultInfo.getScheduleId());
        sb.append(SEPARATOR).append(resultInfo.getExecId());
        sb.append(SEPARATOR).append(DateUtil.formatUsDate(resultInfo.getDate()));
        sb.append(SEPARATOR).append(resultInfo.getState().name());

        String invId = resultInfo.getInvocatedActionId();
        sb.append(SEPARATOR).append(invId != null ? invId : "");

        String desc = resultInfo.getDescription();
        // Carriage returns and newlines become spaces so that each record stays on one line for
        // readLine.
        sb.append(SEPARATOR).append(desc != null ? desc.replace('\r',' ').replace('\n',' ') : "");

        sb.append("\r\n");

        String out = sb.toString();
        osw.write(out);
        // Flushed after every record so the file holds each complete line written so far.
        osw.flush();
    }

    @Override
    public synchronized void persist(String jobId,IJobExecutionContext context,RunResultInfo resultInfo)
    {
        // The base class gets the result before it is added to this file's cache.
        super.persist(jobId,context,resultInfo);

        // The cache must be loaded before saveInternal, because saveInternal truncates the file
        // and writes only what the cache holds.
        ensureInfoCache(jobId);
        TreeMap<Long,RunResultInfo> map = infoCache.get(jobId);
        // A result with an existing execution id replaces the older entry rather than adding a
        // duplicate line.
        map.put(resultInfo.getExecId(),resultInfo);

        saveInternal(jobId);
    }

    /**
     * Split the string to 2 parts - before first occurrence of {@link FileStateResultPersister#SEPARATOR} and after it,
     * both trimmed.
     */
    private String[] nextPart(String input)
    {
        int idx = input.indexOf(SEPARATOR);

        if (idx >= 0)
        {
            String s1 = StringUtil.trimToNull(input.substring(0,idx));
            String s2 = StringUtil.trimToNull(input.substring(idx+1));
            return new String[] {s1,s2};
        }
        // With no separator the input is returned untrimmed, and the second part is null, which
        // ends parsing in parseLine.
        return new String[] {input,null};
    }

    private RunResultInfo parseLine(String line)
    {
        // Blank lines yield null and are skipped by the loader.
        line = StringUtil.trimToNull(line);
        if (line == null)
            return null;

        RunResultInfo rri = new RunResultInfo();

        String[] parts = nextPart(line);
        rri.setScheduleId(parts[0]);

        parts = nextPart(parts[1]);
        // A non-numeric id throws NumberFormatException, which is not an IOException, so it leaves
        // ensureInfoCache through its finally block, and that drops the partial cache entry.
        rri.setExecId(Long.parseLong(parts[0]));

        parts = nextPart(parts[1]);
        rri.setDate(DateUtil.parseUsDate(parts[0]));

        // Lines may stop after the date or after the state. The remaining fields then stay unset.
        if (parts[1] == null)
            return rri;

        parts = nextPart(parts[1]);
        rri.setState(RunResult.valueOf(parts[0]));

        if (parts[1] == null)
            return rri;

        parts = nextPart(parts[1]);
        rri.setInvocatedActionId(parts[0]);
        // Example: "s1;42;<date>;<state>;;a;b" gives scheduleId s1, execId 42, a null action id
        // (empty is trimmed to null) and the description "a;b".
        rri.setDescription(parts[1]);

        return rri;
    }

    @Override
    public synchronized RunResultInfo[] load(String jobId)
    {
        ensureInfoCache(jobId);
        Map<Long,RunResultInfo> matching = infoCache.get(jobId);
        Collection<RunResultInfo> out = matching.values();

        // Values come out in the map's order, which is descending execution id: ids 3, 7 and 5 are
        // returned as 7, 5, 3.
        return out.toArray(new RunResultInfo[out.size()]);
    }

    private TreeMap<Long,RunResultInfo> createCacheElement(String jobId)
    {
        TreeMap<Long,RunResultInfo> out = new TreeMap<Long,RunResultInfo>(new Comparator<Long>()
        {
            @Override
            public int compare(Long o1,Long o2)
            {
                // Reversed subtraction sorts larger ids first. Only the sign is kept, so a long
                // difference is never narrowed to int.
                long result = o2-o1;
                if (result == 0)
                    return 0;

                return result > 0 ? 1 : -1;
            }
        });
        infoCache.put(jobId,out);
        return out;
    }

    private void ensureInfoCache(String jobId)
    {
        TreeMap<Long,RunResultInfo> out = infoCache.get(jobId);
        if (out != null)
            return;

        BufferedReader br = null;
        boolean complete = false;
        // The cache entry is registered before reading; if the file read fails, it is removed again,
        // so the file is read on next use and never rewritten from a partial history.
        out = createCacheElement(jobId);
        try
        {
            br = createFileReader(jobId);

            String line = null;
            if (br != null)
                while ((line = br.readLine()) != null)
                {
                    RunResultInfo rri = parseLine(line);
                    if (rri != null)
                        out.put(rri.getExecId(),rri);
                }
            // Set only after the whole file parses, so any exception leaves complete false for the
            // cleanup below.
            complete = true;
        }
        catch (IOException e)
        {
            logger.warn("Problem reading reasult file for job '"+jobId+"'",e);
            throw new IllegalStateException("Cannot read result file for job '"+jobId+"'",e);
        }
        finally
        {
            IOUtils.safeStreamClose(br);
            if (!complete)
                infoCache.remove(jobId);
        }
    }

    @Override
    public void dispose()
    {
    }

    private void saveInternal(String jobId)
    {
        OutputStreamWriter osw = null;

        try
        {
            // This works only when the cache is already present, because opening the writer
            // empties the file before ensureInfoCache could read it.
            osw = createFileWriter(jobId,false);
            ensureInfoCache(jobId);
            for (Map.Entry<Long,RunResultInfo> entry : infoCache.get(jobId).entrySet())
                writeResultState(osw,entry.getValue());
        }
        catch (IOException e)
        {
            logger.warn("problem writing result file for job '"+jobId+"'",e);
            // Write failures are only logged. The in-memory cache keeps the change even though the
            // file may be partly written.
            return;
        }
        finally
        {
            IOUtils.safeStreamClose(osw);
        }
    }

    @Override
    public synchronized void delete(String jobId,RunResultInfo info)
    {
        // If the job was never loaded there is nothing cached to remove, and the file is left
        // untouched.
        TreeMap<Long,RunResultInfo> out = infoCache.get(jobId);
        if (out == null)
            return;

        // The file is rewritten only when an entry was actually removed.
        if (out.remove(info.getExecId()) != null)
            saveInternal(jobId);
    }
}
