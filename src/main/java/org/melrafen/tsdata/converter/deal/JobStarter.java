/*
 * Queues conversion jobs by input path and starts them from a polling loop, with at most four
 * running at a time. add_job and setOutputDirectory put the current output directory and temporary
 * flag onto jobs that have not started. start_all switches the status to START. The run loop, on
 * its own thread, then moves finished jobs to the done set and starts pending ones after an
 * overwrite check. Once nothing is running it reports DONE or STOP through property change events.
 * Changes to the job map are synchronized, while the running set is used only by the run loop.
 */
package org.melrafen.tsdata.converter.deal;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

import org.melrafen.tsdata.converter.ui.ConvertControl;

/**
 * JobStarter是ConvertJob的管理者，负责启动和清除job
 */
public class JobStarter implements Runnable
{
    /**
     * Upper limit on jobs running together, compared with the size of dealingset before each
     * start.
     */
    private static int runningjob = 4;
    /**
     * Insertion-ordered, so jobs start in the order they were added; a second job for the same
     * path replaces the first.
     */
    private Map<String, ConvertJob> _converter_map = new LinkedHashMap<String, ConvertJob>();
    private ConvertControl cc;
    /**
     * Volatile because the run thread reads it while start_all and the run loop both write it.
     */
    private volatile StartStatus status = StartStatus.STOP;
    private Set<ConvertJob> dealingset = new HashSet<ConvertJob>();
    private Set<ConvertJob> doneset = new HashSet<ConvertJob>();

    private File outputDirectory = null;

    private volatile boolean isInterrupted = false;
    private boolean isTemporaryFiles = false;

    private EventListenerList listenerList = new EventListenerList();

    public JobStarter(ConvertControl cc_)
    {
        cc = cc_;
    }

    public synchronized void add_job(String path, ConvertJob job)
    {

        // New jobs take the directory and temporary flag last given to setOutputDirectory.
        job.setOutputDirectory(this.outputDirectory);
        job.setIsTemporaryFile(isTemporaryFiles);
        _converter_map.put(path, job);
    }

    public synchronized void start_all()
    {
        // Forgets jobs finished in an earlier round, so getDoneJobs reports only this one.
        doneset.clear();
        setStatus(StartStatus.START);
    }

    public synchronized List<String> clear_all()
    {
        List<String> removelist = new LinkedList<String>();

        if (isSomeJobRun())
        {
            // 如果有任务在运行，则仅清除已完成和未开始的Job
            UIManager.put("OptionPane.yesButtonText", "Yes. Clear");
            UIManager.put("OptionPane.noButtonText", "Cancel");
            int rtflag = JOptionPane
                    .showConfirmDialog(
                        cc.converterWindow,
                        "Currently running conversions will not be canceled.\nCompleted and not yet started items will be cleared.",
                        "", JOptionPane.YES_NO_OPTION);
            System.out.println(rtflag);
            if (rtflag == JOptionPane.YES_OPTION)
            {
                for (String key : _converter_map.keySet())
                {
                    ConvertJob c = _converter_map.get(key);
                    // Jobs still running are kept; a Cancel answer removes nothing.
                    if (SwingWorker.StateValue.DONE == c.getState()
                            || SwingWorker.StateValue.PENDING == c.getState())
                    {
                        removelist.add(key);
                    }
                }
            }
        }
        else
        {
            for (String key : _converter_map.keySet())
            {
                removelist.add(key);
            }
        }

        for (String rkey : removelist)
        {
            _converter_map.remove(rkey);
        }

        return removelist;
    }

    public synchronized void setOutputDirectory(File outputDirectory, boolean isTemporaryFiles)
    {
        for (String key :_converter_map.keySet())
        {
            ConvertJob cd = _converter_map.get(key);
            // Jobs already started keep the directory they were given.
            if (SwingWorker.StateValue.PENDING == cd.getState())
            {
                cd.setOutputDirectory(outputDirectory);
                cd.setIsTemporaryFile(isTemporaryFiles);
            }
        }
        this.outputDirectory = outputDirectory;
        this.isTemporaryFiles = isTemporaryFiles;
    }

    public Set<ConvertJob> getDoneJobs()
    {
        // Returns the live set, which the run thread keeps adding to.
        return doneset;
    }

    public void stop()
    {
        // The loop notices the flag only after its current half-second sleep.
        this.isInterrupted = true;
    }

    private void setStatus(StartStatus status)
    {
        // Setting the same status again fires no event.
        if (this.status == status)
        {
            return;
        }
        PropertyChangeEvent evt;
        StartStatus oldValue = this.status;
        StartStatus newValue = status;
        this.status = status;
        evt = new PropertyChangeEvent(this, "state", oldValue, newValue);
        firePropertyChangeEvent(evt);
    }

    public StartStatus getStatus()
    {
        return status;
    }

    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        listenerList.add(PropertyChangeListener.class, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        listenerList.remove(PropertyChangeListener.class, l);
    }

    protected void firePropertyChangeEvent(PropertyChangeEvent evt)
    {
        // Guaranteed to return a non-null array
        PropertyChangeListener[] listeners = listenerList
                .getListeners(PropertyChangeListener.class);
        for (PropertyChangeListener l : listeners)
        {
            l.propertyChange(evt);
        }
    }

    /** A copy of the jobs, for the run thread to go through while the list changes. */
    private synchronized List<ConvertJob> jobs()
    {
        return new LinkedList<ConvertJob>(_converter_map.values());
    }

    /**
     * Called under clear_all's lock; only a job in the STARTED state counts as running.
     */
    private boolean isSomeJobRun()
    {
        for (String key : _converter_map.keySet())
        {
            ConvertJob c = _converter_map.get(key);
            if (c.getState() == SwingWorker.StateValue.STARTED)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void run()
    {
        while (!isInterrupted)
        {
            try
            {
                // Polls twice a second; an interrupt ends the loop at once.
                Thread.sleep(500);
            } catch (InterruptedException e)
            {
                isInterrupted = true;
                return;
            }

            // Finished jobs are collected first and moved afterwards, so the set is not changed
            // while it is being iterated.
            Iterator<ConvertJob> iter0 = dealingset.iterator();

            List<ConvertJob> rlist = new LinkedList<ConvertJob>();

            while (iter0.hasNext())
            {
                ConvertJob cd = iter0.next();
                if (SwingWorker.StateValue.DONE == cd.getState())
                {
                    rlist.add(cd);
                }
            }

            for (ConvertJob cj : rlist)
            {
                doneset.add(cj);
                dealingset.remove(cj);
            }

            if (status == StartStatus.START) // 开始运行
            {
                Iterator<ConvertJob> iter = jobs().iterator();
                while(iter.hasNext())
                {
                    ConvertJob cd = iter.next();
                    // Each pass starts pending jobs until four are running; the rest wait for a
                    // later pass.
                    if (SwingWorker.StateValue.PENDING == cd.getState()
                            && dealingset.size() < runningjob)
                    {
                        try
                        {
                            try
                            {
                                cd.validate();
                            } catch (IOException ex)
                            {
                                String fileName = cd.getOutputFileName();
                                int result = JOptionPane
                                        .showConfirmDialog(
                                            null,
                                            fileName
                                                    + " is exists,do you want to replace it?",
                                            "", JOptionPane.YES_NO_OPTION);
                                if (JOptionPane.YES_OPTION != result)
                                {
                                    throw new Exception("");
                                }
                            }
                            cd.execute();
                            dealingset.add(cd);
                        } catch (Exception ex)
                        {
                        }

                    }
                }

                // With nothing running, an empty job list means STOP and otherwise DONE, even if
                // some jobs are still pending after a declined overwrite.
                if (dealingset.isEmpty())
                {
                    if (jobs().isEmpty())
                    {
                        setStatus(StartStatus.STOP);
                    }
                    else
                    {
                        setStatus(StartStatus.DONE);
                    }
                }
            }
        }
    }
}
